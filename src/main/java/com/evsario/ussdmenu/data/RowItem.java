/*
 * Holds one table row read from XML, keeping the column1, column2 and column3 attributes as they
 * are parsed, after the base class has handled its own attributes. The row is a leaf with no
 * intent. It supplies column text for display, for the debug dump and for search filtering, where
 * a match in the base fields or in any non-empty column counts.
 */
package com.evsario.ussdmenu.data;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Locale;

public class RowItem extends MenuItem {
	public static final String XML_TAG = "row";

	private static final String XML_ATTR_COLUMN1 = "column1";
	private static final String XML_ATTR_COLUMN2 = "column2";
	private static final String XML_ATTR_COLUMN3 = "column3";

	private CharSequence column1;
	private CharSequence column2;
	private CharSequence column3;

	@Override
	public Intent getIntent(Context context) {
		return null;
	}

	@Override
	protected void parseAttribute(CharSequence name, CharSequence value) {
		// The base class sees every attribute first, so shared attributes still reach the parent
		// fields; names not listed here go only to it.
		super.parseAttribute(name, value);
		if (XML_ATTR_COLUMN1.contentEquals(name)) {
			column1 = value;
		} else if (XML_ATTR_COLUMN2.contentEquals(name)) {
			column2 = value;
		} else if (XML_ATTR_COLUMN3.contentEquals(name)) {
			column3 = value;
		}
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	public CharSequence getColumn1() {
		return column1;
	}

	public CharSequence getColumn2() {
		return column2;
	}

	public CharSequence getColumn3() {
		return column3;
	}

	@Override
	public String getHumanReadable() {
		// Columns never set print as "null", because StringBuilder.append writes that for a null
		// reference.
		StringBuilder sb = new StringBuilder(super.getHumanReadable());
		sb.append("column1 = ").append(column1).append("\n");
		sb.append("column2 = ").append(column2).append("\n");
		sb.append("column3 = ").append(column3).append("\n");
		return sb.toString();
	}

	@Override
	public boolean isMatch(CharSequence filter) {
		// Each check lowercases both sides with the default locale and tests substring
		// containment, skipping empty columns. Example: column2 "Roaming" with filter "ROAM" gives
		// "roaming".contains("roam"), so true. An empty filter matches any row with a non-empty
		// column.
		return super.isMatch(filter) || (!TextUtils.isEmpty(column1) && column1.toString().toLowerCase(Locale.getDefault()).contains(filter.toString().toLowerCase(Locale.getDefault()))) || (!TextUtils.isEmpty(column2) && column2.toString().toLowerCase(Locale.getDefault()).contains(filter.toString().toLowerCase(Locale.getDefault()))) || (!TextUtils.isEmpty(column3) && column3.toString().toLowerCase(Locale.getDefault()).contains(filter.toString().toLowerCase(Locale.getDefault())));
	}
}
