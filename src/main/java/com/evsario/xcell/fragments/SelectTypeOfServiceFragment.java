/*
 * Offers two service-type choices, each a tappable label that reports a numeric code to the
 * hosting SetupActivity, with an info button beside each that shows a message explaining that
 * choice. The activity reference is taken in onAttach and cleared in onDetach, and the label
 * listeners call it directly.
 */
package com.evsario.xcell.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.xcell.SetupActivity;
import com.evsario.xcell.UIUtils;

public class SelectTypeOfServiceFragment extends Fragment {

    public static final String TAG = SelectTypeOfServiceFragment.class.getName();

    private TextView mTitle;

    private TextView mB2B;
    private TextView mB2C;

    /**
     * Non-null only while attached to a SetupActivity. Both label listeners dereference it without
     * a check, so this fragment depends on being hosted by that activity.
     */
    private SetupActivity mSetupActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_type_of_service, container, false);

        mTitle = (TextView) root.findViewById(com.evsario.odp.sync.R.id.title);
        mTitle.setTypeface(Storage.getInstance().getNormalTypeface());

        mB2B = (TextView) root.findViewById(R.id.b2b);
        mB2B.setTypeface(Storage.getInstance().getNormalTypeface());
        mB2B.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 2 selects the B2B type of service
                mSetupActivity.onTypeOfServiceSelected(2);
            }
        });

        // Each info button only shows a string resource through UIUtils.showMessage with the
        // current activity, and it does not change the selection.
        ImageButton btnB2BInfo = (ImageButton)root.findViewById(R.id.b2b_info);
        btnB2BInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.showMessage(getActivity(), R.string.b2b_info);
            }
        });

        mB2C = (TextView) root.findViewById(R.id.b2c);
        mB2C.setTypeface(Storage.getInstance().getNormalTypeface());
        mB2C.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1 selects the B2C type of service
                mSetupActivity.onTypeOfServiceSelected(1);
            }
        });


        ImageButton btnB2CInfo = (ImageButton)root.findViewById(R.id.b2c_info);
        btnB2CInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the B2B info button; only the string resource differs.
                UIUtils.showMessage(getActivity(), R.string.b2c_info);
            }
        });
        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host leaves the field null.
        if (activity instanceof SetupActivity) {
            mSetupActivity = (SetupActivity) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference on detach means a detached fragment no longer holds its former
        // activity.
        mSetupActivity = null;
    }
}
