/*
 * Holds one platform's title, version and date, filled from the attributes of a platform element
 * or from a JSON string written by getJson. getJson and the JSON constructor round-trip the
 * fields, except that the version is written as a number: a version of "abc" is written as -1 and
 * read back as "-1".
 */
package com.evsario.ussdmenu.data;

import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Platform {
	public static final String XML_TAG = "platform";
	private static final String XML_ATTR_TITLE = "title";
	private static final String XML_ATTR_VERSION = "version";
	private static final String XML_ATTR_DATE = "date";
	private String title;
	private String version;
	private String date;
	
	public Platform(String title, String version, String date) {
		this.title = title;
		this.version = version;
		this.date = date;
	}
	
	/**
	 * Every start tag up to the platform end tag is read, so attributes with these names on nested
	 * elements overwrite the platform's own; names are matched ignoring case.
	 */
	public Platform(XmlPullParser parser) throws XmlPullParserException, IOException {
		int type = parser.getEventType();
		do {
			if (type == XmlPullParser.START_TAG) {
				int N = parser.getAttributeCount();
				for (int i = 0; i < N; ++i) {
					String name = parser.getAttributeName(i);
					String value = parser.getAttributeValue(i);
					if (XML_ATTR_TITLE.equalsIgnoreCase(name)) {
						title = value;
					} else if (XML_ATTR_VERSION.equalsIgnoreCase(name)) {
						version = value;
					} else if (XML_ATTR_DATE.equalsIgnoreCase(name)) {
						date = value;
					}
				}
			}
			
			type = parser.next();
		} while (!(type == XmlPullParser.END_TAG && XML_TAG.equals(parser.getName())) &&
				type != XmlPullParser.END_DOCUMENT);
	}
	
	/**
	 * Restores a platform from the string produced by {@link #getJson()}.
	 * @param jsonString
	 */
	public Platform(String jsonString) {
		JSONObject object;
		try {
			// A key that getJson left out, as for a null field, stays null; bad JSON leaves all
			// fields null.
			object = new JSONObject(jsonString);
			title = object.optString(XML_ATTR_TITLE, null);
			version = object.optString(XML_ATTR_VERSION, null);
			date = object.optString(XML_ATTR_DATE, null);
		} catch (JSONException e) {
			Log.e("platform", Log.getStackTraceString(e));
		}
	}

	
	public String getTitle() {
		return title;
	}

	public int getVersion() {
		// Returns -1 for a missing or non-numeric version: "2" gives 2, "b2" gives -1.
		int result = -1;
		try {
			result = Integer.parseInt(version);
		} catch (NumberFormatException e) {
			// Do nothing
		}
		return result;
	}

	public String getDate() {
		return date;
	}

	/**
	 * Encodes the platform as a JSON string.
	 * @return
	 */
	public String getJson() {
		// An empty string is returned if building the JSON fails.
		String result = "";
		JSONObject jsonItem;
		try {
			jsonItem = new JSONObject();
			jsonItem.put(XML_ATTR_TITLE, getTitle());
			jsonItem.put(XML_ATTR_VERSION, getVersion());
			jsonItem.put(XML_ATTR_DATE, getDate());
			result = jsonItem.toString();
		} catch (JSONException e) {
			Log.e("platform", Log.getStackTraceString(e));
		}
		return result;
	}
}
