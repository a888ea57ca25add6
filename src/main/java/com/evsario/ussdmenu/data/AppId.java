/*
 * Reads the id attribute of an app element from a pull parser at or before its start tag and
 * exposes it through getId; the id is an empty string when no id attribute appears.
 */
package com.evsario.ussdmenu.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppId {
    public static final String XML_TAG = "app";

    private String id = "";

    public AppId(XmlPullParser p) throws XmlPullParserException, IOException {
        int event = p.getEventType();
        do {
            if (event == XmlPullParser.START_TAG) {
                // Переглядаємо атрибути поточного елементу:
                int N = p.getAttributeCount();
                for (int i = 0; i < N; ++i) {
                    String name = p.getAttributeName(i);
                    String value = p.getAttributeValue(i);

                    // The match ignores case and is tried on every start tag up to </app>, so the
                    // last id attribute seen wins.
                    if ("id".equalsIgnoreCase(name)) {
                        id = value;
                    }
                }
            }
            event = p.next();
        } while ((event != XmlPullParser.END_TAG || !XML_TAG.equals(p.getName()))
                && (event != XmlPullParser.END_DOCUMENT));
    }

    public String getId() {
        return id;
    }
}
