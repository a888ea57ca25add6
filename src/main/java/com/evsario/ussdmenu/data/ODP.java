/*
 * Top-level server response read from an "odp" element. Each recognized child start tag is handed
 * to its type's parser, and the result goes into the matching public field. Unrecognized tags are
 * skipped, and the loop ends at the "odp" end tag or the end of the document. Fields whose element
 * never appears stay null, and a repeated element overwrites the earlier result. isSuccess reports
 * whether an error element signalled failure.
 */
package com.evsario.ussdmenu.data;

import com.evsario.utils.ParseUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ODP {
	public static final String XML_TAG = "odp";
	public static final String XML_TAG_MSISDN = "msisdn";
	
	public String msisdn;
	public Error error;
	public Base base;
	public NewsDate newsDate;
	public AppId appId;
	public Languages languages;
	public Platforms platforms;
	public RequestCallback callback;
	public OperatorItem operator;
	public NewsItems news;
	public Configuration configuration;
	
	/**
	 * Child tag names are compared ignoring case, but the closing "odp" tag must match exactly.
	 */
	public ODP(final XmlPullParser xpp) throws XmlPullParserException, IOException {
		int eventType = xpp.getEventType();
		do {
			// Child parsers such as NewsItems and NewsDate stop on their own end tag, and the
			// next() below then moves past it.
			if (eventType == XmlPullParser.START_TAG) {
				String name = xpp.getName();
				if (Error.XML_TAG.equalsIgnoreCase(name)) {
					error = new Error(xpp);
				} else if (Languages.XML_TAG.equalsIgnoreCase(name)) {
					languages = new Languages(xpp);
				} else if (AppId.XML_TAG.equalsIgnoreCase(name)) {
					appId = new AppId(xpp);
				} else if (NewsItems.XML_TAG.equalsIgnoreCase(name)) {
					news = new NewsItems(xpp);
				} else if (Platforms.XML_TAG.equalsIgnoreCase(name)) {
					platforms = new Platforms(xpp);
				} else if (Base.XML_TAG.equalsIgnoreCase(name)) {
					base = new Base(xpp);
				} else if (NewsDate.XML_TAG.equalsIgnoreCase(name)) {
					newsDate = new NewsDate(xpp);
				} else if (OperatorItem.XML_TAG.equalsIgnoreCase(name)) {
					operator = new OperatorItem(xpp);
				} else if (RequestCallback.XML_TAG.equalsIgnoreCase(name)) {
					callback = new RequestCallback(xpp);
				} else if (Configuration.XML_TAG.equalsIgnoreCase(name)) {
					configuration = new Configuration(xpp);
				} else if (XML_TAG_MSISDN.equalsIgnoreCase(name)) {
					msisdn = ParseUtils.simpleElementNullIsEmpty(xpp);
				}
			}
			eventType = xpp.next();
		} while (!(eventType == XmlPullParser.END_TAG && XML_TAG.equals(xpp.getName()))
			&& eventType != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * True when no error element was present or its code equals Error.NO_ERROR.
	 */
	public boolean isSuccess() {
		return error == null || error.getCode() == Error.NO_ERROR;
	}
}
