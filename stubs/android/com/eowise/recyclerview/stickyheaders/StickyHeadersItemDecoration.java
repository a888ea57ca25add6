/*
 * Stand-in for recyclerview-stickyheaders' StickyHeadersItemDecoration. A row that starts a new
 * header id gets its header drawn above it (and, unless overlaid, the room for it); the header of
 * the top visible row stays pinned to the top edge until the next section pushes it up.
 */
package com.eowise.recyclerview.stickyheaders;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class StickyHeadersItemDecoration extends RecyclerView.ItemDecoration {

    private final RecyclerView.Adapter mAdapter;
    private final StickyHeadersAdapter mHeadersAdapter;
    private final boolean mOverlay;
    private final Map<Long, RecyclerView.ViewHolder> mHeaders = new HashMap<Long, RecyclerView.ViewHolder>();

    StickyHeadersItemDecoration(RecyclerView.Adapter adapter, RecyclerView recyclerView,
            StickyHeadersAdapter headersAdapter, boolean overlay) {
        mAdapter = adapter;
        mHeadersAdapter = headersAdapter;
        mOverlay = overlay;
    }

    private boolean startsSection(int position) {
        return position == 0 || mHeadersAdapter.getHeaderId(position) != mHeadersAdapter.getHeaderId(position - 1);
    }

    @SuppressWarnings("unchecked")
    private View getHeader(RecyclerView parent, int position) {
        long id = mHeadersAdapter.getHeaderId(position);
        RecyclerView.ViewHolder holder = mHeaders.get(id);
        if (holder == null) {
            holder = mHeadersAdapter.onCreateViewHolder(parent);
            mHeaders.put(id, holder);
        }
        mHeadersAdapter.onBindViewHolder(holder, position);
        View header = holder.itemView;
        header.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return header;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent) {
        int position = parent.getChildPosition(view);
        if (!mOverlay && position >= 0 && position < mAdapter.getItemCount() && startsSection(position)) {
            outRect.top = getHeader(parent, position).getMeasuredHeight();
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent) {
        int top = parent.getScrollY();
        int pinned = -1;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildPosition(child);
            if (pinned < 0 && child.getBottom() > top) {
                pinned = position;
            }
            if (startsSection(position) && position != pinned) {
                View header = getHeader(parent, position);
                drawHeader(c, header, child.getTop() - header.getMeasuredHeight());
            }
        }
        if (pinned >= 0) {
            View header = getHeader(parent, pinned);
            int y = top;
            for (int i = pinned + 1; i < parent.getChildCount(); i++) {
                if (startsSection(i)) {
                    y = Math.min(top, parent.getChildAt(i).getTop() - 2 * header.getMeasuredHeight());
                    break;
                }
            }
            drawHeader(c, header, y);
        }
    }

    private static void drawHeader(Canvas c, View header, int y) {
        c.save();
        c.translate(0, y);
        header.draw(c);
        c.restore();
    }
}
