/*
 * Parses a shortdescription element, turning its table children into TableItem entries and
 * ignoring other child tags. It exposes the first table and a search that also looks inside
 * children. The parse loop walks parser events from the current one until this element's closing
 * tag or the end of the document.
 */
package com.evsario.ussdmenu.data;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ShortDescriptionItem extends ParentItem {
	public static final String XML_TAG = "shortdescription";

	public ShortDescriptionItem() {
		super();
	}

	@Override
	public MenuItem parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		super.parse(parser);
		int event = parser.getEventType();
		TableItem table;
		while (true) {
			if (event == XmlPullParser.START_TAG) {
				String tag = parser.getName().toLowerCase(Locale.getDefault());
				if (TableItem.XML_TAG.equalsIgnoreCase(tag)) {
					table = new TableItem();
					add(table.parse(parser));
				}
			}
			// Checked before advancing, so if the current event is already this element's end tag,
			// no event past it is consumed.
			if (event == XmlPullParser.END_TAG && XML_TAG.equals(parser.getName())) {
				break;
			}
			event = parser.next();
			if ((event == XmlPullParser.END_TAG && XML_TAG.equals(parser.getName())) || (event == XmlPullParser.END_DOCUMENT)) {
				break;
			}
		}
		return this;
	}

	public boolean hasTable() {
		// True only when there is at least one child and the first child, cast to TableItem, has
		// rows. parse adds only TableItem children, so the cast holds for parsed content.
		return getItemsCount() > 0 && ((TableItem) getItemByPosition(0)).getItemsCount() > 0;
	}

	public TableItem getTable() {
		return hasTable() ? (TableItem) getItemByPosition(0) : null;
	}

	@Override
	public boolean isMatch(CharSequence filter) {
		// The base fields are checked first. Children are consulted only if that fails, and the
		// first matching child ends the scan.
		boolean result = super.isMatch(filter);
		if (!result) {
			Iterator<? extends MenuItem> it = items.iterator();
			MenuItem child;
			while (it.hasNext()) {
				child = it.next();
				if (child.isMatch(filter)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
}
