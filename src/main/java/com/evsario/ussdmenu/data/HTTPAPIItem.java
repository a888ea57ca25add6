/*
 * Holds a USSD string read from the ussd attribute of an httpapi element; it is a leaf that yields
 * no intent and matches no filter.
 */
package com.evsario.ussdmenu.data;

import android.content.Context;
import android.content.Intent;

/**
 * Parses "httpapi" element of XML
 */
public class HTTPAPIItem extends MenuItem
{
    public static final String XML_TAG = "httpapi";
    private static final String XML_ATTR_USSD = "ussd";
    /**
     * Stays null when the element has no ussd attribute.
     */
    private CharSequence ussd;

    @Override
    public Intent getIntent(Context context)
    {
        return null;
    }

    @Override
    protected void parseAttribute(CharSequence attrName, CharSequence attrValue)
    {
        super.parseAttribute(attrName, attrValue);

        if (XML_ATTR_USSD.contentEquals(attrName)) {
            ussd = attrValue;
        }
    }

    @Override
    public boolean isLeaf()
    {
        return true;
    }

    public CharSequence getUSSD()
    {
        return ussd;
    }

    public String getHumanReadable()
    {
        StringBuilder sb = new StringBuilder(super.getHumanReadable());
        sb.append("ussd = ").append(ussd).append("\n");

        return sb.toString();
    }

    @Override
    public boolean isMatch(CharSequence filterString)
    {
        // Returns false for any filter text, including empty.
        return false;
    }
}
