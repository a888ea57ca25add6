/*
 * List of platforms read from a platforms element or restored from JSON. toJson stores each
 * platform as its own JSON string inside an array, and the string constructor parses each element
 * back through the JSON constructor of Platform, so the two round-trip the list.
 */
package com.evsario.ussdmenu.data;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Platforms extends ArrayList<Platform> {
	public static final String XML_TAG = "platforms";
	private static final long serialVersionUID = -1457714158841984461L;
	public Error error;
	
	/**
	 * Each platform start tag found before the platforms end tag, at any depth, becomes one entry
	 * in document order.
	 */
	public Platforms(XmlPullParser parser) throws XmlPullParserException, IOException {
		int type;
		type = parser.getEventType();
		do {
			if (type == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (Platform.XML_TAG.equalsIgnoreCase(name)) {
					add((new Platform(parser)));
				}
			}
			type = parser.next();
		} while (!(type == XmlPullParser.END_TAG && XML_TAG.equals(parser.getName())) &&
				type != XmlPullParser.END_DOCUMENT);
	}
	
	public String toJson() {
		JSONArray array = new JSONArray();
		for (Platform platform : this) {
			array.put(platform.getJson());
		}
		return array.toString();
	}
	
	/**
	 * Restores the list from the string produced by {@link #toJson()}.
	 * @param jsonString
	 * @throws JSONException
	 */
	public Platforms(String jsonString) throws JSONException {
		JSONArray jsonArray = new JSONArray(jsonString);
		if (jsonArray.length() > 0) {
			int N = jsonArray.length();
			for (int i = 0; i < N; ++i) {
				add(new Platform(jsonArray.getString(i)));
			}
		}
	}
}
