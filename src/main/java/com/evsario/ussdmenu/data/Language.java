/*
 * Describes one app language: display name, locale code, optional regions and license text. It can
 * be built directly, from a language element in XML, or from the JSON that getJson writes, so a
 * list of languages can be stored as text and restored. hasRegions counts regions only when there
 * are at least two.
 */
package com.evsario.ussdmenu.data;

import android.util.Log;

import com.evsario.utils.ParseUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Language
{
    public static final String XML_TAG = "language";
    private static final String XML_TAG_LICENSE = "license";
    private String name;
    private String locale;
    private Regions regions;
    private String license;

    public Language(String name, String locale)
    {
        this.name = name;
        this.locale = locale;
    }

    /**
     * Reads from the parser's current event up to the end tag of language or the end of the
     * document. The code and title attributes of the language tag fill locale and name, while
     * regions and license child elements go to their own readers; other tags are skipped.
     */
    public Language(XmlPullParser xpp)
            throws XmlPullParserException, IOException
    {
        int eventType = xpp.getEventType();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                final String tagName = xpp.getName();
                if (XML_TAG.equalsIgnoreCase(tagName)) {
                    int n = xpp.getAttributeCount();
                    for (int i = 0; i < n; i++) {
                        String attrName = xpp.getAttributeName(i);
                        String attrValue = xpp.getAttributeValue(i);
                        if ("code".equalsIgnoreCase(attrName)) {
                            locale = attrValue;
                        } else if ("title".equalsIgnoreCase(attrName)) {
                            name = attrValue;
                        }
                    }
                } else if (Regions.XML_TAG.equalsIgnoreCase(tagName)) {
                    regions = new Regions(xpp);
                } else if (XML_TAG_LICENSE.equalsIgnoreCase(tagName)) {
                    license = ParseUtils.simpleElementNullIsEmpty(xpp);
                }

            }

            eventType = xpp.next();
            // The end-tag name test is case-sensitive, while the start-tag tests ignore case.
            if (((eventType == XmlPullParser.END_TAG) && XML_TAG.equals(xpp.getName())) ||
                (eventType == XmlPullParser.END_DOCUMENT))
            {
                break;
            }
        } while (true);

    }

    /**
     * name and locale are required. If locale is missing, for example, the JSONException is logged
     * and the object keeps the name but leaves locale, license and regions null.
     */
    public Language(String json)
    {
        try {
            JSONObject jsonObject = new JSONObject(json);
            name = jsonObject.getString("name");
            locale = jsonObject.getString("locale");
            // A language without a license has no such key.
            license = jsonObject.optString("license", null);
            if (jsonObject.has("regions")) {
                regions = new Regions(jsonObject.getString("regions"));
            }
        } catch (JSONException e) {
            Log.e("language", Log.getStackTraceString(e));
        }
    }

    public String getName()
    {
        return name;
    }

    public String getLocale()
    {
        return locale;
    }

    public Regions getRegions()
    {
        return regions;
    }

    public boolean hasRegions()
    {
        // A single region counts as none; at least two are needed.
        return regions != null && regions.size() > 1;
    }

    public String getLicense()
    {
        return license;
    }


    /**
     * put with a null license removes the key, so the license is written only when set, which
     * matches the optString read. The empty string is returned if building the JSON fails.
     */
    public String getJson()
    {
        JSONObject jsonObject = new JSONObject();
        String result = "";
        try {
            jsonObject.put("locale", getLocale());
            jsonObject.put("name", getName());
            jsonObject.put("license", getLicense());
            if (regions != null) {
                jsonObject.put("regions", regions.toJson());
            }
            result = jsonObject.toString();
        } catch (JSONException e) {
            Log.e("language", Log.getStackTraceString(e));
        }
        return result;
    }
}
