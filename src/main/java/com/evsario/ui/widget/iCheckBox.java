/*
 * Draws a check box whose state drawable sits at the right end of the view, after the text. The
 * drawable comes from the first attribute of the iCheck styleable, resolved through the
 * iCheckStyle theme attribute by default, and setButtonDrawable can replace it. The checked flag
 * reaches the drawable in two steps: onCreateDrawableState adds state_checked, and
 * drawableStateChanged pushes the merged state to the drawable and redraws. Measuring, the right
 * compound padding and drawing all use the drawable's intrinsic size.
 */
package com.evsario.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;

import com.evsario.sa.ucell.R;

public class iCheckBox extends CompoundButton {
	
	private static final String TAG = iCheckBox.class.getName();
	/**
	 * This state is merged in when the box is checked, so a selector drawable can pick its checked
	 * image.
	 */
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
	
	private Drawable mButton;
	
	public iCheckBox(Context context) {
		this(context, null);
	}
	
	public iCheckBox(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.iCheckStyle);
	}
	
	public iCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, xcell.evsario.com.odp.R.styleable.iCheck, defStyle, 0);
		// Index 0 is the first attribute of the iCheck styleable; when no value is set, mButton is
		// null and no drawable is drawn.
		mButton = a.getDrawable(0);
		a.recycle();
		
		// Pushes the initial drawable state, including checked, to the loaded drawable.
		refreshDrawableState();
		setChecked(isChecked());
	}
	
	@Override
	public Drawable getButtonDrawable() {
		return mButton;
	}
	
	@Override
	public void setButtonDrawable(Drawable d) {
		
		// A null drawable is ignored and the current one is kept; only the drawable state is
		// refreshed.
		if (d != null) {
			
			// Detaches the old drawable so it stops invalidating this view and its scheduled
			// callbacks are dropped.
			if (mButton != null) {
				mButton.setCallback(null);
				unscheduleDrawable(mButton);
			}
			
			d.setCallback(this);
			d.setState(getDrawableState());
			d.setVisible(getVisibility() == View.VISIBLE, false);
			mButton = d;
			mButton.setState(null);
			// Keeps the view at least as tall as the new drawable.
			setMinHeight(mButton.getIntrinsicHeight());
		}
		
		refreshDrawableState();
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        int measuredHeight = getMeasuredHeight();
        // Raises the measured height to the drawable's intrinsic height when the measured content
        // is shorter.
        if (mButton != null && measuredHeight < mButton.getIntrinsicHeight()) {
        	setMeasuredDimension(getMeasuredWidth(), mButton.getIntrinsicHeight());
        }
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		
		if (mButton != null)
			mButton.setState(getDrawableState());
		
		invalidate();
	}
	
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {		
		// Reserves one extra slot in the state array so mergeDrawableStates has room for
		// state_checked.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		} 
		
		return drawableState;
	}
	
	@Override
	public int getCompoundPaddingRight() {
		int padding = super.getCompoundPaddingRight();
		
		// Reserves the drawable's width on the right so the text does not run under it.
		return padding + ((mButton != null) ? mButton.getIntrinsicWidth() : 0);
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Drawable buttonDrawable = mButton;
		if (buttonDrawable != null) {
			
			final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
			final int height = buttonDrawable.getIntrinsicHeight();
			final int width = buttonDrawable. getIntrinsicWidth();
		
			int y = 0;
			// Vertical gravity picks the drawable's top: the bottom edge, the centre, or 0 for top
			// and any other value. Example: a view 48 high with a 24-high drawable, centred, gives
			// y = 12.
			switch(verticalGravity) {
			case Gravity.BOTTOM :
				y = getHeight() - height;
				break;
				
			case Gravity.CENTER_VERTICAL :
				y = (getHeight() - height) / 2;
				break;
			}
			
			int bottom = y + height;
			// Places the drawable against the right edge, inside the right padding.
			int left = getWidth() - width - getPaddingRight();
			int right = getWidth() - getPaddingRight();
			
			buttonDrawable.setBounds(left, y, right, bottom);
			buttonDrawable.draw(canvas);
		}
	}	
}
