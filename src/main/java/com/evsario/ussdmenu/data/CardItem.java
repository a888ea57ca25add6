/*
 * Card node of the menu tree. It reads priority and visibility attributes, then builds its child
 * list from the elements nested in <card>, dispatching on tag name to the matching item class. A
 * nested short-description element is kept in its own field, not the list, and backs
 * getDescription when the card's own description is empty. The card reports itself as a leaf and
 * resolves findById only against its own id, while isMatch also searches its children.
 */
package com.evsario.ussdmenu.data;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CardItem extends ParentItem {
    public static final String XML_TAG = "card";

    private static final String XML_ATTR_PRIORITY = "priority";
    private static final String XML_ATTR_VISIBILITY = "visibility";

    /**
     * Bit masks over the visibility value; for example, visibility 3 has both bits set and 1 has
     * only the first.
     */
    public static final int MASK_VISIBILITY_B2C = 0x01;
    public static final int MASK_VISIBILITY_B2B = 0x02;

    /**
     * This default holds when the attribute is absent or not an integer, since the catch leaves
     * the field untouched.
     */
    private int priority = 1;
    private int visibility = 0;

    private ShortDescriptionItem shortDescription;

    @Override
    protected void parseAttribute(CharSequence localName, CharSequence value) {
        super.parseAttribute(localName, value);

        if (XML_ATTR_PRIORITY.contentEquals(localName)) {
            try {
                priority = Integer.parseInt(value.toString());
            } catch (Exception e) {
                // empty
            }
        } else if (XML_ATTR_VISIBILITY.contentEquals(localName)) {
            try {
                visibility = Integer.parseInt(value.toString());
            } catch (Exception e) {
                // empty
            }
        }
    }

    @Override
    public MenuItem parse(XmlPullParser p) throws XmlPullParserException, IOException {
        super.parse(p);

        int event = p.getEventType();
        do {
            if (event == XmlPullParser.START_TAG) {
                // Tags not in the chain below are skipped, and the loop just advances past them.
                String tag = p.getName().toLowerCase(Locale.getDefault());

                if (TextItem.XML_TAG.equalsIgnoreCase(tag)) {
                    add(new TextItem().parse(p));
                } else if (ImageItem.XML_TAG.equalsIgnoreCase(tag)) {
                    add(new ImageItem().parse(p));
                } else if (CommandGroupItem.XML_TAG.equalsIgnoreCase(tag)) {
                    add(new CommandGroupItem().parse(p));
                } else if (USSDItem.XML_TAG.equalsIgnoreCase(tag)) {
                    add(new USSDItem().parse(p));
                } else if (HTTPAPIItem.XML_TAG.equalsIgnoreCase(tag)) {
                    add(new HTTPAPIItem().parse(p));
                } else if (SMSItem.XML_TAG.equalsIgnoreCase(tag)) {
                    add(new SMSItem().parse(p));
                } else if (Link.XML_TAG.equalsIgnoreCase(tag)) {
                    add(new Link().parse(p));
                } else if (Phone.XML_TAG.equalsIgnoreCase(tag)) {
                    add(new Phone().parse(p));
                } else if (ShortDescriptionItem.XML_TAG.equalsIgnoreCase(tag)) {
                    // Not added to the children; a second such element replaces the first.
                    shortDescription = (ShortDescriptionItem) new ShortDescriptionItem().parse(p);
                } else if (TableItem.XML_TAG.equalsIgnoreCase(tag)) {
                    add(new TableItem().parse(p));
                } else if (CrossLinks.XML_TAG.equalsIgnoreCase(tag)) {
                    add(new CrossLinks().parse(p));
                }
            }
            // If the current event is already the closing card tag, return without advancing, so
            // the caller's parser stays on it.
            if (event == XmlPullParser.END_TAG) {
                if (XML_TAG.equals(p.getName())) {
                    return this;
                }
            }
            event = p.next();
        } while ((event != XmlPullParser.END_TAG || !XML_TAG.equals(p.getName())) &&
                (event != XmlPullParser.END_DOCUMENT));

        return this;
    }

    @Override
    public MenuItem findById(int id) {
        // Children are not searched; a lookup matches only this card's own id.
        return id == getId() ? this : null;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public CharSequence getDescription() {
        CharSequence description = super.getDescription();
        // Falls back only when the card's own description is null or empty. For example, an empty
        // card description with a short description "X" gives "X".
        if (TextUtils.isEmpty(description) && shortDescription != null) {
            description = shortDescription.getDescription();
        }
        return description;
    }

    public ShortDescriptionItem getShortDescription() {
        return shortDescription;
    }

    public boolean hasShortDescription() {
        return shortDescription != null;
    }

    @Override
    public boolean isMatch(CharSequence newText) {
        boolean result = super.isMatch(newText);

        if (!result) {
            // The first matching child ends the scan; CommandGroupItem and CrossLinks children
            // always return false here.
            for (MenuItem item : items) {
                result = item.isMatch(newText);
                if (result) break;
            }
        }

        return result;
    }

    public int getPriority() {
        return priority;
    }

    public int getVisibility() {
        return visibility;
    }
}
