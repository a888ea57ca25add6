/*
 * Leaf menu entry for a feed that records its source id and a weight, both parsed from XML
 * attributes. It opens nothing, since getIntent returns null.
 */
package com.evsario.ussdmenu.data;

import android.content.Context;
import android.content.Intent;

public class FeedItem extends MenuItem {
    public static final String XML_TAG = "feeditem";

    private static final String XML_ATTR_SOURCE_ID = "sourceid";
    private static final String XML_ATTR_WEIGHT = "weight";

    /**
     * Package-private, so classes in this package read them directly; parseAttribute keeps weight
     * at 1 or more.
     */
    int weight = 1;
    int sourceId;

    @Override
    protected void parseAttribute(CharSequence localName, CharSequence value) {
        super.parseAttribute(localName, value);

        if (XML_ATTR_SOURCE_ID.contentEquals(localName)) {
            try {
                // sourceId stays 0 when the attribute is missing or not an integer.
                sourceId = Integer.parseInt(value.toString());
            } catch (Exception e) {
                // empty
            }
        } else if (XML_ATTR_WEIGHT.contentEquals(localName)) {
            try {
                weight = Integer.parseInt(value.toString());
                // Clamps to 1: "0" or "-3" give 1, "5" stays 5, and non-numeric text also gives 1.
                if (weight < 1) {
                    weight = 1;
                }
            } catch (Exception e) {
                weight = 1;
            }
        }
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public Intent getIntent(Context context) {
        return null;
    }

    public int getSourceId() {
        return sourceId;
    }

    public int getWeight() {
        return weight;
    }
}
