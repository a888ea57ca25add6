/*
 * Parent item read from an "offer" element. super.parse takes the element's own attributes. Each
 * command, link or phone child is then parsed into an item and added to this parent, until the
 * "offer" end tag. The GA path prefix is then set to "offer:/".
 */
package com.evsario.ussdmenu.data;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Offer extends ParentItem {

	public static final String XML_TAG = "offer";

	@Override
	public MenuItem parse(XmlPullParser xpp) throws XmlPullParserException,
			IOException {
		// super.parse has already stepped past the start tag, so the loop begins at the first
		// child event.
		super.parse(xpp);
		int eventType = xpp.getEventType();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				final String name = xpp.getName().toLowerCase(Locale.getDefault());
				if (UssdSmsItem.XML_TAG_COMMAND.equalsIgnoreCase(name)) {
					add(new UssdSmsItem().parse(xpp));
				} else if (Link.XML_TAG.equalsIgnoreCase(name)) {
					add(new Link().parse(xpp));
				} else if (Phone.XML_TAG.equalsIgnoreCase(name)) {
					add(new Phone().parse(xpp));
				}

			}
			// An empty "offer" element leaves the parser on its end tag right after super.parse.
			// Breaking here stops next() from moving past it into the enclosing element.
			if (eventType == XmlPullParser.END_TAG && XML_TAG.equals(xpp.getName())) {
				break;
			}
			eventType = xpp.next();
		} while (!(eventType == XmlPullParser.END_TAG && XML_TAG.equals(xpp.getName()))
				&& eventType != XmlPullParser.END_DOCUMENT);
		// Set after parsing, so getGAPath() for this item starts with "offer:/" instead of
		// "offline:/".
		setPrefix("offer:/");
		return this;
	}
}
