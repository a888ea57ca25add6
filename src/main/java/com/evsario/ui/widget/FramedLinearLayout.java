/*
 * Draws a linear layout inside a frame drawable: the frame's own padding becomes the layout's
 * padding, children are clipped to the area inside that padding, and the frame is painted last
 * over the whole view bounds. Each constructor runs applyFrame, which loads the frame and the
 * divider drawables. Dividers are shown at the start, between children and at the end on API 11
 * and later. onSizeChanged builds the clip rectangle that draw applies before drawing the
 * children.
 */
package com.evsario.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.evsario.sa.ucell.R;

public class FramedLinearLayout extends LinearLayout {
	
	private Drawable mFrame;
	private Rect mPadding = new Rect();
	private RectF mClipRect;

	public FramedLinearLayout(Context context) {
		super(context);
		applyFrame();
	}

	public FramedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFrame();
	}

	@SuppressLint("NewApi")
	public FramedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFrame();
	}
	
	/**
	 * Loads the frame and reads its padding into mPadding, then applies that padding to the view
	 * so children sit inside the frame's border.
	 */
	private void applyFrame() {
		mFrame = getResources().getDrawable(R.drawable.list_selector_bg);
		mFrame.getPadding(mPadding);
		
		Drawable d = getResources().getDrawable(R.drawable.list_delimiter);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		
		// setDividerDrawable and setShowDividers exist only on API 11 and later, so older devices
		// get no dividers.
		if (Build.VERSION.SDK_INT >= 11) {
			setDividerDrawable(d);
			setShowDividers(LinearLayout.SHOW_DIVIDER_BEGINNING | LinearLayout.SHOW_DIVIDER_MIDDLE | LinearLayout.SHOW_DIVIDER_END);
		}
		
		setPadding(mPadding.left, mPadding.top, mPadding.right, mPadding.bottom);
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Children are drawn with the clip in place, then restore drops the clip so the frame,
		// drawn afterwards, covers the full width and height, padding included.
		canvas.save();
		canvas.clipRect(mClipRect);
		
		super.draw(canvas);
		canvas.restore();

		mFrame.setBounds(0, 0, getWidth(), getHeight());
		mFrame.draw(canvas);
	}
	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        mFrame.getPadding(mPadding);
        // The clip rectangle is the view minus the frame padding; for example, a 200x100 view with
        // padding 10 on every side clips to 10,10 to 190,90.
        mClipRect = new RectF(mPadding.left, mPadding.top, w - mPadding.right, h - mPadding.bottom);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	super.onLayout(changed, l, t, r, b);
    	
    	mFrame.getPadding(mPadding);
    }
}
