/*
 * List of news entries parsed from an "items" element. Each "item" start tag is handed to
 * NewsItem, which consumes it up to its end tag, and the entry is kept only if its end date is
 * still in the future. findItem looks entries up by guid, and storeImages gathers their image
 * references.
 */
package com.evsario.ussdmenu.data;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewsItems extends ArrayList<NewsItem> {
	private static final long serialVersionUID = -4727245999037165656L;
	public static final String XML_TAG = "items";
	
	public NewsItems(XmlPullParser xpp) throws XmlPullParserException, IOException {
		int eventType = xpp.getEventType();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				String name = xpp.getName();
				if (NewsItem.XML_TAG.equalsIgnoreCase(name)) {
					NewsItem item = new NewsItem(xpp);
					// An item with no valid end date gets the time of its own check back, which is
					// not after the later "now", so it is left out.
					if (item.getEndDate().after(new Date(System.currentTimeMillis()))) {
						add(item);
					}
				}
			}
			eventType = xpp.next();
		} while (!(eventType == XmlPullParser.END_TAG && XML_TAG.equals(xpp.getName()))
			&& eventType != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * Linear scan that returns the first entry with an equal guid; an empty guid or no match gives
	 * null.
	 */
	public NewsItem findItem(final String guid) {
		if (!TextUtils.isEmpty(guid)) {
			for (final Iterator<NewsItem> iterator= this.iterator(); iterator.hasNext();) {
				NewsItem item = iterator.next();
				if (guid.equals(item.getGuid())) {
					return item;
				}
			}
		}
		return null;
	}

	public void storeImages(ArrayList<String> array) {
		for (NewsItem i:this) {
			i.storeImage(array);
		}
	}

}
