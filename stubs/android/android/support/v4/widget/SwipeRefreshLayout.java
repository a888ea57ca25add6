/*
 * Stand-in for the support library's android.support.v4.widget.SwipeRefreshLayout, which no
 * reachable registry serves. It holds its content and, while refreshing, draws a bar in the
 * first scheme colour across its top edge.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

    private final Paint mPaint = new Paint();
    private boolean mRefreshing;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setColorSchemeResources(int... colorResIds) {
        // Only the first colour is used. The library's spinner cycles through all of them.
        mPaint.setColor(getResources().getColor(colorResIds[0]));
        invalidate();
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        invalidate();
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mRefreshing) {
            canvas.drawRect(0, 0, getWidth(), 4 * getResources().getDisplayMetrics().density, mPaint);
        }
    }
}
