/*
 * Shows a full-screen, swipeable gallery of images named by the string array passed in the intent.
 * The activity builds its pager in code, and a nested adapter creates one zoomable PhotoView per
 * page as the pager asks for it. The starting page comes from the intent, and a page saved across
 * recreation takes precedence over it.
 */
package com.evsario.xcell;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.evsario.xcell.fragments.CardFragment;
import com.evsario.xcell.fragments.PhotoViewPager;

import uk.co.senab.photoview.PhotoView;

public class PhotoViewActivity extends Activity
{
	public static final String TAG = PhotoViewActivity.class.getName();
	public static final String EXTRA_IMAGES = "images";
	/**
	 * Same key for the intent extra and the saved-state entry written in onSaveInstanceState.
	 */
	public static final String EXTRA_SELECTED_ITEM = "selected_item";

	private PhotoViewPager mPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mPager = new PhotoViewPager(this);
		// setOverScrollMode exists only from API level 9, so older platforms skip the call.
		if (Build.VERSION.SDK_INT > 8)
		{
			mPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		setContentView(mPager);
		
		if (getIntent().hasExtra(EXTRA_IMAGES))
		{
			mPager.setAdapter(new ImagePagerAdapter(getIntent().getStringArrayExtra(EXTRA_IMAGES)));
			mPager.setCurrentItem(0);
			if (getIntent().hasExtra(EXTRA_SELECTED_ITEM))
			{
				int selected = getIntent().getIntExtra(EXTRA_SELECTED_ITEM, 0);
				mPager.setCurrentItem(selected);
			}
		}
		
		// Runs after the intent handling, so after recreation the saved page wins: intent says 2,
		// user swiped to 5, rotation reopens 5.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(EXTRA_SELECTED_ITEM))
			{
				mPager.setCurrentItem(savedInstanceState.getInt(EXTRA_SELECTED_ITEM));
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(EXTRA_SELECTED_ITEM, mPager.getCurrentItem());
	}

	/**
	 * Pages are plain views, so the object returned by instantiateItem is the view itself, which
	 * isViewFromObject compares by identity.
	 */
	static class ImagePagerAdapter extends PagerAdapter
	{
		private String[] images = null;

		public ImagePagerAdapter(String[] images)
		{
			this.images = images;
		}

		@Override
		public int getCount()
		{
			// A null array yields an empty pager rather than an exception.
			return images != null ? images.length : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			PhotoView photoView = new PhotoView(container.getContext());
			// Each array entry is passed to CardFragment.getImage, together with the two zero
			// arguments, to get the page's bitmap.
			String guid = images[position];
			photoView.setImageBitmap(CardFragment.getImage(guid, 0, 0));
			// Now just add PhotoView to ViewPager and return it
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}
	}
}
