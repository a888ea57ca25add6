/*
 * Runs a two-step email change in a dialog: the user asks for a confirmation code sent to the
 * typed address, then submits the address together with that code. Two text watchers keep each
 * button enabled only while the fields it needs are non-empty, and each button checks the email
 * format before restarting the loader whose id selects the request. onCreateLoader shows the
 * spinner and builds the request from the stored login and password; onLoadFinished hides the
 * spinner, parses the XML reply into SubscriberData and destroys that loader. A confirm reply
 * always shows a toast and dismisses the dialog, and calls the success listener when the parsed
 * error code is 0.
 */
package com.evsario.xcell.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsario.odp.cabinet.BaseCabinetLoader;
import com.evsario.odp.cabinet.ChangeEmailRequestLoader;
import com.evsario.odp.cabinet.GetEmailCodeRequestLoader;
import com.evsario.odp.cabinet.SubscriberData;
import com.evsario.odp.data.Storage;
import com.evsario.odp.log.LogDB;
import com.evsario.sa.ucell.R;
import com.evsario.utils.ParseUtils;
import com.evsario.xcell.NavigationController;
import com.evsario.xcell.UIUtils;

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Acts as its own loader callbacks, so both request types come back through the same
 * onCreateLoader and onLoadFinished pair and are told apart only by loader id.
 */
public class ChangeEmailDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<String> {

	/**
	 * Bundle keys that carry the typed values from the button handlers into onCreateLoader.
	 */
	private static final String ARG_EMAIL = "arg_email";
	private static final String ARG_CODE = "arg_code";
	private static final String TAG = ChangeEmailDialogFragment.class.getName();
	/**
	 * Both switches dispatch on these ids, so the two values must stay distinct.
	 */
	private static final int LOADER_GET_CODE = 1;
	private static final int LOADER_CONFIRM_CODE = 2;

	private View mContent;
	private View mProgress;
	private ImageView mCircle;
	private Animation mRotation;
	private EditText mEmail;
	private EditText mCode;
	private Button mGetCodeButton;
	private Button mConfirmButton;
	/**
	 * Error code from the last parsed confirm reply. It starts at -1 and changes only when a
	 * confirm reply contains an error element; the value 0 is what fires the success listener.
	 */
	public int code = -1; 

	public interface OnSuccessListener {
		void onSuccess();
	}
	
	private OnSuccessListener listener;

	/**
	 * Both buttons are recomputed here because the confirm button depends on the email field as
	 * well as the code field.
	 */
	private TextWatcher mEmailWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// TextUtils.isEmpty only checks for null or zero length, so an email of spaces still
			// enables the button; the format check happens later, on click.
			mGetCodeButton.setEnabled(!TextUtils.isEmpty(mEmail.getText()));
			mConfirmButton.setEnabled(!TextUtils.isEmpty(mEmail.getText())
					&& !TextUtils.isEmpty(mCode.getText()));
		}
	};

	/**
	 * Only the confirm button is touched, because getting a code does not depend on the code
	 * field.
	 */
	private TextWatcher mCodeWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			mConfirmButton.setEnabled(!TextUtils.isEmpty(mEmail.getText())
					&& !TextUtils.isEmpty(mCode.getText()));
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_change_email, container,
				false);
		root.setBackgroundColor(Color.GRAY);
		// The bottom padding is the dp1 dimension times 50, so it scales with screen density.
		root.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.dp1) * 50);
		// Runs over the whole inflated tree before the fields are looked up, so every TextView
		// gets the typeface and every non-EditText view gets the keyboard-hiding touch handler.
		setupOnTouchListener(root);

		TextView mainTitle = (TextView) root.findViewById(android.R.id.text1);
		mainTitle.setTypeface(Storage.getInstance().getNormalTypeface());
		TextView title = (TextView) root.findViewById(android.R.id.text2);
		title.setTypeface(Storage.getInstance().getNormalTypeface());

		// With no arguments the subtitle keeps the layout's own text, and that text is what gets
		// logged below.
		if (getArguments() != null) {
			title.setText(getArguments().getString(NavigationController.EXTRA_TITLE));
		}

		LogDB.cabinetView(title.getText().toString());

		mContent = root.findViewById(R.id.content);
		mProgress = root.findViewById(R.id.progressBar);
		mCircle = (ImageView) root.findViewById(R.id.circle);
		// This instance is only a placeholder; showLoading loads a fresh one for each request and
		// hideLoading clears it.
		mRotation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.rotation);
		mRotation.setRepeatCount(Animation.INFINITE);
		mEmail = (EditText) root.findViewById(R.id.email);
		mEmail.setTypeface(Storage.getInstance().getNormalTypeface());
		mEmail.addTextChangedListener(mEmailWatcher);
		mGetCodeButton = (Button) root.findViewById(R.id.get_code);
		// Starts disabled and is switched on only by the email watcher once the field has text.
		mGetCodeButton.setEnabled(false);
		mGetCodeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getCode();
			}
		});
		mCode = (EditText) root.findViewById(R.id.code);
		mCode.setTypeface(Storage.getInstance().getNormalTypeface());
		mCode.addTextChangedListener(mCodeWatcher);
		mConfirmButton = (Button) root.findViewById(R.id.change);
		mConfirmButton.setEnabled(false);
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmEmail();
			}
		});
		
		// A tap outside the dialog cancels it without sending anything.
		getDialog().setCanceledOnTouchOutside(true);
		return root;
	}

	public void setOnSuccessListener(OnSuccessListener listener) {
		this.listener = listener;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The dialog window can be read here, after the dialog is created; a dimAmount of 0.9
		// darkens the screen behind it almost fully.
		Window window = this.getDialog().getWindow(); 
		WindowManager.LayoutParams windowParams = window.getAttributes(); 
		windowParams.dimAmount = 0.9f; 
		windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND; 
		window.
	    setAttributes(windowParams);
	}

	/**
	 * Walks the tree depth first. EditTexts are skipped so tapping them still brings up the
	 * keyboard, and the handler returns false so the touch still reaches click listeners such as
	 * the buttons.
	 */
	public void setupOnTouchListener(View view) {
		// Set up touch listener for non-text box views to hide keyboard.
		// Implement for all children of running fragment.
		if (!(view instanceof EditText)) {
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

		if (view instanceof TextView) {
			((TextView) view).setTypeface(Storage.getInstance()
					.getNormalTypeface());
		}
		// If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupOnTouchListener(innerView);
			}
		}
	}

	/**
	 * Does nothing when the activity is null, when no view has focus, or when the focused view has
	 * no window token; any exception is swallowed.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}

		try {

			InputMethodManager inputMethodManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			if (inputMethodManager != null && activity.getCurrentFocus() != null
					&& activity.getCurrentFocus().getWindowToken() != null) {
				inputMethodManager.hideSoftInputFromWindow(activity
						.getCurrentFocus().getWindowToken(), 0);
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Only the email format is checked; the code is sent as typed. restartLoader drops any earlier
	 * confirm request still running and starts a new one with these arguments.
	 */
	private void confirmEmail() {

		if (ParseUtils.emailFormatIsValid(mEmail.getText().toString())) {

			Bundle args = new Bundle();
			args.putString(ARG_EMAIL, mEmail.getText().toString());
			args.putString(ARG_CODE, mCode.getText().toString());
			getLoaderManager().restartLoader(LOADER_CONFIRM_CODE, args, this);

		} else {

			new AlertDialog.Builder(getActivity()).setMessage(R.string.email_format_error)
					.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		}
	}

	/**
	 * Same format check as confirmEmail, but only the email goes into the request bundle.
	 */
	private void getCode() {

		if (ParseUtils.emailFormatIsValid(mEmail.getText().toString())) {

			Bundle args = new Bundle();
			args.putString(ARG_EMAIL, mEmail.getText().toString());
			getLoaderManager().restartLoader(LOADER_GET_CODE, args, this);

		} else {

			new AlertDialog.Builder(getActivity()).setMessage(R.string.email_format_error)
					.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					}).create().show();
		}
	}

	/**
	 * Hides the form and spins the circle with a freshly loaded, endlessly repeating rotation
	 * until hideLoading cancels it.
	 */
	private void showLoading() {

		mContent.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);

		mRotation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.rotation);
		mRotation.setRepeatCount(Animation.INFINITE);
		mCircle.startAnimation(mRotation);

	}

	/**
	 * The null check lets a second call skip cancelling while still restoring the visibilities.
	 */
	private void hideLoading() {

		if (mRotation != null) {
			mRotation.cancel();
			mRotation = null;
		}

		mProgress.setVisibility(View.GONE);
		mContent.setVisibility(View.VISIBLE);

	}

	@Override
	public Loader<String> onCreateLoader(int id, Bundle args) {

		// The spinner is shown as the loader is created, so it appears for both request types; an
		// unknown id leaves the loader null.
		showLoading();

		BaseCabinetLoader loader = null;

		switch (id) {
		case LOADER_GET_CODE:
			loader = new GetEmailCodeRequestLoader(getActivity(), Storage.getInstance().getLogin(), Storage
					.getInstance().getPassword(), args.getString(ARG_EMAIL));
			break;

		case LOADER_CONFIRM_CODE:
			loader = new ChangeEmailRequestLoader(getActivity(), Storage.getInstance().getLogin(), Storage
					.getInstance().getPassword(), args.getString(ARG_EMAIL), args.getString(ARG_CODE));
			break;

		default:
			break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<String> loader, String data) {

		// The form is shown again before parsing, so it sits behind the alert or toast that
		// follows.
		hideLoading();

		switch (loader.getId()) {
		case LOADER_GET_CODE:
			parseCodeRequestResult(data);
			// Destroying the loader after handling keeps the LoaderManager from delivering the
			// same finished result again later.
			getLoaderManager().destroyLoader(LOADER_GET_CODE);
			break;

		case LOADER_CONFIRM_CODE:
			parseChangeEmailRequestResult(data);
			getLoaderManager().destroyLoader(LOADER_CONFIRM_CODE);
			break;

		default:
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	/**
	 * success stays false on an empty reply, on a parse exception, or when SubscriberData reports
	 * failure; the alert shows the code-sent message only for true.
	 */
	private void parseCodeRequestResult(String data) {

		Log.d(TAG, "get code request\n" + data);

		boolean success = false;

		if (!TextUtils.isEmpty(data)) {

			try {
				XmlPullParser parser = XmlPullParserFactory.newInstance()
						.newPullParser();
				// A null encoding lets the pull parser detect the charset, while getBytes encodes
				// the text with the platform default.
				parser.setInput(
						new ByteArrayInputStream(data.getBytes()), null);

				SubscriberData subscriberData = new SubscriberData(parser);
				success = subscriberData.isSuccess();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// When the fragment is no longer attached, nothing is shown.
		if(getActivity()!=null) {
			new AlertDialog.Builder(getActivity()).setMessage(success ? R.string.change_email_result_code : R.string.service_request_error)
			.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		}
	}
	
	/**
	 * The message is the server's error description when the reply has an error element; in every
	 * other case it is the generic service error.
	 */
	private void parseChangeEmailRequestResult(String data) {
		
		CharSequence changeEmailResultMessage = "";

		if (!TextUtils.isEmpty(data)) {

			try {
				XmlPullParser parser = XmlPullParserFactory.newInstance()
						.newPullParser();
				parser.setInput(
						new ByteArrayInputStream(data.getBytes()), null);

				SubscriberData subscriberData = new SubscriberData(parser);

				if (subscriberData.error != null) {
					// The only place the public code field is updated.
					code = subscriberData.error.getCode();
					changeEmailResultMessage = subscriberData.error.getErrorDescription();
				} else {
					changeEmailResultMessage = getString(R.string.service_request_error);
				}

			} catch (Exception e) {
				e.printStackTrace();
				changeEmailResultMessage = getString(R.string.service_request_error);
			}
		} else {
			changeEmailResultMessage = getString(R.string.service_request_error);
		}

		if (getActivity() != null) {
			
			UIUtils.toast(getActivity(), changeEmailResultMessage.toString());
			// The dialog is dismissed after every confirm attempt, whether or not it succeeded,
			// right after this loader callback: the activity's fragment manager (support-v4 r7
			// has no child managers) takes no transaction inside one.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					dismiss();
				}
			});
			
			// This runs inside the current callback, before the posted dismiss takes effect.
			if (code == 0 && listener!= null) {
				listener.onSuccess();
			}
		}

	}
}
