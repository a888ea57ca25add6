/*
 * Holds two limits, price and session, read either from a configuration XML element or from a JSON
 * string and written back to JSON under the same key names. The XML constructor walks events until
 * </configuration> or the end of the document and takes each limit from its own child element.
 * Both limits are kept as raw strings with no numeric check.
 */
package com.evsario.ussdmenu.data;

import android.util.Log;

import com.evsario.utils.ParseUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Configuration {
    public static final String XML_TAG = "configuration";

    private static final String XML_TAG_PRICE_LIMIT = "priceLimit";
    private static final String XML_TAG_SESSION_LIMIT = "sessionLimit";

    private String priceLimit;
    private String sessionLimit;

    public Configuration(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        int event = xmlPullParser.getEventType();
        do {
            if (event == XmlPullParser.START_TAG) {
                String name = xmlPullParser.getName();
                if (XML_TAG.equalsIgnoreCase(name)) {
                    int N = xmlPullParser.getAttributeCount();
                    for (int i = 0; i < N; ++i) {
                        xmlPullParser.getAttributeName(i);
                        xmlPullParser.getAttributeValue(i);
                    }
                } else if (XML_TAG_PRICE_LIMIT.equalsIgnoreCase(name)) {
                    // Child names match regardless of case, so priceLimit and PRICELIMIT both
                    // count; a repeated element overwrites the earlier value.
                    priceLimit = ParseUtils.simpleElementNullIsEmpty(xmlPullParser);
                } else if (XML_TAG_SESSION_LIMIT.equalsIgnoreCase(name)) {
                    sessionLimit = ParseUtils.simpleElementNullIsEmpty(xmlPullParser);
                }
            }
            event = xmlPullParser.next();
        } while ((event != XmlPullParser.END_TAG || !XML_TAG.equals(xmlPullParser.getName()))
                && (event != XmlPullParser.END_DOCUMENT));
    }

    public Configuration(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // getString throws on a missing key. Because priceLimit is read first, a missing
            // priceLimit leaves both fields null.
            priceLimit = jsonObject.getString(XML_TAG_PRICE_LIMIT);
            sessionLimit = jsonObject.getString(XML_TAG_SESSION_LIMIT);
        } catch (JSONException e) {
            Log.e(XML_TAG, Log.getStackTraceString(e));
        }
    }

    public String getPriceLimit() {
        return priceLimit;
    }

    public String getSessionLimit() {
        return sessionLimit;
    }

    public String getJson() {
        JSONObject resultObject = new JSONObject();
        try {
            // org.json drops a key whose value is null, so a limit that was never set is left out
            // of the output.
            resultObject.put(XML_TAG_PRICE_LIMIT, getPriceLimit());
            resultObject.put(XML_TAG_SESSION_LIMIT, getSessionLimit());
            return resultObject.toString();
        } catch (JSONException e) {
            Log.e(XML_TAG, Log.getStackTraceString(e));
            return "";
        }
    }
}
