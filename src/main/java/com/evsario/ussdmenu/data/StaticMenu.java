/*
 * Parses a menu element into StaticMenuItem children and then makes sure one child has the id
 * MENU_CABINET, adding an empty one at the end when none was parsed. The event loop ends at this
 * element's closing tag or at the end of the document.
 */
package com.evsario.ussdmenu.data;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StaticMenu extends ParentItem {
	public static final String XML_TAG = "menu";

	public StaticMenu() {
		super();
	}

	@Override
	public MenuItem parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		super.parse(parser);
		StaticMenuItem child;
		int event = parser.getEventType();
		while (true) {
			if (event == XmlPullParser.START_TAG) {
				String tag = parser.getName().toLowerCase(Locale.getDefault());
				if (StaticMenuItem.XML_TAG.equalsIgnoreCase(tag)) {
					child = new StaticMenuItem();
					add(child.parse(parser));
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
		// Runs after all children are read, so a cabinet entry from the XML is kept and the
		// created one is added only when that lookup finds nothing.
		StaticMenuItem cabinet = (StaticMenuItem) findById(StaticMenuItem.MENU_CABINET);
		if (cabinet == null) {
			cabinet = new StaticMenuItem();
			cabinet.setId(StaticMenuItem.MENU_CABINET);
			add(cabinet);
		}
		return this;
	}
	
	@Override
	public int getId() {
		return super.getId();
	}
}
