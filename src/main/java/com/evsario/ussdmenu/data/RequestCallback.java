/*
 * Reads a callback element into three strings: request id, wait time and text. Each comes from the
 * child element of that name, matched ignoring case, through ParseUtils.simpleElement, and stays
 * null when absent. Reading ends at the callback end tag, also matched ignoring case, or at the
 * document's end.
 */
package com.evsario.ussdmenu.data;

import com.evsario.utils.ParseUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RequestCallback {
	public static final String XML_TAG = "callback";
	
	private String requestId;
	private String waitTime;
	private String text;
	
	public RequestCallback(XmlPullParser parser) throws XmlPullParserException, IOException {
		int type = parser.getEventType();
		do {
			if (type == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("requestId".equalsIgnoreCase(name)) {
					requestId = ParseUtils.simpleElement(parser);
				} else if ("waitTime".equalsIgnoreCase(name)) {
					waitTime = ParseUtils.simpleElement(parser);
				} else if ("text".equalsIgnoreCase(name)) {
					text = ParseUtils.simpleElement(parser);
				}
			}
			type = parser.next();
		} while (!(type == XmlPullParser.END_TAG && XML_TAG.equalsIgnoreCase(parser.getName())) &&
				type != XmlPullParser.END_DOCUMENT);
	}

	public String getRequestId() {
		return requestId;
	}

	public String getWaitTime() {
		return waitTime;
	}

	public String getText() {
		return text;
	}
	
}
