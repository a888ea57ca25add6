/*
 * Shows one full-screen image for a tutorial page, chosen by the slide index passed in the
 * fragment's arguments.
 */
package com.evsario.xcell.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evsario.sa.ucell.R;

public class SlideFragment extends Fragment {

    private static final String TAG = SlideFragment.class.getName();
    private static final String ARG_SLIDE = "slide";

    private int mSlide;

    /**
     * Creates single slide fragment
     * @param slide index of the page using ordinary sequence: 0, 1, 2, etc.
     */
    public static SlideFragment newInstance(int slide) {
        // The index goes into the arguments rather than a field so that it is restored when the
        // system recreates the fragment.
        SlideFragment fragment = new SlideFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SLIDE, slide);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key yields -1, which getDefaultSlide maps to the last image; with no arguments
        // at all, mSlide stays 0.
        if (getArguments() != null) mSlide = getArguments().getInt(ARG_SLIDE, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_slide, container,
                false);
        Log.d(TAG, "mSlide: " + mSlide);
        ((ImageView) root.findViewById(android.R.id.icon))
                .setImageResource(getDefaultSlide(mSlide));
        return root;
    }

    /**
     * Indexes 0 and 1 give the first two images; every other value, including -1 or 5, gives
     * slide_3.
     */
    private int getDefaultSlide(int position) {
        switch (position) {
        case 0:
            return R.drawable.slide_1;
        case 1:
            return R.drawable.slide_2;
        default:
            return R.drawable.slide_3;
        }
    }

}
