/*
 * Parses one service element from a pull parser into a tree node. The first service start tag
 * supplies this node's own attributes through parseAttributes. Every item, promo or service start
 * tag after it becomes a child whose parent is set to this node, and a nested service is parsed by
 * recursing into this constructor. Operation and error tags fill single fields. getDesc later
 * walks the parent links back up to build a slash-separated path.
 */
package com.evsario.odp.cabinet;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Service extends Item
{
    public static String XML_TAG = "service";

    private static final String XML_ATTR_DETAILS = "details";
    private static final String XML_ATTR_DESCRIPTION = "description";
    private static final String XML_ATTR_CMD = "cmd";
    private static final String XML_ATTR_CMD_TITLE = "cmdtitle";
    private static final String XML_ATTR_STATE = "state";
    private static final String XML_ATTR_PRICE = "price";
    private static final String XML_ATTR_APRICE = "aprice";

    /**
     * When cmdTitle equals this value, getDesc puts the caller's personal text where the title
     * would go.
     */
    public static final String ICON_DELETE_CONTACT = "icon_DeleteContact";
    public static final String ICON_SET_OFF = "icon_SetOff";

    public static final String STATE_ACTIVE = "active";
    public static final String STATE_DISABLED = "disabled";
    public static final String STATE_PENDING = "pending";
    public static final String STATE_BLOCKED = "blocked";

    /**
     * Each field stays null when its attribute is absent from the service tag, so every getter
     * below can return null.
     */
    private CharSequence details;
    private CharSequence description;
    private CharSequence cmd;
    private CharSequence cmdTitle;
    private CharSequence state;
    private CharSequence price;
    private CharSequence aprice;

    /**
     * Children in document order; a nested service keeps its own children, not this list.
     */
    private ArrayList<Item> items = new ArrayList<>();
    /**
     * A later operation tag replaces an earlier one, and error below works the same way.
     */
    private Operation operation;

    private Error error;

    public Service (XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // Only the first service start tag describes this node; any later one is a nested child
        // service.
        boolean first = true;
        int eventType = parser.getEventType();
        do
        {
            if(eventType == XmlPullParser.START_TAG)
            {
                String name = parser.getName();
                if(XML_TAG.equalsIgnoreCase(name) && first)
                {
                    parseAttributes(parser);
                    first = false;
                }
                else if(Item.XML_TAG.equalsIgnoreCase(name))
                {
                    Item item = new Item().parse(parser);
                    item.setParent(this);
                    items.add(item);
                }
                else if(Promo.XML_TAG.equalsIgnoreCase(name))
                {
                    Item item = new Promo().parse(parser);
                    item.setParent(this);
                    items.add(item);
                }
                else if(Service.XML_TAG.equalsIgnoreCase(name))
                {
                    // The recursive call returns with the parser on the child's closing service
                    // tag. The next() at the bottom of this loop steps past it, so that tag does
                    // not end this service's loop.
                    Service item = new Service(parser);
                    item.setParent(this);
                    items.add(item);
                }
                else if(Operation.XML_TAG.equalsIgnoreCase(name))
                {
                    operation = new Operation(parser);
                }
                else if(Error.XML_TAG.equalsIgnoreCase(name))
                {
                    error = new Error(parser);
                }
            }

            // Only reachable on the first pass, because later passes start from an event the loop
            // condition has already let through. It catches a parser that already sits on a
            // closing service tag when the constructor starts.
            if(eventType == XmlPullParser.END_TAG && XML_TAG.equals(parser.getName()))
                break;

            eventType = parser.next();
        } while((eventType != XmlPullParser.END_TAG || !XML_TAG.equals(parser.getName()))
                        && eventType != XmlPullParser.END_DOCUMENT);
    }

    @Override
    protected void parseAttribute (CharSequence name, CharSequence value)
    {
        // The base class sees every attribute first. The names below then fill this class's own
        // fields, and a name repeated in the tag overwrites the earlier value. String.equals
        // matches only when name is a String with the same characters, case included.
        super.parseAttribute(name,  value);
        if (XML_ATTR_DETAILS.equals(name))
            details = value;
        else if (XML_ATTR_DESCRIPTION.equals(name))
            description = value;
        else if (XML_ATTR_CMD.equals(name))
            cmd = value;
        else if (XML_ATTR_CMD_TITLE.equals(name))
            cmdTitle = value;
        else if (XML_ATTR_STATE.equals(name))
            state = value;
        else if (XML_ATTR_PRICE.equals(name))
            price = value;
        else if (XML_ATTR_APRICE.equals(name))
            aprice = value;
    }

    public CharSequence getDetails ()
    {
        return details;
    }

    public CharSequence getDescription ()
    {
        return description;
    }

    public CharSequence getCmd ()
    {
        return cmd;
    }

    public CharSequence getCmdTitle ()
    {
        return cmdTitle;
    }

    public CharSequence getState ()
    {
        return state;
    }

    public CharSequence getPrice ()
    {
        return price;
    }

    public CharSequence getAprice ()
    {
        return aprice;
    }

    public int getCount ()
    {
        return items.size();
    }

    /**
     * The index runs from 0 to getCount() minus 1; ArrayList throws IndexOutOfBoundsException
     * outside that range.
     */
    public Item getItem (int index)
    {
        return items.get(index);
    }

    public Operation getOperation ()
    {
        return operation;
    }

    /**
     * Builds a path like "personal:/A/B/C:title" from the root down to the parent, then the
     * service's own title, or the given personal text when cmdTitle is ICON_DELETE_CONTACT.
     * Example: parent "B" under root "A" gives "personal:/A/B:title" with a slash before each
     * ancestor.
     */
    public String getDesc (String personal)
    {
        // The string is built backwards by inserting at index 0, so the title goes in first and
        // each ancestor is prefixed as the loop climbs.
        StringBuilder sb = new StringBuilder();
        sb.append(":");
        if (TextUtils.equals(getCmdTitle(), ICON_DELETE_CONTACT))
            sb.append(personal);
        else
            sb.append(getTitle());
        // Needs a parent, since the parent's title is read before the loop checks for null.
        Item p = this.getParent();
        sb.insert(0, p.getTitle());
        // Each pass adds a slash, then climbs one level and adds that ancestor's title. The pass
        // for the topmost ancestor adds its slash and finds no parent, which leaves the leading
        // slash after personal:.
        while (p != null)
        {
            sb.insert(0, '/');
            p = p.getParent();
            if (p != null)
                sb.insert(0, p.getTitle());
        }
        sb.insert(0, "personal:");
        return sb.toString();
    }

    public Error getError ()
    {
        return error;
    }
}
