/*
 * Extends the base item with ways to obtain a piece of content: a price, a USSD code, a number to
 * call, an SMS number and text, a URL, and a list of screenshot paths. Code, numbers, SMS text and
 * URL are read from attributes of child elements, while price and screenshots come from element
 * text. parseTag runs the base handling first, so a card also gets name, description, icon,
 * background and parent. Game, Video and Other differ only in their tag name.
 */
package com.evsario.ussdmenu.entertainment;

import android.content.Context;
import android.text.TextUtils;

import com.evsario.ussdmenu.data.R;
import com.evsario.utils.ParseUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class ContentCard extends BaseItem {
	
	private String price;
	private String call;
	private String smsNumber;
	private String smsText;
	private String ussd;
	private String url;
	/**
	 * Stays null until a screenshots element is seen. The accessors below treat null and an empty
	 * list alike.
	 */
	private List<String> screenShots = null;
	
	private static final String XML_TAG_USSD = "ussd";
	private static final String XML_TAG_CALL = "call";
	private static final String XML_TAG_SMS = "sms";
	private static final String XML_ATTR_URL = "url";
	private static final String XML_TAG_PRICE = "price";
	private static final String XML_TAG_URL = "url";
	private static final String XML_TAG_SCREENSHOTS = "screenshots";
	private static final String XML_TAG_SCREENSHOT = "screenshot";
	private static final String XML_ATTR_CODE = "code";
	private static final String XML_ATTR_TEXT = "text";
	private static final String XML_ATTR_NUMBER = "number";
	
	@Override
	protected void parseTag(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		super.parseTag(parser);
		String tag = parser.getName();
		
		if (XML_TAG_PRICE.equalsIgnoreCase(tag)) {
			this.price = ParseUtils.simpleElementNullIsEmpty(parser);
		} else if (XML_TAG_USSD.equalsIgnoreCase(tag)) {
			parseUSSD(parser);
		} else if (XML_TAG_SMS.equalsIgnoreCase(tag)) {
			parseSMS(parser);
		} else if (XML_TAG_CALL.equalsIgnoreCase(tag)) {
			parseCall(parser);
		} else if (XML_TAG_URL.equalsIgnoreCase(tag)) {
			parseURL(parser);
		} else if (XML_TAG_SCREENSHOTS.equalsIgnoreCase(tag)) {
			parseScreenShots(parser);
		}
		
	}
	

	/**
	 * The code is expected in an attribute. The loop then leaves the parser on the next end tag,
	 * which for an empty element such as <ussd code="..."/> is its own, and the caller's parse
	 * loop steps past it.
	 */
	private void parseUSSD(XmlPullParser parser) throws XmlPullParserException, IOException {
		//parse attributes
		int N = parser.getAttributeCount();
		for (int i = 0; i < N; i++) {
			if (XML_ATTR_CODE.equalsIgnoreCase(parser.getAttributeName(i))) {
				this.ussd = parser.getAttributeValue(i);
			}
		}
		// go through the entry and parse it		
		while (parser.getEventType() != XmlPullParser.END_TAG) {
			parser.next();
		}				
	}
	
	/**
	 * Number and text may appear in either order, and a repeated attribute keeps the last value.
	 */
	private void parseSMS(XmlPullParser parser) throws XmlPullParserException, IOException {
		//parse attributes
		int N = parser.getAttributeCount();
		for (int i = 0; i < N; i++) {
			if (XML_ATTR_NUMBER.equalsIgnoreCase(parser.getAttributeName(i))) {
				this.smsNumber = parser.getAttributeValue(i);
			}
			if (XML_ATTR_TEXT.equalsIgnoreCase(parser.getAttributeName(i))) {
				this.smsText = parser.getAttributeValue(i);
			}
		}
		// go through the entry and parse it		
		while (parser.getEventType() != XmlPullParser.END_TAG) {
			parser.next();
		}				
				
	}
	
	/**
	 * Same pattern as parseUSSD, taking the number attribute as the number to call.
	 */
	private void parseCall(XmlPullParser parser) throws XmlPullParserException, IOException {
		//parse attributes
		int N = parser.getAttributeCount();
		for (int i = 0; i < N; i++) {
			if (XML_ATTR_NUMBER.equalsIgnoreCase(parser.getAttributeName(i))) {
				this.call = parser.getAttributeValue(i);
			}
		}
		// go through the entry and parse it		
		while (parser.getEventType() != XmlPullParser.END_TAG) {
			parser.next();
		}				
		
	}
	
	/**
	 * The element and its attribute share the name url.
	 */
	private void parseURL(XmlPullParser parser) throws XmlPullParserException, IOException {
		//parse attributes
		int N = parser.getAttributeCount();
		for (int i = 0; i < N; i++) {
			if (XML_ATTR_URL.equalsIgnoreCase(parser.getAttributeName(i))) {
				this.url = parser.getAttributeValue(i);
			}
		}
		// go through the entry and parse it		
		while (parser.getEventType() != XmlPullParser.END_TAG) {
			parser.next();
		}				
		
	}
	
	
	private void parseScreenShots(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// A second screenshots element replaces the list instead of adding to it.
		this.screenShots = new ArrayList<String>();
		int eventType = parser.getEventType();
		
		// Starts on the screenshots start tag, which does not match screenshot, so the first pass
		// only advances. Each screenshot start tag adds one entry, and the loop ends on the
		// screenshots end tag or at document end. An empty <screenshots/> gives an empty list, so
		// hasScreenShots returns false.
		while (true) {
			if (eventType == XmlPullParser.START_TAG
					&& XML_TAG_SCREENSHOT.equalsIgnoreCase(parser.getName())) {
				screenShots.add(ParseUtils.simpleElementNullIsEmpty(parser));
			}
			eventType = parser.next();
			if ((eventType == XmlPullParser.END_TAG && XML_TAG_SCREENSHOTS
					.equalsIgnoreCase(parser.getName()))
					|| eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}		
	}

	
	
	public String getPrice() {		
		return price;
	}
	
	public String getUSSD() {
		return ussd;
	}
	
	public String getSMSNumber() {
		return smsNumber;
	}
	
	public String getSMSText() {
		return smsText;
	}
	
	public String getCallNumber() {		
		return call;
	}
	
	public String getUrl() {		
		return url;
	}
	
	public boolean hasUSSD() {
		return !TextUtils.isEmpty(ussd);
	}
	
	/**
	 * Both parts are required, so a number without text counts as no SMS.
	 */
	public boolean hasSMS() {
		return !TextUtils.isEmpty(smsNumber) && !TextUtils.isEmpty(smsText);
	}
	
	public boolean hasCall() {
		return !TextUtils.isEmpty(call);
	}
	
	public boolean hasUrl() {
		return !TextUtils.isEmpty(url);
	}
	
	public boolean hasScreenShots(){
		return screenShots != null && screenShots.size() > 0;
	}
	
	public int getScreenShotsCount(){
		return screenShots != null ?screenShots.size() : 0;
	}
	
	/**
	 * Returns null for an index outside 0 to count minus 1 instead of throwing.
	 */
	public String getScreenShot(int index){
		String item = null;
		
		if(screenShots != null && index < screenShots.size() && index >= 0) {
			item = screenShots.get(index);
		}
		
		return item;
	}
	
	public String formatSMS(Context context) {
		if(hasSMS()) {
			// Passes the number and then the text as format arguments to the format_sms resource.
			return context.getResources().getString(R.string.format_sms, smsNumber, smsText);
		}
		return null;
	}
}
