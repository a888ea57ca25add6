/*
 * Shows offer text from the arguments and keeps the confirm button disabled until the user has
 * reached its end. That happens either by scrolling the ScrollViewExt to the bottom or because the
 * text is shorter than the scroller and fits without scrolling. Nothing disables the button again
 * once it is enabled. A click calls onOfferConfirmed on the host activity if that activity
 * implements the listener. The listener is picked up in onResume and cleared in onDetach.
 */
package com.evsario.xcell.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;

public class ConfirmOfferFragment extends Fragment {
	public final static String TAG = ConfirmOfferFragment.class.getName();
	
	public final static String ARG_LICENCE = "license";
	
	private TextView mText;
	private Button mConfirm;
	
	private onOfferConfirmListener mCallback;
	
	private ScrollViewExt mScroller;
	
	private final View.OnClickListener mOfferConfirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mCallback != null)
				mCallback.onOfferConfirmed();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_confirm_offer, container, false);
		TextView title = (TextView) root.findViewById(android.R.id.title);
		title.setTypeface(Storage.getInstance().getNormalTypeface());
		mConfirm = (Button)root.findViewById(android.R.id.button1);
		mConfirm.setTypeface(Storage.getInstance().getNormalTypeface());
		mConfirm.setEnabled(false);
		mConfirm.setOnClickListener(mOfferConfirmListener);
		mScroller = (ScrollViewExt) root.findViewById(R.id.scroller);
		mScroller.setScrollViewListener(new ScrollViewExt.ScrollViewListener() {
			@Override
			public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {
				// We take the last son in the scrollview
		        View view = (View) scrollView.getChildAt(scrollView.getChildCount() - 1);
		        // Example: a child bottom of 1500, a scroller height of 600 and a scrollY of 900
		        // give 0, which enables the button. At scrollY 890 the difference is 10 and
		        // nothing changes, because only exact equality counts.
		        int diff = (view.getBottom() - (scrollView.getHeight() + scrollView .getScrollY()));

		        // if diff is zero, then the bottom has been reached
		        if (diff == 0) {
		            mConfirm.setEnabled(true);
		        }				
			}
		});
		mText = (TextView) root.findViewById(android.R.id.text1);
		mText.setTypeface(Storage.getInstance().getNormalTypeface());
		mText.setText(getArguments().getString(ARG_LICENCE));
		mText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				// The listener removes itself first, so the check runs on the first draw only;
				// returning true lets that draw go ahead.
				mText.getViewTreeObserver().removeOnPreDrawListener(this);
				// If the text is shorter than the scroller, no scroll can ever reach a bottom, so
				// the button is enabled here instead.
				if (mText.getHeight() < mScroller.getHeight())
					mConfirm.setEnabled(true);
				return true;
			}
		});
		return root;
	}
    
    @Override
    public void onDetach() {
    	super.onDetach();
    	mCallback = null;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        if (getActivity() != null) {
    		// If the activity does not implement the interface, mCallback stays null and confirm
    		// clicks do nothing.
    		if (getActivity() instanceof onOfferConfirmListener) {
    			mCallback = (onOfferConfirmListener) getActivity();
    		}
    	}
    }
    
    public interface onOfferConfirmListener {
	    public void onOfferConfirmed();
    }	
}
