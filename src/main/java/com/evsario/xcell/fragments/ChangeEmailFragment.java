/*
 * Shows the same two-step email change as a full fragment screen instead of a dialog, with the
 * email field pre-filled from the EXTRA_DESCRIPTION argument. Watchers enable the get-code and
 * confirm buttons as the fields fill, and each click checks the email format and restarts the
 * loader whose id selects the request. onCreateLoader builds the request from the stored login and
 * password and shows a spinner; onLoadFinished hides it, parses the XML reply into SubscriberData
 * and destroys the loader. Each result is shown in an alert, using the server's error description
 * when there is one, and the screen stays open.
 */
package com.evsario.xcell.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * setupOnTouchListener is marked as an override, so this version replaces BaseFragment's own on
 * every call, including the recursive ones.
 */
public class ChangeEmailFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<String> {

    /**
     * Bundle keys that carry the typed email and code from the click handlers into onCreateLoader.
     */
    private static final String ARG_EMAIL = "arg_email";
    private static final String ARG_CODE = "arg_code";
    private static final String TAG = ChangeEmailFragment.class.getName();
    /**
     * The switches in onCreateLoader and onLoadFinished dispatch on these ids, so they must
     * differ.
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
     * Updates both buttons because confirming needs the email as well as the code.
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
            // A value of only spaces still counts as non-empty; the email format is checked on
            // click, not here.
            mGetCodeButton.setEnabled(!TextUtils.isEmpty(mEmail.getText()));
            mConfirmButton.setEnabled(!TextUtils.isEmpty(mEmail.getText())
                    && !TextUtils.isEmpty(mCode.getText()));
        }
    };

    /**
     * Only the confirm button depends on the code field, so get-code is left alone.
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
        // Must run on the whole tree before the fields are looked up; it sets the typeface on
        // every TextView and a keyboard-hiding touch handler on every non-EditText view.
        setupOnTouchListener(root);

        TextView mainTitle = (TextView) root.findViewById(android.R.id.text1);
        mainTitle.setTypeface(Storage.getInstance().getNormalTypeface());
        TextView title = (TextView) root.findViewById(android.R.id.text2);
        title.setTypeface(Storage.getInstance().getNormalTypeface());

        // Without arguments the subtitle keeps the layout's text, and that text is what gets
        // logged.
        if (getArguments() != null) {
            title.setText(getArguments().getString(NavigationController.EXTRA_TITLE));
        }

        LogDB.cabinetView(title.getText().toString());

        mContent = root.findViewById(R.id.content);
        mProgress = root.findViewById(R.id.progressBar);
        mCircle = (ImageView) root.findViewById(R.id.circle);
        // Placeholder only: showLoading reloads the animation for every request and hideLoading
        // nulls it.
        mRotation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.rotation);
        mRotation.setRepeatCount(Animation.INFINITE);
        mEmail = (EditText) root.findViewById(R.id.email);
        mEmail.setTypeface(Storage.getInstance().getNormalTypeface());
        // The text is set before the watcher is attached, so the get-code button stays disabled
        // until the user edits the field.
        if (getArguments() != null) {
            mEmail.setText(getArguments().getString(NavigationController.EXTRA_DESCRIPTION));
        }
        mEmail.addTextChangedListener(mEmailWatcher);
        mGetCodeButton = (Button) root.findViewById(R.id.get_code);
        // Also disabled when the field was pre-filled, so a pre-filled address needs an edit
        // before a code can be requested.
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
        // Enabled only once both the email and code fields have text.
        mConfirmButton.setEnabled(false);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmEmail();
            }
        });

        return root;
    }


    @Override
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
                    // Returning false leaves the touch unconsumed, so buttons and other views
                    // still get their clicks.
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
            // Recursion goes depth first over every child of each ViewGroup, so nested layouts get
            // the same setup.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupOnTouchListener(innerView);
            }
        }
    }

    /**
     * Returns quietly when the activity is null, nothing has focus, or the focused view has no
     * window token; any exception is swallowed.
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
     * Checks only the email format; the code is sent exactly as typed, even with spaces.
     */
    private void confirmEmail() {

        if (ParseUtils.emailFormatIsValid(mEmail.getText().toString())) {

            Bundle args = new Bundle();
            args.putString(ARG_EMAIL, mEmail.getText().toString());
            args.putString(ARG_CODE, mCode.getText().toString());
            // restartLoader cancels a confirm request still in flight and starts over with the new
            // arguments.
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
     * Same format check as confirmEmail; only the email goes into the bundle.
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
     * Hides the form, then starts a freshly loaded rotation that repeats until hideLoading cancels
     * it.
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
     * Safe to call twice in a row: the null check skips the cancel the second time and the
     * visibility changes are simply repeated.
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

        // The spinner starts when the loader is created, for either request type.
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

        // An id matching neither case returns null.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String data) {

        // The form is visible again before the result alert is shown over it.
        hideLoading();

        switch (loader.getId()) {
            case LOADER_GET_CODE:
                parseCodeRequestResult(data);
                // The loader is destroyed once its result is handled so the LoaderManager does not
                // hand the same result back later.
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

    private void parseCodeRequestResult(String data) {

        Log.d(TAG, "get code request\n" + data);

        // Starts as the generic service error and is replaced only when the parsed reply has an
        // error element; an empty reply or a parse exception keeps the generic text.
        CharSequence changeEmailResultMessage = getString(R.string.service_request_error);

        if (!TextUtils.isEmpty(data)) {

            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance()
                        .newPullParser();
                // A null encoding lets the pull parser detect the charset; getBytes encodes with
                // the platform default.
                parser.setInput(
                        new ByteArrayInputStream(data.getBytes()), null);

                SubscriberData subscriberData = new SubscriberData(parser);
                subscriberData.isSuccess();
                // When present, the server's description is shown in the alert in place of the
                // generic error.
                if (subscriberData.error != null) {
                    changeEmailResultMessage = subscriberData.error.getErrorDescription();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // If the fragment is detached by the time the reply arrives, no alert is shown.
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity()).setMessage(changeEmailResultMessage)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    /**
     * Unlike the dialog variant, this keeps the screen open and reports the outcome only through
     * an alert.
     */
    private void parseChangeEmailRequestResult(String data) {

        Log.d(TAG, "Email change request\n" + data);

        // Stays the generic error if the response is empty or parsing throws.
        CharSequence changeEmailResultMessage = getString(R.string.service_request_error);

        // An empty reply skips parsing.
        if (!TextUtils.isEmpty(data)) {

            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance()
                        .newPullParser();
                parser.setInput(
                        new ByteArrayInputStream(data.getBytes()), null);

                SubscriberData subscriberData = new SubscriberData(parser);

                // Any reply that parses and carries an error element shows that element's
                // description; one without it falls back to the generic error.
                if (subscriberData.error != null) {
                    changeEmailResultMessage = subscriberData.error.getErrorDescription();
                } else {
                    changeEmailResultMessage = getString(R.string.service_request_error);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A detached fragment shows nothing.
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity()).setMessage(changeEmailResultMessage)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }

    }
}
