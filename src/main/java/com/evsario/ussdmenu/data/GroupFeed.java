/*
 * Builds a group of feed items from a feedgroup element. parse lets the base class read the
 * element's own data, then walks forward, adding a FeedItem for each start tag matching
 * FeedItem.XML_TAG, until the matching end tag or the end of the document. Along the way
 * parseAttribute picks up the layout state and the item count, read back through getState and
 * getFeedItemsCount.
 */
package com.evsario.ussdmenu.data;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Container for feed items.
 */
public class GroupFeed extends ParentItem
{
    public static final String XML_TAG = "feedgroup";
    private static final String XML_ATTR_ITEMS_COUNT = "feeditemscount";
    private static final String XML_ATTR_STATE = "state";
    /**
     * Layout states read from the state attribute; state stays 0, STATE_HORIZONTAL, when none is
     * given.
     */
    public static final int STATE_HORIZONTAL = 0;
    public static final int STATE_VERTICAL = 1;
    public static final int STATE_HIDE = 2;
    public static final int STATE_HORIZONTAL_2 = 3;
    public static final int STATE_VERTICAL_2 = 4;
    public static final int STATE_HORIZONTAL_3 = 5;
    public static final int STATE_VERTICAL_3 = 6;
    public static final int STATE_HORIZONTAL_4 = 7;

    private int feeditemscount;
    private int state;

    private ParentItem data;

    /**
     * Keeps the given ParentItem in data.
     */
    public GroupFeed(ParentItem data)
    {
        super();
        this.data = data;
    }

    @Override
    public MenuItem parse(XmlPullParser xpp)
            throws XmlPullParserException, IOException
    {
        super.parse(xpp);

        int eventType = xpp.getEventType();

        do {
            if (eventType == XmlPullParser.START_TAG) {
                // Start tags of other kinds, and text, are passed over without being parsed.
                final String tagName = xpp.getName().toLowerCase(Locale.getDefault());
                if (FeedItem.XML_TAG.equalsIgnoreCase(tagName)) {
                    this.add(new FeedItem().parse(xpp));
                }
            }
            // The end-tag name test is case-sensitive, while the start-tag test ignores case.
            if ((eventType == XmlPullParser.END_TAG) && XML_TAG.equals(xpp.getName())) {
                return this;
            }

            eventType = xpp.next();
            if ((eventType == XmlPullParser.END_TAG) && XML_TAG.equals(xpp.getName())) {
                return this;
            }
            // At the end of the document the items collected so far are returned.
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

        } while (true);

        return this;
    }

    @Override
    protected void parseAttribute(CharSequence attrName, CharSequence attrValue)
    {
        super.parseAttribute(attrName, attrValue);

        if (XML_ATTR_STATE.contentEquals(attrName)) {
            try {
                state = Integer.parseInt(attrValue.toString());
            } catch (Exception ignored) {
                // The word "Vertical" maps to STATE_VERTICAL; any other text that is not a
                // number leaves state as it was.
                if ("Vertical".equalsIgnoreCase(attrValue.toString())) {
                    state = STATE_VERTICAL;
                }
            }
        } else if (XML_ATTR_ITEMS_COUNT.contentEquals(attrName)) {
            try {
                // A non-numeric count resets to 0 rather than keeping the earlier value, unlike
                // state.
                feeditemscount = Integer.parseInt(attrValue.toString());
            } catch (Exception ignored) {
                feeditemscount = 0;
            }
        }
    }

    public int getState()
    {
        return state;
    }

    public int getFeedItemsCount()
    {
        return feeditemscount;
    }

}
