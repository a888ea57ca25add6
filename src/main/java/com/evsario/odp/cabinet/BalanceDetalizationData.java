package com.evsario.odp.cabinet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads children until the closing "odp" tag or the end of the document. The closing tag is
 * matched case-sensitively; children are matched ignoring case.
 */
public class BalanceDetalizationData {
    public static final String XML_TAG = "odp";

    public Lists lists;
    public Password pwd;
    public ServiceLog serviceLog;
    public Error error;
    public CTN ctn;

    public BalanceDetalizationData(XmlPullParser parser) throws XmlPullParserException, IOException {
        int evt = parser.getEventType();
        do {
            if (evt == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (Error.XML_TAG.equalsIgnoreCase(tag)) {
                    error = new Error(parser);
                }
                else if (Service.XML_TAG.equalsIgnoreCase(tag)) {
                    ctn = new CTN(parser);
                }
            }
            evt = parser.next();
        } while ((evt != XmlPullParser.END_TAG || !XML_TAG.equals(parser.getName())) && evt != XmlPullParser.END_DOCUMENT);
    }

    /**
     * A response with no error element counts as success.
     */
    public boolean isSuccess() {
        return error == null || error.getCode() == Error.NO_ERROR;
    }

    /**
     * Returns 0 when there is no error element.
     */
    public int getErrorCode() {
        return error != null ? error.getCode() : 0;
    }

}
