/*
 * A leaf menu item from a linktocommand element, holding display text and the numeric id of a
 * source command, both read from attributes.
 */
package com.evsario.ussdmenu.data;

import android.content.Context;
import android.content.Intent;

public class LinkToCommand extends MenuItem
{
    public static final String XML_TAG = "linktocommand";
    private static final String XML_ATTR_LINKTEXT = "linktext";
    private static final String XML_ATTR_SOURCEID = "sourceid";
    private CharSequence linktext;
    /**
     * Stays 0 when the attribute is missing; non-numeric text leaves the earlier value in place.
     */
    private int sourceid;

    @Override
    public Intent getIntent(Context context)
    {
        return null;
    }

    @Override
    protected void parseAttribute(CharSequence attrName, CharSequence attrValue)
    {
        super.parseAttribute(attrName, attrValue);

        if (XML_ATTR_LINKTEXT.contentEquals(attrName)) {
            linktext = attrValue;
        } else if (XML_ATTR_SOURCEID.contentEquals(attrName)) {
            try {
                sourceid = Integer.parseInt(attrValue.toString());
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public boolean isLeaf()
    {
        return true;
    }

    public CharSequence getLinkText()
    {
        return linktext;
    }

    public int getSourceId()
    {
        return sourceid;
    }

    public String getHumanReadable()
    {
        StringBuilder sb = new StringBuilder(super.getHumanReadable());
        // Appends linktext and sourceid after the base class text.
        sb.append("linktext = ").append(linktext).append("\n");
        sb.append("sourceid = ").append(sourceid).append("\n");
        return sb.toString();
    }
}
