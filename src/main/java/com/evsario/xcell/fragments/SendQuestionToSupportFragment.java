/*
 * Collects a subject, question, name and email from four text fields, sends them as a support
 * request through a loader, and shows the XML reply in a dialog. One shared text watcher enables
 * the send button only while all four fields are non-empty. A click checks the fields again,
 * validates the email format, packs the values into a Bundle and restarts the loader.
 * onCreateLoader swaps the form for a spinning progress view and builds the request with the
 * stored login and password. onLoadFinished restores the form, parses the reply and destroys the
 * loader, and touching any view that is not an EditText hides the soft keyboard.
 */
package com.evsario.xcell.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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

import com.evsario.odp.cabinet.SendToSupportRequestLoader;
import com.evsario.odp.cabinet.SubscriberData;
import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.utils.ParseUtils;

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SendQuestionToSupportFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<String> {

    private static final String TAG = SendQuestionToSupportFragment.class.getName();

    /**
     * Loader id; onCreateLoader builds a loader and onLoadFinished reacts only for this id, so any
     * other id yields a null loader and no action.
     */
    private static final int SEND_QUESTION_TO_SUPPORT = 1;

    /**
     * mContent and mProgress are swapped by showLoading and hideLoading; mCircle is the image
     * rotated while the request runs.
     */
    private View mContent;
    private View mProgress;
    private ImageView mCircle;
    private Animation mRotation;
    private EditText mSubject;
    private EditText mQuestion;
    private EditText mName;
    private EditText mEmail;
    private Button mSendQuestion;

    /**
     * Bundle keys that carry the field values from sendToSupportClicked to onCreateLoader.
     */
    private static final String ARG_SUBJECT = "arg_subject";
    private static final String ARG_QUESTION = "arg_question";
    private static final String ARG_NAME = "arg_name";
    private static final String ARG_EMAIL = "arg_email";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_send_question_to_support, container, false);
        // Installed on the whole inflated tree, so every descendant that is not an EditText hides
        // the keyboard when touched.
        setupOnTouchListener(rootView);

        mContent = rootView.findViewById(R.id.content);
        mProgress = rootView.findViewById(R.id.progressBar);
        mCircle = (ImageView) rootView.findViewById(R.id.circle);
        mRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
        mRotation.setRepeatCount(Animation.INFINITE);

        TextView title = (TextView) rootView.findViewById(android.R.id.title);
        title.setTypeface(Storage.getInstance().getNormalTypeface());

        TextView description = (TextView) rootView.findViewById(android.R.id.text1);
        description.setTypeface(Storage.getInstance().getNormalTypeface());

        mSubject = (EditText) rootView.findViewById(R.id.letter_subject);
        mSubject.setTypeface(Storage.getInstance().getNormalTypeface());
        // The same watcher sits on all four fields, so an edit in any of them re-evaluates whether
        // the send button is enabled.
        mSubject.addTextChangedListener(mTextWatcher);

        mQuestion = (EditText) rootView.findViewById(R.id.your_question);
        mQuestion.setTypeface(Storage.getInstance().getNormalTypeface());
        mQuestion.addTextChangedListener(mTextWatcher);

        mName = (EditText) rootView.findViewById(R.id.your_name);
        mName.setTypeface(Storage.getInstance().getNormalTypeface());
        mName.addTextChangedListener(mTextWatcher);

        mEmail = (EditText) rootView.findViewById(R.id.email);
        mEmail.setTypeface(Storage.getInstance().getNormalTypeface());
        mEmail.addTextChangedListener(mTextWatcher);

        mSendQuestion = (Button) rootView.findViewById(R.id.send_question);
        mSendQuestion.setTypeface(Storage.getInstance().getNormalTypeface());
        mSendQuestion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                sendToSupportClicked();
            }
        });

        return rootView;
    }

    /**
     * Does nothing when any field is empty; with a malformed email it shows only the format dialog
     * and sends nothing.
     */
    private void sendToSupportClicked() {
        if (allFieldsFilled()) {
            if (!ParseUtils.emailFormatIsValid(mEmail.getText().toString())) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.email_format_error)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                alertDialog.show();
            } else {
                final Bundle extras = new Bundle();
                extras.putString(ARG_EMAIL, mEmail.getText().toString());
                extras.putString(ARG_NAME, mName.getText().toString());
                extras.putString(ARG_QUESTION, mQuestion.getText().toString());
                extras.putString(ARG_SUBJECT, mSubject.getText().toString());
                // restartLoader instead of initLoader, so a repeated tap discards any loader with
                // this id and starts a new request with the current values.
                getLoaderManager().restartLoader(SEND_QUESTION_TO_SUPPORT, extras, this);
            }
        }
    }

    @Override
    public void setupOnTouchListener(View view) {
        // EditTexts are skipped so that touching an input field does not close the keyboard it
        // just opened.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        hideSoftKeyboard(getActivity());
                    } catch (Exception e) {
                    }
                    // Returning false leaves the event unconsumed, so clicks, focus and scrolling
                    // still reach the view.
                    return false;
                }
            });
        }

        // Recurses into every child, so nested containers and their views get the listener too.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);

                setupOnTouchListener(innerView);
            }
        }
    }

    /**
     * Returns quietly when the activity is null, the input service is missing, or no focused view
     * has a window token; any exception is swallowed.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            if (activity == null)
                return;

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null)
                return;

            if (activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null)
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * TextUtils.isEmpty treats null and zero length as empty, so a field holding only spaces
     * counts as filled.
     */
    private boolean allFieldsFilled() {
        return !TextUtils.isEmpty(mSubject.getText()) && !TextUtils.isEmpty(mEmail.getText()) && !TextUtils.isEmpty(mName.getText())
                && !TextUtils.isEmpty(mQuestion.getText());
    }

    /**
     * A field initializer runs when the fragment is constructed, so the watcher already exists
     * when onCreateView attaches it; only afterTextChanged does any work.
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            mSendQuestion.setEnabled(allFieldsFilled());
        }
    };

    @Override
    public Loader onCreateLoader(int loaderId, final Bundle extras) {
        // The progress view appears as soon as restartLoader asks for the loader, before the
        // request runs.
        showLoading();

        Loader loader = null;
        switch (loaderId) {
        case SEND_QUESTION_TO_SUPPORT:
            // Credentials come from the Storage singleton; the four texts come from the Bundle
            // built in sendToSupportClicked.
            loader = new SendToSupportRequestLoader(getActivity(), Storage.getInstance().getLogin(), Storage.getInstance().getPassword(),
                    extras.getString(ARG_SUBJECT), extras.getString(ARG_NAME), extras.getString(ARG_QUESTION), extras.getString(ARG_EMAIL));
            break;
        default:
            break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        // The form is restored first, whatever the reply contains.
        hideLoading();
        switch (loader.getId()) {
        case SEND_QUESTION_TO_SUPPORT:
            parseSendQuestionToSupportResult(data);
            // The finished loader is destroyed, so this result is not delivered again; the next
            // click creates a new loader.
            getLoaderManager().destroyLoader(SEND_QUESTION_TO_SUPPORT);
            break;
        default:
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Shows one dialog for every outcome. An empty result, or an exception while parsing, shows
     * the generic request error.
     */
    private void parseSendQuestionToSupportResult(String result) {
        Log.d(TAG, "Email change request\n" + result);
        // Every branch below replaces this default before the dialog is built.
        CharSequence errorMessage = "";
        if (!TextUtils.isEmpty(result)) {
            try {
                SubscriberData sdRes = null;

                XmlPullParserFactory pullParserFactory;
                pullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = pullParserFactory.newPullParser();

                // A null encoding lets the pull parser detect the charset from the XML itself; the
                // bytes come from getBytes with the platform default charset.
                parser.setInput(new ByteArrayInputStream(result.getBytes()), null);
                sdRes = new SubscriberData(parser);

                // A reply that parses into data carrying an error object shows that error's
                // description; a reply that parses without one shows the generic request error.
                if (sdRes != null && sdRes.error != null) {
                    sdRes.isSuccess();
                    errorMessage = sdRes.error.getErrorDescription();
                } else {
                    errorMessage = getString(R.string.service_request_error);
                }

            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = getString(R.string.service_request_error);
            }
        } else {
            errorMessage = getString(R.string.service_request_error);
        }

        // Skipped when the fragment is no longer attached, because the builder needs the activity
        // as its context.
        if (getActivity() != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            alertDialog.show();
        }
    }

    private void showLoading() {
        mContent.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
        // A fresh animation is loaded each time because hideLoading cancels the previous one and
        // clears the field.
        mRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
        mRotation.setRepeatCount(Animation.INFINITE);
        mCircle.startAnimation(mRotation);
    }

    private void hideLoading() {
        // The null check makes a second hideLoading call leave the animation alone and only reset
        // visibility.
        if (mRotation != null) {
            mRotation.cancel();
            mRotation = null;
        }
        mProgress.setVisibility(View.GONE);
        mContent.setVisibility(View.VISIBLE);
    }
}
