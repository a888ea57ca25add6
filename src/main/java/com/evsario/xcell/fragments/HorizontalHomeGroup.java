/*
 * Builds one horizontally paged block of cards for a group feed on the home screen. render
 * inflates the frame, fetches the group's card items for the selected service type, sets the pager
 * height by the group state and, for state 0, shows a page indicator. The inner adapter inflates a
 * card per page, fills title, description and image, and broadcasts the item id when a card is
 * tapped. If there are no cards, the frame is returned without an adapter and getPager returns
 * null.
 */
package com.evsario.xcell.fragments;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.ui.widget.AsyncImageView;
import com.evsario.ussdmenu.data.GroupFeed;
import com.evsario.ussdmenu.data.MenuItem;
import com.evsario.xcell.NavigationController;
import com.evsario.xcell.XCellApplication;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

public class HorizontalHomeGroup {

	private Context								mContext;
	private LayoutInflater						mInflater;
	private GroupFeed							mGroup;
	private List<MenuItem>						mCardItems;
	private View								mView;
	private ViewPager							mPager;

	public HorizontalHomeGroup(Context context, GroupFeed group) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mGroup = group;
		render();
	}

	private void render() {
		int layout = R.layout.home_horizontal;
		// Inflated with no parent, so the caller supplies the layout params when adding the view.
		mView = mInflater.inflate(layout, null, false);

		mCardItems = Storage.getInstance().getOperator()
				.getFeedCardItems(Storage.getInstance().getSelectedTypeOfService(), mGroup);

		// Leaves mPager null, which HomeFragment tolerates because the switch handler skips null
		// pagers.
		if (mCardItems.size() == 0) {
			return;
		}
		
		mPager = (ViewPager) mView.findViewById(R.id.pager);
		mPager.setAdapter(new HorizontalGroupAdapter());
		int height = mContext.getResources().getDimensionPixelSize(R.dimen.homeHorizontalHeight);
		// States 0, 5 and 7 add half the screen width for the card image; with a 720-pixel screen
		// in state 0 the height is homeHorizontalHeight plus 360. State 3 uses its own fixed
		// height, and any other state keeps the base one.
		if (mGroup.getState() == 0) {
			height += XCellApplication.getScreenWidth() / 2;
		} else if (mGroup.getState() == 5) {
			height = mContext.getResources().getDimensionPixelSize(R.dimen.homeHorizontalHeight2);
			height += XCellApplication.getScreenWidth() / 2;
		} else if (mGroup.getState() == 3) {
			height = mContext.getResources().getDimensionPixelSize(R.dimen.homeHorizontalHeight3);
		} else if (mGroup.getState() == 7) {
			height = mContext.getResources().getDimensionPixelSize(R.dimen.homeHorizontalHeight4);
			height += XCellApplication.getScreenWidth() / 2;
		}

		ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);

		mPager.setLayoutParams(lp);
		CirclePageIndicator indicator = (CirclePageIndicator) mView.findViewById(R.id.indicator);
		// Only state 0 gets the dot indicator; in the other states it keeps the visibility set by
		// the layout.
		if (mGroup.getState() == 0) {
			indicator.setVisibility(View.VISIBLE);
			indicator.setSnap(true);
			indicator.setFillColor(mContext.getResources().getColor(R.color.violent));
			indicator.setPageColor(mContext.getResources().getColor(R.color.gray_bg));
			indicator.setViewPager(mPager);
		}
	}

	public View getView() {
		return mView;
	}

	public ViewPager getPager() {
		return mPager;
	}

	private class HorizontalGroupAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mCardItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is keyed by its own view, the object instantiateItem returns.
			return view.equals(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// State 7, and any state not listed below, uses the fourth card layout.
			int layout = R.layout.home_horizontal_card4;
			if (mGroup.getState() == 0) {
				layout = R.layout.home_horizontal_card;
			} else if (mGroup.getState() == 5) {
				layout = R.layout.home_horizontal_card2;
			} else if (mGroup.getState() == 3) {
				layout = R.layout.home_horizontal_card3;
			}

			View view = mInflater.inflate(layout, container, false);

			// A null item still adds an empty card so page positions stay in step with the adapter
			// count.
			MenuItem item = mCardItems.get(position);
			if (item != null) {
				TextView title = (TextView) view.findViewById(android.R.id.title);
				title.setTypeface(Storage.getInstance().getNormalTypeface());
				// A non-empty promo title takes precedence over the plain title.
				title.setText(TextUtils.isEmpty(item.getPromotitle()) ? item.getTitle() : item.getPromotitle());
				if (mGroup.getState() == 0) {
					// At instantiate time the pager may be measured but not laid out yet, so its
					// measured height is used.
					title.setMaxHeight(mPager.getMeasuredHeight() / 4);
				}
				TextView description = (TextView) view.findViewById(android.R.id.text1);
				description.setTypeface(Storage.getInstance().getNormalTypeface());
				description.setText(item.getDescription());
				AsyncImageView image = (AsyncImageView) view.findViewById(android.R.id.icon);

				if (mGroup.getState() != 3) {
					ViewGroup.LayoutParams lp = image.getLayoutParams();
					// Image height is half of the screen width
					lp.height = Storage.getInstance().getScreenWidth() / 2;
				}
				if (item.hasImage()) {
					// Image requests are capped at 800 pixels wide; a 1080-pixel screen asks for
					// 800, a 720-pixel one for 720.
					int width = Math.min(XCellApplication.getScreenWidth(), 800);
					image.loadImage(item.getImage().toString(), width, 0);
				}
				// The tag holds the item id, which the click listener reads back as an Integer.
				view.setTag(item.getId());
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(NavigationController.ACTION_SHOW_ITEM);
						intent.putExtra(NavigationController.EXTRA_MENU_ID, ((Integer) v.getTag()).intValue());
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
					}
				});
			}

			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		public float getPageWidth(int position) {
			// A width under 1 lets the edge of the next card show; state 0 and a single card use
			// the full width.
			return mGroup.getState() == 0 || getCount() == 1 ? 1f : 0.95f;
		}
	}

}
