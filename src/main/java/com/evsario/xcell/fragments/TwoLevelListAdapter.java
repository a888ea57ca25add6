/*
 * Shows a flat list of cards in a RecyclerView, each row under a sticky header taken from the
 * card's parent item. The main adapter binds each card's title, optional description and optional
 * image, while the inner HeadersAdapter reads the same list and uses the parent's id as the header
 * id, so rows whose parents share an id share one header. Every row routes clicks through one
 * shared listener, which reads the card id stored in the row's tag and passes it to the registered
 * OnItemClickListener. The constructor creates the header adapter, which getHeadersAdapter hands
 * to the sticky-header decoration.
 */
package com.evsario.xcell.fragments;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eowise.recyclerview.stickyheaders.StickyHeadersAdapter;
import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.ui.widget.AsyncImageView;
import com.evsario.ussdmenu.data.CardItem;
import com.evsario.ussdmenu.data.MenuItem;

import java.util.List;

public class TwoLevelListAdapter extends RecyclerView.Adapter<TwoLevelListAdapter.ViewHolder> {

    /**
     * Shared by both adapters. getItemCount treats null as empty, and RecyclerView only asks for
     * positions below that count, so the indexing methods are not reached for a null list.
     */
    private List<CardItem> mItems;

    /**
     * A single instance serves every row; the cast to Integer depends on the tag that
     * onBindViewHolder sets to the card id.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // With no listener registered, taps are dropped.
            if (mItemClickListener != null) {
                mItemClickListener.onClick((Integer) v.getTag());
            }
        }
    };

    public interface OnItemClickListener {
        void onClick(int menuItemId);
    }

    private OnItemClickListener mItemClickListener;

    /**
     * Views are found once per holder by framework ids, and typefaces are set here so rebinding a
     * recycled holder does not repeat the work.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView description;
        AsyncImageView icon;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.title);
            title.setTypeface(Storage.getInstance().getBoldTypeface());
            description = (TextView) itemView.findViewById(android.R.id.text1);
            description.setTypeface(Storage.getInstance().getNormalTypeface());
            icon = (AsyncImageView) itemView.findViewById(android.R.id.icon);
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            // The inflated root itself is the title, so list_header_item's root must be a TextView
            // or this cast throws.
            title = (TextView) itemView;
            title.setTypeface(Storage.getInstance().getNormalTypeface());
        }
    }

    public TwoLevelListAdapter(List<CardItem> items) {
        // With stable ids, RecyclerView takes each card id from getItemId as naming the same card
        // across updates, so ids should be unique within the list.
        setHasStableIds(true);
        mItems = items;
        // An inner instance, so it reads this adapter's mItems and its positions match the rows.
        mHeadersAdapter = new HeadersAdapter();
    }

    public void setItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public long getItemId(int position) {
        return mItems.get(position).getId();
    }


    @Override
    public TwoLevelListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        item.setOnClickListener(mClickListener);
        return new ViewHolder(item);
    }

    @Override
    public void onBindViewHolder(TwoLevelListAdapter.ViewHolder holder, int position) {
        CardItem mi = mItems.get(position);
        // Rebinding overwrites the tag, so a recycled row always reports the card it currently
        // shows.
        holder.itemView.setTag(mi.getId());
        holder.title.setText(mi.getTitle());

        CharSequence description;

        // A short description, when present, wins over the full description.
        if (mi.hasShortDescription()) {
            description = mi.getShortDescription().getDescription();
        } else {
            description = mi.getDescription();
        }

        // Null or empty text hides the view; the else branch sets VISIBLE again because a recycled
        // holder may still be GONE from a previous row.
        if (TextUtils.isEmpty(description)) {
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(description);
        }

        if (mi.hasImage()) {
            // The image is capped at the list_image_size dimension, converted to pixels.
            int maxSize = holder.icon.getContext().getResources().getDimensionPixelSize(R.dimen.list_image_size);
            holder.icon.loadImage(mi.getImage().toString(), 0, maxSize);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            // Hiding here keeps a recycled row from showing the previous card's icon.
            holder.icon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    private HeadersAdapter mHeadersAdapter;

    public HeadersAdapter getHeadersAdapter() {
        return mHeadersAdapter;
    }

    public class HeadersAdapter implements StickyHeadersAdapter<HeaderViewHolder> {

        @Override
        public HeaderViewHolder onCreateViewHolder(ViewGroup viewGroup) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_header_item, viewGroup, false);
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindViewHolder(HeaderViewHolder headerViewHolder, int position) {
            // Header text is the title of the card's parent at this position.
            MenuItem parent = mItems.get(position).getParent();
            headerViewHolder.title.setText(parent.getTitle());
        }

        @Override
        public long getHeaderId(int position) {
            // Equal parent ids give equal header ids, which is how cards of one parent are grouped
            // under one header.
            return mItems.get(position).getParent().getId();
        }
    }

}
