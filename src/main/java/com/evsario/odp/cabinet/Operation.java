/*
 * Parses an operation element: ctn, state and servid text children and a nested result element,
 * exposed through read-only getters. The STATE_ constants are the state values callers compare
 * getState() against. The constructor stops at the closing operation tag or the end of the
 * document.
 */
package com.evsario.odp.cabinet;

import com.evsario.utils.ParseUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Operation {
		
	public static final String STATE_ACTIVE = "active"; 
	public static final String STATE_BLOCKED = "blocked";
	public static final String STATE_PENDING = "pending";
	public static final String STATE_DISABLED = "disabled";
	
	public static String XML_TAG = "operation";
	private static final String XML_TAG_SERVID = "servid";
	private static final String XML_TAG_CTN = "ctn";
	private static final String XML_TAG_STATE = "state";
		
	private CharSequence ctn;
	private CharSequence state;
	
	private CharSequence servId;
	
	private Result result;
	
	/**
	 * Fields whose elements are missing stay null. A repeated child element overwrites the earlier
	 * value, so the last one wins. The Result parser consumes its subtree up to its closing result
	 * tag.
	 */
	public Operation(XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();
		do {			
			if (eventType == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if (XML_TAG_CTN.equalsIgnoreCase(tag)) {
					ctn = ParseUtils.simpleElementNullIsEmpty(parser);
				} else if (XML_TAG_STATE.equalsIgnoreCase(tag)) {
					state = ParseUtils.simpleElementNullIsEmpty(parser);
				} else if (XML_TAG_SERVID.equalsIgnoreCase(tag)) {
					servId = ParseUtils.simpleElementNullIsEmpty(parser);
				} else if (Result.XML_TAG.equalsIgnoreCase(tag)) {
					result = new Result(parser);
				}
			}
			
			// Breaks without advancing when the loop is entered already on the closing tag,
			// leaving the parser there for the caller.
			if (eventType == XmlPullParser.END_TAG && XML_TAG.equals(parser.getName())) {
				break;
			}
			
			eventType = parser.next();
		} while ((eventType != XmlPullParser.END_TAG || !XML_TAG.equals(parser.getName())) && eventType != XmlPullParser.END_DOCUMENT);
	}
	
	public CharSequence getServId()
	{
		return this.servId;
	}
	
	public CharSequence getCTN()
	{
		return this.ctn;
	}
	
	public CharSequence getState()
	{
		return this.state;
	}
	
	public Result getResult()
	{
		return this.result;
	}
}
