/*
 * Menu item for a "feednews" element. It adds a display state and an item count to the base
 * attributes. getIntent returns null, so this item opens no screen itself.
 */
package com.evsario.ussdmenu.data;

import android.content.Context;
import android.content.Intent;

public class NewsFeed extends MenuItem {
	public static final String XML_TAG = "feednews";
	private static final String XML_ATTR_STATE = "state";
	public static final int STATE_GROUP = 0;
	public static final int STATE_UNGROUP = 1;
	public static final int STATE_INVISIBLE = 2;

	private static final String XML_ATTR_ITEMS_COUNT = "feeditemscount";
	
	private int state;
	private int feeditemscount;
	
	@Override
	public Intent getIntent(Context context) {
		return null;
	}
	
	@Override
	protected void parseAttribute(final CharSequence name, final CharSequence value) {
		// The base attributes are handled first. The names checked here don't clash with the base
		// names, so only one branch stores each value.
		super.parseAttribute(name, value);
		if (XML_ATTR_STATE.contentEquals(name)) {
			try {
				state = Integer.parseInt(value.toString());
			} catch (Exception e) {
				// A non-numeric "Vertical", in any case, becomes STATE_UNGROUP. Other text leaves
				// state at its default of 0, which is STATE_GROUP.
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
