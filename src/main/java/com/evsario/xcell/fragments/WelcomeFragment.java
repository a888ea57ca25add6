/*
 * Inflates the welcome screen, setting Storage's typefaces on three greeting texts and a bold
 * typeface on the update button. Tapping the button asks the host to load registration, but only
 * when the host is a SetupActivity.
 */
package com.evsario.xcell.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.xcell.SetupActivity;

public class WelcomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        TextView welcomeNative = (TextView) view.findViewById(R.id.welcome_native);
        welcomeNative.setTypeface(Storage.getInstance().getNormalTypeface());
        TextView welcomeRu = (TextView) view.findViewById(R.id.welcome_ru);
        welcomeRu.setTypeface(Storage.getInstance().getNormalTypeface());
        TextView welcomeEn = (TextView) view.findViewById(R.id.welcome_en);
        welcomeEn.setTypeface(Storage.getInstance().getNormalTypeface());

        Button update = (Button) view.findViewById(R.id.update);
        update.setTypeface(Storage.getInstance().getBoldTypeface());
        update.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the fragment is detached or hosted by another activity, the tap does
                // nothing.
                if (null != getActivity() && getActivity() instanceof SetupActivity) {
                    ((SetupActivity) getActivity()).loadRegistration();
                }
            }
        });
        return view;
    }

}
