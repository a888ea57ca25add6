/*
 * Models a titled entry in a tree read from XML, with an id, title, service id, text content and a
 * parent link set by the containing Group. parse fills these fields from attributes and text, and
 * subclasses add attributes by overriding parseAttribute. The path helpers walk the parent links
 * upward to build ordered ancestor arrays and slash-separated description strings.
 */
package com.evsario.odp.cabinet;

import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Item implements Serializable {
	
	public static final String NEWLINE = "\n";
	
	public static final String XML_TAG = "item"; 
	private static final String XML_ATTR_TITLE = "title";
	private static final String XML_ATTR_ID = "id";
	private static final String XML_ATTR_SERVICE_ID = "servid";
	
	/**
	 * Fixed identifiers for particular entries.
	 */
	public static final String ITEM_EVENT_LOG = "eventLog";
	public static final String ITEM_SERVICE_LOG = "serviceLog";
	public static final String ITEM_SERVICE_LOG_MESSAGE = "serviceLogMessage";
	public static final String  ITEM_CHANGE_PASSWORD = "changePassword";
	public static final String  ITEM_EMAIL_SETTINGS = "emailSettings";
	public static final String ITEM_SET_FLAGS = "setFlags";
	
	private CharSequence id;
	private CharSequence title;
	private CharSequence content;
	private CharSequence servId;

	/**
	 * Null for an entry with no container; Group sets it for each child it parses.
	 */
	private Item parent = null;

	/**
	 * Starts at the current event, reads attributes from start tags and keeps the last text event
	 * as content. It returns on the first end tag, so <item title="A">x</item> gives title A and
	 * content "x", with the parser left on </item>.
	 */
	public Item parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();

		do {	
			if (eventType == XmlPullParser.START_TAG) {
				parseAttributes(parser);							
			} else if (eventType == XmlPullParser.TEXT) {
				content = parser.getText();
			}
			if (eventType == XmlPullParser.END_TAG) {
				return this;
			}
			eventType = parser.next();
		}
		while (eventType != XmlPullParser.END_TAG && eventType != XmlPullParser.END_DOCUMENT);
		return this;
	}

	protected void parseAttributes(XmlPullParser parser) {
		int N = parser.getAttributeCount();
		for (int i = 0; i < N; i++) {
			// Names are lower-cased with the default locale before dispatch, so ID and Title match
			// the lower-case constants.
			String attrName = parser.getAttributeName(i).toLowerCase(Locale.getDefault());
			String attrValue = parser.getAttributeValue(i);
			parseAttribute(attrName, attrValue);
		}		
	}

	/**
	 * Unknown names are ignored here; subclasses such as Group call this and then handle their own
	 * attributes.
	 */
	protected void parseAttribute(CharSequence attrName, CharSequence attrValue) {
		if (XML_ATTR_ID.contentEquals(attrName)) {
			id = attrValue;
		} else if (XML_ATTR_TITLE.contentEquals(attrName)) {
			title = attrValue;
		} else if (XML_ATTR_SERVICE_ID.contentEquals(attrName)) {
			servId = attrValue;			
		}			
	}

	public CharSequence getId() {
		return id;
	}

	public CharSequence getTitle() {
		return title;
	}
	
	public void setTitle(CharSequence title) {
		this.title = title;
	}

	public Item getParent() {  
		return parent;
	}

	public void setParent(Item parent) {
		this.parent = parent;
	}

	public CharSequence getContent() {
		return content;
	}

	/**
	 * Debug helper: any event type not listed, such as PROCESSING_INSTRUCTION, gives "Unknown".
	 */
	protected static String getEventName(int eventType) {
		String event = "Unknown";

		switch (eventType) {
		case XmlPullParser.START_DOCUMENT : 
			event = "START_DOCUMENT";
			break;

		case XmlPullParser.END_DOCUMENT :
			event = "END_DOCUMENT";
			break;

		case XmlPullParser.START_TAG :
			event = "START_TAG";
			break;

		case XmlPullParser.END_TAG :
			event = "END_TAG";
			break;

		case XmlPullParser.TEXT :
			event = "TEXT";
			break;

		case XmlPullParser.CDSECT :
			event = "CDSECT";
			break;

		case XmlPullParser.ENTITY_REF :
			event = "ENTITY_REF";
			break;
			
		case XmlPullParser.COMMENT :
			event = "COMMENT";
			break;
			
		case XmlPullParser.DOCDECL :
			event = "DOCDECL";
			break;
		}
		return event;	
	}
	
	/**
	 * Exceptions from reading the parser state are printed and not rethrown, so logging cannot
	 * break parsing.
	 */
	protected static void logPosition(String logTag, XmlPullParser parser, String message) {
		try {
			Log.d(logTag, String.format("%s: %s %s", message, parser.getName(), getEventName(parser.getEventType())));
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * The array runs from the root down, ending with this item: an item under group G under root R
	 * gives [R, G, item].
	 */
	public Item[] getParents() {
		ArrayList<Item> array = new ArrayList<Item>();
		Item p = getParent();
		while (p != null) {
			array.add(0, p);
			p = p.getParent();
		}
		array.add(this);
		return array.toArray(new Item[array.size()]);	
	}
	
	/**
	 * Missing fields appear as the text "null" through string concatenation.
	 */
	public String getHumanReadable() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append("\n");
		sb.append("id = " + id);
		sb.append("\n");
		sb.append("title = " + title); 
		sb.append("\n");
		return sb.toString();
	}

	/**
	 * Builds "personal:" then ancestor titles, each led by '/', then ':' and the title. With
	 * parents S and R, ":T" becomes "S:T", then "/S:T", "R/S:T", "/R/S:T" and finally
	 * "personal:/R/S:T". With no parent the result is "personal::T".
	 */
	public String getDesc() {
		Item parent = getParent();
		
		StringBuilder sb = new StringBuilder();
		sb.append(":").append(getTitle());
		
		
		if (parent != null) sb.insert(0, parent.getTitle());		
		while (parent != null) {
			sb.insert(0, '/');
			parent = parent.getParent();
			if (parent != null ) {
				sb.insert(0, parent.getTitle());						
			}
		}
		sb.insert(0, "personal:");
		return sb.toString();
	}

	public CharSequence getServId() {
		return servId;
	}
	
	/**
	 * Joins the titles from getParents with '/', then removes the trailing slash: item T in group
	 * S gives "S/T".
	 */
	public String getGAPath() {
		StringBuilder path = new StringBuilder();
		Item[] items = getParents();
		if (items.length == 0) {
			path.append(getTitle());
		} else {
			for (int i = 0; i < items.length; i++) {
				path.append(items[i].getTitle());
				path.append('/');
			}			
			if (path.length() > 0) path.deleteCharAt(path.length()-1);
		}
		return path.toString();
	}
}
