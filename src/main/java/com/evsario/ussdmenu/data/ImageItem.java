/*
 * Holds the image ids named in the image attribute of an image element, split on commas, and
 * exposes them by count and position or copies them into a caller's list.
 */
package com.evsario.ussdmenu.data;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class ImageItem extends MenuItem
{
    public static final String XML_TAG = "image";
    private static final String XML_ATTR_IMAGE = "image";
    /**
     * Null until an image attribute is parsed. The split keeps spaces, so "a, b" gives "a" and "
     * b", and an empty attribute gives one empty entry.
     */
    private String[] images = null;

    @Override
    public Intent getIntent(Context context)
    {
        return null;
    }

    @Override
    protected void parseAttribute(CharSequence attrName, CharSequence attrValue)
    {
        super.parseAttribute(attrName, attrValue);

        if (XML_ATTR_IMAGE.contentEquals(attrName)) {
            images = attrValue.toString().split(",");
        }
    }

    @Override
    public boolean isLeaf()
    {
        return true;
    }

    //region Images
    @SuppressWarnings({"ALSAnnotationChecker", "ConstantConditions"})
    public int getCount()
    {
        return images != null ? images.length : 0;
    }

    /**
     * Positions at or past the count, or a missing attribute, yield null.
     */
    @SuppressWarnings("ConstantConditions")
    public String getImageGuid(int position)
    {
        return (images != null && images.length > position) ? images[position] : null;
    }

    /**
     * Appends the ids in attribute order, keeping duplicates and anything already in toImages.
     */
    @SuppressWarnings("ConstantConditions")
    protected void storeImages(ArrayList<String> toImages)
    {
        if (images != null && images.length > 0) {
            for (String img : images) {
                toImages.add(img);
            }
        }
    }
    //endregion

    @Override
    public boolean isMatch(CharSequence filterString)
    {
        return false;
    }
}
