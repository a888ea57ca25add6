/*
 * Represents a USSD request whose code comes from the ussd attribute and may embed "|field~name|"
 * markers. getFieldNames lists the distinct marker names. The formatting methods replace each
 * marker the operator resolves with that field's current value: the Context variant wraps the
 * result in the format_ussd resource and the other returns the code alone. The item is a leaf and
 * never matches a search filter.
 */
package com.evsario.ussdmenu.data;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class USSDItem extends MenuItem {
	public static final String XML_TAG = "ussd";
	public static final String FIELD_PREFIX = "|field~";

	private static final String XML_ATTR_USSD = "ussd";

	private CharSequence ussd;

	@Override
	public Intent getIntent(Context context) {
		return null;
	}

	@Override
	protected void parseAttribute(CharSequence name, CharSequence value) {
		super.parseAttribute(name, value);
		if (XML_ATTR_USSD.contentEquals(name)) {
			ussd = value;
		}
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	public CharSequence getUSSD() {
		return ussd;
	}

	@Override
	public String getHumanReadable() {
		StringBuilder sb = new StringBuilder(super.getHumanReadable());
		sb.append("ussd = ").append(ussd).append("\n");
		return sb.toString();
	}

	public boolean isUssdHasParameters() {
		// A null code counts as having no parameters.
		return getUSSD() != null && getUSSD().toString().contains(FIELD_PREFIX);
	}

	public CharSequence getFormattedUssd(Context context, OperatorItem operator) {
		if (isUssdHasParameters()) {
			boolean loop = true;
			int p1 = -1;
			int p2 = -1;
			StringBuffer ussd = new StringBuffer(getUSSD());
			int prefixSize = FIELD_PREFIX.length();
			while (loop) {
				// Starts after the last match position; after a replacement that is the end of the
				// substituted value.
				p1 = ussd.indexOf(FIELD_PREFIX, p1 + 1);
				if (p1 != -1) {
					// The name runs from just after the prefix to the next '|', which must exist.
					// Example: "*100*|field~num|#" gives p1 = 5 and the name "num" from 12 to 15,
					// and value "123" turns it into "*100*123#".
					p2 = ussd.indexOf("|", p1 + prefixSize);
					String fieldName = ussd.substring(p1 + prefixSize, p2);
					FieldItem field = operator.getFieldByName(fieldName);
					// An unresolved name leaves its marker in place, and since the next search
					// starts one past it, the marker is skipped.
					if (field != null) {
						String value = field.getCurrentValue().toString();
						ussd.replace(p1, p2 + 1, value);
						// With value "123" at p1 = 5, p1 becomes 7, so the next search starts at
						// 8, right after the inserted text.
						p1 += value.length() - 1;
					}
				} else {
					loop = false;
				}
			}
			return context.getResources().getString(R.string.format_ussd, ussd);
		} else {
			return context.getResources().getString(R.string.format_ussd, getUSSD());
		}
	}

	public CharSequence getFormattedUssd(OperatorItem operator) {
		CharSequence result;
		if (isUssdHasParameters()) {
			boolean loop = true;
			int p1 = -1;
			int p2 = -1;
			StringBuffer ussd = new StringBuffer(getUSSD());
			// result and ussd are one buffer, so the returned object reflects every replacement.
			result = ussd;
			int prefixSize = FIELD_PREFIX.length();
			while (loop) {
				p1 = ussd.indexOf(FIELD_PREFIX, p1 + 1);
				if (p1 != -1) {
					p2 = ussd.indexOf("|", p1 + prefixSize);
					String fieldName = ussd.substring(p1 + prefixSize, p2);
					FieldItem field = operator.getFieldByName(fieldName);
					if (field != null) {
						String value = field.getCurrentValue().toString();
						ussd.replace(p1, p2 + 1, value);
						p1 += value.length() - 1;
					}
				} else {
					loop = false;
					result = ussd;
				}
			}
		} else {
			// Null when the ussd attribute was never parsed.
			result = getUSSD();
		}
		return result;
	}

	public ArrayList<String> getFieldNames() {
		ArrayList<String> names = new ArrayList<String>();
		if (isUssdHasParameters()) {
			String ussd = getUSSD().toString();
			addFieldNames(names, ussd);
		}
		return names;
	}

	private void addFieldNames(ArrayList<String> names, String ussd) {
		boolean loop = true;
		int prefixSize = FIELD_PREFIX.length();
		int p1 = -1;
		int p2 = -1;
		while (loop) {
			p1 = ussd.indexOf(FIELD_PREFIX, p1 + 1);
			if (p1 != -1) {
				p2 = ussd.indexOf('|', p1 + prefixSize);
				String fname = ussd.substring(p1 + prefixSize, p2);
				// Duplicates are dropped and first-seen order is kept.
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
		// Returns false without checking the title or the code, so USSD items are left out of
		// search results.
		return false;
	}
}
