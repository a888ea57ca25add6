/*
 * Turns one list element from a pull parser into scalar fields and an ordered collection of child
 * entries. The constructor walks parser events until the closing list tag or the end of the
 * document. Attributes of the list tag go to parseAttributes. Item, group, promo and service
 * children are built by their own parsers, get this list as parent and are appended in document
 * order. Named text children fill balance, ctn, date, heMSISDN, email and the two flags. Callers
 * then read the children by position or by id.
 */
package com.evsario.odp.cabinet;

import android.text.TextUtils;

import com.evsario.utils.ParseUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class List extends Item {
	public static String XML_TAG = "list";
	
	private final String XML_BALANCE = "balance";
	private final String XML_CTN = "ctn";
	private final String XML_HE_MSISDN = "heMSISDN";
	private final String XML_DATE = "date";
	private final String XML_EMAIL = "email";
    private final String XML_PPONLY = "pponly";
    private final String XML_ANYDEV = "anydev";
		
	public CharSequence balance;
	public CharSequence ctn;
	public CharSequence date;
	public CharSequence heMSISDN;
    public CharSequence email;
    public boolean pponly;
    public boolean anydev;

	private ArrayList<Item> items = new ArrayList<Item>();

	/**
	 * The parser should sit on or before the opening list tag. On return it rests on the closing
	 * list tag, so the caller's own loop can carry on from there. Child parsers consume their own
	 * subtrees, so their inner tags are never seen here.
	 */
	public List(XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if (XML_TAG.equalsIgnoreCase(tag)) {
					parseAttributes(parser);
				} else if (Item.XML_TAG.equalsIgnoreCase(tag)) {
					Item item = new Item().parse(parser);
					item.setParent(this);
					items.add(item);
				} else if (Group.XML_TAG.equalsIgnoreCase(tag)) {
					Group group = new Group(parser);
					group.setParent(this);
					items.add(group);
				} else if (Promo.XML_TAG.equalsIgnoreCase(tag)) {
					Item promo = new Promo().parse(parser);
					promo.setParent(this);
					items.add(promo);
				} else if (Service.XML_TAG.equalsIgnoreCase(tag)) {
					Service service = new Service(parser);
					service.setParent(this);
					items.add(service);
				} else if (XML_BALANCE.equalsIgnoreCase(tag)) {
					balance = ParseUtils.simpleElement(parser);
				} else if (XML_CTN.equalsIgnoreCase(tag)) {
					ctn = ParseUtils.simpleElement(parser);
				} else if (XML_DATE.equalsIgnoreCase(tag)) {
					date = ParseUtils.simpleElement(parser);
				} else if (XML_HE_MSISDN.equalsIgnoreCase(tag)) {
					heMSISDN = ParseUtils.simpleElement(parser);
				} else if (XML_EMAIL.equalsIgnoreCase(tag)) {
                    email = ParseUtils.simpleElement(parser);
                } else if (XML_PPONLY.equalsIgnoreCase(tag)) {
                    // Any text other than "0" (case ignored) sets the flag, so "1" or "yes" gives
                    // true and "0" gives false. If the element is absent the flag stays false.
                    pponly = !ParseUtils.simpleElement(parser).equalsIgnoreCase("0");
                } else if (XML_ANYDEV.equalsIgnoreCase(tag)) {
                    anydev = !ParseUtils.simpleElement(parser).equalsIgnoreCase("0");
                }
			}
			
			// The loop breaks before calling next() so the parser is not moved past the closing
			// tag. This check catches the case where the loop is entered already on that tag.
			if (eventType == XmlPullParser.END_TAG && XML_TAG.equals(parser.getName())) {
				break;
			}
			
			eventType = parser.next();
		} while ((eventType != XmlPullParser.END_TAG || !XML_TAG.equals(parser.getName())) && eventType != XmlPullParser.END_DOCUMENT);
	}
	
	public int getCount() {
		return items.size();
	}
	
	/**
	 * Valid positions run from 0 to getCount() minus 1; any other index throws from ArrayList.
	 */
	public Item getItem(int position) {
		return items.get(position);
	}
	
	/**
	 * Returns the first child whose id matches, ignoring case, or null if none does. Children with
	 * an empty id are skipped. itemId must not be null, because equalsIgnoreCase is called on it.
	 */
	public Item getItemByItemId(String itemId) {
		Item item = null;
		for(Iterator<Item> it = items.iterator(); it.hasNext();) {
			Item itm = it.next();
			if (!TextUtils.isEmpty(itm.getId()) && itemId.equalsIgnoreCase(itm.getId().toString())) {
				item = itm;
				break;
			}
		}
		return item;
	}
}
