/*
 * A leaf text block with a numeric type attribute (general, highlight or remark), which can render
 * its title and description as HTML-like markup.
 */
package com.evsario.ussdmenu.data;

import android.content.Context;
import android.content.Intent;

public class TextItem extends MenuItem {
	public static final String XML_TAG = "text";

	public static final int TYPE_GENERAL = 0;
	public static final int TYPE_HIGHLIGHT = 1;
	public static final int TYPE_REMARK = 2;

	private static final String XML_ATTR_TYPE = "type";

	private int type = TYPE_GENERAL;

	

	@Override
	public Intent getIntent(Context context) {
		return null;
	}

	@Override
	protected void parseAttribute(CharSequence name, CharSequence value) {
		super.parseAttribute(name, value);
		if (XML_ATTR_TYPE.contentEquals(name)) {
			try {
				// An unparsable value is ignored and leaves the earlier type, which is
				// TYPE_GENERAL unless it was set before.
				type = Integer.parseInt(value.toString());
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	public int getType() {
		return type;
	}
	
	@Override
	public String getHumanReadable() {
		StringBuilder sb = new StringBuilder(super.getHumanReadable());
		sb.append("type = ").append(type).append("\n");
		return sb.toString();
	}

	public String getAsDescription() {
		// Puts the title in bold, then a paragraph tag, then the description; a null title or
		// description appears as "null".
		return new StringBuffer()
		  .append("<b>").append(getTitle()).append("</b><p>")
		  .append(getDescription())
		  .toString();
	}
}
