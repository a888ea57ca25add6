/*
 * Leaf menu item for a feed element that carries a display state and an item count, both read from
 * attributes; it yields no intent.
 */
package com.evsario.ussdmenu.data;

import android.content.Context;
import android.content.Intent;

public class RBTFeed extends MenuItem {
	public static final String XML_TAG = "feedrbt";
	private static final String XML_ATTR_STATE = "state";
	private static final String XML_ATTR_ITEMS_COUNT = "feeditemscount";
	
	public static final int STATE_GROUP = 0;
	public static final int STATE_UNGROUP = 1;
	// Does not visible
	public static final int STATE_INVISIBLE = 3;
	
	private int state;
	
	private int feeditemscount;
	
	@Override
	public Intent getIntent(Context context) {
		return null;
	}
	
	/**
	 * A numeric state is stored as is; the text Vertical, in any case, maps to STATE_UNGROUP, and
	 * other text keeps the previous state, 0 by default. A non-numeric item count becomes 0.
	 */
	protected void parseAttribute(CharSequence name, CharSequence value) {
		super.parseAttribute(name, value);
		if (XML_ATTR_STATE.contentEquals(name)) {
			try {
				state = Integer.parseInt(value.toString());
			} catch (Exception e) {
				if ("Vertical".equalsIgnoreCase(value.toString())) {
					state = STATE_UNGROUP; 
				}
			}
		} else if (XML_ATTR_ITEMS_COUNT.contentEquals(name)) {
			try {
				feeditemscount = Integer.parseInt(value.toString());
			} catch (Exception e) {
				feeditemscount = 0;
			}
		}
	}
	
	public int getState() {
		return state;
	}
	
	public int getFeedItemsCount() {
		return feeditemscount;
	}
}
