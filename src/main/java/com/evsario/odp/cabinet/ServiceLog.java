/*
 * Collects the entry elements inside a serviceLog element into an indexed list, stopping at the
 * closing serviceLog tag or at the end of the document. Tags other than entry are skipped, and no
 * attributes are read from the serviceLog tag itself.
 */
package com.evsario.odp.cabinet;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServiceLog extends Item
{
    public static String XML_TAG = "serviceLog";

    private ArrayList<Entry> items = new ArrayList<Entry>();

    public ServiceLog (XmlPullParser parser) throws XmlPullParserException, IOException
    {
        int eventType = parser.getEventType();
        do
        {
            if(eventType == XmlPullParser.START_TAG)
            {
                String name = parser.getName();
                if(Entry.XML_TAG.equalsIgnoreCase(name))
                {
                    items.add(new Entry(parser));
                }
            }

            // Only true on the first pass, when the parser already sits on a closing serviceLog
            // tag as the constructor starts.
            if(eventType == XmlPullParser.END_TAG && XML_TAG.equals(parser.getName()))
                break;

            eventType = parser.next();
        } while((eventType != XmlPullParser.END_TAG || !XML_TAG.equals(parser.getName()))
                        && eventType != XmlPullParser.END_DOCUMENT);
    }

    public int getCount ()
    {
        return items.size();
    }

    public Entry getItem (int index)
    {
        return items.get(index);
    }
}
