/*
 * A content card that can also hold a sample element, whose text is kept as a path or an address.
 */
package com.evsario.ussdmenu.entertainment;

import android.text.TextUtils;

import com.evsario.utils.ParseUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Music extends ContentCard {
	
	public static final String XML_TAG = "MUSIC";
	private static final String XML_TAG_SAMPLE = "sample";
	
	private String sample;
	
	@Override
	protected String getXMLTag() {		
		return XML_TAG;
	}
	
	@Override
	protected void parseTag(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		super.parseTag(parser);
		String tag = parser.getName();
		
		// The parent classes may have moved the parser off the start tag, so the event type is
		// checked before the text is read.
		if (parser.getEventType() == XmlPullParser.START_TAG && XML_TAG_SAMPLE.equalsIgnoreCase(tag)) {
			this.sample = ParseUtils.simpleElementNullIsEmpty(parser);
		} 
	}
	
	public String getSampleUrl(String host) {		
		return (sample.startsWith("http://") || sample.startsWith("https://")) ? sample : (host + sample);
	}
	
	public String getSample() {		
		return sample;
	}
	
	public boolean hasSample() {
		return !TextUtils.isEmpty(sample);
	}
}
