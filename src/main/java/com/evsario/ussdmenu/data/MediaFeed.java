/*
 * Carries the display state and item count of a feedmedia element, both taken from attributes; its
 * own code reads only these two attributes and builds no child items.
 */
package com.evsario.ussdmenu.data;

import android.content.Context;
import android.content.Intent;

/**
 * Container for media feed items.
 */
public class MediaFeed extends MenuItem
{
    public static final String XML_TAG = "feedmedia";
    public static final int STATE_GROUP = 0;
    private static final String XML_ATTR_ITEMS_COUNT = "feeditemscount";
    private static final String XML_ATTR_STATE = "state";
    public static final int STATE_UNGROUP = 1;
    public static final int STATE_INVISIBLE = 3;

    private int feeditemscount;
    /**
     * Stays 0, STATE_GROUP, when no state attribute is given.
     */
    private int state;

    @Override
    public Intent getIntent(Context context)
    {
        return null;
    }

    @Override
    protected void parseAttribute(CharSequence attrName, CharSequence attrValue)
    {
        super.parseAttribute(attrName, attrValue);

        if (XML_ATTR_STATE.contentEquals(attrName)) {
            try {
                // Numeric text is stored as is; the word Vertical in any case maps to
                // STATE_UNGROUP, and other text leaves state unchanged.
                state = Integer.parseInt(attrValue.toString());
            } catch (Exception ignored) {
                if ("Vertical".equalsIgnoreCase(attrValue.toString())) {
                    state = STATE_UNGROUP;
                }
            }
        } else if (XML_ATTR_ITEMS_COUNT.contentEquals(attrName)) {
            try {
                // A non-numeric count resets to 0.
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
