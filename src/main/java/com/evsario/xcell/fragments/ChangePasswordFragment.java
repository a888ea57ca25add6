/*
 * Lets the user change the account password through a form with three password fields, each with a
 * show/hide toggle, and a button that is enabled only when all three fields are filled and the new
 * and repeated entries match. Pressing the button packs the current and new passwords into a
 * Bundle and restarts loader 1. Creating that loader swaps the form for a rotating spinner and
 * builds a ChangePasswordRequestLoader with the stored login. When the loader finishes, the form
 * returns and the reply is parsed as XML into SubscriberData. An alert then shows the server's
 * error text or a generic success or failure message. On success the new password is saved in
 * Storage, and a BackHandler message pops the fragment back stack.
 */
package com.evsario.xcell.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsario.odp.cabinet.ChangePasswordRequestLoader;
import com.evsario.odp.cabinet.SubscriberData;
import com.evsario.odp.data.Storage;
import com.evsario.odp.log.LogDB;
import com.evsario.sa.ucell.R;
import com.evsario.xcell.NavigationController;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ChangePasswordFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<String> {
	
	/**
	 * Loader id used both to start the request and to match it in onLoadFinished; onCreateLoader
	 * builds a loader for this id alone.
	 */
	private final static int LOADER_CHANGE_PASSWORD = 1;
	/**
	 * Bundle keys that carry the typed passwords from changePassword into onCreateLoader.
	 */
	private final static String ARG_CURRENT = "arg_current";
	private final static String ARG_NEW = "arg_new";
	
	private TextWatcher mPasswordWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// All three fields share this watcher, so the rule is checked again after an edit in
			// any of them. Example: current "a", new "xy" and repeat "x" leave the button
			// disabled; typing "y" into repeat makes the two strings equal and enables it. The
			// comparison is exact string equality, so case and spaces count.
			mChangePasswordButton.setEnabled(!TextUtils.isEmpty(mCurrentPassword.getText()) && !TextUtils.isEmpty(mNewPassword.getText()) && !TextUtils.isEmpty(mRepeatPassword.getText()) && mNewPassword.getText().toString().equals(mRepeatPassword.getText().toString()));
		}
	};
	
	/**
	 * One listener serves all three toggle buttons because each button's tag holds its own
	 * EditText. A non-null transformation means the text is masked, so clearing it shows plain
	 * text and the icon switches to the hide image. Otherwise a new PasswordTransformationMethod
	 * masks the text again.
	 */
	private View.OnClickListener mShowPasswordClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The cast depends on setupShowHideButton having stored the EditText as the tag before
			// any click.
			EditText edit = (EditText) v.getTag();
			ImageButton button = (ImageButton) v;
			if (edit.getTransformationMethod() != null) {
				button.setImageResource(R.drawable.ic_hide_pass);
				edit.setTransformationMethod(null);
			} else {
				button.setImageResource(R.drawable.ic_show_pass);
				edit.setTransformationMethod(new PasswordTransformationMethod());
			}
		}
	};
	
	private EditText mCurrentPassword;
	private EditText mNewPassword;
	private EditText mRepeatPassword;
	
	private ImageButton mShowCurrentPassword;
	private ImageButton mShowNewPassword;
	private ImageButton mShowRepeatPassword;
	
	private Button mChangePasswordButton;
	
	private View mContent;
	private View mProgress;
	
    /**
     * showLoading reloads this rotation each time it runs, and hideLoading cancels the rotation
     * and nulls it.
     */
    private ImageView mCircle;
    private Animation mRotation;
    
    /**
     * Created only after a successful change, and kept in a field so onDestroy can remove its
     * pending pop message.
     */
    private Handler mBackHandler;
    /**
     * BackHandler acts only on messages with this code.
     */
    private static final int BACK_HANDLER_ID = 1;
	private final static String TAG = ChangePasswordFragment.class.getName();
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_change_password, container, false);
		
		// Runs on the freshly inflated tree, so the root and every non-EditText view under it hide
		// the keyboard when touched.
		setupOnTouchListener(root);
		
		TextView mainTitle = (TextView) root.findViewById(android.R.id.text1);
		mainTitle.setTypeface(Storage.getInstance().getNormalTypeface());		
		
		mContent = root.findViewById(R.id.content);
		mProgress = root.findViewById(R.id.progressBar);
        mCircle = (ImageView) root.findViewById(R.id.circle);
        mRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
        mRotation.setRepeatCount(Animation.INFINITE);
		
		TextView title = (TextView) root.findViewById(android.R.id.text2);
		title.setTypeface(Storage.getInstance().getNormalTypeface());
		if (getArguments() != null) {
			title.setText(getArguments().getString(NavigationController.EXTRA_TITLE));
		}
		
		// Logs the title text; when there are no arguments, this is whatever text the layout
		// holds.
		LogDB.cabinetView(title.getText().toString());
		
		mCurrentPassword = (EditText) root.findViewById(R.id.old_password);
		mCurrentPassword.setTypeface(Storage.getInstance().getNormalTypeface());
		mCurrentPassword.addTextChangedListener(mPasswordWatcher);
		mShowCurrentPassword = (ImageButton) root.findViewById(R.id.show_old_password);
		setupShowHideButton(mCurrentPassword, mShowCurrentPassword);
		
		mNewPassword = (EditText) root.findViewById(R.id.new_password);
		mNewPassword.setTypeface(Storage.getInstance().getNormalTypeface());
		mNewPassword.addTextChangedListener(mPasswordWatcher);
		mShowNewPassword = (ImageButton) root.findViewById(R.id.show_new_password);
		setupShowHideButton(mNewPassword, mShowNewPassword);
		
		mRepeatPassword = (EditText) root.findViewById(R.id.new2_password);
		mRepeatPassword.setTypeface(Storage.getInstance().getNormalTypeface());
		mRepeatPassword.addTextChangedListener(mPasswordWatcher);
		mShowRepeatPassword = (ImageButton) root.findViewById(R.id.show_new2_password);
		setupShowHideButton(mRepeatPassword, mShowRepeatPassword);
		
		mChangePasswordButton = (Button) root.findViewById(R.id.change);
		mChangePasswordButton.setTypeface(Storage.getInstance().getNormalTypeface());
		mChangePasswordButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changePassword();
			}
		});
		// Starts disabled because the watcher runs only when text changes, and the fields start
		// empty.
		mChangePasswordButton.setEnabled(false);
		
		return root;
	}
	
	/*
	 * Hides the soft keyboard when any view other than an EditText is touched.
	 */
	@Override
	public void setupOnTouchListener(View view) {
		if(!(view instanceof EditText)) {
			// Returning false leaves the touch unconsumed, so the view's own click or scroll
			// handling still runs. An exception thrown while hiding the keyboard is ignored.
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					try {
						hideSoftKeyboard(getActivity());
					} catch (Exception e) {
						
					}
					return false;
				}
			});
		}

		//If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupOnTouchListener(innerView);
			}
		}
	}
	
	/**
	 * Hiding needs a focused view with a window token. If the activity, the input service, the
	 * focus or the token is missing, the method returns quietly, and any other exception is
	 * ignored.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		if (activity == null) return;
		try
		{
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (inputMethodManager == null) return;
			if (activity.getCurrentFocus() == null)	return;
			if (activity.getCurrentFocus().getWindowToken() == null) return;
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {	}
	}	
	
	private void setupShowHideButton(EditText edit, ImageButton button) {
		button.setTag(edit);
		button.setOnClickListener(mShowPasswordClickListener);
	}
	
	/**
	 * The passwords are handed to the loader through its argument Bundle rather than read from the
	 * views later in onCreateLoader.
	 */
	private void changePassword() {
		Bundle args = new Bundle();
		args.putString(ARG_CURRENT, mCurrentPassword.getText().toString());
		args.putString(ARG_NEW, mNewPassword.getText().toString());
		// restartLoader drops any earlier request with the same id so the newest arguments are
		// used; the loader starts it once by itself.
		getLoaderManager().restartLoader(LOADER_CHANGE_PASSWORD, args, this);
	}
	
	/**
	 * A null or empty result skips parsing and counts as failure, and so does a parse exception,
	 * which is only printed. A non-empty server error description is shown in place of the generic
	 * text, even when the result is a success.
	 */
	private void parsePasswordRequestResult(String result) {
		Log.d(TAG, "Password change request\n" + result);
		String message = "";
		boolean success = false;
		if (!TextUtils.isEmpty(result)) {
			try {
			    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			    parser.setInput(new ByteArrayInputStream(result.getBytes()), null);
				SubscriberData subscriberData = new SubscriberData(parser);
				if (subscriberData != null) {
					success = subscriberData.isSuccess();
					if (success) {
						// Saves the new password as it reads in the field at the moment the reply
						// is parsed.
						Storage.getInstance().setPassword(mNewPassword.getText().toString());
						// The pop is posted as a message rather than called directly, so it runs
						// only after this method has finished, including showing the alert below.
						mBackHandler = new BackHandler(this);
						mBackHandler.sendEmptyMessage(BACK_HANDLER_ID);
					}
					if (subscriberData.error != null && !TextUtils.isEmpty(subscriberData.error.getErrorDescription())) 
						message = subscriberData.error.getErrorDescription().toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (TextUtils.isEmpty(message)) {
			if (success)
				message = getString(R.string.change_password_result_success);
			else
				message = getString(R.string.change_password_result_fail);
		}
		// The alert is built only while the fragment is attached to an activity; otherwise the
		// message is dropped.
		if (getActivity() != null)
			new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			} ).create().show();
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		showLoading();
		Loader loader = null;
		switch (id) {
		case LOADER_CHANGE_PASSWORD:
			loader = new ChangePasswordRequestLoader(getActivity(), Storage.getInstance().getLogin(), args.getString(ARG_CURRENT), args.getString(ARG_NEW));
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<String> loader, String result) {
		// Restores the form before dispatching on the loader id.
		hideLoading();
		switch (loader.getId()) {
		case LOADER_CHANGE_PASSWORD:
			parsePasswordRequestResult(result);
			// Destroying the finished loader means the next press creates a fresh loader through
			// restartLoader, and the old result is not kept.
			getLoaderManager().destroyLoader(LOADER_CHANGE_PASSWORD);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		
	}
	
	@Override
	public void onDestroy() {
		// Drops a pending pop message so that it cannot act on the fragment after it is destroyed.
		if (mBackHandler != null)
			mBackHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * Hides the form and shows the progress frame; a new animation is loaded each time because
	 * hideLoading nulls the previous one.
	 */
	private void showLoading() {
		mContent.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
        
        mRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
        mRotation.setRepeatCount(Animation.INFINITE);
        
        mCircle.startAnimation(mRotation);
	}

	private void hideLoading() {
		if (mRotation != null) {
			mRotation.cancel();
			mRotation = null;
		}
		mProgress.setVisibility(View.GONE);
		mContent.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Static and holding only a WeakReference, so a queued message does not keep the fragment
	 * alive; if the fragment has been collected, the message is ignored.
	 */
	static class BackHandler extends Handler {
		WeakReference<ChangePasswordFragment> wrActivity;
		public BackHandler(ChangePasswordFragment activity) {
			wrActivity = new WeakReference<ChangePasswordFragment>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ChangePasswordFragment activity = wrActivity.get();
			if (activity != null) {
				if (msg.what == BACK_HANDLER_ID )
					activity.getFragmentManager().popBackStack();
			}
		}
	}
	
}
