/*
 * Parses the root odp element of a subscriber response. Each recognised child start tag is handed
 * to that child type's constructor, and the result is stored in a public field; unrecognised tags
 * are stepped over. Parsing ends at the closing odp tag or at the end of the document.
 */
package com.evsario.odp.cabinet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SubscriberData
{
    public static final String XML_TAG = "odp";

    public Error error;
    public Password pwd;
    public CTN ctn;
    public Lists lists;
    public ServiceLog serviceLog;
    public Operation result;

    public SubscriberData(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        int eventType = parser.getEventType();
        do
        {
            if(eventType == XmlPullParser.START_TAG)
            {
                String name = parser.getName();
                // A child tag that appears twice leaves only the later object in its field.
                if(Error.XML_TAG.equalsIgnoreCase(name))
                    error = new Error(parser);
                else if(Password.XML_TAG.equalsIgnoreCase(name))
                    pwd = new Password(parser);
                else if(CTN.XML_TAG.equalsIgnoreCase(name))
                    ctn = new CTN(parser);
                else if(Lists.XML_TAG.equalsIgnoreCase(name))
                    lists = new Lists(parser);
                else if(ServiceLog.XML_TAG.equalsIgnoreCase(name))
                    serviceLog = new ServiceLog(parser);
                else if(Operation.XML_TAG.equalsIgnoreCase(name))
                    result = new Operation(parser);
            }
            eventType = parser.next();
        } while((eventType != XmlPullParser.END_TAG || !XML_TAG.equals(parser.getName()))
                        && eventType != XmlPullParser.END_DOCUMENT);
    }

    public boolean isSuccess ()
    {
        // An absent error element counts as success, as does one whose code equals NO_ERROR.
        return error == null || error.getCode() == Error.NO_ERROR;
    }

    public int getErrorCode ()
    {
        // Gives 0 when the response had no error element.
        return error != null ? error.getCode() : 0;
    }
}
