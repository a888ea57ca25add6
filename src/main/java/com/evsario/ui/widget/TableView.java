/*
 * Draws a three-column text table whose cell text, paints, row backgrounds and alignments come
 * from a TableViewAdapter. onMeasure first sizes each column to its widest text plus cell padding,
 * then fits the columns to the width spec, and computes the height by wrapping every cell at its
 * fitted column width. onDraw repeats that wrapping row by row with StaticLayouts, fills each
 * row's background, places each cell by its alignment, centred vertically in the row, and can draw
 * divider lines. The column widths are shared state set in onMeasure, and onDraw relies on them.
 */
package com.evsario.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.evsario.sa.ucell.R;

public class TableView extends View {
	
	private static String TAG = TableView.class.getName();
	
	/**
	 * Per-column widths in pixels, including cell padding on both sides; a width of 0 marks a
	 * column with no text, which is skipped when measuring height and when drawing.
	 */
	private int[] mColumnWidths;
	private TableViewAdapter mAdapter;
	/**
	 * Scratch layouts for the current row, one per column, filled in the height pass of onDraw and
	 * reused in its drawing pass; setAdapter creates a fresh array.
	 */
	private StaticLayout[] layouts;
	
	private boolean mDrawBorders;
	private int mDividerColor;
	private int mDividerSize;
	private final Paint dividerPaint;
	
	final int COLUMNS = 3;
	final int addHeightToHeader;

	private int mCellPadding = 0;

	public TableView(Context context) {
		this(context, null);
	}

	public TableView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The first row's extra height is half of the homeHorizontalHeight dimension.
		addHeightToHeader = context.getResources().getDimensionPixelSize(R.dimen.homeHorizontalHeight) / 2;
		dividerPaint = new Paint();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Nothing is drawn without rows; in that case onMeasure also falls back to the default
		// View size.
		if ((mAdapter == null) || mAdapter.getRows() <= 0)
			return;
		
		int top = getPaddingTop();
		int rowHeight, columnLeft, columnNumber, cellContentTop, cellContentHeight;
		Paint.Align align;
		
		int ROWS = mAdapter.getRows();
		// Each row goes over its columns twice: once to find the row height, then once to draw the
		// cells.
		for (int rowNumber = 0; rowNumber < ROWS; rowNumber++) {
			rowHeight = 0;
			columnLeft = getPaddingLeft();

			for (columnNumber = 0; columnNumber < COLUMNS; columnNumber++) {
				if (mColumnWidths[columnNumber] > 0) {
					TextPaint p = mAdapter.getTextPaint(rowNumber, columnNumber);
					
					// The text wraps at the column width minus the padding on both sides.
					layouts[columnNumber] = new StaticLayout(
							mAdapter.getString(rowNumber, columnNumber), p, mColumnWidths[columnNumber] - mCellPadding * 2,
							Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
					
					// Padding on both sides, as getTotalHeight measures it.
					rowHeight = Math.max(rowHeight, layouts[columnNumber].getHeight() + mCellPadding * 2);
				}
				rowHeight += (rowNumber == 0) ? addHeightToHeader : 0;
			}
			
			canvas.save();
			// The background spans the full measured width, padding included, from this row's top
			// to its bottom.
			canvas.drawRect(0, top, getMeasuredWidth(), top + rowHeight, mAdapter.getBgPaint(rowNumber));
			canvas.restore();
			
			for (columnNumber = 0; columnNumber < COLUMNS; columnNumber++) {
				if (mColumnWidths[columnNumber] <= 0)
					continue;
				
				align = mAdapter.getAlign(rowNumber, columnNumber);
				cellContentHeight = layouts[columnNumber].getHeight();
				// Centres the text vertically; for example, a 60px row with 40px of text starts
				// 10px below the row top.
				cellContentTop = (rowHeight - cellContentHeight) / 2;
				
				canvas.save();
				if (align == Paint.Align.RIGHT) {
					float maxLineWidth = 0;
					if (layouts[columnNumber].getLineCount() > 0) {
						for (int line = 0; line < layouts[columnNumber].getLineCount(); line++)
							maxLineWidth = Math.max(maxLineWidth, layouts[columnNumber].getLineWidth(line));
					}
					
					canvas.translate(mColumnWidths[columnNumber] + columnLeft - mCellPadding - maxLineWidth, top + cellContentTop);
				} else if (align == Paint.Align.CENTER) {
					// Center alignment centres the widest line in the column.
					float maxLineWidth = 0;
					for (int line = 0; line < layouts[columnNumber].getLineCount(); line++)
						maxLineWidth = Math.max(maxLineWidth, layouts[columnNumber].getLineWidth(line));
					canvas.translate(columnLeft + (mColumnWidths[columnNumber] - maxLineWidth) / 2, top + cellContentTop);
				} else {
					// Normal alignment starts the text one cell padding in from the column's left
					// edge.
					canvas.translate(mCellPadding + columnLeft, top + cellContentTop);
				}
				
				layouts[columnNumber].draw(canvas);
				canvas.restore();
				
				// A vertical divider goes on the left edge of every drawn column except the first.
				if (mDrawBorders && columnNumber > 0)
					//draw left border
					canvas.drawLine(columnLeft, top, columnLeft, top + rowHeight, dividerPaint);
				

				columnLeft += mColumnWidths[columnNumber];
			}
			
			// Row 0 gets no bottom or side lines. Later rows get a bottom line inset by the
			// divider size and lines on both outer edges.
			if (mDrawBorders && rowNumber > 0) {
				//draw bottom border for the particular row and side borders
				
				canvas.drawLine(0, top + rowHeight - mDividerSize, getMeasuredWidth(), top + rowHeight - mDividerSize, dividerPaint);
				canvas.drawLine(0, top, 0, top + rowHeight, dividerPaint);
				canvas.drawLine(getMeasuredWidth() - mDividerSize, top, getMeasuredWidth() - mDividerSize, top + rowHeight, dividerPaint);
			}
			
			// The next row starts where this one ended, so rows stack with no gap.
			top += rowHeight;
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		// With no adapter or no rows, the default View measurement is used.
		if ((mAdapter == null) || mAdapter.getRows() == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		} 
		
		// Column widths are recomputed on every measure, so changed adapter text is picked up.
		initColumnWidths();
		
		int sumWidth;
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			
			// An unconstrained width takes exactly the sum of the columns plus padding.
			width = getSumWidth();
			
		} else if (widthMode == MeasureSpec.AT_MOST) {
			
			sumWidth = getSumWidth();
			// AT_MOST takes the smaller of the limit and the natural width, and shrinks the
			// columns only when the text does not fit.
			width = Math.min(width, sumWidth);
			
			if (sumWidth > width) {
				adjustColumnWidths(width);
			}
			
		} else if (widthMode == MeasureSpec.EXACTLY) {
			
			sumWidth = getSumWidth();
			if (sumWidth > width) {
				adjustColumnWidths(width);
			} else if (sumWidth < width) {
				// An exact width with room to spare gives all the extra space to column 0; for
				// example, width 400 and sum 300 add 100 to column 0.
				mColumnWidths[0] += width - sumWidth;
			}
		}
		
		// An unspecified height follows the wrapped content; AT_MOST caps it at the limit; EXACTLY
		// keeps the given size.
		if (heightMode == MeasureSpec.UNSPECIFIED) {
			height = getTotalHeight();
			
		} else if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(height, getTotalHeight());
		}
		
		setMeasuredDimension(width, height);
	}
	
	/**
	 * Adds the padding and every row's height, where a row is as tall as its tallest wrapped cell
	 * plus padding on both sides, using the column widths already fitted in onMeasure.
	 */
	private int getTotalHeight() {
		int rowHeight, columnNumber, cellWidth, result = getPaddingTop() + getPaddingBottom();
		
		StaticLayout l;
		
		int ROWS = mAdapter.getRows();
		for (int rowNumber = 0; rowNumber < ROWS; rowNumber++) {
			
			rowHeight = 0;
			for (columnNumber = 0; columnNumber < COLUMNS; columnNumber++) {
				if (mColumnWidths[columnNumber] > 0) {
					cellWidth = mColumnWidths[columnNumber] - mCellPadding * 2;
					l = new StaticLayout(mAdapter.getString(rowNumber, columnNumber), mAdapter.getTextPaint(rowNumber, columnNumber),
							cellWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
					rowHeight = Math.max(rowHeight, l.getHeight() + mCellPadding * 2);
				}
				rowHeight += (rowNumber == 0) ? addHeightToHeader : 0;
			}
			
			result += rowHeight;
		}
		
		return result;
	}
	
	/**
	 * If columns 1 and 2 need more than half the width, column 0 is capped at half. Columns 1 and
	 * 2 then share the rest in proportion. Example: desired 300, widths 200/150/150 give ratio 2,
	 * so column 2 gets 75 and column 1 gets 75. Otherwise column 0 takes whatever columns 1 and 2
	 * leave. The desired width includes padding, which is taken off first.
	 */
	private void adjustColumnWidths(int desiredWidth) {
		desiredWidth -= getPaddingLeft() + getPaddingRight();
		if (mColumnWidths[1] + mColumnWidths[2] > desiredWidth / 2) {
			mColumnWidths[0] = Math.min(mColumnWidths[0], (desiredWidth / 2));
			
			float ratio = (float) (mColumnWidths[1] + mColumnWidths[2]) / (float) (desiredWidth - mColumnWidths[0]);
			mColumnWidths[2] = (int) Math.ceil(mColumnWidths[2] / ratio);
			mColumnWidths[1] = desiredWidth - mColumnWidths[0] - mColumnWidths[2];
			
		} else {
			mColumnWidths[0] = desiredWidth - mColumnWidths[1] - mColumnWidths[2];
		}
	}
	
	private int getSumWidth() {
		int result = getPaddingLeft() + getPaddingRight();
		for (int w : mColumnWidths)
			result += w;
		
		return result;
	}
	
	/**
	 * Each column's width is the widest single-line desired width of any non-empty cell in it,
	 * rounded up, plus padding on both sides. A column whose cells are all empty stays at 0.
	 */
	private void initColumnWidths() {
		int columnNumber, rowNumber;
		mColumnWidths = new int[COLUMNS];
		
		String content;
		int ROWS = mAdapter.getRows();
		for (rowNumber = 0; rowNumber < ROWS; rowNumber++) {
			for (columnNumber = 0; columnNumber < COLUMNS; columnNumber++) {
				content = mAdapter.getString(rowNumber, columnNumber);
				if (!TextUtils.isEmpty(content)) {
					mColumnWidths[columnNumber] = Math.max(mColumnWidths[columnNumber], 
							(int)Math.ceil(Layout.getDesiredWidth(content, mAdapter.getTextPaint(rowNumber, columnNumber))) + mCellPadding * 2);
				}
			}
		}
	}
	
	/**
	 * Setting the same adapter again does nothing. A new adapter resets the row layouts and
	 * requests both a new measure and a redraw.
	 */
	public void setAdapter(TableViewAdapter adapter) {
		if (mAdapter != adapter) {
			mAdapter = adapter;
			layouts = new StaticLayout[COLUMNS];
			
			requestLayout();
			invalidate();
		}
	}
	
	/**
	 * Padding changes both column widths and row heights, so a new layout pass is requested, not
	 * just a redraw.
	 */
	public void setCellPadding(int padding) {
		if (mCellPadding != padding) {
			mCellPadding = padding;
			
			requestLayout();
			invalidate();
		}
	}
	
	public void setDrawBorders(boolean value) {
		mDrawBorders = value;
		
		invalidate();
	}
	
	/**
	 * Only updates the paint and requests no redraw, so the new colour appears on the next draw.
	 */
	public void setDividerColor(int color) {
		mDividerColor = color;
		dividerPaint.setColor(mDividerColor);
	}
	
	/**
	 * Sets the stroke width of divider lines, which is also the inset onDraw uses for the bottom
	 * and right-edge lines.
	 */
	public void setDividerSize(int size) {
		mDividerSize = size;
		dividerPaint.setStrokeWidth(mDividerSize);
	}
	
	/**
	 * Rows are indexed from 0, and columns from 0 to 2.
	 */
	public static interface TableViewAdapter {
		public int getRows();
		public String getString(int rowNumber, int columnNumber);
		public TextPaint getTextPaint(int rowNumber, int columnNumber);
		public Paint getBgPaint(int rowNumber);
		public Paint.Align getAlign(int rowNumber, int columnNumber);
	}
}
