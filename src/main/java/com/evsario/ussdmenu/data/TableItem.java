/*
 * Parses a table element into RowItem children and reads its type and usefirstrowastitle
 * attributes as integers. The type selects one of four layouts, which isHighLight and isPrice
 * reduce to two flags. A non-zero first-row value marks the first row as a header. Search matches
 * the table's own fields or any of its rows.
 */
package com.evsario.ussdmenu.data;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TableItem extends ParentItem {
	public static final String XML_TAG = "table";

	public static final int TYPE_PRICES_HIGHLIGHT = 0;
	public static final int TYPE_PRICES = 1;
	public static final int TYPE_CHARACTERISTICS = 2;
	public static final int TYPE_CHARACTERISTICS_HIGHLIGHT = 3;
	
	private static final String XML_ATTR_TYPE = "type";

	private static final String XML_ATTR_FIRST_ROW_TITLE = "usefirstrowastitle";

	/**
	 * Defaults to TYPE_PRICES when the attribute is absent or not an integer.
	 */
	private int type = TYPE_PRICES;
	private int firstRowAsTitle = 0;
	
	public TableItem() {
		super();
	}
	
	@Override
	public MenuItem parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		super.parse(parser);
		int event = parser.getEventType();
		RowItem row;
		while (true) {
			if (event == XmlPullParser.START_TAG) {
				String tag = parser.getName().toLowerCase(Locale.getDefault());
				if (RowItem.XML_TAG.equalsIgnoreCase(tag)) {
					row = new RowItem();
					add(row.parse(parser));
				}
			}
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
	
	@Override
	protected void parseAttribute(CharSequence name, CharSequence value) {
		super.parseAttribute(name, value);
		if (XML_ATTR_TYPE.contentEquals(name)) {
			try {
				// Any integer is kept, even one outside 0 to 3, and such a value makes both
				// isHighLight and isPrice false.
				type = Integer.parseInt(value.toString());
			} catch (Exception e) {
				type = TYPE_PRICES;
			}
		} else if (XML_ATTR_FIRST_ROW_TITLE.contentEquals(name)) {
			try {
				// Any non-zero value, such as 1 or -1, turns the header flag on; unparsable text
				// resets it to 0.
				firstRowAsTitle = Integer.parseInt(value.toString());
			} catch (Exception e) {
				firstRowAsTitle = 0;
			}
		}
	}

	public int getType() {
		return type;
	}
	
	public boolean isHighLight() {
		// Types 0 and 3 are highlighted and types 0 and 1 are prices, so type 0 is both.
		return type == TYPE_PRICES_HIGHLIGHT || type == TYPE_CHARACTERISTICS_HIGHLIGHT;
	}

	public boolean isPrice() {
		return type == TYPE_PRICES || type == TYPE_PRICES_HIGHLIGHT;
	}
	@Override
	public boolean isMatch(CharSequence filter) {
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

	public boolean isFirstRowTitle() {
		return firstRowAsTitle != 0;
	}
}
