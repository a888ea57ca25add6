/*
 * Lists the news entries from the shared Storage in a vertical RecyclerView with dividers, and
 * logs each view creation. A tap on a row becomes a local broadcast of
 * NavigationController.ACTION_SHOW_NEWS_ITEM that carries the entry's GUID, so the receiver of
 * that broadcast decides what to open.
 */
package com.evsario.xcell.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsario.odp.data.Storage;
import com.evsario.odp.log.LogDB;
import com.evsario.sa.ucell.R;
import com.evsario.ussdmenu.data.NewsItem;
import com.evsario.xcell.DividerItemDecoration;
import com.evsario.xcell.NavigationController;

import java.util.List;

public class NewsListFragment extends Fragment {

	public static final String TAG = NewsListFragment.class.getName();

	private NewsListAdapter mAdapter;
	private RecyclerView mList;

	private List<NewsItem> mItems;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		LogDB.newsListView();
		
		View root = inflater.inflate(R.layout.fragment_news, container, false);
        
		// When no news is loaded, mAdapter stays null and the list gets no adapter, so it shows no
		// rows.
		if(Storage.getInstance().getNews() != null) {
			mItems = Storage.getInstance().getNews();
			mAdapter = new NewsListAdapter(mItems);
			mAdapter.setItemClickListener(new NewsListAdapter.OnItemClickListener() {

				@Override
				public void onClick(int position) {
					Intent intent = new Intent(NavigationController.ACTION_SHOW_NEWS_ITEM);
					// The position indexes mItems, which is the same list given to the adapter, so
					// each row maps to its own GUID.
					intent.putExtra(NavigationController.EXTRA_MENU_ID, mItems.get(position).getGuid());
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
				}
				
			});
		}
		
		mList = (RecyclerView) root.findViewById(R.id.content);
	    mList.setAdapter(mAdapter);
	    mList.setLayoutManager(new LinearLayoutManager(getActivity()));
	    
		// The divider drawable replaces the decoration's default before the decoration is
		// attached.
		DividerItemDecoration d = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
		d.setDivider(getResources().getDrawable(R.drawable.list_delimiter));
		mList.addItemDecoration(d);
		
		return root;
	}
}
