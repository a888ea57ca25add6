/*
 * Reads a news date marker from a "news" element. Starting at the current event, it scans every
 * start tag until the matching "news" end tag or the end of the document. A "date" attribute goes
 * into the date field inherited from Base, and "cs" is read as an integer, becoming 0 when
 * unparsable. The second constructor passes a date string straight to Base.
 */
package com.evsario.ussdmenu.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewsDate extends Base {
	
	public static final String XML_TAG = "news";
	private static final String XML_ATTR_DATE = "date";
	private static final String XML_ATTR_CS = "cs";
	private int cs;
	
	public NewsDate(XmlPullParser xpp) throws XmlPullParserException, IOException {
		
		int eventType = xpp.getEventType();
		// The first pass handles the "news" start tag itself. Attribute names are compared
		// ignoring case, but the closing tag name must match "news" exactly.
		do {
			if (eventType == XmlPullParser.START_TAG) {
				
				final int cnt = xpp.getAttributeCount();
				for ( int a = 0; a < cnt; a++ ) {

					String name = xpp.getAttributeName(a);
					String value = xpp.getAttributeValue(a);

					if (XML_ATTR_DATE.equalsIgnoreCase(name)) {
						date = value;
					} else if (XML_ATTR_CS.equalsIgnoreCase(name)) {
						try {
							cs = Integer.parseInt(value);
						} catch (Exception e) {
							cs = 0;
						}
					}
				}
			}
			eventType = xpp.next();
		} while (!(eventType == XmlPullParser.END_TAG && XML_TAG.equals(xpp.getName()))
			&& eventType != XmlPullParser.END_DOCUMENT);
	}
	
	public NewsDate(final String aDate) {
		super(aDate);
	}
	
	public int getCS() {
		return cs;
	}
}
