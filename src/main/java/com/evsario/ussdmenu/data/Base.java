/*
 * Holds one date string for a base element and moves it between three forms: XML attributes, a
 * JSON object keyed "date", and a parsed java.util.Date. The XML constructor scans events until
 * </base> or the end of the document. getJson and the String constructor use the same key, so the
 * value can round-trip. Parse failures are logged, not thrown.
 */
package com.evsario.ussdmenu.data;

import android.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Base {
    public static final String XML_TAG = "base";

    private static final String XML_ATTR_DATE = "date";

    protected String date;

    public Base() {
    }

    public Base(XmlPullParser p) throws XmlPullParserException, IOException {
        int event = p.getEventType();
        do {
            if (event == XmlPullParser.START_TAG) {
                // Переглядаємо атрибути поточного елементу:
                int N = p.getAttributeCount();
                for (int i = 0; i < N; ++i) {
                    String name = p.getAttributeName(i);
                    String value = p.getAttributeValue(i);

                    if (XML_ATTR_DATE.equalsIgnoreCase(name)) {
                        // The match ignores case; if several start tags carry a date attribute
                        // before </base>, the last one wins.
                        date = value;
                    }
                }
            }
            event = p.next();
        } while ((event != XmlPullParser.END_TAG || !XML_TAG.equals(p.getName()))
                && (event != XmlPullParser.END_DOCUMENT));
    }

    public Base(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // getString throws when the key is absent, and the catch then leaves date null.
            date = jsonObject.getString(XML_ATTR_DATE);
        } catch (JSONException e) {
            Log.e(XML_TAG, Log.getStackTraceString(e));
        }
    }

    public Date getDate() {
        Date date;

        try {
            // Uses the same US-locale pattern as Article, where kk gives hours 1 to 24. A null
            // date raises NullPointerException, which is caught here too.
            date = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.US).parse(this.date);
        } catch (ParseException | NullPointerException e) {
            Log.e(XML_TAG, Log.getStackTraceString(e));
            date = new Date();
        }

        return date;
    }

    public String getJson() {
        JSONObject resultObject = new JSONObject();
        try {
            resultObject.put(XML_ATTR_DATE, date);
            return resultObject.toString();
        } catch (JSONException e) {
            Log.e(XML_TAG, Log.getStackTraceString(e));
            return "";
        }
    }
}
