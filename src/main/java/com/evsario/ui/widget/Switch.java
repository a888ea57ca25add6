package com.evsario.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's on/off switch, as the settings and the cabinet's service rows declare it.
 */
public class Switch extends android.widget.Switch {

	/**
	 * The (Context, AttributeSet) constructor is the one XML inflation calls.
	 */
	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
