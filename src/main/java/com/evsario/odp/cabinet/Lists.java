/*
 * Parses a lists element into a collection that holds only List children; other child tags are
 * skipped. Callers can then fetch or replace one list by its id. The LIST_ constants are id values
 * meant for those lookups.
 */
package com.evsario.odp.cabinet;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Lists extends Item {
	public static String XML_TAG = "lists";
	
	public static final String LIST_BASE = "base";
	public static final String LIST_INCOME_MONTHLY = "incomeMonthly";
	public static final String LIST_OUTCOME_MONTHLY = "outcomeMonthly";
	public static final String LIST_CURRENT_TP = "currentTp";
	public static final String LIST_SUBSCRIBER = "subscriber";
	public static final String LIST_SERVICE_LIST = "serviceList";
	
	private ArrayList<Item> items = new ArrayList<Item>();
	
	public Lists(XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if (XML_TAG.equalsIgnoreCase(tag)) {
					parseAttributes(parser);
				} else if (List.XML_TAG.equalsIgnoreCase(tag)) {
					// Each List constructor consumes its subtree up to its own closing tag. This
					// loop then continues from that point.
					items.add(new List(parser));
				}
			}
			
			if (eventType == XmlPullParser.END_TAG && XML_TAG.equals(parser.getName())) {
				break;
			}
			eventType = parser.next();
			
		} while ((eventType != XmlPullParser.END_TAG || !XML_TAG.equals(parser.getName())) && eventType != XmlPullParser.END_DOCUMENT);
	}
	
	/**
	 * Uses an exact, case-sensitive id match and returns the first hit, or null. Every child must
	 * have a non-null id, or getId().equals throws.
	 */
	public List getList(String listId) {
		List list = null;
		for (Item item : items) {
			if (item.getId().equals(listId)) {
				list = (List) item;
				break;
			}
		}
		return list;
	}
	
	/**
	 * Replaces the matching entry at its position, so order is kept. If no id matches, nothing
	 * changes and the new list is not added.
	 */
	public void setList(String listId, List list) {
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			if (item.getId().equals(listId)) {
				items.set(i, list);
				break;
			}
		}
	}
		
}
