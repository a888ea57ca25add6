/*
 * Reads the numeric code attribute of an error element into an int; the constants name the codes
 * the app knows, with 0 for no error and 99 for an unknown one. Parsing walks events until a
 * closing error tag, matched regardless of case here, or the end of the document.
 */
package com.evsario.ussdmenu.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Error {
    public static final int KEY_VERIFICATION_FAILED = 9;

    public static final int OPERATOR_PLATFORM_ERROR = 8;

    public static final int INVALID_PLATFORM = 7;

    public static final int LOGIN_FAILED = 6;

    public static final int INVALID_LOG_PATH = 5;

    public static final int EMPTY_DATA = 4;

    public static final int INVALID_LANGUAGE = 3;

    public static final int INVALID_APP_ID = 2;

    public static final int INVALID_REGISTRATION_DATA = 1;

    public static final int UNKNOWN_ERROR = 99;
    public static final int NO_ERROR = 0;

    private static final String XML_ATTR_CODE = "code";

    public static final String XML_TAG = "error";

    /**
     * Stays NO_ERROR when no code attribute is found.
     */
    private int code = 0;

    public Error(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        int event = xmlPullParser.getEventType();
        do {
            if (event == XmlPullParser.START_TAG) {
                int N = xmlPullParser.getAttributeCount();
                for (int i = 0; i < N; ++i) {
                    String name = xmlPullParser.getAttributeName(i);
                    String value = xmlPullParser.getAttributeValue(i);
                    // Every start tag up to </error> is checked, so a later code attribute
                    // overrides an earlier one.
                    if (XML_ATTR_CODE.equalsIgnoreCase(name)) {
                        try {
                            code = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            // Same value as UNKNOWN_ERROR; for example, code "x" yields 99, while
                            // "4" yields EMPTY_DATA.
                            code = 99;
                        }
                    }
                }
            }
            event = xmlPullParser.next();
        } while (!(((event == XmlPullParser.END_TAG && XML_TAG.equalsIgnoreCase(xmlPullParser.getName())))) && (event != XmlPullParser.END_DOCUMENT));
    }

    public int getCode() {
        return code;
    }
}
