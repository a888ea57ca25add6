/*
 * Shows a text passed in the arguments under ARG_LICENCE, with the title, text and close button
 * all in the normal typeface. The close button does not pop the fragment itself. Instead it sends
 * NavigationController.ACTION_BACK as a local broadcast, so whichever receiver handles that action
 * performs the navigation.
 */
package com.evsario.xcell.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.xcell.NavigationController;

public class ConditionsFragment extends Fragment {
	public final static String TAG = ConditionsFragment.class.getName();
	
	public final static String ARG_LICENCE = "license";
	
	private TextView mText;
	private Button mClose;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_conditions, container, false);
		TextView title = (TextView) root.findViewById(android.R.id.title);
		title.setTypeface(Storage.getInstance().getNormalTypeface());
		mClose = (Button)root.findViewById(android.R.id.button1);
		mClose.setTypeface(Storage.getInstance().getNormalTypeface());
		mClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NavigationController.ACTION_BACK));
			}
		});
		mText = (TextView) root.findViewById(android.R.id.text1);
		mText.setTypeface(Storage.getInstance().getNormalTypeface());
		// The fragment must be created with arguments; if there are none, getArguments() returns
		// null and this line throws.
		mText.setText(getArguments().getString(ARG_LICENCE));
		return root;
	}
}
