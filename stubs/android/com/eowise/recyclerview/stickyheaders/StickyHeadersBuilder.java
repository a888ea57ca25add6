/*
 * Stand-in for recyclerview-stickyheaders' StickyHeadersBuilder: it collects the list, its
 * adapter and the headers adapter and builds the decoration that draws the headers.
 */
package com.eowise.recyclerview.stickyheaders;

import android.support.v7.widget.RecyclerView;

public class StickyHeadersBuilder {

    private RecyclerView.Adapter mAdapter;
    private RecyclerView mRecyclerView;
    private StickyHeadersAdapter mHeadersAdapter;
    private boolean mOverlay;

    public StickyHeadersBuilder setAdapter(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
        return this;
    }

    public StickyHeadersBuilder setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        return this;
    }

    public StickyHeadersBuilder setStickyHeadersAdapter(StickyHeadersAdapter headersAdapter, boolean overlay) {
        mHeadersAdapter = headersAdapter;
        mOverlay = overlay;
        return this;
    }

    public StickyHeadersItemDecoration build() {
        return new StickyHeadersItemDecoration(mAdapter, mRecyclerView, mHeadersAdapter, mOverlay);
    }
}
