/*
 * Shows a three-page swipeable tutorial with a dot indicator and one text button whose role
 * depends on the host activity. Hosted by SetupActivity, the button reads skip, switches to ready
 * on the last page and tells the activity that the tutorial is complete. In any other activity it
 * reads close and sends a local back-navigation broadcast. From attach to detach the window is
 * fullscreen and the activity's action bar view is hidden.
 */
package com.evsario.xcell.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.xcell.NavigationController;
import com.evsario.xcell.SetupActivity;
import com.viewpagerindicator.CirclePageIndicator;

public class TutorialFragment extends Fragment {

    public static final String TAG = TutorialFragment.class.getName();

    /**
     * Set in onAttach only when the host is a SetupActivity and cleared on detach; non-null means
     * setup mode.
     */
    private SetupActivity mSetupActivity;

    private SlidesPagerAdapter mAdapter;

    private Button mSkip;

    private TextView mText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tutorial, container,
                false);
        ViewPager pager = (ViewPager) root.findViewById(R.id.pager);
        // Uses the fragment manager that owns this fragment; the adapter builds a new
        // SlideFragment for each page.
        mAdapter = new SlidesPagerAdapter(getFragmentManager());
        pager.setAdapter(mAdapter);
        CirclePageIndicator indicator = (CirclePageIndicator) root
                .findViewById(R.id.indicator);
        indicator.setSnap(true);
        indicator.setFillColor(getResources().getColor(R.color.violent));
        indicator.setPageColor(getResources().getColor(R.color.gray_bg));
        // The indicator takes over the pager here, so the page listener below is given to the
        // indicator, which passes page changes on.
        indicator.setViewPager(pager);
        
        mSkip = (Button) root.findViewById(android.R.id.button1);
        mSkip.setTypeface(Storage.getInstance().getNormalTypeface());

        // onAttach has already run, so mSetupActivity decides the label here.
        SpannableString s = new SpannableString(getString(mSetupActivity != null ? R.string.skip : R.string.btn_close));
        s.setSpan(new UnderlineSpan(), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mSkip.setText(s);
        mSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSetupActivity != null)
                    mSetupActivity.onTutorialComplete();
                else
                    LocalBroadcastManager.getInstance(getActivity())
                            .sendBroadcast(new Intent(NavigationController.ACTION_BACK));
            }
        });
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The last page is index getCount() - 1, which is 2; only in setup mode does the
                // label then change to ready.
                if (mSetupActivity != null
                        && position == mAdapter.getCount() - 1) {
                    SpannableString s = new SpannableString(getString(R.string.ready));
                    s.setSpan(new UnderlineSpan(), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSkip.setText(s);
                }
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            
            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SetupActivity) {
            mSetupActivity = (SetupActivity) activity;
        }
        // Runs at attach, before the view exists, and needs the activity to contain a view with
        // the action_bar id.
        enableFullscreen();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mSetupActivity = null;
        // Restores the normal window and shows the action bar again, undoing enableFullscreen.
        disableFullscreen();
    }

    public void enableFullscreen() {
        getActivity().getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().findViewById(
                com.evsario.odp.sync.R.id.action_bar).setVisibility(View.GONE);
    }

    public void disableFullscreen() {
        getActivity().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().findViewById(
                com.evsario.odp.sync.R.id.action_bar).setVisibility(View.VISIBLE);
    }

    public static final class SlidesPagerAdapter extends
            FragmentStatePagerAdapter {

        /**
         * Three pages, matching the three images that SlideFragment picks for indexes 0, 1 and 2.
         */
        private static final int NUM_SLIDES = 3;

        public SlidesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return SlideFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return NUM_SLIDES;
        }

    }

}
