/*
 * Shows a spinning circle until the hosting SetupActivity has its data, then builds one button per
 * language from that data's language list. Tapping a button passes that language's locale string
 * back to the activity. onResume picks between the waiting and the filled state on every resume,
 * and inflateLanguages is public, so it can also be called from outside once the data is ready.
 */
package com.evsario.xcell.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.ussdmenu.data.Languages;
import com.evsario.xcell.SetupActivity;

public class SelectLanguageFragment extends Fragment {

    public static final String TAG = SelectLanguageFragment.class.getName();

    private TextView mTitle;

    private FrameLayout mProgressBar;
    private ImageView mCircle;
    private Animation mRotation;
    private LinearLayout mLanguages;

    /**
     * Set only when the host is a SetupActivity, and cleared on detach. inflateLanguages reads it
     * without a check, so it needs an attached host whose getODP is non-null.
     */
    private SetupActivity mSetupActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_select_language, container, false);

        mTitle = (TextView) root.findViewById(com.evsario.odp.sync.R.id.title);
        mTitle.setTypeface(Storage.getInstance().getNormalTypeface());

        mProgressBar = (FrameLayout) root.findViewById(R.id.progressBar);
        mCircle = (ImageView) root.findViewById(R.id.circle);
        // Loaded here so the circle can be started; showLoading replaces it with a new instance
        // each time.
        mRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
        mRotation.setRepeatCount(Animation.INFINITE);

        mLanguages = (LinearLayout) root.findViewById(R.id.languages);
        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SetupActivity) {
            mSetupActivity = (SetupActivity) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mSetupActivity = null;
    }

    public void inflateLanguages() {
        // Clearing first keeps repeated calls, such as one per onResume, from piling up duplicate
        // buttons.
        mLanguages.removeAllViews();

        Languages languages = mSetupActivity.getODP().languages;

        LayoutInflater inflater = getActivity().getLayoutInflater();
        for (int i = 0, N = languages.size(); i < N; i++) {
            // attachToRoot is false so the button picks up layout params from mLanguages but is
            // added explicitly below.
            Button button = (Button) inflater.inflate(R.layout.setup_button, mLanguages, false);
            button.setTypeface(Storage.getInstance().getNormalTypeface());
            button.setText(languages.get(i).getName());
            // The locale is stored as the view tag and read back from the clicked view, so each
            // listener needs nothing from the loop.
            button.setTag(languages.get(i).getLocale());

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click arriving after detach finds the field null and does nothing.
                    if (mSetupActivity != null) {
                        mSetupActivity.onLanguageSelected((String)v.getTag());
                    }
                }
            });
            mLanguages.addView(button);
        }
        // Stops the spinner and then reveals the finished list.
        hideLoading();
        mLanguages.setVisibility(View.VISIBLE);
    }

    private void hideLoading(){
        if (mRotation != null) {
            mRotation.cancel();
            mRotation = null;
        }
        mProgressBar.setVisibility(View.GONE);
    }

    private void showLoading() {
        mLanguages.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        mRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
        mRotation.setRepeatCount(Animation.INFINITE);

        mCircle.startAnimation(mRotation);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null getODP means the activity's data has not arrived yet, so the spinner is shown
        // instead.
        if (mSetupActivity != null && mSetupActivity.getODP() != null) {
            inflateLanguages();
        } else {
            showLoading();
        }
    }
}
