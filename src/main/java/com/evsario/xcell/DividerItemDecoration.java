/*
 * Decorates a RecyclerView with a divider under each row. getItemOffsets reserves the drawable's
 * intrinsic height below each child, and onDraw paints the drawable into that strip. Both do
 * nothing until setDivider has supplied a drawable.
 */
package com.evsario.xcell;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the divider drawable below every row of a vertical list and leaves room for it.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	/**
	 * Stays null until setDivider is called. Both callbacks check for null, so the decoration adds
	 * neither space nor drawing before then.
	 */
	private Drawable mDivider;

	public DividerItemDecoration(Context context, int orientation) {
	}

	public void setDivider(Drawable divider) {
		mDivider = divider;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent) {
		if (mDivider != null) {
			outRect.bottom = mDivider.getIntrinsicHeight();
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent) {
		if (mDivider == null) {
			return;
		}
		// Only the children attached to the RecyclerView at this moment are visited. Rows scrolled
		// out of view get no divider until they are attached again.
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			// The strip starts at the child's bottom edge, which matches the offset getItemOffsets
			// reserved. For example, a child ending at y=200 with a 2px drawable gets bounds from
			// 200 to 202.
			int top = child.getBottom();
			mDivider.setBounds(child.getLeft(), top, child.getRight(), top + mDivider.getIntrinsicHeight());
			mDivider.draw(c);
		}
	}
}
