/*
 * Stand-in for recyclerview-stickyheaders' StickyHeadersAdapter (the served library runs only on
 * the real RecyclerView's internals): it makes, binds and identifies the header of each row.
 */
package com.eowise.recyclerview.stickyheaders;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public interface StickyHeadersAdapter<HeaderViewHolder extends RecyclerView.ViewHolder> {

    HeaderViewHolder onCreateViewHolder(ViewGroup parent);

    void onBindViewHolder(HeaderViewHolder headerViewHolder, int position);

    long getHeaderId(int position);
}
