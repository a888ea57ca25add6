/*
 * A list of Language objects read either from a languages XML element or from a JSON array, and
 * written back as that JSON array by toJson. Each array element is one language's own JSON text
 * stored as a string, so the JSON constructor reads what toJson writes.
 */
package com.evsario.ussdmenu.data;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Languages
        extends ArrayList<Language>
{
    private static final long serialVersionUID = -8314716022046544364L;
    public static final String XML_TAG = "languages";
    public Error error;

    /**
     * Adds a Language for every language start tag met before the end tag of languages or the end
     * of the document; other tags are skipped.
     */
    public Languages(XmlPullParser xpp) throws XmlPullParserException, IOException
    {
        int eventType = xpp.getEventType();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                final String tagName = xpp.getName();
                if (Language.XML_TAG.equalsIgnoreCase(tagName)) {
                    this.add(new Language(xpp));
                }
            }

            eventType = xpp.next();
            if (((eventType == XmlPullParser.END_TAG) && XML_TAG.equals(xpp.getName())) ||
                (eventType == XmlPullParser.END_DOCUMENT))
            {
                break;
            }
        } while (true);
    }

    public String toJson()
    {
        JSONArray jsonArray = new JSONArray();
        for (Language l : this) {
            jsonArray.put(l.getJson());
        }
        return jsonArray.toString();
    }

    public Languages(String json) throws JSONException
    {
        JSONArray languages = new JSONArray(json);
        if (languages.length() > 0) {
            final int length = languages.length();
            for (int i = 0; i < length; i++) {
                // Each element is read as text, which the Language constructor then parses as an
                // object.
                this.add(new Language(languages.getString(i)));
            }
        }
    }

    /**
     * Matches locale codes ignoring case and returns the first match in list order, or null when
     * none match.
     */
    public Language findLanguage(String currentLocale)
    {
        for (Language lang : this) {
            if (lang.getLocale().equalsIgnoreCase(currentLocale)) {
                return lang;
            }
        }
        return null;
    }

    /**
     * @return true if the first language has regions.
     */
    public boolean hasRegions()
    {
        // An empty list gives false.
        return this.size() > 0 && this.get(0) != null && this.get(0).hasRegions();
    }
}
