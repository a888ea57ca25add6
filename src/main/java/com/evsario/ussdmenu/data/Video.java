/*
 * A leaf media link read from a link element, carrying a link target and a thumbnail image taken
 * from the link and image attributes. It has no intent, and search filters never match it.
 */
package com.evsario.ussdmenu.data;

import android.content.Context;
import android.content.Intent;

public class Video extends MenuItem {
	public static final String XML_TAG = "link";

	private static final String XML_ATTR_LINK = "link";
	private static final String XML_ATTR_IMAGE = "image";

	private CharSequence link;
	private CharSequence thumbImage;

	public Video() {
		super();
	}

	public Video(CharSequence title, CharSequence link, int type) {
		super();
		this.link = link;
		this.thumbImage = title;
	}

	@Override
	public Intent getIntent(Context context) {
		return null;
	}

	@Override
	protected void parseAttribute(CharSequence name, CharSequence value) {
		super.parseAttribute(name, value);
		// Both attribute names are compared exactly, after the base class has handled the
		// attribute.
		if(XML_ATTR_LINK.contentEquals(name)) {
			link = value;
		} else if(XML_ATTR_IMAGE.contentEquals(name)) {
			thumbImage = value;
		}
	}

	@Override
	public boolean isLeaf() {
		return true;
	}
	
	public CharSequence getLink() {
		return link;
	}
	
	public CharSequence getThumbImage() {
		return thumbImage;
	}

	@Override
	public String getHumanReadable() {
		StringBuilder sb = new StringBuilder(super.getHumanReadable());
		sb.append("link = ").append(link).append("\n");
		sb.append("thumbImage = ").append(thumbImage).append("\n");
		return sb.toString();
	}

	@Override
	public boolean isMatch(CharSequence filter) {
		// Always false regardless of the title, so videos stay out of filtered lists.
		return false;
	}
}
