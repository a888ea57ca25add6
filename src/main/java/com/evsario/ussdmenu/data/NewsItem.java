/*
 * Builds one news entry from an "item" element by walking events until the matching end tag or the
 * end of the document. Text of child elements is read through ParseUtils helpers. A nested command
 * group is parsed as a CommandGroupItem offer, which then takes the news title. The publication
 * date is stored both as reformatted text and as epoch milliseconds. getShareText joins the date,
 * title, description and link with blank lines between them.
 */
package com.evsario.ussdmenu.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evsario.utils.ParseUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewsItem {
	public static final String XML_TAG = "item";
	private static final String XML_TITLE_TAG = "title";
	private static final String XML_DESCRIPTION_TAG = "description";
	private static final String XML_LINK_TAG = "link";
	private static final String XML_GUID_TAG = "guid";
	private static final String XML_PUBDATE_TAG = "pubDate";
	private static final String XML_ENDDATE_TAG = "endDate";
	private static final String XML_IMAGE_TAG = "image";
	private String title;
	private String description;
	private String link;
	private String guid;
	private String pubDate;
	private long pubDateParsed;
	private String endDate;
	private String image;
	/**
	 * Null when the element had no command group child; hasOffer tests this.
	 */
	private CommandGroupItem offer;
	
	public NewsItem(XmlPullParser xpp) throws XmlPullParserException, IOException {
		// Parses the reformatted pubDate text into milliseconds using the default locale and time
		// zone.
		final SimpleDateFormat sdf =
				new SimpleDateFormat("dd.MM.yyyy");
		
		int eventType = xpp.getEventType();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				String name = xpp.getName();
				if (XML_TITLE_TAG.equalsIgnoreCase(name)) {
					title = ParseUtils.simpleElement(xpp);
				} else if (XML_DESCRIPTION_TAG.equalsIgnoreCase(name)) {
					description = ParseUtils.simpleElement(xpp);
				} else if (XML_LINK_TAG.equalsIgnoreCase(name)) {
					link = ParseUtils.simpleElementNullIsEmpty(xpp);
				} else if (XML_GUID_TAG.equalsIgnoreCase(name)) {
					guid = ParseUtils.simpleElement(xpp);
				} else if (XML_PUBDATE_TAG.equalsIgnoreCase(name)) {
					// The raw text goes through parseUSdate and then formatRUDate. pubDateParsed
					// is set only if that text parses with the dd.MM.yyyy pattern; otherwise it
					// stays 0.
					pubDate = ParseUtils.formatRUDate(
						ParseUtils.parseUSdate(ParseUtils.simpleElement(xpp)));
					try {
						pubDateParsed =
								sdf.parse(pubDate).getTime();
					} catch (ParseException e) {
						// unparsable date leaves pubDateParsed unchanged
					}
				} else if (XML_ENDDATE_TAG.equalsIgnoreCase(name)) {
					endDate = ParseUtils.simpleElement(xpp);
				} else if (XML_IMAGE_TAG.equalsIgnoreCase(name)) {
					image = ParseUtils.simpleElement(xpp);
				} else if (CommandGroupItem.XML_TAG.equalsIgnoreCase(name)) {
					offer = (CommandGroupItem) new CommandGroupItem().parse(xpp);
				}
				
			}
			eventType = xpp.next();
		} while (!(eventType == XmlPullParser.END_TAG && XML_TAG.equals(xpp.getName()))
			&& eventType != XmlPullParser.END_DOCUMENT);
		// Done after the loop, so the offer gets the news title whether the title element came
		// before or after the command group.
		if (hasOffer()) {
			offer.setTitle(getTitle());
		}
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	public String getGuid() {
		return guid;
	}

	/**
	 * Expects text such as "Mon, 05 Jan 2015 14:30:00 +0300" in English; kk is the 1–24 hour
	 * field. A missing or unparsable endDate is logged and replaced by the current time, so
	 * NewsItems drops such items.
	 */
	public Date getEndDate() {
		Date date;
		
        try {
            DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.US);
        	date = dateFormat.parse(endDate);
        } catch (ParseException | NullPointerException e) {
        	Log.e(XML_TAG, Log.getStackTraceString(e));
        	date = new Date();
        }
		return date;
	}

	public String getFormattedPubDate() {
		return pubDate;
	}

	public long getDate() {
		return pubDateParsed;
	}

	public boolean hasImage() {
		return !TextUtils.isEmpty(image);
	}

	/**
	 * Returns null rather than an empty string when there is no image.
	 */
	public String getImage() {
		return hasImage() ? image : null;
	}

	public CommandGroupItem getOffer() {
		return offer;
	}

	public boolean hasOffer() {
		return offer != null;
	}

	public void storeImage(final ArrayList<String> array) {
		if (!TextUtils.isEmpty(image)) {
			array.add(image);
		}
	}

	/**
	 * Empty parts are skipped. The blank-line separator comes before title, description and link,
	 * so when there is no date the text starts with two newlines.
	 */
	public String getShareText(final Context context) {
		final StringBuilder builder = new StringBuilder();
		if (!TextUtils.isEmpty(getFormattedPubDate())) {
			builder.append(getFormattedPubDate());
		}
		if (!TextUtils.isEmpty(getTitle())) {
			builder.append(MenuItem.NEWLINE).append(MenuItem.NEWLINE)
				.append(getTitle());
		}
		if (!TextUtils.isEmpty(getDescription())) {
			builder.append(MenuItem.NEWLINE).append(MenuItem.NEWLINE)
				.append(getDescription());
		}
		if (!TextUtils.isEmpty(getLink())) {
			builder.append(MenuItem.NEWLINE).append(MenuItem.NEWLINE)
				.append(getLink());
		}
    	return builder.toString();
	}
}
