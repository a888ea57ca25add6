/*
 * Holds one string value. It is either read from the value attribute of XML start tags up to the
 * closing CTN tag, or given directly.
 */
package com.evsario.odp.cabinet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CTN {
    public static final String XML_TAG = "CTN";

    private String ctn;

    public CTN(XmlPullParser parser) throws XmlPullParserException, IOException {
        int evt = parser.getEventType();
        do {
            if (evt == XmlPullParser.START_TAG) {
                int ac = parser.getAttributeCount();
                // Every start tag in range is scanned, and a later value attribute overwrites an
                // earlier one.
                for (int i = 0; i < ac; i++) {
                    String name = parser.getAttributeName(i);
                    String value = parser.getAttributeValue(i);

                    if ("value".equalsIgnoreCase(name)) {
                        ctn = value;
                    }
                }
            }
            // The closing tag is matched case-insensitively, unlike the odp check in
            // BalanceDetalizationData.
            evt = parser.next();
        } while ((evt != XmlPullParser.END_TAG || !XML_TAG.equalsIgnoreCase(parser.getName())) && evt != XmlPullParser.END_DOCUMENT);
    }

    public CTN(CharSequence ctn) {
        // ctn must be non-null, since toString is called on it.
        this.ctn = ctn.toString();
    }

    public String getValue() {
        return ctn;
    }
}
