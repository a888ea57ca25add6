/*
 * Drives a two-step account registration screen: the user enters and repeats a password, picks two
 * optional login flags, and gives a recovery email unless they tick the recovery-at-office box.
 * The Register button calls registerClicked, which validates the email and restarts a loader.
 * onCreateLoader shows the spinner and builds the network loader, and onLoadFinished hides it and
 * passes the server's XML reply to a parser method. The parser shows the server's message, may
 * switch mState to the email-confirmation panel, and on success posts a message to BackHandler,
 * which pops the fragment off the back stack. The confirmation panel repeats the same loader,
 * parse and back path with the confirmation code.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsario.odp.cabinet.BaseCabinetLoader;
import com.evsario.odp.cabinet.CheckConfirmationCodeLoader;
import com.evsario.odp.cabinet.RegistrationLoader;
import com.evsario.odp.cabinet.SubscriberData;
import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RegistrationFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<String> {

    public static final String TAG = BalanceDetalizationFragment.class.getName();
    /**
     * Bundle keys that carry the form values from the click handlers to onCreateLoader; the two
     * flag keys hold ints 1 or 0 rather than booleans.
     */
    private static final String ARG_PWD = "arg_password";
    private static final String ARG_PPONLY = "arg_pponly";
    private static final String ARG_ANYDEV = "arg_any_device";
    private static final String ARG_EMAIL = "arg_email";
    private static final String ARG_CONFIRMATION_CODE = "arg_confirmation_code";

    /**
     * Loader ids. They also select the branch in onCreateLoader and onLoadFinished, so each
     * request type needs its own distinct value.
     */
    private static final int LOADER_REGISTER = 1;
    private static final int LOADER_CHECK_CONFIRMATION_CODE = 2;

    /**
     * Value of Message.what that BackHandler reacts to; any other value is ignored.
     */
    private static final int BACK_HANDLER_ID = 1;
    private static final int STATE_REGISTER = 1;
    private static final int STATE_EMAIL_CONFIRMATION = 2;

    /**
     * Decides which panel hideLoading reveals after a request: the registration form, or the
     * confirmation panel once the server has answered with code 15.
     */
    private int mState = STATE_REGISTER;
    private View mContent;
    private View mEmailConfirmation;
    private View mProgress;
    private ImageView mCircle;
    /**
     * Replaced on every showLoading and set to null by hideLoading, so it is non-null only while a
     * spinner animation is in use.
     */
    private Animation mRotation;
    private EditText mPassword;
    private Button mRegister;
    private EditText mPasswordAgain;
    private CheckBox mFromAnyDevice;
    private CheckBox mCheckOnlyConstPwd;
    private EditText mEmail;
    private CheckBox mRepairFromOffice;
    private ImageButton mShowPassword;
    private ImageButton mShowPasswordAgain;

    private EditText mConfirmationCode;
    private Button mConfirmEmail;
    private ImageButton mShowConfirmationCode;

    /**
     * Created anew on each successful reply; it holds the fragment only through a weak reference.
     */
    private Handler mBackHandler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must hold both panels (content and email_confirmation) plus the progress
        // view, because the code only toggles their visibility and never swaps layouts.
        View root = inflater.inflate(R.layout.fragment_registration, container, false);
        // Walks the whole inflated tree, so touching any area other than an input field hides the
        // soft keyboard.
        setupOnTouchListener(root);

        mContent = root.findViewById(R.id.content);
        mEmailConfirmation = root.findViewById(R.id.email_confirmation);
        mProgress = root.findViewById(R.id.progressBar);

        mCircle = (ImageView) root.findViewById(R.id.circle);
        mRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
        // The rotation is set to repeat forever here; showLoading reloads and reconfigures it the
        // same way because hideLoading discards the instance.
        mRotation.setRepeatCount(Animation.INFINITE);

        TextView txtRegistration = (TextView) root.findViewById(R.id.info);
        txtRegistration.setTypeface(Storage.getInstance().getNormalTypeface());

        mPassword = (EditText) root.findViewById(R.id.password);
        mPassword.setTypeface(Storage.getInstance().getNormalTypeface());
        mPassword.addTextChangedListener(mTextWatcher);
        mShowPassword = (ImageButton) root.findViewById(R.id.show_password);
        // Toggles masking: a non-null transformation method means the text is hidden, so clearing
        // it reveals the password and swaps the icon. The other two eye buttons below repeat this
        // pattern for their own fields.
        mShowPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPassword.getTransformationMethod() != null) {
                    mShowPassword.setImageResource(R.drawable.ic_hide_pass);
                    mPassword.setTransformationMethod(null);
                } else {
                    mShowPassword.setImageResource(R.drawable.ic_show_pass);
                    mPassword.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });
        mPasswordAgain = (EditText) root.findViewById(R.id.password_again);
        mPasswordAgain.setTypeface(Storage.getInstance().getNormalTypeface());
        mPasswordAgain.addTextChangedListener(mTextWatcher);
        mShowPasswordAgain = (ImageButton) root.findViewById(R.id.show_password_again);
        mShowPasswordAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPasswordAgain.getTransformationMethod() != null) {
                    mShowPasswordAgain.setImageResource(R.drawable.ic_hide_pass);
                    mPasswordAgain.setTransformationMethod(null);
                } else {
                    mShowPasswordAgain.setImageResource(R.drawable.ic_show_pass);
                    mPasswordAgain.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });
        ImageButton passwordInfo = (ImageButton) root.findViewById(R.id.password_info);
        passwordInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertDialog(R.string.password_info_message);
            }
        });

        // Builds a shared suffix such as "(not recommended)" in red at 80% size, appended under
        // both risky checkbox labels. TextUtils.concat copies the spans into a new text, so
        // reusing one Spannable for two labels is fine.
        String notRecommended = String.format("(%1s)", getString(R.string.not_recommended));
        Spannable spNotRecommended = new SpannableString(notRecommended);
        spNotRecommended.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.redTextColor)), 0, notRecommended.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spNotRecommended.setSpan(new RelativeSizeSpan(0.8f), 0, notRecommended.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        mCheckOnlyConstPwd = (CheckBox) root.findViewById(R.id.check_only_const_pwd);
        mCheckOnlyConstPwd.setTypeface(Storage.getInstance().getNormalTypeface());
        String checkOnlyPwd = getString(R.string.check_only_const_pwd);
        Spannable spCheckOnlyPwd = new SpannableString(checkOnlyPwd);
        spCheckOnlyPwd.setSpan(new UnderlineSpan(), 0, checkOnlyPwd.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // The checkbox label becomes the underlined option text, a line break, then the red
        // suffix.
        mCheckOnlyConstPwd.setText(TextUtils.concat(spCheckOnlyPwd, "\n", spNotRecommended));

        mFromAnyDevice = (CheckBox) root.findViewById(R.id.from_any_device);
        mFromAnyDevice.setTypeface(Storage.getInstance().getNormalTypeface());
        String fromAnyDevice = getString(R.string.from_any_device);
        Spannable spFromAnyDevice = new SpannableString(fromAnyDevice);
        spFromAnyDevice.setSpan(new UnderlineSpan(), 0, fromAnyDevice.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        mFromAnyDevice.setText(TextUtils.concat(spFromAnyDevice, "\n", spNotRecommended));

        mEmail = (EditText) root.findViewById(R.id.email);
        mEmail.setTypeface(Storage.getInstance().getNormalTypeface());
        mEmail.addTextChangedListener(mTextWatcher);
        ImageButton emailInfo = (ImageButton) root.findViewById(R.id.email_info);
        emailInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertDialog(R.string.pwd_repair_email_info);
            }
        });

        mRepairFromOffice = (CheckBox) root.findViewById(R.id.i_agree);
        mRepairFromOffice.setTypeface(Storage.getInstance().getNormalTypeface());
        // Recovery at the office makes the email field unnecessary, so the field is disabled while
        // the box is checked. The Register button state is then re-evaluated, because the email
        // rule depends on this box.
        mRepairFromOffice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mEmail.setEnabled(!mRepairFromOffice.isChecked());
                setRegistrationState();
            }
        });

        mRegister = (Button) root.findViewById(R.id.register);
        mRegister.setTypeface(Storage.getInstance().getNormalTypeface());
        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerClicked();
            }
        });

        mConfirmationCode = (EditText) root.findViewById(R.id.confirmation_code);
        mConfirmationCode.setTypeface(Storage.getInstance().getNormalTypeface());
        // The confirmation panel has its own watcher: Confirm is enabled only while the code field
        // is non-empty. It refers to mConfirmEmail, which is assigned a few lines further down in
        // this method.
        mConfirmationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mConfirmEmail.setEnabled(!TextUtils.isEmpty(mConfirmationCode.getText()));
            }
        });
        mShowConfirmationCode = (ImageButton) root.findViewById(R.id.show_confirmation_code);
        mShowConfirmationCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConfirmationCode.getTransformationMethod() != null) {
                    mShowConfirmationCode.setImageResource(R.drawable.ic_hide_pass);
                    mConfirmationCode.setTransformationMethod(null);
                } else {
                    mShowConfirmationCode.setImageResource(R.drawable.ic_show_pass);
                    mConfirmationCode.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });
        mConfirmEmail = (Button) root.findViewById(R.id.confirm_email);
        mConfirmEmail.setTypeface(Storage.getInstance().getNormalTypeface());
        mConfirmEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkConfirmationCodeClicked();
            }
        });
        Button btnSkip = (Button) root.findViewById(R.id.skip_confrm_email);
        btnSkip.setTypeface(Storage.getInstance().getNormalTypeface());
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipCodeConfirmationClicked();
            }
        });

        return root;
    }

    /**
     * Attaches the keyboard-hiding listener to every non-EditText view and recurses into
     * ViewGroups, so containers and their children are covered but input fields keep their normal
     * touch behaviour.
     */
    @Override
    public void setupOnTouchListener(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        hideSoftKeyboard(getActivity());
                    } catch (Exception e) {
                    }
                    // Returning false leaves the touch unconsumed, so buttons and checkboxes still
                    // receive their clicks.
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupOnTouchListener(innerView);
            }
        }
    }

    /**
     * Hides the soft keyboard for whichever view currently has focus. Each step is null-checked
     * (activity, service, focused view, window token), and any exception is swallowed, so a call
     * during teardown does nothing instead of crashing.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity != null) {
            try {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    if (activity.getCurrentFocus() != null) {
                        if (activity.getCurrentFocus().getWindowToken() != null) {
                            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The email format is checked only when office recovery is not chosen. In that case the email
     * text is still sent, possibly empty or disabled, and the loader receives it unchanged.
     */
    private void registerClicked() {
        if (!mRepairFromOffice.isChecked() && (!emailFormatIsValid(mEmail.getText().toString()))) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.email_format_error)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        } else {
            Bundle args = new Bundle();
            args.putString(ARG_PWD, mPassword.getText().toString());
            // The checkbox states are converted to 1 or 0 because RegistrationLoader takes them as
            // ints.
            args.putInt(ARG_PPONLY, mCheckOnlyConstPwd.isChecked() ? 1 : 0);
            args.putInt(ARG_ANYDEV, mFromAnyDevice.isChecked() ? 1 : 0);
            args.putString(ARG_EMAIL, mEmail.getText().toString());
            // restartLoader is used rather than initLoader, so every click starts a fresh request
            // with the current arguments instead of reusing a previous loader and its result.
            getLoaderManager().restartLoader(LOADER_REGISTER, args, this);
        }
    }

    /**
     * Sends only the typed code. The button is enabled only while the field is non-empty, so the
     * code normally has at least one character.
     */
    private void checkConfirmationCodeClicked() {
        Bundle args = new Bundle();
        args.putString(ARG_CONFIRMATION_CODE, mConfirmationCode.getText().toString());
        getLoaderManager().restartLoader(LOADER_CHECK_CONFIRMATION_CODE, args, this);
    }

    /**
     * Leaving without confirming needs an extra acknowledgement: Cancel keeps the user on the
     * panel, while OK pops this fragment off the back stack directly.
     */
    private void skipCodeConfirmationClicked() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.check_email_message)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getFragmentManager().popBackStack();
                    }
                })
                .create()
                .show();
    }

    /**
     * Shows a dismissable info dialog for a string resource. Both back-cancel and OK simply
     * dismiss it, with no other effect.
     */
    private void showAlertDialog(int messageId) {
        new AlertDialog.Builder(getActivity())
                .setMessage(messageId)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Shared by the password, repeat-password and email fields. It is a field initializer, so it
     * already exists when onCreateView attaches it.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            setRegistrationState();
        }
    };

    /**
     * Register is enabled only when both passwords are non-empty and identical, and also either
     * office recovery is checked or the email is non-empty. For example, "abc" and "abc" with an
     * empty email and the box unchecked leaves it disabled; checking the box enables it.
     */
    private void setRegistrationState() {
        if (TextUtils.isEmpty(mPassword.getText()) || TextUtils.isEmpty(mPasswordAgain.getText())) {
            mRegister.setEnabled(false);
            return;
        }
        // Compares the text exactly, with case and spaces counted, so "Abc" and "abc" keep the
        // button disabled.
        if (mPassword.getText().toString().contentEquals(mPasswordAgain.getText())) {
            if (mRepairFromOffice.isChecked()) {
                mRegister.setEnabled(true);
            } else if (!mRepairFromOffice.isChecked() && !TextUtils.isEmpty(mEmail.getText())) {
                mRegister.setEnabled(true);
            } else {
                mRegister.setEnabled(false);
            }
        } else {
            mRegister.setEnabled(false);
        }
    }

    /**
     * Returns true only when the trimmed address passes every check. Each failing check leaves
     * result false, either by returning early or by skipping the nested ifs.
     */
    private boolean emailFormatIsValid(String email) {
        boolean result = false;

        //remove lead and trail spaces
        String strEmail = email.trim();

        //make string reverse
        String strReversE = new StringBuffer(strEmail).reverse().toString();

        int intPosA;
        int intPosALast;
        int intLengthE = strEmail.length();

        int intCounter;
        int intCntNext;
        char chrKar;
        char chrKarNext;

        String strLocal;
        String strDomain;

        // An empty or all-space input skips every check and returns false.
        if (!strEmail.isEmpty()) {

            //Check sequence in Email
            if (strEmail.contains("@")) {
                intPosA = strEmail.indexOf("@");
                intPosALast = strReversE.indexOf(".");
                // The split uses the first '@', so any further '@' ends up in strDomain and is
                // rejected further down.
                strLocal = strEmail.substring(0, intPosA);    //part till A position
                strDomain = strEmail.substring(intPosA + 1, intLengthE);

                // An empty local or domain part fails here. This also guarantees that intPosA - 1
                // and intPosA + 1 are valid indexes for the charAt calls below.
                if (strLocal.length() == 0 || strDomain.length() == 0) {
                    return result;
                }

                //no two consecutive dots anywhere
                for (intCounter = 0; strEmail.length() - 1 > intCounter; intCounter++) {
                    chrKar = strEmail.charAt(intCounter);
                    intCntNext = intCounter + 1;
                    chrKarNext = strEmail.charAt(intCntNext);
                    if ((chrKar == '.') && (chrKarNext == '.')) {
                        return result;
                    }
                }

                if (strEmail.charAt(intPosA - 1) != '.') {
                    if (strEmail.charAt(0) != '.') {
                        //validate the part after A
                        if (strEmail.charAt(intPosA + 1) != '.') {
                            if (!strDomain.contains("@")) {
                                //at least two characters after the last dot
                                if (intPosALast >= 2) {
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Hides both panels and shows the spinner. The animation is reloaded here because hideLoading
     * nulls mRotation, so the old instance is never reused.
     */
    private void showLoading() {
        mContent.setVisibility(View.GONE);
        mEmailConfirmation.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
        mRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
        mRotation.setRepeatCount(Animation.INFINITE);
        mCircle.startAnimation(mRotation);
    }

    /**
     * Stops the spinner, then reveals whichever panel mState names. The registration parser can
     * change mState only after this has run, so it switches the panels itself for code 15.
     */
    private void hideLoading() {
        if (mRotation != null) {
            mRotation.cancel();
            mRotation = null;
        }
        mProgress.setVisibility(View.GONE);
        if (mState == STATE_REGISTER) {
            mContent.setVisibility(View.VISIBLE);
        } else {
            mEmailConfirmation.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by restartLoader, so the spinner appears as soon as a request starts. An id that
     * matches no case returns null.
     */
    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        showLoading();
        BaseCabinetLoader loader = null;
        // Reads back the values the click handlers stored under the same keys.
        switch (id) {
            case LOADER_REGISTER:
                String password = args.getString(ARG_PWD);
                int pponly = args.getInt(ARG_PPONLY);
                int anydev = args.getInt(ARG_ANYDEV);
                String email = args.getString(ARG_EMAIL);
                loader = new RegistrationLoader(getActivity(), password, pponly, anydev, email);
                break;
            case LOADER_CHECK_CONFIRMATION_CODE:
                String confirmationCode = args.getString(ARG_CONFIRMATION_CODE);
                loader = new CheckConfirmationCodeLoader(getActivity(), "", "", confirmationCode);
                break;
        }
        return loader;
    }

    /**
     * Hides the spinner before parsing so the parser's dialog and any panel switch appear over the
     * restored form.
     */
    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        hideLoading();
        switch (loader.getId()) {
            case LOADER_REGISTER:
                parseRegistrationResult(data);
                // Each loader is destroyed once its reply has been handled, so the LoaderManager
                // keeps neither the loader nor its result.
                getLoaderManager().destroyLoader(LOADER_REGISTER);
                break;
            case LOADER_CHECK_CONFIRMATION_CODE:
                parseCheckConfirmationCodeResult(data);
                getLoaderManager().destroyLoader(LOADER_CHECK_CONFIRMATION_CODE);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {

    }

    /**
     * isSuccess is true only when the reply parses and its error code is 0. An empty reply or a
     * reply without an error element shows the generic service error, as does a reply that
     * does not parse; the screen then does not navigate.
     */
    private void parseRegistrationResult(String data) {
        Log.d(TAG, "Email change request\n" + data);
        boolean isSuccess = false;
        CharSequence registrationMessage = "";
        if (!TextUtils.isEmpty(data)) {
            try {
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = parserFactory.newPullParser();
                // The reply string is turned back into bytes with the platform default charset.
                // Passing null as the encoding lets the parser detect it from the XML itself.
                parser.setInput(new ByteArrayInputStream(data.getBytes()), null);
                SubscriberData subscriber = new SubscriberData(parser);
                if (subscriber != null && subscriber.error != null) {
                    isSuccess = subscriber.error.getCode() == 0;
                    registrationMessage = subscriber.error.getErrorDescription();
                    // Code 15 is not a success, but it moves the user to the confirmation panel
                    // and sets mState, so later loads return to that panel rather than the form.
                    if (subscriber.error.getCode() == 15) {
                        mContent.setVisibility(View.GONE);
                        mEmailConfirmation.setVisibility(View.VISIBLE);
                        mState = STATE_EMAIL_CONFIRMATION;
                    }
                } else {
                    registrationMessage = getString(R.string.service_request_error);
                }
            } catch (Exception e) {
                e.printStackTrace();
                registrationMessage = getString(R.string.service_request_error);

            }
        } else {
            registrationMessage = getString(R.string.service_request_error);
        }

        // The load can finish after the fragment has left its activity. In that case no dialog is
        // built and no navigation is scheduled.
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(registrationMessage)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();

            // Posting to a handler, instead of calling popBackStack inline, defers the fragment
            // change until after this loader callback has returned.
            if (isSuccess) {
                mBackHandler = new BackHandler(this);
                mBackHandler.sendEmptyMessage(BACK_HANDLER_ID);
            }
        }
    }

    /**
     * Parses the confirmation reply the same way as the registration reply, with no special codes:
     * error code 0 is success, and anything else only shows the server's description. A reply that
     * is empty, fails to parse or has no error element shows the generic service error.
     */
    private void parseCheckConfirmationCodeResult(String data) {
        Log.d(TAG, "Email change request\n" + data);
        boolean isSuccess = false;
        CharSequence registrationMessage = "";
        if (!TextUtils.isEmpty(data)) {
            try {
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = parserFactory.newPullParser();
                parser.setInput(new ByteArrayInputStream(data.getBytes()), null);
                SubscriberData subscriber = new SubscriberData(parser);
                if (subscriber != null && subscriber.error != null) {
                    isSuccess = subscriber.error.getCode() == 0;
                    registrationMessage = subscriber.error.getErrorDescription();
                } else {
                    registrationMessage = getString(R.string.service_request_error);
                }
            } catch (Exception e) {
                e.printStackTrace();
                registrationMessage = getString(R.string.service_request_error);

            }
        } else {
            registrationMessage = getString(R.string.service_request_error);
        }
        // Skipped when the fragment is detached, for the same reason as in the registration
        // parser.
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(registrationMessage)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();

            // On success the user leaves the screen through BackHandler, just as after a
            // successful registration.
            if (isSuccess) {
                mBackHandler = new BackHandler(this);
                mBackHandler.sendEmptyMessage(BACK_HANDLER_ID);
            }
        }
    }

    /**
     * Pops the back stack when it receives a message whose what equals BACK_HANDLER_ID. The
     * no-argument Handler constructor binds to the creating thread's looper, which here is the
     * loader callback thread.
     */
    static class BackHandler extends Handler {
        /**
         * Weak so a pending message does not keep the fragment alive. If the fragment has already
         * been collected, the message is dropped.
         */
        WeakReference<RegistrationFragment> wrActivity;

        public BackHandler(RegistrationFragment activity) {
            wrActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RegistrationFragment activity = wrActivity.get();
            if (activity != null) {
                // Only BACK_HANDLER_ID triggers navigation; other messages fall through with no
                // effect.
                if (msg.what == BACK_HANDLER_ID) {
                    activity.getFragmentManager().popBackStack();
                }
            }
        }
    }
}
