/*
 * Pages sideways through the news entries, one NewsItemFragment per entry, and opens on the entry
 * whose GUID is passed in the arguments. Each page selection is logged, as an offer view if the
 * entry has an offer and as a news view otherwise. The inner adapter creates page fragments from
 * the shared news list and gives each one only its GUID. When the view is torn down, the pager and
 * the adapter are passed to CardsPagerFragment.removePages.
 */
package com.evsario.xcell.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsario.odp.data.Storage;
import com.evsario.odp.log.LogDB;
import com.evsario.sa.ucell.R;
import com.evsario.ussdmenu.data.NewsItem;
import com.evsario.xcell.NavigationController;

import java.util.List;

public class NewsPagerFragment extends Fragment{
	
	ViewPager mPager;
	NewsAdapter mAdapter;
	List<NewsItem> mNews;
	
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) { }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        @Override
        public void onPageSelected(int position) {
            // The lookup is bounds-checked, so a position outside the list yields null and nothing
            // is logged.
            NewsItem newsItem = mAdapter.getCurrentNewsItem(position);
            if(newsItem != null){
                if(newsItem.hasOffer()) LogDB.offerItemView(newsItem.getTitle());
                else LogDB.newsItemView(newsItem.getTitle());
            }
        }

    };

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		View root = inflater.inflate(R.layout.fragment_cards_pager, container, false);
		
		mPager = (ViewPager) root.findViewById(R.id.pager);
		// As in CardsPagerFragment: the pages live in the activity's fragment manager.
		mPager.setSaveEnabled(false);

        // The pager gets an adapter only when an operator is loaded; otherwise it stays empty.
        if(Storage.getInstance().getOperator() != null){
        	mNews = Storage.getInstance().getNews();
        	mAdapter = new NewsAdapter(getFragmentManager(), mNews);
            mPager.setAdapter(mAdapter);
            mPager.setOnPageChangeListener(pageChangeListener);
            setCurrentItem(getArguments().getString(NavigationController.EXTRA_MENU_ID));
        }
        
		return root;
	}
	
	private void setCurrentItem(String guid){
    	int i = 0;
    	for(NewsItem ni : mNews){
    		if(ni.getGuid().equals(guid)){
    			mPager.setCurrentItem(i);
                // A fresh pager is already on page 0, so setCurrentItem(0) does not fire
                // onPageSelected. Calling the listener directly makes the first entry get logged
                // like any other. If the GUID matches no entry, the pager stays on page 0 and
                // nothing is logged.
                if(i == 0) pageChangeListener.onPageSelected(0);
    			break;
    		}
    		i++;
    	}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// This runs after super, so the view has been torn down but the pager and adapter
		// references are still held.
		CardsPagerFragment.removePages(getFragmentManager(), mPager, mAdapter);
	}

	private class NewsAdapter extends FragmentPagerAdapter {

		private List<NewsItem> mNews;
		
		public NewsAdapter(FragmentManager fm, List<NewsItem> items) {
			super(fm);
			mNews = items;
		}

		@Override
		public Fragment getItem(int position) {
			// Each call creates a new page that carries only the GUID, and the page looks the
			// entry up in Storage on its own.
			NewsItemFragment newsFragment = new NewsItemFragment();
			Bundle args = new Bundle();
			args.putString(NavigationController.EXTRA_MENU_ID, mNews.get(position).getGuid());
			newsFragment.setArguments(args);
			return newsFragment;
		}

		@Override
		public int getCount() {
			return mNews.size();
		}
		
		public NewsItem getCurrentNewsItem(int position){
			if(position < 0 || position >= getCount())
				return null;
			else
				return mNews.get(position);
		}

	}
}
