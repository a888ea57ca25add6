/*
 * Builds the in-memory model of one operator document from an XML pull stream and answers lookups
 * over it. parse reads the operator element through the superclass, then sends each data, feed and
 * static-menu child to its own reader: data children become menu children or key/value fields,
 * feed children fill the feeds list, and the static menu is kept apart from the main tree.
 * findById and getIcons search the main tree first and then the static menu. getFeedCardItems
 * resolves each feed entry's source id through that same findById search.
 */
package com.evsario.ussdmenu.data;

import android.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OperatorItem extends ParentItem {
	private static final String TAG = OperatorItem.class.getName();
	/**
	 * Key/value fields read from field elements inside data; they are kept apart from the child
	 * list, so tree searches such as findById never see them.
	 */
	private List<FieldItem> fields = new ArrayList<FieldItem>();
	
	public static final String XML_TAG = "operator";
	public static final String XML_DATA_TAG = "data";
	public static final String XML_FEED_TAG = "feed";
	private static final String XML_ATTR_PUBDATE = "pubdate";
	private static final String XML_ATTR_LOCALE = "locale";
	private static final String XML_ATTR_VERSION = "version";
	private static final String XML_ATTR_MARKETCODE = "marketcodes";

	public static final int VERSION_B2C = 0;
	public static final int VERSION_B2B = 1;

	/*
	 * Operator name used when none is given.
	 */
	public static final String DEFAULT_NAME = "default";
		
	private CharSequence operatorName = DEFAULT_NAME;
	private ArrayList<MenuItem> favorites = new ArrayList<MenuItem>();
	private CharSequence pubDate;
	private CharSequence locale;
	/**
	 * Parsed from its own element and kept outside the child list; findById and getIcons consult
	 * it after the main tree, and it is null when the document has none.
	 */
	private StaticMenu menu;
	private CharSequence marketcode;
	/**
	 * Stays null until a feed element is parsed; each feed element replaces the list, so only the
	 * last one is kept.
	 */
	private List<MenuItem> feeds;
	
	/**
	 * Remains B2C when the version attribute is absent.
	 */
	private int version = VERSION_B2C;
	
	public OperatorItem() {};
	
	public OperatorItem(String operatorName) {
		this.operatorName = operatorName;
	}
	
	/**
	 * Reads the whole item at once through parse, starting from the parser's current event.
	 */
	public OperatorItem(XmlPullParser parser) throws XmlPullParserException, IOException {
		parse(parser);
	}
	
	@Override
	public String getHumanReadable() {
		// The superclass text already holds the child items; the operator attributes and then
		// every field are appended after it.
		StringBuilder str = new StringBuilder(super.getHumanReadable());
		str.append("pubDate = ").append(pubDate).append("\n");
		str.append("locale = ").append(locale).append("\n");
		str.append("version = ").append(version).append("\n");
		for (FieldItem item : fields) {
			str.append(item.getHumanReadable());
		}
		
		return str.toString();
	}

	@Override
	public MenuItem parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// The superclass reads the operator element first; the loop below then starts from
		// whatever event the parser is on after that.
		super.parse(parser);
		
		int type = parser.getEventType();
		// parseData and parseFeed return with the parser on their own end tag, so next() steps
		// past it. Start tags are matched ignoring case, but the loop only ends at an end tag
		// named exactly operator or at the document's end.
		do {
			if (type == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (XML_DATA_TAG.equalsIgnoreCase(name)) {
					parseData(parser);
				} else if (XML_FEED_TAG.equalsIgnoreCase(name)) {
					parseFeed(parser);
				} else if (StaticMenu.XML_TAG.equalsIgnoreCase(name)) {
					parseStaticMenu(parser);
				}
			}
			
			type = parser.next();
		} while (!(type == XmlPullParser.END_TAG && XML_TAG.equals(parser.getName())) &&
				type != XmlPullParser.END_DOCUMENT);
				
						
		return this;
	}


	/**
	 * Groups, cards and banners become children through add, which makes this operator their
	 * parent when they have none; field elements go to the separate fields list. Unknown tags are
	 * stepped over, but their nested start tags are still examined, so a group inside an unknown
	 * wrapper is still added.
	 */
	private void parseData(XmlPullParser parser) throws XmlPullParserException, IOException {
		int type = parser.getEventType();
		do {
			if (type == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (GroupItem.XML_TAG.equalsIgnoreCase(name)) {
					add((new GroupItem()).parse(parser));
				} else if (CardItem.XML_TAG.equalsIgnoreCase(name)) {
					add((new CardItem()).parse(parser));
				} else if (FieldItem.XML_TAG.equalsIgnoreCase(name)) {
					FieldItem field = new FieldItem();
					field.parse(parser);
					fields.add(field);
				} else if (Banner.XML_TAG.equalsIgnoreCase(name)) {
					add((new Banner()).parse(parser));
				}
			}
			
			type = parser.next();
		} while (!(type == XmlPullParser.END_TAG && XML_DATA_TAG.equals(parser.getName())) &&
				type != XmlPullParser.END_DOCUMENT);
	}
	
	private void parseStaticMenu(XmlPullParser parser) throws XmlPullParserException, IOException {
		menu = new StaticMenu();
		menu.parse(parser);
	}
	
	private void parseFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
		feeds = new ArrayList<MenuItem>();
		int type = parser.getEventType();
		do {
			if (type == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (GroupFeed.XML_TAG.equalsIgnoreCase(name)) {
					// Only group feeds receive the operator; storeFeedImages later walks just
					// these group feeds.
					feeds.add((new GroupFeed(this)).parse(parser));
				}
				else if (NewsFeed.XML_TAG.equalsIgnoreCase(name)) {
					feeds.add((new NewsFeed()).parse(parser));
				}
				else if (MediaFeed.XML_TAG.equalsIgnoreCase(name)) {
					feeds.add((new MediaFeed()).parse(parser));
				}
				else if (CrossLinks.XML_TAG.equalsIgnoreCase(name)) {
					feeds.add((new CrossLinks()).parse(parser));
				}
				else if (RBTFeed.XML_TAG.equalsIgnoreCase(name)) {
					feeds.add((new RBTFeed()).parse(parser));
				}
			}
			
			type = parser.next();
		} while (!(type == XmlPullParser.END_TAG && XML_FEED_TAG.equals(parser.getName()))
				&& type != XmlPullParser.END_DOCUMENT);
	}

	
	@Override
	protected void parseAttribute(CharSequence name, CharSequence value) {
		super.parseAttribute(name, value);
		// Attribute names are compared exactly, so they must match the constants' case, unlike the
		// element names in parse.
		if (XML_ATTR_PUBDATE.contentEquals(name)) {
			pubDate = value;
		} else if (XML_ATTR_LOCALE.contentEquals(name)) {
			locale = value;
		} else if (XML_ATTR_VERSION.contentEquals(name)) {
			// A non-numeric version throws NumberFormatException, which propagates out of parsing.
			version = Integer.parseInt(value.toString());
		} else if (XML_ATTR_MARKETCODE.contentEquals(name)) {
			marketcode = value;
		}
	}
	
	
	/**
	 * Returns null, not an empty array, when there are no fields; otherwise a new array in
	 * document order.
	 */
	public FieldItem[] getFields() {
		FieldItem[] array = null;
		int size = fields.size();
		if (size != 0) {
			array = new FieldItem[size];
			for (int i = 0; i < size; i++) {
				array[i] = fields.get(i);
			}
		}
		return array;
	}
	
	/**
	 * Linear scan returning the first field whose key equals name exactly, or null; name must not
	 * be null when any fields exist.
	 */
	public FieldItem getFieldByName(String name) {
		FieldItem field = null;
		
		for (int i = 0; i < fields.size(); i++) {
			field =  fields.get(i);
			if (name.contentEquals(field.getKey())) {
				break;
			}
			// Reset so that a scan with no match returns null instead of the last field checked.
			field = null;
		}
		
		return field;
	}

	public CharSequence getOperatorName() {
		return operatorName;
	}
	
	public CharSequence getPubDate() {
		return pubDate;
	}
	
	public List<MenuItem> getFeeds() {
		return feeds;
	}
	
	public void storeFeedImages(ArrayList<String> images) {
		// feeds is only created when a feed element was parsed.
		if (feeds == null) return;
		for (MenuItem item : feeds) {
			if (item instanceof GroupFeed) {
				((GroupFeed)item).storeImages(images);
			}
		}
	}
	
	/**
	 * A missing or unparseable pubDate is logged and replaced by the current time, so callers get
	 * a date instead of an exception in those two cases.
	 */
	public Date getDate() {
		Date date;
		try {
			// Expects RFC 822 style text, for example "Tue, 05 Mar 2013 14:30:00 +0400"; kk gives
			// hours 1-24.
			date = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.US)
				.parse(pubDate.toString());
		} catch (ParseException | NullPointerException e) {
			Log.e("operator", Log.getStackTraceString(e));
			date = new Date();
		}

		return date;
	}
	
	public CharSequence getLocale() {
		return locale;
	}
	
	public int getVersion() {
		return version;
	}
	
	/**
	 * Only version 0 counts as B2C; 1 or any other number read from the attribute does not.
	 */
	public boolean isB2C() {
		return version == VERSION_B2C;
	}
	
	public String getMarketCode() {
		return (marketcode != null) ? marketcode.toString() : null;
	}
	
	/**
	 * Appends into the caller's list: icons from this tree first, then from the static menu if one
	 * was parsed.
	 */
	public void getIcons(List<Integer> icons) {
		super.storeIconId(icons);
		
		if (menu != null) {
			menu.storeIconId(icons);
		}
	}
	
	/**
	 * Searches the main tree only; the static menu is not consulted.
	 */
	public CardItem findBySOC(String soc) {
		return findCardBySOC(soc);
	}
	
	public StaticMenu getMenu() {
		return menu;
	}
	
	/**
	 * The main-tree search also checks this operator's own id, so the static menu is consulted
	 * only when neither the tree nor the operator matches.
	 */
	@Override
	public MenuItem findById(int id) {
		MenuItem item = super.findById(id);
		
		if (item == null && menu != null) {
			item = menu.findById(id);
		}
		
		return item;
	}
	
	/**
	 * Keeps what each feed entry's source id resolves to, in feed order: cards only when their
	 * visibility shares a bit with the mask, any other item unconditionally, unknown ids skipped.
	 * For example, entries pointing to a card with visibility 1, an unknown id and a group give
	 * just the group for mask 2, since 1 & 2 is 0.
	 */
	public List<MenuItem> getFeedCardItems(int visibility, GroupFeed feed) {
		List<MenuItem> array = new ArrayList<MenuItem>();
		FeedItem feedItem;
		MenuItem item;
		
		final int N = feed.getItemsCount(); 
		for (int i = 0; i < N; ++i) {
			// Every feed entry must be a FeedItem, or the cast throws ClassCastException.
			feedItem = (FeedItem)feed.getItemByPosition(i);
			// Resolve the item the feed entry points to
			item = findById(feedItem.getSourceId());
			if (item instanceof CardItem) {
				if ((((CardItem)item).getVisibility() & visibility) != 0) {
					array.add(item);
				}
			} else if (item != null) {
				array.add(item);
			}
		}
		
		return array;
	}
}
