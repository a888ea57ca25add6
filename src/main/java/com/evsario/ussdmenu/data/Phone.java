/*
 * Leaf menu entry for a phone number and its price, both read from attributes of the phone
 * element. It gives no intent and reports no match for any search pattern, and getFormatted places
 * the number into the app's call format string.
 */
package com.evsario.ussdmenu.data;

import android.content.Context;
import android.content.Intent;

public class Phone extends MenuItem {
	public static final String XML_TAG = "phone";
	private static final String XML_ATTR_NUMBER = "number";
	private static final String XML_ATTR_PRICE = "price";
		
	private CharSequence number;
	private CharSequence price;

	public Intent getIntent(Context context) {
		return null;
	}
	
	/**
	 * Attribute names are matched exactly; every name also goes to the superclass first.
	 */
	protected void parseAttribute(CharSequence name, CharSequence value) {
		super.parseAttribute(name, value);
		if (XML_ATTR_NUMBER.contentEquals(name)) {
			number = value;
		} else if (XML_ATTR_PRICE.contentEquals(name)) {
			price = value;
		}
	}
	
	@Override
	public boolean isLeaf() {
		// Leap
		return true;
	}

	public CharSequence getNumber() {
		return number;
	}
	
	public CharSequence getPrice() {
		return price;
	}
	
	public CharSequence getFormatted(Context cxt) {
		return cxt.getResources().getString(R.string.format_call, getNumber());
	}
	
	@Override
	public String getHumanReadable() {
		StringBuilder sb = new StringBuilder(super.getHumanReadable());
		sb.append("number = ").append(number).append("\n");
		sb.append("price = ").append(price).append("\n");
		return sb.toString();
	}

	@Override
	public boolean isMatch(CharSequence pattern) {
		return false;
	}
}
