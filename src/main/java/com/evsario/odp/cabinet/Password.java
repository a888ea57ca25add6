/*
 * Reads the value attribute of a password element and holds it for getValue().
 */
package com.evsario.odp.cabinet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Password {
	public static final String XML_TAG = "password";
	
	//<password value="..." />
	private String pwd;
	/**
	 * Scans every start tag up to the closing password tag (case ignored) or the end of the
	 * document. The last "value" attribute seen wins, and pwd stays null if there is none. next()
	 * is called before the exit test, so the parser ends on the closing tag.
	 */
	public Password(XmlPullParser parser) throws XmlPullParserException, IOException {
		
		int eventType = parser.getEventType();
		
		do {
			if (eventType == XmlPullParser.START_TAG) {
				int n = parser.getAttributeCount();
				for (int i = 0; i < n; ++i) {
					String attName = parser.getAttributeName(i);
					String attValue = parser.getAttributeValue(i);
					if ("value".equalsIgnoreCase(attName)) {
						pwd = attValue;
					}
				}
			}
			
			eventType = parser.next();
			
		} while ((eventType != XmlPullParser.END_TAG || !XML_TAG.equalsIgnoreCase(parser.getName())) && eventType != XmlPullParser.END_DOCUMENT);
	}

	public String getValue() {
		return pwd;
	}
}
