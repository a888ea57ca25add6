/*
 * Binds a list of CardItem objects to rows showing title, optional description and optional icon
 * in a RecyclerView. Every row shares one click listener; onBindViewHolder stores the card id in
 * the row's tag, and the listener reads that tag back and hands the id to the registered
 * onItemClickListener. setItems swaps the whole list and redraws everything.
 */
package com.evsario.xcell;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.ui.widget.AsyncImageView;
import com.evsario.ussdmenu.data.CardItem;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder>
{
	private static final String TAG = "SearchAdapter";
	private List<CardItem> mItems = new ArrayList<CardItem>();
	private onItemClickListener	mItemClickListener;
	private Context				mContext;


	
	public interface onItemClickListener
	{
		void onItemClick(int cardId);
	};
	
	
	public SearchAdapter(Context context)
	{
		super();
		mContext = context;
	}
	
	public void setItems(List<CardItem> items)
	{
		// The list is kept as given, with no copy, and every row is redrawn.
		mItems = items;
		notifyDataSetChanged();
	}
	
	public void setItemClickListener(onItemClickListener listener)
	{
		mItemClickListener = listener;
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
		// One listener for all rows works because the row's identity lives in its tag, not in the
		// listener.
		v.setOnClickListener(mViewClickListener);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		CardItem item = mItems.get(position);
		// Rebound on every bind because holders are recycled; a stale tag would report the id of
		// an earlier card.
		holder.itemView.setTag(item.getId());
		holder.title.setText(item.getTitle());
		// The short description's text is preferred; only when the item has none is the full
		// description used.
		CharSequence description = item.hasShortDescription() ? item.getShortDescription().getDescription()
				: item.getDescription();
		// Visibility is set in both branches since a recycled holder may still carry the state of
		// its previous row.
		if (TextUtils.isEmpty(description))
		{
			holder.description.setVisibility(View.GONE);
		}
		else
		{
			holder.description.setVisibility(View.VISIBLE);
			holder.description.setText(description);
		}		
		if (item.hasImage())
		{
			// The icon size comes from the list_image_size dimension, converted to pixels, and is
			// passed as loadImage's third argument.
			int size = holder.icon.getContext().getResources().getDimensionPixelSize(R.dimen.list_image_size);
			holder.icon.loadImage(item.getImage().toString(), 0, size);
			holder.icon.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.icon.setVisibility(View.GONE);
		}
	}

	@Override
	public int getItemCount()
	{
		return mItems.size();
	}
	
	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		TextView title;
		TextView description;
		AsyncImageView icon;
		
		
		public ViewHolder(final View itemView)
		{
			super(itemView);
			// The row layout must provide the framework ids title, text1 and icon, or these
			// lookups return null.
			title = (TextView)itemView.findViewById(android.R.id.title);
			title.setTypeface(Storage.getInstance().getBoldTypeface());
			description = (TextView)itemView.findViewById(android.R.id.text1);
			description.setTypeface(Storage.getInstance().getNormalTypeface());
			icon = (AsyncImageView)itemView.findViewById(android.R.id.icon);
		}
	}
	
	private final View.OnClickListener mViewClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mItemClickListener != null)
			{
				// The tag holds the Integer set in onBindViewHolder, so the cast unboxes the card
				// id.
				mItemClickListener.onItemClick((Integer)v.getTag());
			}
		}
	};
}
