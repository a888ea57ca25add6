/*
 * Menu leaf that carries a link and a publication date read from XML attributes. The raw text is
 * stored as given and turned into a Date only when getDate is called. It opens nothing itself,
 * since getIntent returns null.
 */
package com.evsario.ussdmenu.data;

import android.content.Context;
import android.content.Intent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Article extends MenuItem {
    public static final String XML_TAG = "article";

    private static final String XML_ATTR_LINK = "link";
    private static final String XML_ATTR_PUBDATE = "pubdate";

    private CharSequence link;
    private CharSequence pubDate;

    @Override
    public Intent getIntent(Context context) {
        return null;
    }

    @Override
    protected void parseAttribute(CharSequence localName, CharSequence value) {
        // The superclass handles its own attributes first, so shared attributes are kept alongside
        // link and pubdate.
        super.parseAttribute(localName, value);

        if (XML_ATTR_LINK.contentEquals(localName)) {
            link = value;
        } else if (XML_ATTR_PUBDATE.contentEquals(localName)) {
            pubDate = value;
        }
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    public CharSequence getLink() {
        return link;
    }

    public Date getDate() {
        Date date;

        try {
            // The pattern follows RFC 822 style dates, whose day and month names are English.
            date = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.US)
                    .parse(pubDate.toString());
        } catch (ParseException | NullPointerException e) {
            // An unparseable or absent date falls back to the current time rather than failing.
            date = new Date();
        }

        return date;
    }

    @Override
    public String getHumanReadable() {
        StringBuilder sb = new StringBuilder(super.getHumanReadable());
        // Adds one "key = value" line per field to the superclass dump; a field that was never set
        // prints as "null".
        sb.append("link = ").append(link).append("\n");
        sb.append("pubDate = ").append(pubDate).append("\n");
        return sb.toString();
    }
}
