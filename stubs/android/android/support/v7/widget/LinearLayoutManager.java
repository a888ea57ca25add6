/*
 * Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: it stacks
 * the rows of its RecyclerView from top to bottom at full width, leaving room for the offsets
 * that the item decorations ask for.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int VERTICAL = 1;

    private final Rect mOffsets = new Rect();

    public LinearLayoutManager(Context context) {
    }

    @Override
    int measureChildren(RecyclerView parent, int width) {
        int height = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            parent.getItemOffsets(child, mOffsets);
            int childWidth = Math.max(0, width - mOffsets.left - mOffsets.right);
            int heightSpec = child.getLayoutParams() != null && child.getLayoutParams().height > 0
                    ? View.MeasureSpec.makeMeasureSpec(child.getLayoutParams().height, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            // Every row here is forced to the full width minus its offsets, and all rows are
            // measured; the library honours each child's LayoutParams width and lays out only the
            // rows that fit on screen.
            child.measure(View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY), heightSpec);
            height += mOffsets.top + child.getMeasuredHeight() + mOffsets.bottom;
        }
        return height;
    }

    @Override
    void layoutChildren(RecyclerView parent) {
        int top = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            parent.getItemOffsets(child, mOffsets);
            top += mOffsets.top;
            child.layout(mOffsets.left, top, mOffsets.left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight() + mOffsets.bottom;
        }
    }
}
