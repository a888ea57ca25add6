/*
 * Parses a group element and its item, promo and service children into one ordered list, setting
 * each child's parent to the group. Attribute handling reuses Item, which this class extends with
 * an expandable mode. Callers walk the children with getCount and getItem.
 */
package com.evsario.odp.cabinet;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Group extends Item {
	public static String XML_TAG = "group";
	/**
	 * An attribute whose value gives one of the three expandable modes below.
	 */
	private static String XML_ATTR_EXPANDABLE = "expandable";
	
	public static int EXPANDABLE_ALWAYS_OPEN = 0;
	public static int EXPANDABLE_OPEN = 1;
	public static int EXPANDABLE_CLOSE = 2;
	
	private ArrayList<Item> items = new ArrayList<Item>();
	/**
	 * Defaults to EXPANDABLE_OPEN when the attribute is missing or not a number.
	 */
	private int expandable = EXPANDABLE_OPEN;
	
	/**
	 * Starts at the parser's current event. Start tags named group feed this object's attributes;
	 * item, promo and service tags are parsed into children in document order. Item and Promo read
	 * through parse, while Service takes the parser in its constructor.
	 */
	public Group(XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();

		do {

			if (eventType == XmlPullParser.START_TAG) {
				
				String name = parser.getName();
				if (XML_TAG.equalsIgnoreCase(name)) {
					parseAttributes(parser);
				} else if (Item.XML_TAG.equalsIgnoreCase(name)) {
					Item item = new Item().parse(parser);
					item.setParent(this);
					items.add(item);
				} else if (Promo.XML_TAG.equalsIgnoreCase(name)) {
					Item promo = new Promo().parse(parser);
					promo.setParent(this);
					items.add(promo);
				} else if (Service.XML_TAG.equalsIgnoreCase(name)) {					
					Service service = new Service(parser);
					service.setParent(this);
					items.add(service);					
				}
			}	

			// Returns as soon as the closing group tag is seen, leaving the parser on that tag.
			if (eventType == XmlPullParser.END_TAG && Group.XML_TAG.equals(parser.getName())) {
				return;
			}
			eventType = parser.next();
		}
		while (!(eventType == XmlPullParser.END_TAG && Group.XML_TAG.equals(parser.getName())) && eventType != XmlPullParser.END_DOCUMENT);

	}

	@Override
	protected void parseAttribute(CharSequence name, CharSequence value) {		
		// The base class still records id, title and servid for a group.
		super.parseAttribute(name, value);
		if (XML_ATTR_EXPANDABLE.equals(name)) {
			try {
				// For example "2" gives EXPANDABLE_CLOSE, while "x" falls back to EXPANDABLE_OPEN.
				expandable = Integer.parseInt(value.toString());
			} catch (Exception e) {
				expandable = EXPANDABLE_OPEN;
			}
		}
	}
	
	public int getExpandable() {
		return expandable;
	}

	public int getCount() {
		return items.size();
	}

	public Item getItem(int position) {
		return items.get(position);
	}	
}
