/*
 * A leaf menu item for a link element, carrying a link and a price taken from attributes, or the
 * link alone from the constructor; getFormatted places the link into a string resource for
 * display.
 */
package com.evsario.ussdmenu.data;

import android.content.Context;
import android.content.Intent;

import com.evsario.ussdmenu.R;

public class Link extends MenuItem
{
    public static final String XML_TAG = "link";
    private static final String XML_ATTR_LINK = "link";
    private static final String XML_ATTR_PRICE = "price";
    /**
     * Both stay null when their attribute is absent.
     */
    private CharSequence link;
    private CharSequence price;

    public Link() {
    }

    public Link(CharSequence link)
    {
        this.link = link;
    }

    @Override
    public Intent getIntent(Context context)
    {
        return null;
    }

    @Override
    protected void parseAttribute(CharSequence attrName, CharSequence attrValue)
    {
        super.parseAttribute(attrName, attrValue);

        if (XML_ATTR_LINK.contentEquals(attrName)) {
            link = attrValue;
        } else if (XML_ATTR_PRICE.contentEquals(attrName)) {
            price = attrValue;
        }
    }

    @Override
    public boolean isLeaf()
    {
        return true;
    }

    public CharSequence getLink()
    {
        return link;
    }

    public CharSequence getPrice()
    {
        return price;
    }

    public CharSequence getFormatted(Context context)
    {
        // The link is the format argument of R.string.format_link.
        return context.getResources().getString(R.string.format_link,
                                                getLink());
    }

    public String getHumanReadable()
    {
        StringBuilder sb = new StringBuilder(super.getHumanReadable());

        // Appends link and price after the base class text, one per line.
        sb.append("link = ").append(link).append("\n");
        sb.append("price = ").append(price).append("\n");

        return sb.toString();
    }

    @Override
    public boolean isMatch(CharSequence filterString)
    {
        // Returns false for any filter text.
        return false;
    }
}
