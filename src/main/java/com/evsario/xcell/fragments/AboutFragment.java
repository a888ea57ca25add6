/*
 * Builds the about screen by inflating a layout, giving its title, version line and text the
 * shared normal typeface from Storage, and filling the version line from the installed package's
 * versionName. The buttons do not navigate themselves: each click sends a local broadcast with a
 * NavigationController action (conditions, instructions or feedback), and whichever receiver
 * listens for that action does the navigation. The second and third buttons may be missing from
 * the layout, and the feedback button is hidden unless both a login and a password are stored.
 */
package com.evsario.xcell.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.xcell.NavigationController;
import com.evsario.xcell.XCellApplication;

public class AboutFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about, container, false);
		
		TextView tv = (TextView)view.findViewById(android.R.id.title);
		tv.setTypeface(Storage.getInstance().getNormalTypeface());
		
		// From here tv is the text1 view, which also receives the version text below.
		tv = (TextView)view.findViewById(android.R.id.text1);
		tv.setTypeface(Storage.getInstance().getNormalTypeface());
		
		try {
			// Flag 0 asks for no extra package details. The checked NameNotFoundException still
			// has to be caught, and the version line is then left empty.
			PackageInfo pi = XCellApplication.getInstance().getPackageManager().getPackageInfo(XCellApplication.getInstance().getPackageName(), 0);
			
			tv.setText(getString(R.string.about_version, pi.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			tv.setText("");
		}
		
		tv = (TextView)view.findViewById(android.R.id.text2);
		tv.setTypeface(Storage.getInstance().getNormalTypeface());
		
		Button btn = (Button)view.findViewById(android.R.id.button1);
		btn.setTypeface(Storage.getInstance().getNormalTypeface());
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NavigationController.ACTION_CONDITIONS));
			}
		});
		
		btn = (Button)view.findViewById(android.R.id.button2);
		// Only button1 is assumed to be present; button2 and button3 are null-checked, so a layout
		// without them still works.
		if(btn != null) {
			btn.setTypeface(Storage.getInstance().getNormalTypeface());
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NavigationController.ACTION_INSTRUCTIONS));
				}
			});
		}
		
		btn = (Button)view.findViewById(android.R.id.button3);
		if(btn != null) {
			// TextUtils.isEmpty treats both null and "" as empty, so a missing login or password
			// hides the feedback button. Its typeface and listener are still set even when it is
			// hidden.
			if(TextUtils.isEmpty(Storage.getInstance().getLogin()) || TextUtils.isEmpty(Storage.getInstance().getPassword()))
				btn.setVisibility(View.GONE);
			btn.setTypeface(Storage.getInstance().getNormalTypeface());
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NavigationController.ACTION_FEEDBACK));
				}
			});
		}
		
		return view;
	}
};
