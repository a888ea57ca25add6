/*
 * Holds a region's title and code, read from a region element's attributes or from JSON made by
 * getJson. The XML constructor reads attributes only from start tags named region, ignoring case,
 * until the region end tag.
 */
package com.evsario.ussdmenu.data;

import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Region {
	public static final String XML_TAG = "region";
	private String title;
	private String code;
	
	public Region(String title, String code) {
		this.title = title;
		this.code = code;
	}
		
	public Region(XmlPullParser parser) throws XmlPullParserException, IOException {
		int type = parser.getEventType();
		do {
			if (type == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (XML_TAG.equalsIgnoreCase(name)) {
					int N = parser.getAttributeCount();
					for (int i = 0; i < N; ++i) {
						name = parser.getAttributeName(i);
						String value = parser.getAttributeValue(i);
						if ("code".equalsIgnoreCase(name)) {
							code = value;
						} else if ("title".equalsIgnoreCase(name)) {
							title = value;
						}
					}
				}
			}
			
			type = parser.next();
		} while (!(type == XmlPullParser.END_TAG && XML_TAG.equals(parser.getName())) &&
				type != XmlPullParser.END_DOCUMENT);
	}

	
	// Restores a region from the string produced by getJson()
	public Region(String jsonString) {
		// getString throws on a missing key, so a region saved without a title comes back with
		// both fields null; getJson leaves out any key whose value is null.
		JSONObject jsonItem;
		try {
			jsonItem = new JSONObject(jsonString);
			title = jsonItem.getString("title");
			code = jsonItem.getString("code");
		} catch (JSONException e) {
			Log.e("region", Log.getStackTraceString(e));
		}
	}


	public String getTitle() {
		return title;
	}

	public String getCode() {
		return code;
	}
	
	
	// Encodes the region as a JSON string
	public String getJson() {
		// Code is written before title; a key is left out when its value is null, and an empty
		// string is returned if encoding fails.
		String result = "";
		JSONObject jsonItem;
		try {
			jsonItem = new JSONObject();
			jsonItem.put("code", getCode());
			jsonItem.put("title", getTitle());
			result = jsonItem.toString();
		} catch (JSONException e) {
			Log.e("region", Log.getStackTraceString(e));
		}
		return result;
	}
}
