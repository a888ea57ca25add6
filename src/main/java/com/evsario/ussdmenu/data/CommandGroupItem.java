/*
 * Group of commands inside a card. It parses its own attributes (title, service, service type,
 * soc, price) and collects USSD, SMS, link, phone and HTTP API children from the XML. Callers then
 * ask it for the first child of each kind, check which kinds of commands it offers, build
 * shareable text and a slash-separated path, and keep a map from command items to the views that
 * show them. The view map is state the caller fills and clears; parsing never touches it.
 */
package com.evsario.ussdmenu.data;

import android.content.Context;
import android.view.View;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CommandGroupItem extends ParentItem {
    public static final String XML_TAG = "commandgroup";

    private static final String XML_ATTR_COMMANDTITLE = "commandtitle";
    private static final String XML_ATTR_SERVICE = "service";
    private static final String XML_ATTR_SERVICETYPE = "servicetype";
    private static final String XML_ATTR_SOC = "soc";
    private static final String XML_ATTR_PRICE = "price";

    /**
     * Values expected in the servicetype attribute; hasUSSD and hasBNumber compare serviceType
     * against them.
     */
    public static final int SERVICE_TYPE_NONE = 0;
    public static final int SERVICE_TYPE_BNUMBERON = 1;
    public static final int SERVICE_TYPE_BNUMBEROFF = 2;
    public static final int SERVICE_TYPE_USSD = 3;

    private CharSequence commandTitle;
    private CharSequence service;
    private int serviceType;
    private CharSequence soc;
    /**
     * Stays 0 when no price attribute is given.
     */
    private double price = 0;

    /**
     * Filled by addCommandView and emptied by clearCommandViews. Keys are compared by MenuItem's
     * equals and hashCode, so a lookup with the same item object returns the view stored for it.
     */
    private HashMap<MenuItem, View> commandViews = new HashMap<>();

    @Override
    public MenuItem parse(XmlPullParser p) throws XmlPullParserException, IOException {
        super.parse(p);

        int event = p.getEventType();
        do {
            if (event == XmlPullParser.START_TAG) {
                // Only the five command tags below are collected; any other nested element, such
                // as text or images, is passed over.
                String tag = p.getName().toLowerCase(Locale.getDefault());

                if (USSDItem.XML_TAG.equalsIgnoreCase(tag)) {
                    add(new USSDItem().parse(p));
                } else if (SMSItem.XML_TAG.equalsIgnoreCase(tag)) {
                    add(new SMSItem().parse(p));
                } else if (Link.XML_TAG.equalsIgnoreCase(tag)) {
                    add(new Link().parse(p));
                } else if (Phone.XML_TAG.equalsIgnoreCase(tag)) {
                    add(new Phone().parse(p));
                } else if (HTTPAPIItem.XML_TAG.equalsIgnoreCase(tag)) {
                    add(new HTTPAPIItem().parse(p));
                }
            }
            // Returns at once if the parser already stands on the closing commandgroup tag,
            // leaving it there for the caller.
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
    protected void parseAttribute(CharSequence localName, CharSequence value) {
        super.parseAttribute(localName, value);

        if (XML_ATTR_COMMANDTITLE.contentEquals(localName)) {
            commandTitle = value;
        } else if (XML_ATTR_SERVICE.contentEquals(localName)) {
            service = value;
        } else if (XML_ATTR_SERVICETYPE.contentEquals(localName)) {
            try {
                // Non-numeric text falls back to SERVICE_TYPE_NONE, but any integer is stored as
                // is. For example, "7" keeps 7, which none of the has checks match.
                serviceType = Integer.parseInt(value.toString());
            } catch (Exception e) {
                serviceType = SERVICE_TYPE_NONE;
            }
        } else if (XML_ATTR_SOC.contentEquals(localName)) {
            soc = value;
        } else if (XML_ATTR_PRICE.contentEquals(localName)) {
            // Null or empty text gives 0; for example, "1.5" gives 1.5 and "abc" gives 0.
            if (value != null && !value.toString().isEmpty()) {
                // A non-numeric price counts as 0, like the other numeric attributes.
                try {
                    price = Double.parseDouble(value.toString());
                } catch (NumberFormatException e) {
                    price = 0;
                }
            } else {
                price = 0;
            }
        }
    }

    public CharSequence getCommandTitle() {
        return commandTitle;
    }

    public CharSequence getService() {
        return service;
    }

    public int getServiceType() {
        return serviceType;
    }

    public CharSequence getSOC() {
        return soc;
    }

    public String getShareAsText(Context context, OperatorItem operator) {
        StringBuilder sb = new StringBuilder();

        // The output has one line each for the parent title, this title and every command that can
        // be formatted. For example, parent "A", group "B" and one USSD child give "A\nB\n", then
        // the formatted code and a newline.
        if (getParent() != null) {
            sb.append(getParent().getTitle()).append("\n");
        }
        sb.append(getTitle()).append("\n");
        int N = getItemsCount();
        for (int i = 0; i < N; i++) {
            MenuItem command = getItemByPosition(i);
            // UssdSmsItem is tested first, so an item matching it is handled only here; such an
            // item may add both a USSD line and an SMS line. Children of other types, such as
            // HTTPAPIItem, add nothing.
            if (command instanceof UssdSmsItem) {
                UssdSmsItem item = (UssdSmsItem) command;

                if (item.hasUssd()) {
                    sb.append(item.getFormattedUssd(context, operator)).append("\n");
                }

                if (item.hasSms()) {
                    sb.append(item.getFormattedSms(context, operator)).append("\n");
                }
            } else if (command instanceof Link) {
                Link item = (Link) command;
                sb.append(item.getFormatted(context)).append("\n");
            } else if (command instanceof Phone) {
                Phone item = (Phone) command;
                sb.append(item.getFormatted(context)).append("\n");
            } else if (command instanceof USSDItem) {
                USSDItem item = (USSDItem) command;
                sb.append(item.getFormattedUssd(context, operator)).append("\n");
            } else if (command instanceof SMSItem) {
                SMSItem item = (SMSItem) command;
                sb.append(item.getFormattedSms(context, operator)).append("\n");
            }
        }

        return sb.toString();
    }

    public boolean hasUSSD() {
        // Based on the servicetype attribute, not on the children; hasOfflineUSSD checks for an
        // actual USSD child.
        return serviceType == SERVICE_TYPE_USSD;
    }

    public boolean hasBNumber() {
        return serviceType == SERVICE_TYPE_BNUMBEROFF || serviceType == SERVICE_TYPE_BNUMBERON;
    }

    /**
     * Returns the first USSD child in list order, or null when there is none. getSMSItem,
     * getPhone, getLinkItem and getHttpAPIItem follow the same pattern for their types.
     */
    public USSDItem getUSSDItem() {
        int N = getItemsCount();
        for (int i = 0; i < N; i++) {
            MenuItem item = getItemByPosition(i);
            if (item instanceof USSDItem) {
                return (USSDItem) item;
            }
        }
        return null;
    }

    public boolean hasOfflineUSSD() {
        return getUSSDItem() != null;
    }

    public SMSItem getSMSItem() {
        int N = getItemsCount();
        for (int i = 0; i < N; i++) {
            MenuItem item = getItemByPosition(i);
            if (item instanceof SMSItem) {
                return (SMSItem) item;
            }
        }
        return null;
    }

    /**
     * True as soon as any SMS, USSD or combined child reports parameters; other child types are
     * ignored.
     */
    public boolean hasCommandWithParameters() {
        int N = getItemsCount();
        for (int i = 0; i < N; i++) {
            MenuItem item = getItemByPosition(i);
            if (item instanceof SMSItem) {
                SMSItem sms = (SMSItem) item;
                if (sms.isSMSHasParameters()) {
                    return true;
                }
            } else if (item instanceof USSDItem) {
                USSDItem ussd = (USSDItem) item;
                if (ussd.isUssdHasParameters()) {
                    return true;
                }
            } else if (item instanceof UssdSmsItem) {
                UssdSmsItem ussdSMS = (UssdSmsItem) item;
                if (ussdSMS.hasParameters()) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasSMSItem() {
        return getSMSItem() != null;
    }

    public Phone getPhone() {
        int N = getItemsCount();
        for (int i = 0; i < N; i++) {
            MenuItem item = getItemByPosition(i);
            if (item instanceof Phone) {
                return (Phone) item;
            }
        }
        return null;
    }

    public boolean hasPhone() {
        return getPhone() != null;
    }

    @Override
    public boolean isMatch(CharSequence newText) {
        return false;
    }

    public Link getLinkItem() {
        int N = getItemsCount();
        for (int i = 0; i < N; i++) {
            MenuItem item = getItemByPosition(i);
            if (item instanceof Link) {
                return (Link) item;
            }
        }
        return null;
    }

    public boolean hasLink() {
        return getLinkItem() != null;
    }

    public boolean hasOnlyLink() {
        // True only when a link child exists and there is no B-number service type, phone child,
        // USSD service type or USSD child. For example, a group with a link and a phone gives
        // false.
        return hasLink() && !hasBNumber() && !hasPhone() && !hasUSSD() && !hasOfflineUSSD();
    }

    public void clearCommandViews() {
        commandViews.clear();
    }

    public void addCommandView(MenuItem tag, View view) {
        commandViews.put(tag, view);
    }

    public View getCommandView(MenuItem tag) {
        return commandViews.get(tag);
    }

    public HTTPAPIItem getHttpAPIItem() {
        for (int i = 0; i < getItemsCount(); i++) {
            if (getItemByPosition(i) instanceof HTTPAPIItem) {
                return (HTTPAPIItem) getItemByPosition(i);
            }
        }

        return null;
    }

    public double getPrice() {
        return price;
    }

    @Override
    public String getGAPath() {
        // Starts from the inherited prefix and appends the titles of parents[1] through
        // parents[length - 2], each followed by '/'; the first and last entries of getParents are
        // skipped.
        StringBuilder sb = new StringBuilder(prefix);
        MenuItem[] parents = getParents();
        for (int i = 1; i < parents.length - 1; ++i) {
            sb.append(parents[i].getTitle());

            sb.append('/');
        }
        // Removes the last character, which is the trailing '/' whenever the loop added at least
        // one title. For example, four parents with middle titles "X" and "Y" give the prefix plus
        // "X/Y", then ":" and this group's title.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(':');
        sb.append(getTitle());
        return sb.toString();
    }
}
