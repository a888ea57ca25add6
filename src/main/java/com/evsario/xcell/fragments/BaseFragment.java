package com.evsario.xcell.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Base of the cabinet screens: ODPMainScreen asks the top fragment whether Back may leave it and
 * lets it handle Back itself first.
 */
public class BaseFragment extends Fragment {

	/**
	 * Default for screens that let Back leave them.
	 */
	public boolean isBackAllowed() {
		return true;
	}

	/**
	 * Returns true when the fragment handled Back itself.
	 */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Recursively attaches a keyboard-hiding touch listener to every view except text fields.
	 * Returning false lets the touch continue on to the view's own handling.
	 */
	public void setupOnTouchListener(View view) {
		// Text fields are skipped, so touching one keeps the keyboard open. setOnTouchListener
		// replaces any touch listener the view already had.
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// getActivity is null once the fragment is detached, and nothing is hidden
					// then.
					Activity activity = getActivity();
					if (activity != null && activity.getCurrentFocus() != null) {
						InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
					}
					return false;
				}
			});
		}
		// Views added after this call get no listener.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				setupOnTouchListener(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
