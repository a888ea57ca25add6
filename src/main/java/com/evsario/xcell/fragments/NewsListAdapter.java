/*
 * Adapts a list of NewsItem to RecyclerView rows. onCreateViewHolder inflates a row and caches its
 * views, with typefaces from Storage, in a ViewHolder. onBindViewHolder fills those views from the
 * item at the given position. A tap on a row sends the holder's current position to the listener
 * given to setItemClickListener.
 */
package com.evsario.xcell.fragments;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.ussdmenu.data.NewsItem;

import java.util.List;

/**
 * Rows of the news list: date, title, description and the downloaded news image. A tap reports
 * the row's position.
 */
public class NewsListAdapter extends RecyclerView.Adapter<NewsListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onClick(int position);
    }

    /**
     * The list is kept by reference, not copied. getItemCount and onBindViewHolder read it
     * directly, so it must not change without the adapter being notified.
     */
    private final List<NewsItem> mItems;
    private OnItemClickListener mItemClickListener;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView date;
        TextView title;
        TextView description;
        ImageView image;

        /**
         * Views are looked up and typefaces set once for each created row. Binding then only
         * changes the texts and the image.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.news_date);
            date.setTypeface(Storage.getInstance().getNormalTypeface());
            title = (TextView) itemView.findViewById(R.id.news_title);
            title.setTypeface(Storage.getInstance().getBoldTypeface());
            description = (TextView) itemView.findViewById(R.id.news_description);
            description.setTypeface(Storage.getInstance().getNormalTypeface());
            image = (ImageView) itemView.findViewById(android.R.id.icon);
        }
    }

    public NewsListAdapter(List<NewsItem> items) {
        mItems = items;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_feed_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // The listener field is read when the tap happens, so a listener set after rows exist
        // still gets taps. With no listener set, a tap does nothing.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    // The position is asked for at tap time rather than captured when the holder
                    // is made, because a holder is reused for other positions as the list scrolls.
                    mItemClickListener.onClick(holder.getPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NewsItem item = mItems.get(position);
        holder.date.setText(item.getFormattedPubDate());
        holder.title.setText(item.getTitle());
        holder.description.setText(item.getDescription());
        // An item without an image yields null, and so does an image that Storage cannot return.
        // The view then gets a null bitmap and is hidden, so a reused row shows no old picture and
        // takes no space.
        Bitmap bm = item.hasImage() ? Storage.getInstance().getNewsImage(item.getImage()) : null;
        holder.image.setImageBitmap(bm);
        holder.image.setVisibility(bm != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
