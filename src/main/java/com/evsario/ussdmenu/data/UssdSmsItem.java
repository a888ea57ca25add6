/*
 * Combines a USSD code, an SMS address and text, and a price, all read from attributes of a
 * command element. Either the code or the text may hold "|field~name|" markers. getFieldNames
 * gathers the names from both, and the USSD and SMS formatting methods replace each marker the
 * given operator resolves with that field's current value. The Context variants wrap the result in
 * the format_ussd or format_sms resource, and the others return only the substituted text. The
 * item is a leaf with no intent.
 */
package com.evsario.ussdmenu.data;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;

public class UssdSmsItem extends MenuItem {
	public static final String XML_TAG_COMMAND = "command";
	public static final String FIELD_PREFIX = "|field~";

	private static final String XML_ATTR_SMSNUM = "smsnum";
	private static final String XML_ATTR_SMSTEXT = "smstext";
	private static final String XML_ATTR_USSD = "ussd";
	private static final String XML_ATTR_PRICE = "price";

	private CharSequence smsAddress;
	private CharSequence smsText;
	private CharSequence ussd;
	private CharSequence price;
	
	@Override
	public Intent getIntent(Context context) {
		return null;
	}

	@Override
	protected void parseAttribute(CharSequence name, CharSequence value) {
		super.parseAttribute(name, value);
		// Attribute names are matched exactly, and anything else reaches only the base class.
		if(XML_ATTR_SMSNUM.contentEquals(name)) {
			smsAddress = value;
		} else if(XML_ATTR_SMSTEXT.contentEquals(name)) {
			smsText = value;
		} else if (XML_ATTR_USSD.contentEquals(name)) {
			ussd = value;
		} else if (XML_ATTR_PRICE.contentEquals(name)) {
			price = value;
		}
	}

	public CharSequence getUssd() {
		return ussd;
	}
	
	/**
	 * TextUtils.isEmpty treats null and "" alike, so an empty ussd attribute counts as absent.
	 */
	public boolean hasUssd() {
		return !TextUtils.isEmpty(ussd);
	}
	
	/**
	 * Whether an SMS is present depends on the address only, not on the text.
	 */
	public boolean hasSms() {
		return !TextUtils.isEmpty(smsAddress);
	}
	
	public CharSequence getSmsAddress() {
		return smsAddress;
	}

	public CharSequence getSmsText() {
		return smsText;
	}

	public boolean isUssdHasParameters() {
		return getUssd() != null && getUssd().toString().contains(FIELD_PREFIX);
	}

	public boolean isSMSHasParameters() {
		return getSmsText() != null && getSmsText().toString().contains(FIELD_PREFIX);
	}

	/**
	 * True if either the SMS text or the USSD code holds a marker.
	 */
	public boolean hasParameters() {
		return isSMSHasParameters() || isUssdHasParameters();
	}
	
	public ArrayList<String> getFieldNames() {
		ArrayList<String> names = new ArrayList<String>();
		// USSD names come first, then SMS names, and the shared list drops repeats across both.
		// For example, ussd "|field~a|" and text "|field~b||field~a|" give [a, b].
		if (isUssdHasParameters()) {
			String ussd = getUssd().toString();
			addFieldNames(names, ussd);
		}
		if (isSMSHasParameters()) {
			String sms = getSmsText().toString();
			addFieldNames(names, sms);
		}
		return names;
	}

	private void addFieldNames(ArrayList<String> names, String text) {
		boolean loop = true;
		int prefixSize = FIELD_PREFIX.length();
		int p1 = -1;
		int p2 = -1;
		while (loop) {
			p1 = text.indexOf(FIELD_PREFIX, p1 + 1);
			if (p1 != -1) {
				// A closing '|' must follow each name, and the name is the text between the prefix
				// and that bar.
				p2 = text.indexOf('|', p1 + prefixSize);
				String fname = text.substring(p1 + prefixSize, p2);
				if (!names.contains(fname)) {
					names.add(fname);
				}
			} else {
				loop = false;
			}
		}
	}
	
	public CharSequence getFormattedUssd(Context context, OperatorItem operator) {
		if (isUssdHasParameters()) {
			boolean loop = true;
			int p1 = -1;
			int p2 = -1;
			StringBuffer ussd = new StringBuffer(getUssd());
			int prefixSize = FIELD_PREFIX.length();
			while (loop) {
				// Each search restarts one past the last marker start, whether or not that marker
				// was replaced, so an unresolved marker stays and is passed over.
				p1 = ussd.indexOf(FIELD_PREFIX, p1 + 1);
				if (p1 != -1) {
					p2 = ussd.indexOf("|", p1 + prefixSize);
					String fieldName = ussd.substring(p1 + prefixSize, p2);
					FieldItem field = operator.getFieldByName(fieldName);
					if (field != null) {
						// Example: "*102*|field~code|#" with value "7" gives p1 = 5 and p2 = 16,
						// and the text becomes "*102*7#".
						ussd.replace(p1, p2 + 1, field.getCurrentValue().toString());
					}
				} else {
					loop = false;
				}
			}
			// Only the substituted code is passed to format_ussd; the SMS fields play no part.
			return context.getResources().getString(R.string.format_ussd, ussd);
		} else {
			return context.getResources().getString(R.string.format_ussd, getUssd());
		}
	}

	public CharSequence getFormattedUssd(OperatorItem operator) {
		CharSequence result;
		if (isUssdHasParameters()) {
			boolean loop = true;
			int p1 = -1;
			int p2 = -1;
			StringBuffer ussd = new StringBuffer(getUssd());
			// result shares the buffer, so the caller gets the code after all replacements.
			result = ussd;
			int prefixSize = FIELD_PREFIX.length();
			while (loop) {
				p1 = ussd.indexOf(FIELD_PREFIX, p1 + 1);
				if (p1 != -1) {
					p2 = ussd.indexOf("|", p1 + prefixSize);
					String fieldName = ussd.substring(p1 + prefixSize, p2);
					FieldItem field = operator.getFieldByName(fieldName);
					if (field != null) {
						ussd.replace(p1, p2 + 1, field.getCurrentValue().toString());
					}
				} else {
					loop = false;
					result = ussd;
				}
			}
		} else {
			// The stored code as parsed, or null if the attribute was absent.
			result = getUssd();
		}
		return result;
	}

	public CharSequence getFormattedSms(Context context, OperatorItem operator) {
		if (isSMSHasParameters()) {
			boolean loop = true;
			int p1 = -1;
			int p2 = -1;
			StringBuffer sms = new StringBuffer(getSmsText());
			int prefixSize = FIELD_PREFIX.length();
			while (loop) {
				p1 = sms.indexOf(FIELD_PREFIX, p1 + 1);
				if (p1 != -1) {
					p2 = sms.indexOf("|", p1 + prefixSize);
					String fieldName = sms.substring(p1 + prefixSize, p2);
					FieldItem field = operator.getFieldByName(fieldName);
					if (field != null) {
						sms.replace(p1, p2 + 1, field.getCurrentValue().toString());
					}
				} else {
					loop = false;
				}
			}
			// The address and the substituted text are the two arguments of format_sms, in that
			// order.
			return context.getResources().getString(R.string.format_sms, getSmsAddress(), sms);
		} else {
			return context.getResources().getString(R.string.format_sms, getSmsAddress(), getSmsText());
		}
	}

	public CharSequence getFormattedSmsText(OperatorItem operator) {
		CharSequence result;
		if (isSMSHasParameters()) {
			boolean loop = true;
			int p1 = -1;
			int p2 = -1;
			StringBuffer sms = new StringBuffer(getSmsText());
			result = sms;
			int prefixSize = FIELD_PREFIX.length();
			while (loop) {
				p1 = sms.indexOf(FIELD_PREFIX, p1 + 1);
				if (p1 != -1) {
					p2 = sms.indexOf("|", p1 + prefixSize);
					String fieldName = sms.substring(p1 + prefixSize, p2);
					FieldItem field = operator.getFieldByName(fieldName);
					if (field != null) {
						sms.replace(p1, p2 + 1, field.getCurrentValue().toString());
					}
				} else {
					loop = false;
					result = sms;
				}
			}
		} else {
			// Null when smstext was never set.
			result = getSmsText();
		}
		return result;
	}

	@Override
	public boolean isLeaf() {
		return true;
	}
	
	public CharSequence getPrice() {
		return price;
	}
	
	@Override
	public String getHumanReadable() {
		StringBuilder sb = new StringBuilder(super.getHumanReadable());
		// Unset values print as "null".
		sb.append("ussd = ").append(ussd).append("\n");
		sb.append("smsAddress = ").append(smsAddress).append("\n");
		sb.append("smsText = ").append(smsText).append("\n");
		sb.append("price = ").append(price).append("\n");
		return sb.toString();
	}
}
