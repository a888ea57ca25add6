/*
 * Parses a result element into a numeric code and an optional message. The constants give the
 * known codes: 0 for no error, 1 for failed and 2 for error.
 */
package com.evsario.odp.cabinet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Result {
	public static final int FAILED = 1;
	public static final int ERROR = 2;
	public static final int NO_ERROR = 0;
	
	public static final String XML_TAG = "result";
	
	/**
	 * Stays NO_ERROR when no code attribute is present.
	 */
	private int code = NO_ERROR;
	private String message;
	
	/**
	 * Reads attributes from every start tag up to the closing result tag, so a later tag's code or
	 * message overwrites an earlier one. next() is called before the exit test, leaving the parser
	 * on the closing tag.
	 */
	public Result(XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				int n = parser.getAttributeCount();
				for (int i = 0; i < n; ++i) {
					String attName = parser.getAttributeName(i);
					String attValue = parser.getAttributeValue(i);
					if ("code".equalsIgnoreCase(attName)) {
						try {
							// Text that is not a number falls back to NO_ERROR. For example, "abc"
							// gives 0 and "2" gives ERROR.
							code = Integer.parseInt(attValue);
						} catch (NumberFormatException e) {
							code = NO_ERROR;
						}
					} else if ("message".equalsIgnoreCase(attName)) {
						message = attValue;
					}
				}
			}
			
			eventType = parser.next();
			
		} while ((eventType != XmlPullParser.END_TAG || !XML_TAG.equalsIgnoreCase(parser.getName())) && eventType != XmlPullParser.END_DOCUMENT);
	}
	
	public int getCode() {
		return code;
	}
	
	public String getMessage() {
		return message;
	}
}
