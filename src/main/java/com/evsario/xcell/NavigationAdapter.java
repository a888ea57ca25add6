/*
 * Builds the rows of a navigation list from the operator held by Storage and binds them to a
 * RecyclerView: a cabinet row (with balance fields once subscriber data exists) and a news row,
 * then each first-level item that has cards for the selected type of service, then settings,
 * share, about and last-update rows. Each row's menu id becomes its view tag, and one click
 * listener reports that id. Weak references to the bound last-update and balance holders let
 * setRefreshing and setRefreshingBalance change those live views before notifying the row so it is
 * rebound. The nested ItemAnimator fades and slides in added rows with staggered delays.
 */
package com.evsario.xcell;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsario.odp.data.FileCache;
import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.ussdmenu.data.CardItem;
import com.evsario.ussdmenu.data.MenuItem;
import com.evsario.ussdmenu.data.OperatorItem;
import com.evsario.ussdmenu.data.ParentItem;
import com.evsario.ussdmenu.data.StaticMenu;
import com.evsario.ussdmenu.data.StaticMenuItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;


public class NavigationAdapter extends android.support.v7.widget.RecyclerView.Adapter<NavigationAdapter.ViewHolder>
{
	private static final String TAG="NavigationAdapter";
	
	/**
	 * Looks up the row views by the platform ids icon, text1, icon2 and text2 and applies the
	 * normal typeface; text2 is checked for null since a layout may lack it.
	 */
	public static class ViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder
	{
		ImageView icon;
		TextView text;
		ImageView icon2;
		TextView text2;
		
		public ViewHolder(View itemView)
		{
			super(itemView);
			icon = (ImageView)itemView.findViewById(android.R.id.icon);
			text = (TextView)itemView.findViewById(android.R.id.text1);
			text.setTypeface(Storage.getInstance().getNormalTypeface());
			icon2 = (ImageView)itemView.findViewById(android.R.id.icon2);
			text2 = (TextView)itemView.findViewById(android.R.id.text2);
			if (text2!=null) text2.setTypeface(Storage.getInstance().getNormalTypeface());
		}
	}
	

	private static class NavigationItem
	{
		/**
		 * Menu id of the row; it doubles as the view tag and as the value passed to onItemClick.
		 */
		int id;
		CharSequence text;
		Drawable icon;
		
		public NavigationItem(int _id, CharSequence _text, Drawable _icon)
		{
			id=_id;
			text=_text;
			icon=_icon;
		}
	}
	
	
	private static class BalanceNavigationItem extends NavigationItem
	{
		/**
		 * Second line and icon, shown only in the balance layout.
		 */
		CharSequence text2;
		Drawable icon2;
		
		public BalanceNavigationItem(int _id, CharSequence _text, Drawable _icon, CharSequence _text2, Drawable _icon2)
		{
			super(_id, _text, _icon);
			text2=_text2;
			icon2=_icon2;
		}		
	}
	
	private List<NavigationItem> mItems = new ArrayList<NavigationItem>();
	private Context mContext;
	
	/**
	 * Created on first use and then reused; it rotates the refresh icon while mRefreshing is set.
	 */
	private RotateAnimation mRefreshAnimation;
	/**
	 * Weak so a recycled or detached holder is not kept alive; the referent may be gone, which
	 * callers check before use.
	 */
	private WeakReference<ViewHolder> mRefreshItem;
	private boolean mRefreshing;	

	private WeakReference<ViewHolder> mRefreshBalanceItem;
	private boolean mRefreshingBalance;
	
    public static final int DEFAULT_VIEW_TYPE = 0;
    public static final int CABINET_BALANCE_VIEW_TYPE = 1;
	
	public NavigationAdapter(Context context)
	{
		mContext=context;
		loadNavigationItems();
	}
	
	public void setRefreshing(boolean enable)
	{
		// The row is updated at once if its holder is still reachable, and notifyItemChanged
		// rebinds it so onBindViewHolder applies the flag again.
		mRefreshing = enable;
		if (mRefreshItem!=null && mRefreshItem.get()!=null)
			updateRefreshItem();
		notifyItemChanged(findRefreshNavigationItem());
	}
	
	private int findRefreshNavigationItem()
	{
		for (int i=0; i<mItems.size(); i++)
		{
			if (mItems.get(i).id==StaticMenuItem.MENU_LAST_UPDATE) return i;
		}
		// Falls back to the last position when no last-update row exists, which is -1 for an empty
		// list.
		return mItems.size()-1;
	}
	
	private void updateRefreshItem()
	{
		// Needs mRefreshItem to hold a live holder; callers check this first.
		ViewHolder holder = mRefreshItem.get();
		if (mRefreshing)
		{
			if (mRefreshAnimation==null)
			{
				// One full turn about the icon centre every 500 ms, repeated without end, with a
				// linear interpolator so the speed stays even.
				mRefreshAnimation = new RotateAnimation(0,360,RotateAnimation.RELATIVE_TO_SELF,0.5f,RotateAnimation.RELATIVE_TO_SELF,0.5f);
				mRefreshAnimation.setInterpolator(new LinearInterpolator());
				mRefreshAnimation.setRepeatCount(Animation.INFINITE);
				mRefreshAnimation.setDuration(500);
			}
			holder.icon.setAnimation(mRefreshAnimation);
			holder.icon.startAnimation(mRefreshAnimation);
		}
		else
		{
			if (mRefreshAnimation!=null) mRefreshAnimation.cancel();
			holder.icon.setAnimation(null);
		}
	}
	
	public void setRefreshingBalance(boolean enable)
	{
		mRefreshingBalance = enable;
		if (mRefreshBalanceItem!=null && mRefreshBalanceItem.get()!=null)
			updateBalanceItem();
		notifyItemChanged(findBalanceNavigationItem());
	}
	
	/**
	 * Same lookup as findRefreshNavigationItem but for the balance row, id -101.
	 */
	private int findBalanceNavigationItem()
	{
		for (int i=0; i<mItems.size(); i++)
		{
			if (mItems.get(i).id==StaticMenuItem.MENU_CABINET_BALANCE) return i;
		}
		return mItems.size()-1;
	}
	
	private void updateBalanceItem()
	{
		// Needs a live holder from the balance layout, which contains the R.id.refresh button; the
		// flag selects which of two drawables the button shows.
		ViewHolder holder = mRefreshBalanceItem.get();
		ImageButton btnRefresh = (ImageButton) holder.itemView.findViewById(R.id.refresh);
		if (mRefreshingBalance)
		{
			btnRefresh.setImageDrawable(mContext.getResources().getDrawable(R.drawable.refresh));
		}
		else
		{
			btnRefresh.setImageDrawable(null);
			btnRefresh.setImageResource(R.drawable.spinner_01);
		}
	}
	
	public void loadNavigationItems()
	{
		// Clearing and notifying first makes each following notifyItemInserted count positions
		// from an empty list; the three calls fix the row order as header, cards, footer.
		mItems.clear();
		notifyDataSetChanged();
		
		addHeaderItems();
		addFirstLevelItems();
		addFooterItems();
	}
	
	/* 
	 * Header (Cabinet and News menus)
	 */
	private void addHeaderItems()
	{
		OperatorItem operatorItem = Storage.getInstance().getOperator();
		if (operatorItem!=null)
		{
			StaticMenu menu = operatorItem.getMenu();
			if (menu!=null)
			{
				// These findById results are used without a null check, so the menu must hold both
				// the cabinet and news entries.
				MenuItem item = menu.findById(StaticMenuItem.MENU_CABINET);
				item.setTitle(mContext.getText(R.string.navigation_cabinet));
				// With subscriber data the row gets the balance id, which getItemViewType maps to
				// the balance layout; both texts start as the title and are replaced at bind time.
				if (XCellApplication.subscriberShortData ==null)
				{
					mItems.add(new NavigationItem(item.getId(), item.getTitle(), getMenuItemDrawable(item)));
				}
				else
				{
					mItems.add(new BalanceNavigationItem(StaticMenuItem.MENU_CABINET_BALANCE, item.getTitle(), getMenuItemDrawable(item), item.getTitle(), getBalanceMenuItemDrawable()));
				}
				notifyItemInserted(mItems.size()-1);
				item = menu.findById(StaticMenuItem.MENU_NEWS);
				mItems.add(new NavigationItem(item.getId(), item.getTitle(), getMenuItemDrawable(item)));		
				notifyItemInserted(mItems.size()-1);
			}
		}
	}
	
	
	/*
	 * First level items (cards)
	 */
	private void addFirstLevelItems()
	{
		ParentItem operatorItem = Storage.getInstance().getOperator();
		if (operatorItem!=null)
		{
			for (int i=0; i<operatorItem.getItemsCount(); i++)
			{
				MenuItem item = operatorItem.getItemByPosition(i);
				// Every top-level child is cast to ParentItem; it is listed only if it has at
				// least one card for the selected type of service.
				List<CardItem> cards = ((ParentItem)item).getCards(Storage.getInstance().getSelectedTypeOfService());
				if (cards!=null && cards.size()>0)
				{
					mItems.add(new NavigationItem(item.getId(), item.getTitle(), getMenuItemDrawable(item)));
					notifyItemInserted(mItems.size()-1);
				}
			}
		}		
	}
	
	
	/* 
	 * Footer items
	 */
	private void addFooterItems()
	{
		OperatorItem operatorItem = Storage.getInstance().getOperator();
		if (operatorItem!=null)
		{
			StaticMenu menu = operatorItem.getMenu();
			if (menu!=null)
			{
				// Fixed footer order; ids missing from the menu are skipped, so the last-update
				// row, when present, is the last row.
				int[] list = new int[] { StaticMenuItem.MENU_SETTINGS, StaticMenuItem.MENU_SHARE, StaticMenuItem.MENU_ABOUT, StaticMenuItem.MENU_LAST_UPDATE };

				for(int id: list)
				{
					MenuItem item = menu.findById(id);
					if(item != null)
					{
						mItems.add(new NavigationItem(item.getId(), item.getTitle(), getMenuItemDrawable(item)));
						notifyItemInserted(mItems.size()-1);
					}
				}
			}
		}		
	}

	
	@SuppressWarnings("deprecation")
	private Drawable getMenuItemDrawable(MenuItem item)
	{
		Drawable d = null;
		Drawable d2 = null;
        // Icon bytes come from the permanent file cache keyed by icon id; a decode failure is
        // logged and leaves the drawable null.
        if (item.getIcon()>0)
        {
			byte [] data = FileCache.getPermanentFile(FileCache.getIconKey(item.getIcon()));
			if (data!=null)
			{
				try
				{
					d = new BitmapDrawable(mContext.getResources(), BitmapFactory.decodeByteArray(data, 0, data.length));
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				}
				catch (Throwable e) 
				{ 
					Log.e(TAG, Log.getStackTraceString(e));
				}
			}
        }
        
        // The second icon follows the same path into d2, which is what the row finally shows.
        if (item.getIcon2()>0)
        {
			byte [] data = FileCache.getPermanentFile(FileCache.getIconKey(item.getIcon2()));
			if (data!=null)
			{
				try
				{
					d2 = new BitmapDrawable(mContext.getResources(), BitmapFactory.decodeByteArray(data, 0, data.length));
					d2.setBounds(0, 0, d2.getIntrinsicWidth(), d2.getIntrinsicHeight());
				}
				catch (Throwable e) 
				{ 
					Log.e(TAG, Log.getStackTraceString(e));
				}
			}
        }
        
        // For the cabinet row a bundled resource replaces any cached second icon.
        if (item.getId()==StaticMenuItem.MENU_CABINET)
        {
        	d2=mContext.getResources().getDrawable(R.drawable.ic_menu_personal);
        	d2.setBounds(0, 0, d2.getIntrinsicWidth(), d2.getIntrinsicHeight());
        }
        // Only the second icon is shown, for both pressed and default states
        StateListDrawable sd = new StateListDrawable();
        sd.addState(new int[] { android.R.attr.state_pressed }, d2);
        sd.addState(StateSet.WILD_CARD, d2);
        sd.setBounds(0, 0, sd.getIntrinsicWidth(), sd.getIntrinsicHeight());
        d = sd;
        
        return d;
	}
	
	
	private Drawable getBalanceMenuItemDrawable()
	{
		// Fixed balance icon, wrapped like the menu icons so pressed and default states show the
		// same image.
		Drawable d = mContext.getResources().getDrawable(R.drawable.ic_menu_balance);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        StateListDrawable sd = new StateListDrawable();
        sd.addState(new int[] { android.R.attr.state_pressed }, d);
        sd.addState(StateSet.WILD_CARD, d);
        sd.setBounds(0, 0, sd.getIntrinsicWidth(), sd.getIntrinsicHeight());
        d = sd;        
		return d;
	}
	

	/**
	 * Receives the menu id of a tapped row, or MENU_CABINET_BALANCE_REFRESH for the balance
	 * refresh button.
	 */
	public interface onItemClickListener
	{
		void onItemClick(int id);
	}
	
	private onItemClickListener mItemClickListener;
	
	public void setItemClickListener(onItemClickListener listener)
	{
		mItemClickListener = listener;
	}
	
	private final View.OnClickListener mViewClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The tag must be an Integer, as set in onBindViewHolder; with no listener set, taps
			// are ignored.
			if (mItemClickListener!=null)
				mItemClickListener.onItemClick((Integer)v.getTag());
			
		}
	};
	
	
	@Override
	public NavigationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v;
		// Only the balance id picks the balance layout; every other row uses the default one, and
		// one listener instance serves all views.
		if (viewType==CABINET_BALANCE_VIEW_TYPE)
		{
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_item_balance, parent, false);
		}
		else
		{
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_item, parent, false);
		}
		v.setOnClickListener(mViewClickListener);
		ViewHolder vh = new ViewHolder(v);
		return vh;
	}

	
	@Override
	public int getItemViewType(int position)
	{
		NavigationItem item = mItems.get(position);
		return item.id==StaticMenuItem.MENU_CABINET_BALANCE ? CABINET_BALANCE_VIEW_TYPE : DEFAULT_VIEW_TYPE;
	}
	
	
	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position)
	{
		NavigationItem item = mItems.get(position);
		if (item.id==StaticMenuItem.MENU_CABINET)
		{
			item.text=mContext.getText(R.string.navigation_cabinet);
		}
		else if (item.id==StaticMenuItem.MENU_CABINET_BALANCE)
		{
			BalanceNavigationItem balanceItem = (BalanceNavigationItem)item;
			if (XCellApplication.subscriberShortData !=null)
			{
				balanceItem.text = XCellApplication.subscriberShortData.ctn;
				// %1s is a minimum width of one, so a balance "12.50" and date "07.03" give
				// "12.50" and "(07.03)" on two lines; without subscriber data the texts already
				// stored on the item stay.
				balanceItem.text2 = String.format("%1s\n(%2s)", XCellApplication.subscriberShortData.balance, XCellApplication.subscriberShortData.date);
			}
			final ImageButton btnRefresh = (ImageButton) viewHolder.itemView.findViewById(R.id.refresh);
			btnRefresh.setTag(StaticMenuItem.MENU_CABINET_BALANCE_REFRESH); // id reported for the balance refresh button
			// A new listener per bind forwards the button itself, so the shared listener reports
			// the button's tag rather than the row's id.
			btnRefresh.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mViewClickListener.onClick(btnRefresh);
				}
			});
			viewHolder.text2.setText(balanceItem.text2);
			viewHolder.icon2.setImageDrawable(balanceItem.icon2);
		}
		viewHolder.icon.setImageDrawable(item.icon);
		viewHolder.text.setText(item.text);
		viewHolder.itemView.setTag(item.id);
		
		// The holder bound here is recorded so later refresh or balance changes can reach it
		// directly.
		if (item.id==StaticMenuItem.MENU_LAST_UPDATE) // refresh item
		{
			mRefreshItem=new WeakReference<ViewHolder>(viewHolder);
			updateRefreshItem();
		}
		else if (item.id==StaticMenuItem.MENU_CABINET_BALANCE) // balance item
		{
			mRefreshBalanceItem=new WeakReference<ViewHolder>(viewHolder);
			updateBalanceItem();
		}
		else
		{
			// Other rows drop any rotation left on a recycled holder and forget the refresh
			// holder, so setRefreshing then relies on notifyItemChanged to rebind that row.
			viewHolder.icon.setAnimation(null);
			mRefreshItem=null;
		}
	}
	

	@Override
	public int getItemCount()
	{
		return mItems.size();
	}
	

	/*
	 * Item animator to perform custom add animations 
	 */
	public static class ItemAnimator extends android.support.v7.widget.RecyclerView.ItemAnimator
	{
		private static final String TAG="ItemAnimator";
		/**
		 * Holders queued by animateAdd and removed as each animation ends; a non-empty list means
		 * animations are running.
		 */
		private List<android.support.v7.widget.RecyclerView.ViewHolder> mViewHolders = new ArrayList<android.support.v7.widget.RecyclerView.ViewHolder>();
		private int mDuration;
		/**
		 * Divisor of the start delay, so it must not be zero.
		 */
		private int mItemsCount;
		
		public ItemAnimator(int duration, int itemsCount)
		{
			mDuration=duration;
			mItemsCount=itemsCount;
		}
		
		@TargetApi(11)
		@Override
		public void runPendingAnimations()
		{
			{
				for (final android.support.v7.widget.RecyclerView.ViewHolder viewHolder: mViewHolders)
				{
					final View view = viewHolder.itemView;
					AnimatorSet set = new AnimatorSet();
					// Each row slides in from 5% of its width to the right and from above by 5% of
					// its height per position while fading to full opacity: a 100 px tall row at
					// position 3 starts 15 px higher.
					set.playTogether(
							ObjectAnimator.ofFloat(view, "translationX", view.getMeasuredWidth()*0.05f, 0),
							ObjectAnimator.ofFloat(view, "translationY", -view.getMeasuredHeight()*0.05f*viewHolder.getPosition(), 0),
							ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 1)
							);
					
					set.setTarget(view);
					set.setDuration(mDuration);
					set.setInterpolator(new DecelerateInterpolator());
					// Staggered start: with duration 400 and 8 items, position 4 waits 200 ms.
					set.setStartDelay(mDuration*viewHolder.getPosition()/mItemsCount);
					set.addListener(new AnimatorSet.AnimatorListener()
					{
						@Override public void onAnimationStart(Animator animator) { }
						@Override public void onAnimationRepeat(Animator animation) { }
						@Override public void onAnimationCancel(Animator animation) { }
						
						@Override
						public void onAnimationEnd(Animator animation)
						{
							mViewHolders.remove(viewHolder);
						}
					});
					set.start();
				}
			}
		}

		@Override
		public boolean animateRemove(android.support.v7.widget.RecyclerView.ViewHolder viewHolder)
		{
			// Returning false tells RecyclerView no animation is queued; moves and changes below
			// likewise get none.
			return false;
		}

		@TargetApi(11)
		@Override
		public boolean animateAdd(android.support.v7.widget.RecyclerView.ViewHolder viewHolder)
		{
			{
				// Hidden until its delayed animation raises alpha; returning true asks
				// RecyclerView to call runPendingAnimations.
				viewHolder.itemView.setAlpha(0);
				return mViewHolders.add(viewHolder);
			}
		}

		@Override
		public boolean animateMove(android.support.v7.widget.RecyclerView.ViewHolder viewHolder, int fromX, int fromY, int toX, int toY)
		{
			return false;
		}

		@Override
		public boolean animateChange(android.support.v7.widget.RecyclerView.ViewHolder oldHolder, android.support.v7.widget.RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop)
		{
			return false;
		}

		@Override
		public void endAnimation(android.support.v7.widget.RecyclerView.ViewHolder viewHolder)
		{
		}

		@Override
		public void endAnimations()
		{
		}

		@Override
		public boolean isRunning()
		{
			// True until every started animation has ended and removed its holder.
			return !mViewHolders.isEmpty();
		}
	}
}
