/*
 * Reads one entry element from a pull parser into four public strings: date, description, command
 * and result. Child tags match case-insensitively and are read with
 * ParseUtils.simpleElementNullIsEmpty. Parsing stops at the closing entry tag or at the end of the
 * document.
 */
package com.evsario.odp.cabinet;

import com.evsario.utils.ParseUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Entry {

    private static final String XML_TAG_RESULT = "result";
    private static final String XML_TAG_COMMAND = "command";
    private static final String XML_TAG_DESCRIPTION = "description";
    private static final String XML_TAG_DATE = "date";
    public static String XML_TAG = "entry";

    public String date;
    public String description;
    public String command;
    public String result;

    public Entry(XmlPullParser parser) throws XmlPullParserException, IOException {
        int evt = parser.getEventType();
        do {
            if (evt == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (XML_TAG_DATE.equalsIgnoreCase(tag)) {
                    date = ParseUtils.simpleElementNullIsEmpty(parser);
                }
                else if (XML_TAG_DESCRIPTION.equalsIgnoreCase(tag)) {
                    description = ParseUtils.simpleElementNullIsEmpty(parser);
                }
                else if (XML_TAG_COMMAND.equalsIgnoreCase(tag)) {
                    // command must come back non-null, since startsWith is called on it next.
                    command = ParseUtils.simpleElementNullIsEmpty(parser);
                    // Only one leading space is stripped; for example " *100#" becomes "*100#",
                    // while a second space would remain.
                    if (command.startsWith(" ")) {
                        command = command.substring(1);
                    }
                }
                else if (XML_TAG_RESULT.equalsIgnoreCase(tag)) {
                    result = ParseUtils.simpleElementNullIsEmpty(parser);
                }
            }
            // Stops when the current event is already the closing entry tag, without calling
            // next() again, so the parser stays on that tag.
            if (evt == XmlPullParser.END_TAG && XML_TAG.equals(parser.getName())) {
                break;
            }
            evt = parser.next();
        } while ((evt != XmlPullParser.END_TAG || !XML_TAG.equals(parser.getName())) && evt != XmlPullParser.END_DOCUMENT);
    }
}
