/*
 * A leaf menu entry read from menuItem tags, with no intent. Its id constants are all negative: -1
 * to -9 for top-level screens and -100 to -102 for the cabinet group.
 */
package com.evsario.ussdmenu.data;

import android.content.Context;
import android.content.Intent;

public class StaticMenuItem extends MenuItem {
	public final static int MENU_LENTA = -1;
	public final static int MENU_NEWS = -2;
	public final static int MENU_MEDIA = -3;
	public final static int MENU_SETTINGS = -4;
	public final static int MENU_SHARE = -5;
	public final static int MENU_ABOUT = -6;
	public final static int MENU_LAST_UPDATE = -7;
	public final static int MENU_HELP = -8;
	public final static int MENU_SEARCH = -9;
	public final static int MENU_CABINET = -100;
	public final static int MENU_CABINET_BALANCE = -101;
	public final static int MENU_CABINET_BALANCE_REFRESH = -102;

	/**
	 * Mixed case. The parent parser lowercases the tag name and compares it with equalsIgnoreCase,
	 * so the XML case of the tag does not matter.
	 */
	public static final String XML_TAG = "menuItem";

	@Override
	public Intent getIntent(Context context) {
		return null;
	}

	@Override
	public boolean isLeaf() {
		return true;
	}
}
