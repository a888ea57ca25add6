/*
 * Lets a user recover a password in two steps: request a one-time code for a phone number, then
 * submit that number with the code. Each button copies the current field text into a Bundle and
 * restarts a loader. onCreateLoader hides the form behind a spinning circle and builds the
 * matching request loader. onLoadFinished brings the form back, parses the XML reply into
 * SubscriberData and destroys the loader. Results appear in an AlertDialog, and after a successful
 * repair its OK button posts a message to a Handler that pops the back stack.
 */
package com.evsario.xcell.fragments;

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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsario.odp.cabinet.BaseCabinetLoader;
import com.evsario.odp.cabinet.GetOtpRequestLoader;
import com.evsario.odp.cabinet.RepairPasswordRequestLoader;
import com.evsario.odp.cabinet.SubscriberData;
import com.evsario.odp.data.Storage;
import com.evsario.odp.log.LogDB;
import com.evsario.sa.ucell.R;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RepairPasswordFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<String> {

    private static final String TAG = RepairPasswordFragment.class.getName();

    /**
     * Bundle keys that carry the field text from the button handlers to onCreateLoader.
     */
    private static final String ARG_PHONE_NUMBER = "arg_phone_number";
    private static final String ARG_OTP = "arg_otp";

    /**
     * Loader ids; onCreateLoader and onLoadFinished both switch on them to choose the request type
     * and the reply parser.
     */
    private static final int LOADER_GET_OTP = 1;
    private static final int LOADER_REPAIR_PASSWORD = 2;

    /**
     * Message `what` value that BackHandler checks before popping the back stack.
     */
    private static final int BACK_HANDLER_ID = 1;

    private EditText mPhoneNumber;
    private Button mGetOtpButton;
    private EditText mOtp;
    private Button mRepairPasswordButton;

    private Animation mRotation;
    private ImageView mCircle;
    private View mContent;
    private View mProgress;

    /**
     * Written while parsing a repair reply and read again later in the dialog's OK listener. It
     * keeps its earlier value when the reply is empty or parsing throws before isSuccess is
     * reached.
     */
    private boolean mPasswordRepaired = false;

    /**
     * One watcher is shared by both fields, so an edit to either field rechecks both buttons.
     */
    private TextWatcher mTextViewTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Getting a code needs only a phone number. Repairing needs both fields, so with phone
            // "901234567" and an empty code only the get-code button is enabled.
            mGetOtpButton.setEnabled(!TextUtils.isEmpty(mPhoneNumber.getText()));
            mRepairPasswordButton.setEnabled(!TextUtils.isEmpty(mPhoneNumber.getText()) && !TextUtils.isEmpty(mOtp.getText()));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_repair_password, container, false);
        setupOnTouchListener(root);
        mContent = root.findViewById(R.id.content);

        mProgress = root.findViewById(R.id.progressBar);
        mCircle = (ImageView) root.findViewById(R.id.circle);
        // INFINITE repeat keeps the circle spinning until hideLoading cancels the animation.
        mRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
        mRotation.setRepeatCount(Animation.INFINITE);

        TextView mainTitle = (TextView) root.findViewById(android.R.id.title);
        mainTitle.setTypeface(Storage.getInstance().getNormalTypeface());
        LogDB.cabinetView(mainTitle.getText().toString());

        TextView enterPhoneNumberTextView = (TextView) root.findViewById(android.R.id.text1);
        enterPhoneNumberTextView.setTypeface(Storage.getInstance().getNormalTypeface());

        mPhoneNumber = (EditText) root.findViewById(R.id.phone_number);
        mPhoneNumber.setTypeface(Storage.getInstance().getNormalTypeface());
        mPhoneNumber.addTextChangedListener(mTextViewTextWatcher);

        mGetOtpButton = (Button) root.findViewById(R.id.get_code);
        mGetOtpButton.setTypeface(Storage.getInstance().getNormalTypeface());
        mGetOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOtp();
            }
        });

        TextView enterOtpTextView = (TextView) root.findViewById(android.R.id.text2);
        enterOtpTextView.setTypeface(Storage.getInstance().getNormalTypeface());

        mOtp = (EditText) root.findViewById(R.id.confirmation_code);
        mOtp.setTypeface(Storage.getInstance().getNormalTypeface());
        mOtp.addTextChangedListener(mTextViewTextWatcher);

        mRepairPasswordButton = (Button) root.findViewById(R.id.restore_password);
        mRepairPasswordButton.setTypeface(Storage.getInstance().getNormalTypeface());
        mRepairPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               repairPassword();
            }
        });

        return root;
    }

    /**
     * restartLoader drops any earlier loader with this id, so each tap sends a new request with
     * the current text; the loader starts the request itself once.
     */
    private void getOtp() {
        Bundle args = new Bundle();
        args.putString(ARG_PHONE_NUMBER, mPhoneNumber.getText().toString());
        getLoaderManager().restartLoader(LOADER_GET_OTP, args, this);

    }

    /**
     * Like getOtp, but it also sends the code, and restartLoader replaces any earlier repair
     * request with one built from the current text.
     */
    private void repairPassword() {
        Bundle args = new Bundle();
        args.putString(ARG_PHONE_NUMBER, mPhoneNumber.getText().toString());
        args.putString(ARG_OTP, mOtp.getText().toString());
        getLoaderManager().restartLoader(LOADER_REPAIR_PASSWORD, args, this);
    }


    /**
     * LoaderManager calls this from restartLoader when it needs a new loader, so the spinner shows
     * as soon as the request starts. An id other than the two constants leaves the result null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        showLoading();
        BaseCabinetLoader loader = null;

        switch (id) {
            case LOADER_GET_OTP: {
                loader = new GetOtpRequestLoader(getActivity(), args.getString(ARG_PHONE_NUMBER));
                break;
            }
            case LOADER_REPAIR_PASSWORD: {
                loader = new RepairPasswordRequestLoader(getActivity(), args.getString(ARG_PHONE_NUMBER), args.getString(ARG_OTP));
                break;
            }
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        // The form is shown again before the result dialog opens on top of it.
        hideLoading();
        switch (loader.getId()) {
            case LOADER_GET_OTP: {
                parseGetOtpRequestResult(data);
                // Destroying the loader after parsing stops a later reattach of the LoaderManager
                // from delivering the same reply a second time.
                getLoaderManager().destroyLoader(LOADER_GET_OTP);
                break;
            }
            case LOADER_REPAIR_PASSWORD: {
                parseReparPasswordRequestResult(data);
                getLoaderManager().destroyLoader(LOADER_REPAIR_PASSWORD);
                break;
            }
        }
    }

    /**
     * The message comes from the reply's error description whenever one is present, even on
     * success. If there is no description and success is false, the generic service error is used
     * instead. That covers an empty reply, a parse exception and a failed reply, so a success with
     * no description shows an empty message.
     */
    private void parseGetOtpRequestResult(String data) {
        Log.d(TAG, "Get OTP request\n" + data);

        String errorMessage = "";
        boolean success = false;
        if (!TextUtils.isEmpty(data)) {
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                // A null encoding lets the pull parser work out the encoding from the XML bytes
                // themselves.
                parser.setInput(new ByteArrayInputStream(data.getBytes()), null);
                SubscriberData findPasswordResult = new SubscriberData(parser);

                if (findPasswordResult != null) {
                    success = findPasswordResult.isSuccess();
                    if (findPasswordResult.error != null && !TextUtils.isEmpty(findPasswordResult.error.getErrorDescription())) {
                        errorMessage = findPasswordResult.error.getErrorDescription().toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (TextUtils.isEmpty(errorMessage) && !success) {
            errorMessage = getString(R.string.service_request_error);
        }
        // A reply can arrive after the fragment is detached, and then no dialog is built.
        if (getActivity() != null){
            new AlertDialog.Builder(getActivity())
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }
    }

    /**
     * Follows the same message rules as parseGetOtpRequestResult. The success flag goes into
     * mPasswordRepaired because the dialog's click listener reads it after this method has
     * returned.
     */
    private void parseReparPasswordRequestResult(String data) {
        Log.d(TAG, "Repair password request\n" + data);

        String errorMessage = "";
        if (!TextUtils.isEmpty(data)) {
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(new ByteArrayInputStream(data.getBytes()), null);
                SubscriberData findPasswordResult = new SubscriberData(parser);

                if (findPasswordResult != null) {
                    mPasswordRepaired = findPasswordResult.isSuccess();
                    if (findPasswordResult.error != null && !TextUtils.isEmpty(findPasswordResult.error.getErrorDescription())) {
                        errorMessage = findPasswordResult.error.getErrorDescription().toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (TextUtils.isEmpty(errorMessage) && !mPasswordRepaired) {
            errorMessage = getString(R.string.service_request_error);
        }

        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On failure the tap only closes the dialog, since AlertDialog buttons
                            // dismiss it by default, and the user stays here to retry.
                            if (mPasswordRepaired) {
                                goBack();
                            }
                        }
                    })
                    .create().show();
        }
    }

    /**
     * The pop is posted as a message instead of run directly, so it happens on a later pass of the
     * current thread's looper after the click handling returns. Keeping the handler in a field
     * lets onDestroy cancel it.
     */
    private void goBack() {
        mBackHandler = new BackHandler(this);
        mBackHandler.sendEmptyMessage(BACK_HANDLER_ID);
    }

    /**
     * Static and holding only a WeakReference, so a pending message does not keep the fragment
     * alive. If the fragment has been collected, the message is ignored.
     */
    static class BackHandler extends Handler {
        WeakReference<RepairPasswordFragment> wrActivity;

        public BackHandler(RepairPasswordFragment activity) {
            wrActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RepairPasswordFragment activity = wrActivity.get();
            if (activity != null && msg.what == BACK_HANDLER_ID) {
                // popBackStack removes the top back-stack entry, returning to the screen shown
                // before it.
                activity.getFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Null until goBack runs; onDestroy checks for that before clearing it.
     */
    private Handler mBackHandler;

    /**
     * A fresh animation is loaded each time because hideLoading cancels the previous one and nulls
     * it.
     */
    private void showLoading() {
        mContent.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
        mRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
        mRotation.setRepeatCount(Animation.INFINITE);
        mCircle.startAnimation(mRotation);
    }

    private void hideLoading(){
        // The null check makes a second call harmless.
        if (mRotation != null) {
            mRotation.cancel();
            mRotation = null;
        }
        mProgress.setVisibility(View.GONE);
        mContent.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        if (mBackHandler != null) {
            // Removes a back message still queued, so popBackStack is not called once the fragment
            // is being destroyed.
            mBackHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
