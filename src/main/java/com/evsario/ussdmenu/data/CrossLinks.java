/*
 * Container under a card that collects only the link-to-command elements nested in <links> and
 * skips any other tag. Its isMatch returns false, so a card never matches on its cross links.
 */
package com.evsario.ussdmenu.data;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CrossLinks extends ParentItem {
    public static final String XML_TAG = "links";

    @Override
    public MenuItem parse(XmlPullParser p) throws XmlPullParserException, IOException {
        super.parse(p);

        int event = p.getEventType();
        do {
            if (event == XmlPullParser.START_TAG) {
                String tag = p.getName().toLowerCase(Locale.getDefault());

                if (LinkToCommand.XML_TAG.equalsIgnoreCase(tag)) {
                    add(new LinkToCommand().parse(p));
                }
            }
            // Returns straight away if the parser already stands on </links>, without advancing
            // it.
            if (event == XmlPullParser.END_TAG) {
                if (XML_TAG.equals(p.getName())) {
                    return this;
                }
            }
            event = p.next();
        } while ((event != XmlPullParser.END_TAG || !XML_TAG.equals(p.getName())) &&
                (event != XmlPullParser.END_DOCUMENT));

        return this;
    }

    @Override
    public boolean isMatch(CharSequence newText) {
        return false;
    }
}
