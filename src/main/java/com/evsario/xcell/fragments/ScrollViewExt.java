package com.evsario.xcell.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll changes to a listener, so the offer screen can tell when
 * its text has been read to the end.
 */
public class ScrollViewExt extends ScrollView {

	public interface ScrollViewListener {
		void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy);
	}

	private ScrollViewListener mScrollViewListener;

	public ScrollViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		mScrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The superclass runs first, so the listener sees the new scroll position. l and t are the
		// new x and y, oldl and oldt the previous ones. With no listener, nothing is reported.
		super.onScrollChanged(l, t, oldl, oldt);
		if (mScrollViewListener != null) {
			mScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}
}
