/*
 * Shows one news entry, chosen by a GUID taken from the fragment's arguments or from saved state.
 * onCreateView only inflates the layout and resolves the GUID. The views are filled on every
 * resume: update looks the entry up in the shared Storage news list, and showNewsItem binds the
 * title, date, description, an optional image and an optional link button. onSaveInstanceState
 * writes the GUID back so that a recreated fragment shows the same entry.
 */
package com.evsario.xcell.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.ussdmenu.data.NewsItem;
import com.evsario.xcell.NavigationController;
import com.evsario.xcell.XCellApplication;

public class NewsItemFragment extends Fragment{
	
	public static final String TAG = NewsItemFragment.class.getName();
	
	private View mRootView;
	private String mSelectedItemGUID = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mRootView = inflater.inflate(R.layout.fragment_news_item, container, false);
		
		// Saved state takes priority over the arguments, so after recreation the GUID comes from
		// the bundle written in onSaveInstanceState. On a first creation the fragment must have
		// been given arguments.
		if(savedInstanceState != null)
			mSelectedItemGUID = savedInstanceState.getString(NavigationController.EXTRA_MENU_ID);
		else
			mSelectedItemGUID = getArguments().getString(NavigationController.EXTRA_MENU_ID);

		return mRootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(NavigationController.EXTRA_MENU_ID, mSelectedItemGUID);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Binding on each resume refreshes the views from Storage whenever the fragment comes back
		// into view.
		update();
	}	
	
	private void update(){
		// If no news list is loaded, or the GUID matches no entry, the views keep their inflated
		// layout content.
		if(Storage.getInstance().getNews() != null) {
			NewsItem item = Storage.getInstance().getNews().findItem(mSelectedItemGUID);
		    if (item != null) showNewsItem(item);
		}
	}

	private void showNewsItem(final NewsItem item) {

		TextView title = (TextView) mRootView.findViewById(android.R.id.title);
		title.setTypeface(Storage.getInstance().getBoldTypeface());
		title.setText(item.getTitle());

		TextView date = (TextView) mRootView.findViewById(android.R.id.text1);
		date.setTypeface(Storage.getInstance().getNormalTypeface());
		date.setText(item.getFormattedPubDate());

		TextView description = (TextView) mRootView.findViewById(android.R.id.text2);
		description.setTypeface(Storage.getInstance().getNormalTypeface());
		description.setText(item.getDescription());

		ImageView image = (ImageView) mRootView.findViewById(android.R.id.icon);
		if (item.hasImage()) {
			Bitmap bm = Storage.getInstance().getNewsImage(item.getImage());
			image.setImageBitmap(bm);
			ViewGroup.LayoutParams lp = image.getLayoutParams();
			// The image height is half the screen width; for example, a 1080 px wide screen gives
			// 540 px.
			lp.height = XCellApplication.getScreenWidth() / 2;

		} else image.setVisibility(View.GONE);

		TextView button = (TextView) mRootView.findViewById(android.R.id.button1);
		// The button gets a click handler only when the entry has a link; a null or empty link
		// hides the button.
		if (!TextUtils.isEmpty(item.getLink())) {
			button.setTypeface(Storage.getInstance().getNormalTypeface());
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Any exception while opening the link, such as no activity accepting the URI,
					// is logged and swallowed.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(item.getLink()));
						getActivity().startActivity(intent);
					} catch (Exception e) {
						Log.e(TAG, Log.getStackTraceString(e));
					}
				}
			});
		} else button.setVisibility(View.GONE);
	}
}
