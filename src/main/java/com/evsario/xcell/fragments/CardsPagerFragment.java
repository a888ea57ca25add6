/*
 * Shows a swipeable row of card pages. The card whose id arrives in EXTRA_MENU_ID is looked up in
 * the Storage operator, and the list of cards comes from that card's second parent for the
 * selected type of service. CardAdapter makes one CardFragment for each card, passing it that
 * card's id. The pager opens at the requested card, and every selected page is logged through
 * LogDB by its GA path. The pages are kept in the activity's fragment manager, so onDestroyView
 * removes them with removePages.
 */
package com.evsario.xcell.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsario.odp.data.Storage;
import com.evsario.odp.log.LogDB;
import com.evsario.sa.ucell.R;
import com.evsario.ussdmenu.data.CardItem;
import com.evsario.ussdmenu.data.ParentItem;
import com.evsario.xcell.NavigationController;

import java.util.List;

public class CardsPagerFragment extends Fragment {
	ViewPager mPager;
	List<CardItem> mCards;
	/**
	 * mCards and mAdapter stay null when there is no operator or the card is not found; the pager
	 * then has no adapter.
	 */
	CardAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_cards_pager, container, false);
		mPager = (ViewPager) root.findViewById(R.id.pager);
		// The pages live in the activity's fragment manager (support-v4 r7 has no child managers),
		// which cannot run the pager's page transactions while it restores this fragment.
		mPager.setSaveEnabled(false);
			
		if (Storage.getInstance().getOperator() != null) {
			// The found item is cast to CardItem, so the id must belong to a card.
			CardItem card = (CardItem) Storage.getInstance().getOperator().findById(getArguments().getInt(NavigationController.EXTRA_MENU_ID));
			if(card != null) {
				// Requires the card to have at least two parents, with the one at index 1 being a
				// ParentItem.
				mCards = ((ParentItem)card.getParents()[1]).getCards(Storage.getInstance().getSelectedTypeOfService());
				mAdapter = new CardAdapter(getFragmentManager(), mCards);
				mPager.setAdapter(mAdapter);
				mPager.setOnPageChangeListener(pageChangeListener);
				setCurrentItem(card.getId());
			}
		}

		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Does nothing when mAdapter is null, i.e. when no pages were ever set up.
		removePages(getFragmentManager(), mPager, mAdapter);
	}

	/**
	 * Removes a pager's pages from the activity's fragment manager when the pager goes, so a pager
	 * made again gets pages of its own instead of finding the old ones by their tags.
	 */
	static void removePages(FragmentManager fm, ViewPager pager, FragmentPagerAdapter adapter) {
		if (adapter != null) {
			FragmentTransaction t = fm.beginTransaction();
			for (int i = 0; i < adapter.getCount(); i++) {
				// Rebuilds the tag that FragmentPagerAdapter gives each page: the pager's view id
				// and the item id, which equals the position by default. For example, a pager with
				// id 7 names page 2 "android:switcher:7:2".
				Fragment page = fm.findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
				if (page != null) {
					t.remove(page);
				}
			}
			// Allows state loss because onDestroyView can run after the activity has saved its
			// state.
			t.commitAllowingStateLoss();
		}
	}

	/**
	 * Moves the pager to the card with the given id. If the id is not found, the pager stays on
	 * page 0 and nothing is logged.
	 */
	private void setCurrentItem(int id) {
		int i=0;
		for(CardItem item : mCards)
			if(item.getId() == id) {
				mPager.setCurrentItem(i);
				// A fresh pager is already on page 0, so setCurrentItem(0) fires no page-selected
				// event; the listener is called directly so the first page still gets logged.
				if(i == 0)
					pageChangeListener.onPageSelected(0);
				break;
			}
			else i++;
	}

	private class CardAdapter extends FragmentPagerAdapter {
		private List<CardItem> mCards;

		public CardAdapter(FragmentManager fm, List<CardItem> items) {
			super(fm);
			mCards = items;
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls getItem only when no fragment with the page's tag exists,
			// so this creates each page once.
			CardFragment cardFragment = new CardFragment();
				
            Bundle args = new Bundle();
			args.putInt(NavigationController.EXTRA_MENU_ID, mCards.get(position).getId());
			cardFragment.setArguments(args);
				
			return cardFragment;
		}

		@Override
		public int getCount() {
			return mCards.size();
		}
			
		public CardItem getCurrentCardItem(int position) {
			// Returns null for an out-of-range position instead of throwing.
			return position >= 0 && position < getCount() ? mCards.get(position) : null;
		}
	}
	
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
		}
			
		@Override
		public void onPageSelected(int position) {
			// mAdapter is set before this listener is attached, so it is never null here.
			CardItem cardItem = mAdapter.getCurrentCardItem(position);
			if(cardItem != null) {
				LogDB.pageView(cardItem.getGAPath());
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
				
		}
	};
};
