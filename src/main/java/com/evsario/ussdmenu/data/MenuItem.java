/*
 * Abstract base for menu entries built from XML elements. parse reads the current start tag's
 * attributes into fields through parseAttribute, which subclasses override to pick up extra
 * attributes. Each item points to a parent set through setParent. getParents walks that chain to
 * list the ancestors root first, and getGAPath joins their titles after a prefix. The isMatch
 * methods do case-insensitive search over title and description, and every concrete subclass must
 * supply getIntent.
 */
package com.evsario.ussdmenu.data;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class MenuItem {
	public static final String NEWLINE = "\n";
	
	private static final String TAG = "MenuItem";
	private static final String XML_ATTR_ID = "id";
	private static final String XML_ATTR_TITLE = "title";
	private static final String XML_ATTR_PROMOTITLE = "promotitle";
	private static final String XML_ATTR_IMAGE = "image";
	private static final String XML_ATTR_DESCRIPTION = "description";
	private static final String XML_ATTR_WEBSITELINK = "linktowebsite";
	private static final String XML_ATTR_ICON = "icon";
	private static final String XML_ATTR_ICON2 = "icon2";
	private static final String XML_ATTR_SHOW_IN_ROAMING = "showinroaming";
	private static final String XML_ATTR_HOT = "hot";
	private static final String XML_ATTR_COLLAPSED = "collapsed";
	private int id;
	private CharSequence title;
	private CharSequence promotitle;
	private CharSequence image;
	private CharSequence description;
	private CharSequence linkToWebSite;
	private int icon;
	private int icon2;
	private ParentItem parent = null;
	/**
	 * Both flags keep these defaults when their attribute is absent or not an integer, because
	 * their catch blocks assign nothing.
	 */
	private boolean showInRoaming = true;
	private boolean hot = false;
	/**
	 * Any integer in the attribute is stored unchecked, so values other than the BLOCK_* constants
	 * can occur; a non-numeric value becomes BLOCK_OPENED.
	 */
	private int collapsed;

	public static final int BLOCK_OPENED = 0;
	public static final int BLOCK_CLOSED = 1;
	public static final int BLOCK_ALWAYS_OPENED = 2;

	/**
	 * Used by getGAPath() with no argument; Offer replaces it with "offer:/" after parsing.
	 */
	protected CharSequence prefix = "offline:/";

	/**
	 * Expects the parser to be on this item's START_TAG. Attribute names are lower-cased first, so
	 * "Title" and "TITLE" both reach the title branch. The final next() leaves the parser on the
	 * event after the start tag, where callers and subclasses such as Offer continue reading.
	 */
	public MenuItem parse(XmlPullParser xpp) throws XmlPullParserException,
			IOException {
		final int cnt = xpp.getAttributeCount();
		for (int i = 0; i < cnt; i++) {
			final String name = xpp.getAttributeName(i).toLowerCase(Locale.getDefault());
			final String value = xpp.getAttributeValue(i);
			parseAttribute(name, value);
		}
		xpp.next();
		return this;
	}

	/**
	 * Unknown names are ignored. If id, icon or icon2 fail to parse, they are reset to 0, while
	 * showInRoaming and hot keep their earlier value.
	 */
	protected void parseAttribute(CharSequence name, CharSequence value) {
		if (XML_ATTR_ID.contentEquals(name)) {
			try {
				id = Integer.parseInt(value.toString());
			} catch (Exception e) {
				id = 0;
			}
		} else if (XML_ATTR_TITLE.contentEquals(name)) {
			title = value;
		} else if (XML_ATTR_PROMOTITLE.contentEquals(name)) {
			promotitle = value;
		} else if (XML_ATTR_IMAGE.contentEquals(name)) {
			image = value;
		} else if (XML_ATTR_DESCRIPTION.contentEquals(name)) {
			description = value;
		} else if (XML_ATTR_WEBSITELINK.contentEquals(name)) {
			linkToWebSite = value;
		} else if (XML_ATTR_ICON.contentEquals(name)) {
			try {
				icon = Integer.parseInt(value.toString());
			} catch (Exception e) {
				icon = 0;
			}
		} else if (XML_ATTR_ICON2.contentEquals(name)) {
			try {
				icon2 = Integer.parseInt(value.toString());
			} catch (Exception e) {
				icon2 = 0;
			}
		} else if (MenuItem.XML_ATTR_SHOW_IN_ROAMING.contentEquals(name)) {
			try {
				// "0" gives false and any other integer, such as "2", gives true.
				showInRoaming = Integer.parseInt(value.toString()) != 0;
			} catch (NumberFormatException e) {
			}
		} else if (MenuItem.XML_ATTR_HOT.contentEquals(name)) {
			try {
				hot = Integer.parseInt(value.toString()) != 0;
			} catch (NumberFormatException e) {
			}
		} else if (MenuItem.XML_ATTR_COLLAPSED.contentEquals(name)) {
			try {
				collapsed = Integer.parseInt(value.toString());
			} catch (Exception e) {
				collapsed = BLOCK_OPENED;
			}
		}
	}

	public int getId() {
		return id;
	}

	public int getIcon() {
		return icon;
	}

	public int getIcon2() {
		return icon2;
	}

	public CharSequence getImage() {
		return image;
	}

	public CharSequence getTitle() {
		return title;
	}

	/**
	 * Treats the title as HTML markup, so a title must have been set before this is called.
	 */
	public Spanned getFormattedTitle() {
		return Html.fromHtml(title.toString());
	}

	public void setTitle(CharSequence title) {
		this.title = title;
	}

	public CharSequence getPromotitle() {
		// Falls back to the plain title when promotitle is null or empty.
		return TextUtils.isEmpty(promotitle) ? title : promotitle;
	}

	public CharSequence getDescription() {
		return description;
	}

	public ParentItem getParent() {
		return parent;
	}

	public void setParent(ParentItem parent) {
		this.parent = parent;
	}

	/**
	 * Maps XmlPullParser event constants to readable names for logging; any other value gives
	 * "Unknown".
	 */
	static protected String getEventName(final int aEvent) {
		switch (aEvent) {
		case XmlPullParser.START_DOCUMENT:
			return "START_DOCUMENT";
		case XmlPullParser.END_DOCUMENT:
			return "END_DOCUMENT";
		case XmlPullParser.START_TAG:
			return "START_TAG";
		case XmlPullParser.END_TAG:
			return "END_TAG";
		case XmlPullParser.TEXT:
			return "TEXT";
		case XmlPullParser.ENTITY_REF:
			return "ENTITY_REF";
		case XmlPullParser.CDSECT:
			return "CDSECT";
		case XmlPullParser.COMMENT:
			return "COMMENT";
		case XmlPullParser.DOCDECL:
			return "DOCDECL";
		default:
			return "Unknown";
		}
	}

	/**
	 * Writes the message, current tag name and event name at debug level; any exception while
	 * doing so is printed, not thrown.
	 */
	static protected void logPosition(final String aTag, final XmlPullParser xpp,
			final String aMessage) {
		try {
			final String message = String.format("%s: %s %s", aMessage,
					xpp.getName(), getEventName(xpp.getEventType()));
			Log.d(aTag, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Case-insensitive substring test: the title "Internet Packs" matches "pack". An empty title
	 * or empty query never matches.
	 */
	public boolean isMatchTitle(CharSequence str) {
		return !TextUtils.isEmpty(title) && !TextUtils.isEmpty(str)
				&& title.toString().toLowerCase(Locale.getDefault())
						.contains(str.toString().toLowerCase(Locale.getDefault()));
	}

	public boolean isMatchDescription(CharSequence str) {
		return !TextUtils.isEmpty(description) && !TextUtils.isEmpty(str)
				&& description.toString().toLowerCase(Locale.getDefault())
						.contains(str.toString().toLowerCase(Locale.getDefault()));
	}

	/**
	 * Inserting each ancestor at index 0 while climbing reverses the walk, so for C under B under
	 * A the result is [A, B, C], and this item is always last.
	 */
	public MenuItem[] getParents() {
		final List<MenuItem> parents = new ArrayList<MenuItem>();
		final ParentItem parent = getParent();
		for (ParentItem p = parent; p != null; p = p.getParent()) {
			parents.add(0, p);
		}
		parents.add(this);
		return parents.toArray(new MenuItem[parents.size()]);
	}

	public void setPrefix(CharSequence prefix) {
		this.prefix = prefix;
	}

	public String getGAPath() {
		return getGAPath(this.prefix.toString());
	}

	/**
	 * Skips index 0, the root, then appends each remaining title followed by '/' and removes the
	 * last character. With prefix "offline:/" and chain [A, B, C], this gives "offline:/B/C". For
	 * an item with no parent, nothing is appended, so the removed character comes from the prefix:
	 * "offline:/" becomes "offline:".
	 */
	public String getGAPath(final String prefix) {
		final StringBuilder builder = new StringBuilder(prefix);
		final MenuItem[] parents = getParents();
		for (int i = 1, size = parents.length; i < size; i++) {
			builder.append(parents[i].getTitle());
			builder.append('/');
		}
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
		}

		return builder.toString();
	}

	public boolean isLeaf() {
		return false;
	}
	
	public abstract Intent getIntent(Context context); 
	
	/**
	 * Adds only ids above 0, so an unset or unparsable icon, which is 0, is skipped.
	 */
	protected void storeIconId(final List<Integer> array) {
		if (icon > 0) {
			array.add(icon);
		}
		if (icon2 > 0) {
			array.add(icon2);
		}
	}

	public boolean showInRoaming() {
		return showInRoaming;
	}

	public boolean isHot() {
		return hot;
	}
	
	/**
	 * Debug dump with one "name = value" per line; it leaves out promotitle, image, collapsed and
	 * the parent.
	 */
	public String getHumanReadable() {
		final StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName()).append(NEWLINE);
		builder.append("id = ").append(id).append(NEWLINE);
		builder.append("title = ").append(title).append(NEWLINE);
		builder.append("description = ").append(description).append(NEWLINE);
		builder.append("linkToWebSite = ").append(linkToWebSite).append(NEWLINE);
		builder.append("icon = ").append(icon).append(NEWLINE);
		builder.append("icon2 = ").append(icon2).append(NEWLINE);
		builder.append("showInRoaming = ").append(showInRoaming).append(NEWLINE);
		builder.append("hot = ").append(hot).append(NEWLINE);
		return builder.toString();
	}
	
	public boolean hasImage() {
		return !TextUtils.isEmpty(image);
	}

	public boolean isMatch(CharSequence str) {
		return isMatchTitle(str) || isMatchDescription(str);
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCollapsed() {
		return collapsed;
	}
}
