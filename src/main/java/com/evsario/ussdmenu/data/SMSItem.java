/*
 * Represents an SMS command whose number and text come from the smsnum and smstext XML attributes.
 * The text may embed markers of the form "|field~name|". getFieldNames lists those names, and the
 * two formatting methods replace each marker the given operator resolves with that field's current
 * value. getFormattedSms wraps the result in the format_sms string resource together with the
 * number, while getFormattedSmsText returns only the substituted text. The item is a leaf and is
 * never matched by a search filter.
 */
package com.evsario.ussdmenu.data;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class SMSItem extends MenuItem {
	public static final String XML_TAG = "sms";
	public static final String FIELD_PREFIX = "|field~";

	private static final String XML_ATTR_NUMBER = "smsnum";
	private static final String XML_ATTR_TEXT = "smstext";

	private CharSequence smsnum;
	private CharSequence smstext;

	@Override
	public Intent getIntent(Context context) {
		return null;
	}

	@Override
	protected void parseAttribute(CharSequence name, CharSequence value) {
		super.parseAttribute(name, value);
		if (XML_ATTR_NUMBER.contentEquals(name)) {
			smsnum = value;
		} else if (XML_ATTR_TEXT.contentEquals(name)) {
			smstext = value;
		}
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	public CharSequence getNumber() {
		return smsnum;
	}

	public CharSequence getText() {
		return smstext;
	}

	@Override
	public String getHumanReadable() {
		StringBuilder sb = new StringBuilder(super.getHumanReadable());
		sb.append("smsnum = ").append(smsnum).append("\n");
		sb.append("smstext = ").append(smstext).append("\n");
		return sb.toString();
	}

	public boolean isSMSHasParameters() {
		// Only the text is checked, and a null text means no parameters.
		return getText() != null && getText().toString().contains(FIELD_PREFIX);
	}

	public CharSequence getFormattedSms(Context context, OperatorItem operator) {
		if (isSMSHasParameters()) {
			boolean loop = true;
			int p1 = -1;
			int p2 = -1;
			StringBuffer sms = new StringBuffer(getText());
			int prefixSize = FIELD_PREFIX.length();
			while (loop) {
				// Each search starts one past the previous marker start. An unresolved marker
				// stays in place and is passed over; after a replacement the search resumes at p1
				// + 1, one character into the inserted value.
				p1 = sms.indexOf(FIELD_PREFIX, p1 + 1);
				if (p1 != -1) {
					// A closing '|' must follow the name. Example: "PAY |field~sum| OK" gives p1 =
					// 4 and the name "sum" from 11 to 14, and with value "50" replace(4, 15, ...)
					// yields "PAY 50 OK".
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
			// The number and the substituted buffer are the two format arguments of format_sms;
			// the else branch passes the untouched text in the same slot.
			return context.getResources().getString(R.string.format_sms, getNumber(), sms);
		} else {
			return context.getResources().getString(R.string.format_sms, getNumber(), getText());
		}
	}

	public CharSequence getFormattedSmsText(OperatorItem operator) {
		CharSequence result;
		if (isSMSHasParameters()) {
			boolean loop = true;
			int p1 = -1;
			int p2 = -1;
			StringBuffer sms = new StringBuffer(getText());
			// result refers to the same buffer, so the returned text is the buffer after all
			// replacements.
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
			result = getText();
		}
		return result;
	}

	public ArrayList<String> getFieldNames() {
		ArrayList<String> names = new ArrayList<String>();
		if (isSMSHasParameters()) {
			String sms = getText().toString();
			addFieldNames(names, sms);
		}
		return names;
	}

	private void addFieldNames(ArrayList<String> names, String sms) {
		boolean loop = true;
		int prefixSize = FIELD_PREFIX.length();
		int p1 = -1;
		int p2 = -1;
		while (loop) {
			p1 = sms.indexOf(FIELD_PREFIX, p1 + 1);
			if (p1 != -1) {
				p2 = sms.indexOf('|', p1 + prefixSize);
				String fname = sms.substring(p1 + prefixSize, p2);
				// Names keep first-seen order and each is added once, e.g. "|field~a| |field~b|
				// |field~a|" yields [a, b].
				if (!names.contains(fname)) {
					names.add(fname);
				}
			} else {
				loop = false;
			}
		}
	}

	@Override
	public boolean isMatch(CharSequence filter) {
		// Always false, without consulting the base match, so SMS items never pass a search
		// filter.
		return false;
	}
}
