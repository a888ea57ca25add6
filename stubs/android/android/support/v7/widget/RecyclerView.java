/*
 * Stand-in for the support library's android.support.v7.widget.RecyclerView, which no reachable
 * registry serves. It keeps one holder per adapter item: it creates and binds them, hands their
 * layout to its LayoutManager, applies and draws its item decorations, runs the item animator on
 * inserted rows, and scrolls its content vertically by touch. Views are not recycled.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {

    public static final long NO_ID = -1;

    private Adapter mAdapter;
    private LayoutManager mLayout;
    /**
     * No animator is set by default here, so inserted rows simply appear; the library's
     * RecyclerView starts with a DefaultItemAnimator.
     */
    private ItemAnimator mItemAnimator;
    private final List<ItemDecoration> mDecorations = new ArrayList<ItemDecoration>();
    private final List<ViewHolder> mHolders = new ArrayList<ViewHolder>();
    private int mContentHeight;
    private float mDownY;
    private float mLastY;
    private boolean mDragging;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mRecyclerView = null;
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mRecyclerView = this;
        }
        rebuild();
    }

    public void setLayoutManager(LayoutManager layout) {
        mLayout = layout;
        requestLayout();
    }

    public void setItemAnimator(ItemAnimator animator) {
        mItemAnimator = animator;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        mDecorations.add(decoration);
        requestLayout();
        invalidate();
    }

    /** The adapter position of a child view, or -1 when the view is not one of the rows. */
    public int getChildPosition(View child) {
        for (ViewHolder holder : mHolders) {
            if (holder.itemView == child) {
                return holder.mPosition;
            }
        }
        return -1;
    }

    Adapter getAdapter() {
        return mAdapter;
    }

    void getItemOffsets(View child, Rect out) {
        out.setEmpty();
        Rect r = new Rect();
        for (ItemDecoration decoration : mDecorations) {
            r.setEmpty();
            decoration.getItemOffsets(r, child, this);
            out.left += r.left;
            out.top += r.top;
            out.right += r.right;
            out.bottom += r.bottom;
        }
    }

    private void rebuild() {
        removeAllViews();
        mHolders.clear();
        if (mAdapter != null) {
            for (int i = 0, n = mAdapter.getItemCount(); i < n; i++) {
                createHolder(i);
            }
        }
        requestLayout();
        invalidate();
    }

    @SuppressWarnings("unchecked")
    private ViewHolder createHolder(int position) {
        int viewType = mAdapter.getItemViewType(position);
        ViewHolder holder = mAdapter.onCreateViewHolder(this, viewType);
        holder.mViewType = viewType;
        holder.mPosition = position;
        mAdapter.onBindViewHolder(holder, position);
        mHolders.add(position, holder);
        addView(holder.itemView, position);
        return holder;
    }

    @SuppressWarnings("unchecked")
    void itemChanged(int position) {
        if (position < 0 || position >= mHolders.size()) {
            return;
        }
        ViewHolder holder = mHolders.get(position);
        if (holder.mViewType == mAdapter.getItemViewType(position)) {
            mAdapter.onBindViewHolder(holder, position);
        } else {
            mHolders.remove(position);
            removeViewAt(position);
            createHolder(position);
        }
        requestLayout();
        invalidate();
    }

    void itemInserted(int position) {
        if (position > mHolders.size() || mHolders.size() + 1 != mAdapter.getItemCount()) {
            // Rows that were added without a notification: bind the whole list again.
            rebuild();
            return;
        }
        for (ViewHolder holder : mHolders) {
            if (holder.mPosition >= position) {
                holder.mPosition++;
            }
        }
        ViewHolder holder = createHolder(position);
        requestLayout();
        if (mItemAnimator != null && mItemAnimator.animateAdd(holder)) {
            post(new Runnable() {
                @Override
                public void run() {
                    mItemAnimator.runPendingAnimations();
                }
            });
        }
    }

    void dataSetChanged() {
        rebuild();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        mContentHeight = mLayout == null ? 0 : mLayout.measureChildren(this, width);
        setMeasuredDimension(width, resolveSize(mContentHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mLayout != null) {
            mLayout.layoutChildren(this);
        }
        // Scrolling in this stub moves the view's own scrollY, clamped so that content 1000 high
        // in a 400-high view stops at 600. The library's RecyclerView ignores scrollTo, keeps
        // scrollY at 0 and moves its children instead, so code that reads getScrollY behaves
        // differently there.
        scrollTo(0, Math.max(0, Math.min(getScrollY(), mContentHeight - getHeight())));
    }

    @Override
    public void onDraw(Canvas c) {
        for (ItemDecoration decoration : mDecorations) {
            decoration.onDraw(c, this);
        }
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        for (ItemDecoration decoration : mDecorations) {
            decoration.onDrawOver(c, this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = mLastY = ev.getY();
            mDragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getY() - mDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            mDragging = true;
        }
        return mDragging;
    }

    /**
     * A drag moves the content only by the finger's travel; unlike the library, there is no fling
     * after the finger lifts and no nested scrolling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            int max = Math.max(0, mContentHeight - getHeight());
            int y = Math.max(0, Math.min(max, getScrollY() + (int) (mLastY - ev.getY())));
            scrollTo(0, y);
        }
        mLastY = ev.getY();
        return true;
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView mRecyclerView;
        private boolean mHasStableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        /**
         * The flag is only stored, and item ids never affect binding here; the library uses stable
         * ids to keep holders across notifyDataSetChanged.
         */
        public void setHasStableIds(boolean hasStableIds) {
            mHasStableIds = hasStableIds;
        }

        public final void notifyDataSetChanged() {
            if (mRecyclerView != null) {
                mRecyclerView.dataSetChanged();
            }
        }

        public final void notifyItemChanged(int position) {
            if (mRecyclerView != null) {
                mRecyclerView.itemChanged(position);
            }
        }

        public final void notifyItemInserted(int position) {
            if (mRecyclerView != null) {
                mRecyclerView.itemInserted(position);
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int mPosition = -1;
        int mViewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getPosition() {
            return mPosition;
        }
    }

    public abstract static class LayoutManager {

        /** Measures every row for the given width and returns the height of the whole content. */
        abstract int measureChildren(RecyclerView parent, int width);

        abstract void layoutChildren(RecyclerView parent);
    }

    public abstract static class ItemDecoration {

        public void onDraw(Canvas c, RecyclerView parent) {
        }

        public void onDrawOver(Canvas c, RecyclerView parent) {
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent) {
        }
    }

    public abstract static class ItemAnimator {

        public abstract void runPendingAnimations();

        public abstract boolean animateRemove(ViewHolder holder);

        public abstract boolean animateAdd(ViewHolder holder);

        public abstract boolean animateMove(ViewHolder holder, int fromX, int fromY, int toX, int toY);

        public abstract boolean animateChange(ViewHolder oldHolder, ViewHolder newHolder,
                int fromLeft, int fromTop, int toLeft, int toTop);

        public abstract void endAnimation(ViewHolder item);

        public abstract void endAnimations();

        public abstract boolean isRunning();
    }
}
