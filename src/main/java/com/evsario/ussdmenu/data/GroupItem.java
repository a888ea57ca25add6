/*
 * Builds a nested menu group from a group element. After the base class reads the element, parse
 * adds a child for each group, card, banner or cross-links start tag it meets, parsing nested
 * groups recursively with this same method. It returns at the end tag of its own group or at the
 * end of the document.
 */
package com.evsario.ussdmenu.data;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Menu item group. */
public class GroupItem extends ParentItem
{
    public static final String XML_TAG = "group";

    @Override
    public MenuItem parse(XmlPullParser xpp) throws XmlPullParserException, IOException
    {
        // super.parse moves the parser past this element's start tag, so the loop starts inside
        // the group, where the children are group, card, banner and links.
        super.parse(xpp);

        int eventType = xpp.getEventType();

        do {
            if (eventType == XmlPullParser.START_TAG) {
                // Tags matching none of the four kinds are skipped, along with text.
                final String tag = xpp.getName().toLowerCase(Locale.getDefault());
                if (GroupItem.XML_TAG.equalsIgnoreCase(tag)) {
                    this.add(new GroupItem().parse(xpp));
                } else if (CardItem.XML_TAG.equalsIgnoreCase(tag)) {
                    this.add(new CardItem().parse(xpp));
                } else if (Banner.XML_TAG.equalsIgnoreCase(tag)) {
                    this.add(new Banner().parse(xpp));
                } else if (CrossLinks.XML_TAG.equalsIgnoreCase(tag)) {
                    this.add(new CrossLinks().parse(xpp));
                }
            }
            // eventType still holds the start tag read before a child was parsed, so a nested
            // group returning on its own end tag does not end this one; the call to next below
            // steps past that end tag instead.
            if ((eventType == XmlPullParser.END_TAG) && GroupItem.XML_TAG.equals(xpp.getName())) {
                return this;
            }

            eventType = xpp.next();
            if ((eventType == XmlPullParser.END_TAG) && GroupItem.XML_TAG.equals(xpp.getName())) {
                return this;
            }
            // A document that ends without the closing tag yields the children collected so far.
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

        } while (true);

        return this;
    }
}
