package com.evsario.xcell.fragments;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * The pager of the photo viewer. PhotoView's pinch zoom can hand the pager a pointer index that is
 * already gone; that touch is dropped instead of crashing the viewer.
 */
public class PhotoViewPager extends ViewPager {

	/**
	 * Only this constructor exists, so the pager is made in code; XML inflation needs (Context,
	 * AttributeSet).
	 */
	public PhotoViewPager(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false leaves the gesture with the child instead of the pager.
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
