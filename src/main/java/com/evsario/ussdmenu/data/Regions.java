/*
 * List of regions read from a regions element or restored from JSON, with lookup by code. Each
 * region is stored in the JSON array as its own JSON string, which the string constructor hands
 * back to the JSON constructor of Region.
 */
package com.evsario.ussdmenu.data;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Regions extends ArrayList<Region> {
	public static final String XML_TAG = "regions";
	private static final long serialVersionUID = -1242939252706735785L;
	public Error error;
	
	public Regions(XmlPullParser parser) throws XmlPullParserException, IOException {
		int type;
		type = parser.getEventType();
		do {
			if (type == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (Region.XML_TAG.equalsIgnoreCase(name)) {
					add((new Region(parser)));
				}
			}
			type = parser.next();
		} while (!(type == XmlPullParser.END_TAG && XML_TAG.equals(parser.getName())) &&
				type != XmlPullParser.END_DOCUMENT);
	}
	
	public String toJson() {
		JSONArray array = new JSONArray();
		for (Region region : this) {
			array.put(region.getJson());
		}
		return array.toString();
	}
	
	
	// Restores the list from the string produced by toJson()
	public Regions(String jsonString) throws JSONException {
		JSONArray jsonArray = new JSONArray(jsonString);
		if (jsonArray.length() > 0) {
			int N = jsonArray.length();
			for (int i = 0; i < N; ++i) {
				add(new Region(jsonArray.getString(i)));
			}
		}
	}
	
	/**
	 * Returns the first region whose code equals the given one ignoring case, or null; a region
	 * with a null code throws NullPointerException when reached.
	 */
	public Region findRegion(String code) {
		Region result = null;
		for (Region region : this) {
			if (region.getCode().equalsIgnoreCase(code)) {
				result = region;
				break;
			}
		}
		return result;
	}
}
