/*
 * A screen that shows either a login form or the subscriber's data as nested lists, groups and
 * services, and lets the user run service commands. Each network request goes through the
 * LoaderManager: a request method fills a Bundle and restarts one of five loader ids,
 * onCreateLoader builds the loader and shows the spinner, and onLoadFinished sends the XML
 * response to a parse method and then destroys the loader. The parse methods store subscriber data
 * in static XCellApplication fields and redraw from them. The static mPosition stack records
 * drill-down so that back presses can redraw the previous level. _showAlertMessage is set before
 * requests the user starts and cleared after every result, so only those requests report failures.
 */
package com.evsario.xcell.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsario.odp.cabinet.AuthorizeRequestLoader;
import com.evsario.odp.cabinet.BaseCabinetLoader;
import com.evsario.odp.cabinet.Entry;
import com.evsario.odp.cabinet.EventLogLoader;
import com.evsario.odp.cabinet.ExecuteCommandLoader;
import com.evsario.odp.cabinet.ExecuteCommandTask;
import com.evsario.odp.cabinet.Group;
import com.evsario.odp.cabinet.InfoRequestLoader;
import com.evsario.odp.cabinet.Item;
import com.evsario.odp.cabinet.List;
import com.evsario.odp.cabinet.Lists;
import com.evsario.odp.cabinet.PasswordRequestLoader;
import com.evsario.odp.cabinet.Promo;
import com.evsario.odp.cabinet.Result;
import com.evsario.odp.cabinet.Service;
import com.evsario.odp.cabinet.ServiceLog;
import com.evsario.odp.cabinet.SubscriberData;
import com.evsario.odp.data.Storage;
import com.evsario.odp.log.LogDB;
import com.evsario.sa.ucell.R;
import com.evsario.ui.widget.ExecuteCommandDialog;
import com.evsario.ui.widget.OtpConfirmationDialog;
import com.evsario.ussdmenu.data.CardItem;
import com.evsario.xcell.NavigationController;
import com.evsario.xcell.SetupActivity;
import com.evsario.xcell.UIUtils;
import com.evsario.xcell.XCellApplication;

import java.io.ByteArrayInputStream;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This fragment implements personal cabinet.
 * Without stored credentials it shows the login form; otherwise it loads subscriber data and shows it as lists.
 * User can make drill down through lists and services, and can execute service commands.
 */
public class CabinetFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<String> {

    /**
     * Log tag: the fully qualified class name, used by every Log.d call in the parse methods.
     */
    public static final String TAG = CabinetFragment.class.getName();

    /**
     * Loader ids. Each id is the key given to restartLoader and also a case in both onCreateLoader
     * and onLoadFinished, so a new kind of request needs a case in all three places.
     */
    private static final int LOADER_REQUEST_PASSWORD    = 1;
    private static final int LOADER_REQUEST_DATA        = 2;
    private static final int LOADER_EXECUTE_COMMAND     = 3;
    private static final int LOADER_REQUEST_EVENT_LOG   = 4;
    private static final int LOADER_REQUEST_AUTHORIZE   = 5;

    /**
     * Bundle keys shared by the request methods that fill args and by onCreateLoader that reads
     * them; a key that was not put reads back as null, false or 0.
     */
    private static final String ARG_CTN             = "ctn";
    private static final String ARG_FORCE           = "force";
    private static final String ARG_COMMAND         = "cmd";
    private static final String ARG_DESC            = "desc";
    private static final String ARG_PASSWORD        = "pass";
    private static final String ARG_COUNT           = "count";
    private static final String ARG_SAVE_PASSWORD   = "save_pass";
    private static final String ARG_OTP             = "otp";

    private EditText mUsername;
    private EditText mPassword;

    /**
     * Panel holding the static title, the current title with its delimiter, and mContent; it is
     * swapped with mLoginForm by visibility.
     */
    private View mData;
    /**
     * Container that showList, showService and showServiceLog clear and refill; the item click
     * listener also appends rows to it directly when drilling down.
     */
    private LinearLayout mContent;
    private TextView mTitle;
    private ImageView mTitleDelimiter;

    /**
     * When checked, the password is saved together with the expiry timeout read from resources;
     * see the enter button and authorize.
     */
    private CheckBox mSavePassword;
    private Button mLogout;
    /**
     * Refresh button; besides user taps it is clicked programmatically after a successful service
     * command, which reloads the data with _showAlertMessage set.
     */
    private ImageButton mUpdate;
    private ImageView mCircle;
    /**
     * Toggles the password field between masked and plain text; its icon shows the action the next
     * tap will take.
     */
    private ImageButton mShowPassword;

    /**
     * mLoginForm, mData and mProgress act as three panels: showLoading, showLoginForm and
     * hideLoginForm each set the visibility of all of them.
     */
    private View mLoginForm;
    private View mProgress;

	/**
	 * Drill-down history. Being static, it is shared by every instance of this fragment and
	 * outlives the view. showData resets it to the base list alone, clicks push lists and
	 * services, and onBackPressed never pops below one entry.
	 */
	private static Stack<Item> mPosition = new Stack<Item>();

	/**
	 * Spinner animation. showLoading creates it and hideLoading cancels and nulls it, so a second
	 * hideLoading call does nothing.
	 */
	private Animation mRotation;

    /**
     * Non-null only while attached to a SetupActivity; in that case a successful data load or the
     * skip button hands control to onLoginComplete instead of showing the data here.
     */
    private SetupActivity mSetupActivity;

    //in some cases to inform the user
    private boolean _showAlertMessage = false;
    /**
     * Title of the event-log item last clicked; parseEventLog sends it with the log broadcast so
     * the receiving screen can use it.
     */
    private CharSequence _pressedTitle;
    /**
     * True while an ExecuteCommandDialog opened from a service row or switch is open or its result
     * message is still up; mSwitchChecked rejects new toggles while it is true.
     */
    private boolean  _serviceRequestIsRunning = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Wires every widget of the single layout that holds both the login form and the data panel,
	 * then picks the start state: with a stored login and password it requests data at once
	 * (onCreateLoader shows the spinner), otherwise it shows the login form.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_cabinet, container, false);

        // Installed on the whole tree so that touching anything other than a text field hides the
        // soft keyboard.
        setupOnTouchListener(root);

        mLoginForm = root.findViewById(R.id.login_form);
        mData = root.findViewById(R.id.data);
        mProgress = root.findViewById(R.id.progressBar);

        mCircle = (ImageView) root.findViewById(R.id.circle);
        // The animation is also rebuilt in showLoading, because hideLoading throws the previous
        // one away.
        mRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
        mRotation.setRepeatCount(Animation.INFINITE);

        // text1 holds a fixed heading; only text2 (mTitle) changes with the list being shown.
        final TextView staticTitle = (TextView) mData.findViewById(android.R.id.text1);
        staticTitle.setTypeface(Storage.getInstance().getNormalTypeface());

        mTitle = (TextView) mData.findViewById(android.R.id.text2);
        mTitle.setTypeface(Storage.getInstance().getNormalTypeface());

        mTitleDelimiter = (ImageView) mData.findViewById(android.R.id.icon);
        mContent = (LinearLayout) mData.findViewById(R.id.content);

        TextView info = (TextView) root.findViewById(R.id.info);
        info.setTypeface(Storage.getInstance().getNormalTypeface());
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegistrationInfoDialog();
            }
        });

        mUsername = (EditText) root.findViewById(R.id.username);
        mUsername.setTypeface(Storage.getInstance().getNormalTypeface());
        // Prefills the username with the stored msisdn so the user usually only types the
        // password.
        mUsername.setText(Storage.getInstance().getMsisdn());
        mUsername.setOnFocusChangeListener(editTextOnFocusChange);
        mPassword = (EditText) root.findViewById(R.id.password);
        mPassword.setTypeface(Storage.getInstance().getNormalTypeface());
        mPassword.setOnFocusChangeListener(editTextOnFocusChange);

        ImageButton usernameInfo = (ImageButton) root.findViewById(R.id.username_info);
        usernameInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUsernameInfoDialog();
            }
        });

        ImageButton passwordInfo = (ImageButton) root.findViewById(R.id.password_info);
        passwordInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPasswordInfoDialog();
            }
        });

        // requestPassword only acts when registration is not required, so in that mode this button
        // does nothing when tapped.
        Button getPassword = (Button) root.findViewById(R.id.get_password);
        // this button may be absent from the layout
        if(getPassword != null) {
            getPassword.setTypeface(Storage.getInstance().getNormalTypeface());
            getPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPassword();
                }
            });
        }

        mSavePassword = (CheckBox) root.findViewById(R.id.save_password);
        mSavePassword.setTypeface(Storage.getInstance().getNormalTypeface());

        Button enter = (Button) root.findViewById(R.id.enter);
        enter.setTypeface(Storage.getInstance().getNormalTypeface());
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty username or password just redisplays the login form. Otherwise
                // _showAlertMessage is raised so the coming result reports failures to the user.
                if (TextUtils.isEmpty(mUsername.getText()) || TextUtils.isEmpty(mPassword.getText())) {
                    showLoginForm();
                } else {
                    _showAlertMessage = true;
                    // When registration is required and not yet done, the login goes through the
                    // authorize loader with an empty one-time password; a code-16 reply then opens
                    // the OTP dialog, which calls authorize(String) again.
                    if(XCellApplication.isRequiredRegistration() && !XCellApplication.isAuthorized())
                    {
                        authorize(mUsername.getText().toString(), mPassword.getText().toString(), "", mSavePassword.isChecked());
                    }
                    else {
                        // stripSeparators drops spaces, dashes and other non-dialable characters,
                        // so "12 34-56" is stored as "123456".
                        Storage.getInstance().setLogin(PhoneNumberUtils.stripSeparators(mUsername.getText().toString()));
                        String res = getResources().getString(R.string.default_expire_password_timeout);
                        // The timeout is stored as a string resource and parsed here; a
                        // non-numeric value makes parseLong throw NumberFormatException.
                        long passwordExp = Long.parseLong(res);
                        // The checkbox state and expiry are stored first, then the password, which
                        // requestPersonalData also receives directly.
                        Storage.getInstance().savePassword(mSavePassword.isChecked(), passwordExp);
                        Storage.getInstance().setPassword(mPassword.getText().toString());
                        requestPersonalData(mPassword.getText().toString());
                    }
                }
            }
        });

        Button skip = (Button) root.findViewById(R.id.without_registration);

        // onAttach runs before onCreateView, so mSetupActivity is already known here; outside the
        // setup flow the skip button is hidden.
        if (mSetupActivity != null) {
            skip.setTypeface(Storage.getInstance().getNormalTypeface());
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Checked again at click time because onDetach may have cleared the field
                    // since the listener was set.
                    if(mSetupActivity != null)
                        mSetupActivity.onLoginComplete();
                }
            });
        }
        else
        {
            skip.setVisibility(View.GONE);
        }

        mShowPassword = (ImageButton) root.findViewById(R.id.show_password);
        mShowPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null transformation method means the password is currently shown in plain
                // text, so this tap masks it again, and vice versa.
                if(mPassword.getTransformationMethod() != null) {
                    mShowPassword.setImageResource(R.drawable.ic_hide_pass);
                    mPassword.setTransformationMethod(null);
                }
                else {
                    mShowPassword.setImageResource(R.drawable.ic_show_pass);
                    mPassword.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });

        mLogout = (Button) root.findViewById(R.id.logout);
        mLogout.setTypeface(Storage.getInstance().getNormalTypeface());
        // Logout asks for confirmation; only the positive button calls logout, while the negative
        // button and cancel just close the dialog.
        mLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.logout_text)
                        .setCancelable(true)

                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        })

                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logout();
                                dialog.dismiss();
                            }
                        })

                        .create()
                        .show();
            }
        });

        mUpdate = (ImageButton) root.findViewById(R.id.update);
        mUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _showAlertMessage = true;
                // Reloads with the stored password rather than the text field, which logout
                // empties.
                requestPersonalData(Storage.getInstance().getPassword());
            }
        });


        Button btnRegistration = (Button) root.findViewById(R.id.register);
        // this button may be absent from the layout
        if(btnRegistration != null) {
            btnRegistration.setTypeface(Storage.getInstance().getNormalTypeface());
            btnRegistration.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(NavigationController.ACTION_SHOW_REGISTRATION_FORM);
                    // Registration and password recovery are handled elsewhere; this fragment only
                    // broadcasts the request locally.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            });
        }

        Button btnRepairPassword = (Button) root.findViewById(R.id.get_code);
        // this button may be absent from the layout
        if(btnRepairPassword != null) {
            btnRepairPassword.setTypeface(Storage.getInstance().getNormalTypeface());
            btnRepairPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(NavigationController.ACTION_REPAIR_PASSWORD);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            });
        }

        // Start state: both a stored login and a stored password are needed to skip the form.
        // After logout the login remains but the password is "", so the form appears.
        String login = Storage.getInstance().getLogin();

        String password = Storage.getInstance().getPassword();

        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
            showLoginForm();
        } else {
            requestPersonalData(Storage.getInstance().getPassword());
        }

		return root;
	}

    /**
     * Recursively gives every view that is not an EditText a touch listener that hides the
     * keyboard. The listener returns false so the touch is not consumed and clicks and scrolling
     * still work. Each view can hold only one touch listener, so any listener set earlier on these
     * views is replaced.
     */
    @Override
    public void setupOnTouchListener(View view) {
        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        // Any exception is swallowed so a failure to hide the keyboard never
                        // breaks touch handling.
                        hideSoftKeyboard(getActivity());
                    } catch (Exception ex) {
                        //NOP
                    }
                    return false;
                }

            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            // Each child is handled by the same method, so nested layouts at any depth are
            // covered; ViewGroups themselves also get the listener.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupOnTouchListener(innerView);
            }
        }
    }

    /**
     * Methods to hide the soft keyboard
     */
    public static void hideSoftKeyboard(Activity activity) {

        if(activity != null) {
            try {
                InputMethodManager inputMethodManager = (InputMethodManager) activity
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);

                if (inputMethodManager != null && activity.getCurrentFocus() != null
                        && activity.getCurrentFocus().getWindowToken() != null)
                    inputMethodManager.hideSoftInputFromWindow(
                            activity.getCurrentFocus().getWindowToken(), 0);

            }
            catch ( Exception ex)
            {
                //NOP
            }

        }
    }

    /**
     * Hides the keyboard when a login field loses focus, complementing the touch listeners that
     * skip EditText views.
     */
    private View.OnFocusChangeListener editTextOnFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(!hasFocus)
                hideSoftKeyboard(getActivity());
        }
    };




    /**
     * Clears the password field, both static data fields and the stored password, and notifies
     * balance listeners so they drop the old data. The stored login is kept, so only the password
     * must be typed again.
     */
    private void logout() {
        mPassword.setText(null);
        XCellApplication.subscriberShortData = null;
        XCellApplication.subscriberData = null;
        Storage.getInstance().setPassword("");
        Storage.getInstance().notifyBalanceLoaded();
        showLoginForm();
    }

    /**
     * restartLoader drops any running data request with the same id, so the latest call wins.
     * ARG_FORCE is always true here. The login always comes from Storage, not the form.
     */
    private void requestPersonalData(String password) {
        Bundle args = new Bundle();
        args.putString(ARG_CTN, Storage.getInstance().getLogin());
        args.putString(ARG_PASSWORD, password);
        args.putBoolean(ARG_FORCE, true);
        getLoaderManager().restartLoader(LOADER_REQUEST_DATA, args, this);
    }

    /**
     * Stores the one-time password, the login taken from the username field with separators
     * stripped, the save-password choice with its expiry, and the password, then starts the
     * authorize loader. The loader gets the login parameter; both callers pass the username field
     * text.
     */
    private void authorize(String login, String password, String otp, boolean savePwd) {

        Storage.getInstance().setOneTimePassword(otp);
        Storage.getInstance().setLogin(PhoneNumberUtils.stripSeparators(mUsername.getText().toString()));
        String res = getResources().getString(R.string.default_expire_password_timeout);
        long passwordExp = Long.parseLong(res);
        Storage.getInstance().savePassword(savePwd, passwordExp);
        Storage.getInstance().setPassword(password);

        Bundle args = new Bundle();
        args.putString(ARG_CTN, login);
        args.putString(ARG_PASSWORD, password);
        args.putBoolean(ARG_SAVE_PASSWORD, savePwd);
        args.putString(ARG_OTP, otp);
        getLoaderManager().restartLoader(LOADER_REQUEST_AUTHORIZE, args, this);
    }


    //from confirmation dialog
    public void authorize(String otp) {
        // Re-runs authorization with the current form values plus the code the user entered.
        authorize(mUsername.getText().toString(), mPassword.getText().toString(),  otp, mSavePassword.isChecked());
    }

	/**
	 * Stores the cleaned username as the login before requesting, so the loader and later requests
	 * use the same value. When registration is required nothing happens and no feedback is shown.
	 */
	private void requestPassword() {
        if(!XCellApplication.isRequiredRegistration()) {
            Storage.getInstance().setLogin(PhoneNumberUtils.stripSeparators(mUsername.getText().toString()));
            Bundle args = new Bundle();
            args.putString(ARG_CTN, Storage.getInstance().getLogin());
            getLoaderManager().restartLoader(LOADER_REQUEST_PASSWORD, args, this);
        }
    }

    private void showPasswordInfoDialog() {
        showAlertDialog(R.string.password_info_message);
    }

    /**
     * Shared one-button message dialog used by the info buttons and by the pending-request warning
     * in mSwitchChecked.
     */
    private void showAlertDialog(int messageId)
    {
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
                })
                .create()
                .show();

    }

    private void showRegistrationInfoDialog() {

        showAlertDialog(R.string.registration_hint);


    }

    private void showUsernameInfoDialog() {

        showAlertDialog(R.string.username_info_message);

    }



	/*
	 * Before attaching to activity the fragment tries to get setup activity.
	 * If we get this activity, we treat this fragment as part of setup process.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

        if (activity instanceof SetupActivity) {
        	mSetupActivity = (SetupActivity) activity;
        }
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mSetupActivity = null;
	}

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        showLoading();

        BaseCabinetLoader loader = null;

        switch (id) {
            case LOADER_REQUEST_DATA:
                loader = new InfoRequestLoader(getActivity(), 
                		args.getString(ARG_CTN), args.getString(ARG_PASSWORD), args.getBoolean(ARG_FORCE));
                break;

            case LOADER_REQUEST_PASSWORD:
                loader = new PasswordRequestLoader(getActivity(), args.getString(ARG_CTN));
                break;

            case LOADER_EXECUTE_COMMAND:
                loader = new ExecuteCommandLoader(getActivity(),
                        args.getString(ARG_CTN), args.getString(ARG_PASSWORD),
                        args.getString(ARG_COMMAND), args.getString(ARG_DESC));
                break;

            case LOADER_REQUEST_EVENT_LOG:
                loader = new EventLogLoader(getActivity(),
                        args.getString(ARG_CTN), args.getString(ARG_PASSWORD),
                        args.getInt(ARG_COUNT));
                break;

            case LOADER_REQUEST_AUTHORIZE:
                loader = new AuthorizeRequestLoader(getActivity(), args.getString(ARG_CTN), args.getString(ARG_PASSWORD),
                        args.getString(ARG_OTP), args.getBoolean(ARG_SAVE_PASSWORD));
                break;

            default:
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        hideLoading();

        switch (loader.getId()) {
            case LOADER_REQUEST_DATA:
                parsePersonalData(data);
                getLoaderManager().destroyLoader(LOADER_REQUEST_DATA);
                break;

            case LOADER_REQUEST_PASSWORD:
                parsePasswordRequestResult(data);
                getLoaderManager().destroyLoader(LOADER_REQUEST_PASSWORD);
                break;

            case LOADER_EXECUTE_COMMAND:
                parseCommandData(data);
                getLoaderManager().destroyLoader(LOADER_EXECUTE_COMMAND);
                break;

            case LOADER_REQUEST_EVENT_LOG:
                parseEventLog(data);
                getLoaderManager().destroyLoader(LOADER_REQUEST_EVENT_LOG);
                break;

            case LOADER_REQUEST_AUTHORIZE:
                parseAuthorizeRequestResult(data);
                getLoaderManager().destroyLoader(LOADER_REQUEST_AUTHORIZE);
                break;

            default:
                break;
        }
        _showAlertMessage = false;
    }

    /**
     * Parses the response as SubscriberData and, when it has a service log, broadcasts it with the
     * clicked title. An empty or unparseable response redraws the top of mPosition in the data
     * panel and shows the not-sent message.
     */
    private void parseEventLog(String data) {
        Log.d(TAG, "Event log result\n" + data);

        getLoaderManager().destroyLoader(LOADER_REQUEST_EVENT_LOG);

        if (!TextUtils.isEmpty(data)) {
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                // getBytes uses the platform default charset; passing a null encoding lets the
                // parser choose one from the XML itself.
                parser.setInput(new ByteArrayInputStream(data.getBytes()), null);

                SubscriberData odp = new SubscriberData(parser);

                if (odp.serviceLog != null) {
                    Intent intent = new Intent(NavigationController.ACTION_EVENT_LOG);
                    intent.putExtra(NavigationController.EXTRA_SERVICE_LOG, odp.serviceLog);
                    intent.putExtra(NavigationController.EXTRA_MENU_ID, _pressedTitle);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                hideLoginForm();
                restoreContent();
                showRequestIsNotSent();
            }
        } else {
            hideLoginForm();
            restoreContent();
            showRequestIsNotSent();
        }
    }

    /**
     * The response is parsed as a single Service. Its operation result goes to showResult, which
     * also refreshes the data when the result code is 0.
     */
    private void parseCommandData(String data) {
        Log.d(TAG, "Command execution result\n" + data);

        getLoaderManager().destroyLoader(LOADER_EXECUTE_COMMAND);

        if (!TextUtils.isEmpty(data)) {
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(new ByteArrayInputStream(data.getBytes()), null);

                Service service = new Service(parser);

                if ((service.getOperation() != null) && (service.getOperation().getResult() != null)) {
                    showResult(service.getOperation().getResult());
                } else {
                    showRequestIsNotSent();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            // An empty response redraws the data panel before the message so the user is not left
            // looking at the spinner area.
            showData();
            showRequestIsNotSent();
        }
    }

    /**
     * Replaces the global subscriber data with the parsed response. On success it also sets the
     * short data from the subscriber list, then either finishes setup or shows the data and
     * notifies balance listeners. The previous object is kept so a failed background reload can
     * put it back.
     */
    private void parsePersonalData(String data) {
        Log.d(TAG, "Personal data\n" + data);

        if (!TextUtils.isEmpty(data)) {
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(new ByteArrayInputStream(data.getBytes()), null);
                SubscriberData previous = XCellApplication.subscriberData;
                XCellApplication.subscriberData = new SubscriberData(parser);
                if (XCellApplication.subscriberData.isSuccess()) {
                    XCellApplication.subscriberShortData = XCellApplication.subscriberData.lists.getList(Lists.LIST_SUBSCRIBER);

                    if (mSetupActivity != null) {
                        mSetupActivity.onLoginComplete();
                    } else {
                        showData();
                        Storage.getInstance().notifyBalanceLoaded();
                    }
                } else {
                    // The message is shown only when the request came from a user action. A
                    // background reload only reacts to error code 6, by clearing the data and
                    // returning to the login form; any other error keeps the previous data and
                    // shows it again.
                    if(_showAlertMessage) {
                        // clearSubscriberData followed by showData means showData finds no data
                        // and shows the login form; the message then explains why.
                        clearSubscriberData();
                        showData();
                        // Error code 6 gets the invalid-login message; any other error shows the
                        // message carried in the response's result.
                        if(XCellApplication.subscriberData.getErrorCode() == 6)
                            showAuthorizationFailureDialog();
                        else
                            showResult(XCellApplication.subscriberData.result.getResult());
                    }
                    else {
                        if(XCellApplication.subscriberData.getErrorCode() == 6) {
                            clearSubscriberData();
                            showLoginForm();
                        } else {
                            XCellApplication.subscriberData = previous;
                            showData();
                        }
                    }
                }
            } catch (Exception e) {
                // If the SubscriberData constructor throws, the global still holds the previous
                // object, so the background branch simply redraws it. A user-started request
                // instead clears the data, which makes showData show the login form.
                if(_showAlertMessage)
                {
                    clearSubscriberData();
                    showData();
                    e.printStackTrace();
                }
                else
                {
                    showData();
                }
            }
        } else if (_showAlertMessage) {
            showData();
            showRequestIsNotSent();
        }
        else
            showData();
    }

    /**
     * Drops both data fields and notifies balance listeners, so any view built from the data can
     * clear itself.
     */
    private void clearSubscriberData()
    {
        XCellApplication.subscriberData = null;
        XCellApplication.subscriberShortData = null;
        Storage.getInstance().notifyBalanceLoaded();
    }

    /**
     * success stays false for an empty or unparseable response, so those cases get the error
     * dialog. A subscriber number in the response replaces the username field.
     */
    private void parsePasswordRequestResult(String data) {
        Log.d(TAG, "Password request\n" + data);

        boolean success = false;

        if (!TextUtils.isEmpty(data)) {
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(new ByteArrayInputStream(data.getBytes()), null);

                SubscriberData subscriberData = new SubscriberData(parser);

                success = subscriberData.isSuccess();

                if (subscriberData.ctn != null) {
                    mUsername.setText(subscriberData.ctn.getValue());
                }

            } catch (Exception e) {e.printStackTrace();}
        }

        // A null activity means the fragment is no longer attached; the dialog needs it as
        // context, so nothing is shown.
        if( getActivity() != null ) {
            showPasswordRequestDialog(success);
            showLoginForm();
        }
    }

    /**
     * On success it marks the app authorized, takes the short data from the response, copies it
     * into the full data's subscriber list when full data is loaded, then requests full data with
     * the form password. Error code 16 opens the OTP dialog with this fragment as its callback,
     * plus the server message. Any other error with a description shows it and the form. All
     * remaining failures show the form and a generic message.
     */
    private void parseAuthorizeRequestResult(String data) {
        Log.d(TAG, "Password request\n" + data);

        if (!TextUtils.isEmpty(data)) {
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(new ByteArrayInputStream(data.getBytes()), null);

                SubscriberData subscriberData = new SubscriberData(parser);

                boolean success = subscriberData.isSuccess();

                if (success) {
                    XCellApplication.setAuthorized(true);
                    //обновление shortsubscriber
                    XCellApplication.subscriberShortData = subscriberData.lists.getList(Lists.LIST_SUBSCRIBER);
                    //и добавление в список subscriberLista
                    if (XCellApplication.subscriberData != null && XCellApplication.subscriberData.isSuccess())
                        XCellApplication.subscriberData.lists.setList(Lists.LIST_SUBSCRIBER, XCellApplication.subscriberShortData);
                    // The password comes from the form, the same value authorize just stored.
                    requestPersonalData(mPassword.getText().toString());

                    Storage.getInstance().notifyBalanceLoaded();

                } else {
                    if (subscriberData.error != null && subscriberData.error.getCode() == 16) {
                        OtpConfirmationDialog confirmationDialog = new OtpConfirmationDialog(getActivity(), this);
                        confirmationDialog.show();
                        UIUtils.showMessage(getActivity(), subscriberData.error.getErrorDescription().toString());
                    } else if (subscriberData.error != null && !TextUtils.isEmpty(subscriberData.error.getErrorDescription())){
                        UIUtils.showMessage(getActivity(), subscriberData.error.getErrorDescription().toString());
                        showLoginForm();
                    } else {
                        showLoginForm();
                        showRequestIsNotSent();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                showLoginForm();
                UIUtils.showMessage(getActivity(), getString(R.string.service_is_not_available));
            }
        } else {
            showLoginForm();
            showRequestIsNotSent();
        }
    }

    /**
     * Always shows the result message; a code of 0 also reloads the personal data with the stored
     * password, so a successful operation is reflected at once.
     */
    private void showResult(Result result) {
        String message = result.getMessage();
        UIUtils.showMessage(getActivity(), message);
        if(result.getCode() == 0)
        {
            requestPersonalData(Storage.getInstance().getPassword());
        }
    }

    private void showAuthorizationFailureDialog() {
        UIUtils.showMessage(getActivity(), R.string.dialog_invalid_login);
    }

    private void showRequestIsNotSent() {
        UIUtils.showMessage(getActivity(), R.string.dialog_request_is_not_sent);
    }

    private void showPasswordRequestDialog(boolean success) {
        new AlertDialog.Builder(getActivity())
                .setMessage(success? R.string.password_request_result_success : 
                	R.string.password_request_result_error)
                            
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                
                .create()
                .show();
    }

    /**
     * Sends the item title and the description text taken from the same list to the detalization
     * screen.
     */
    private void showDetalizationFragment(CharSequence title, CharSequence description) {
        Intent intent = new Intent(NavigationController.ACTION_EVENT_BALANCE_DETALIZATION);
        intent.putExtra(NavigationController.EXTRA_MENU_ID, title);
        intent.putExtra(NavigationController.EXTRA_DESCRIPTION, description);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

	@Override
	public void onLoaderReset(Loader<String> loader) { }

	/**
	 * Only stops the spinner; each caller decides which panel to make visible next.
	 */
	private void hideLoading() {
        if (mRotation != null) {
        	mRotation.cancel();
        	mRotation = null;
        }
        mProgress.setVisibility(View.GONE);
	}

	/**
	 * Hides both panels and starts a new spinner animation. A new one is loaded each time because
	 * hideLoading nulls the previous one.
	 */
	private void showLoading() {
		mLoginForm.setVisibility(View.INVISIBLE);
		mData.setVisibility(View.INVISIBLE);
		mProgress.setVisibility(View.VISIBLE);
        mRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
        mRotation.setRepeatCount(Animation.INFINITE);
    	mCircle.startAnimation(mRotation);
	}

	/**
	 * Shows the form and hides the data panel and spinner.
	 */
	private void showLoginForm() {
		mLoginForm.setVisibility(View.VISIBLE);
		mData.setVisibility(View.INVISIBLE);
		hideLoading();
	}

	/**
	 * Despite the name this also makes the data panel visible and stops the spinner.
	 */
	private void hideLoginForm() {
		mLoginForm.setVisibility(View.INVISIBLE);
		mData.setVisibility(View.VISIBLE);
		hideLoading();
	}

    /**
     * Draws the base list and resets mPosition to that list alone, so back navigation starts over.
     * Without successful data it falls back to the login form.
     */
    private void showData() {
        hideLoginForm();

        if ((XCellApplication.subscriberData != null) && XCellApplication.subscriberData.isSuccess()) {
            List list = XCellApplication.subscriberData.lists.getList(Lists.LIST_BASE);

            mPosition.clear();
            mPosition.push(list);
            showList(list);
        } else {
            showLoginForm();
        }
    }

    private void showList(List list) {
        showList(list, true);
    }

    /**
     * Fills mContent, clearing it first when asked.
     */
    private void showList(List list, boolean clearBeforeFill) {
        showList(list, clearBeforeFill, mContent);
    }

    /**
     * Fills viewGroup from the list. Null arguments throw. The base list is logged with an empty
     * path, other lists with their own path. The parent is scrolled to the top, falling back to
     * the group itself when it has no parent. Groups, promos and services each get their own row
     * builder; any other item becomes a plain row handled by mItemClickListener.
     */
    private void showList(List list, boolean clearBeforeFill, ViewGroup viewGroup) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }

        if (viewGroup == null) {
            throw new IllegalArgumentException("view group cannot be null");
        }

        if (clearBeforeFill) {
            viewGroup.removeAllViews();
        }
        if(TextUtils.equals(list.getId(), Lists.LIST_BASE))
            LogDB.cabinetView("");
        else
            LogDB.cabinetView(list.getGAPath());
        View parent = (View)viewGroup.getParent();
        if(parent == null)
            parent = viewGroup;
        parent.scrollTo(0, 0);

        updateTitle(list);

        for (int i = 0; i < list.getCount(); i++) {
            Item item = list.getItem(i);

            if(item instanceof Group)
                addGroup(viewGroup, (Group)item);
            else if(item instanceof Promo)
                UIUtils.addPromo(viewGroup, (Promo)item, getActivity().getLayoutInflater());
            else if(item instanceof Service)
                addService(viewGroup, (Service)item);
            else
                UIUtils.addItem(viewGroup, item, getActivity().getLayoutInflater(), mItemClickListener);
        }
    }

    /**
     * Same rendering as showList, but always into mContent, always clearing first, and logging the
     * service's path.
     */
    private void showService(Service service) {
        mContent.removeAllViews();
        LogDB.cabinetView(service.getGAPath());

        View parent = (View)mContent.getParent();
        parent.scrollTo(0, 0);
        
        updateTitle(service);

        for (int i = 0; i < service.getCount(); i++) {
            Item item = service.getItem(i);

            if(item instanceof Group) {
                addGroup(mContent, (Group) item);
            }
            else if(item instanceof Promo) {
                UIUtils.addPromo(mContent, (Promo) item, getActivity().getLayoutInflater());
            }
            else if (item instanceof Service) {
                addService(mContent, (Service) item);
            } else {
                UIUtils.addItem(mContent, item, getActivity().getLayoutInflater(), mItemClickListener);
            }
        }
    }
    
    /**
     * The base list has no title bar; every other list or service shows its title with the
     * delimiter.
     */
    private void updateTitle(Item item) {
        if (Lists.LIST_BASE.equals(item.getId())) {
            mTitle.setVisibility(View.GONE);
            mTitleDelimiter.setVisibility(View.GONE);
        } else {
            mTitleDelimiter.setVisibility(View.VISIBLE);
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(item.getTitle());
        }
    }

    /**
     * Requests the event log with the stored credentials, limited to 10 entries; the result
     * arrives in parseEventLog.
     */
    private void requestEventLog() {
        Bundle args = new Bundle();
        args.putString(ARG_CTN, Storage.getInstance().getLogin());
        args.putString(ARG_PASSWORD, Storage.getInstance().getPassword());
        args.putInt(ARG_COUNT, 10);

        getLoaderManager().restartLoader(LOADER_REQUEST_EVENT_LOG, args, this);
    }

    /**
     * Broadcasts the e-mail settings request; an empty address is passed when none is known.
     */
    private void showEmailSettingsFragment(String title, String email)
    {
        Intent intent = new Intent(NavigationController.ACTION_SHOW_CHANGE_EMAIL);
        intent.putExtra(NavigationController.EXTRA_TITLE, title);
        intent.putExtra(NavigationController.EXTRA_DESCRIPTION, email);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void showLkAccessSettingsFragment(String title)
    {
        Intent intent = new Intent(NavigationController.ACTION_SHOW_LK_ACCESS_SETTINGS);
        intent.putExtra(NavigationController.EXTRA_TITLE, title);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Handles taps on plain item rows, whose view tag holds the Item. Items without an id do
     * nothing. Special ids (event log, detalization, password, e-mail, flags) are handled first
     * and each returns. Any other id drills down, but only when data is loaded. On the base level
     * the list with that id replaces the content and is pushed. Deeper, the item opens its card
     * screen instead. For example, with mPosition holding only the base list, a tap pushes the
     * chosen list (size 2), and a tap inside that list then opens a card.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Item item = (Item)v.getTag();
            final CharSequence listId = item.getId();

            if (TextUtils.isEmpty(listId))
                return;

            if (Item.ITEM_EVENT_LOG.equalsIgnoreCase(listId.toString()))
            {
                _pressedTitle = item.getTitle();
                requestEventLog();
                return;
            }
            // detalization is sent by e-mail, so ask for an address first if there is none
            if (Item.ITEM_SERVICE_LOG.equalsIgnoreCase(listId.toString()))
            {
                // Detalization needs an e-mail address, so without one the e-mail settings screen
                // opens first.
                if(TextUtils.isEmpty(XCellApplication.subscriberShortData.email))
                    showEmailSettingsFragment(item.getTitle().toString(), "");
                else
                {
                    final CharSequence title = item.getTitle();
                    List list = (List)item.getParent();
                    // The description is the title of the ITEM_SERVICE_LOG_MESSAGE item in the
                    // same parent list as the tapped item.
                    final Item descriptionItem = list.getItemByItemId(Item.ITEM_SERVICE_LOG_MESSAGE);
                    CharSequence description =  descriptionItem.getTitle();
                    showDetalizationFragment(title, description);
                }
                return;
            }

            if (Item.ITEM_CHANGE_PASSWORD.equalsIgnoreCase(listId.toString())) {
                Intent intent = new Intent(NavigationController.ACTION_SHOW_CHANGE_PASSWORD);
                intent.putExtra(NavigationController.EXTRA_TITLE, item.getTitle().toString());
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                return;
            }

            if (Item.ITEM_EMAIL_SETTINGS.equalsIgnoreCase(listId.toString()))
            {
                // When no short data is loaded an empty address is passed.
                String email = "";
                if(XCellApplication.subscriberShortData != null)
                    email = XCellApplication.subscriberShortData.email.toString();
                showEmailSettingsFragment(item.getTitle().toString(), email);
                return;
            }

            if (Item.ITEM_SET_FLAGS.equalsIgnoreCase(listId.toString())) {
                showLkAccessSettingsFragment(item.getTitle().toString());
                return;
            }

            if ((XCellApplication.subscriberData != null) && (XCellApplication.subscriberData.lists != null)) {

                // The card is looked up by the item's service id, passed as both arguments.
                final CardItem card = Storage.getInstance().getOperator().findByService(item.getServId(), item.getServId());
                // Below the base list a tap never drills further; it opens the card screen or
                // shows the not-found message.
                if(mPosition.size() > 1) {
                    if (card != null) {
                        Intent intent = new Intent(NavigationController.ACTION_SHOW_ITEM);
                        intent.putExtra(NavigationController.EXTRA_MENU_ID, card.getId());
                        intent.putExtra(NavigationController.EXTRA_HTTPAPI, true);
                        intent.putExtra(NavigationController.EXTRA_CURRENT_TP, (item.getId() != null && item.getId().equals(Lists.LIST_CURRENT_TP)));
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                    else
                        UIUtils.showMessage(getActivity(), R.string.not_found_tariff_message);
                }
                else {
                    mContent.removeAllViews();

                    List list = XCellApplication.subscriberData.lists.getList(listId.toString());
                    // The current-tariff list is first drawn into this detached layout so its rows
                    // can be counted before deciding what to show.
                    ViewGroup viewGroup = new LinearLayout(getActivity());//для проверки добавлений элементов и если card null показать сижнал сообщения
                    if (listId.toString().contentEquals(Lists.LIST_CURRENT_TP)) {

                        if (list != null) {
                            showList(list, false, viewGroup);
                        }

                        // Without a card a not-found note goes into mContent first; the list rows
                        // are moved in below it.
                        if (card == null) {
                            TextView txtCardNotFound = new TextView(getActivity());
                            txtCardNotFound.setText(R.string.not_found_tariff_message);
                            int margin = (int) getResources().getDimension(com.evsario.odp.data.R.dimen.margin);
                            txtCardNotFound.setPadding(margin, margin, margin, margin);
                            txtCardNotFound.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
                            txtCardNotFound.setTypeface(Storage.getInstance().getNormalTypeface());
                            txtCardNotFound.setTextColor(getResources().getColor(R.color.details_description_text_color));
                            mContent.addView(txtCardNotFound);
                        } else if (viewGroup.getChildCount() <= 0) {
                                Intent intent = new Intent(NavigationController.ACTION_SHOW_ITEM);
                                intent.putExtra(NavigationController.EXTRA_MENU_ID, card.getId());
                                intent.putExtra(NavigationController.EXTRA_HTTPAPI, true);
                                intent.putExtra(NavigationController.EXTRA_CURRENT_TP, (item.getId() != null && item.getId().equals(Lists.LIST_CURRENT_TP)));
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            return;
                        } else {//add ссылка тариф
                            // Otherwise the tapped item is added again as the first row, linking
                            // to the tariff card, with this listener.
                            UIUtils.addItem(mContent, item, getActivity().getLayoutInflater(), this);
                        }

                        mPosition.push(list);

                        if (viewGroup.getChildCount() > 0) {
                            // Each removal shifts the remaining children down, so index 0 is
                            // always taken. Removing first is required because addView throws
                            // IllegalStateException for a view that still has a parent.
                            while (viewGroup.getChildCount() > 0) {
                                View view = viewGroup.getChildAt(0);
                                viewGroup.removeView(view);
                                mContent.addView(view);
                            }

                        }
                    } else {
                        // Non-tariff lists are appended to the already cleared content. The list
                        // is pushed even when no list with that id exists.
                        mPosition.push(list);
                        if (list != null) {
                            showList(list, false, mContent);
                        }
                    }

                }
			}
        }
    };

    /**
     * Builds a group from cabinet_group. A title click listener is set only when the group can
     * collapse and has items. closeGroup sets the start state (closed only for EXPANDABLE_CLOSE)
     * and the title colours. Items go into the custom container; nested groups are not expanded
     * here.
     */
    private void addGroup(ViewGroup parent, Group group) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.cabinet_group, parent, false);

        final TextView title = (TextView)view.findViewById(android.R.id.title);
        title.setTypeface(Storage.getInstance().getNormalTypeface());
        title.setText(group.getTitle());
        if(group.getExpandable() != Group.EXPANDABLE_ALWAYS_OPEN) {
            if(group.getCount() > 0)
                title.setOnClickListener(groupTitleClickListener);
            closeGroup(title, group.getExpandable() == Group.EXPANDABLE_CLOSE, group.getCount() > 0);
        }
        final ViewGroup content = (ViewGroup)view.findViewById(android.R.id.custom);

        for(int i=0; i < group.getCount(); i++){
            Item item = group.getItem(i);

            if (item instanceof Service){
                addService(content, (Service)item);
            }
            else if (item instanceof Promo) {
                UIUtils.addPromo(content, (Promo) item, getActivity().getLayoutInflater());
            }
            else {
                UIUtils.addItem(content, item, getActivity().getLayoutInflater(), mItemClickListener);
            }
        }
        parent.addView(view);
    }

    /**
     * Static so it can be shared across rows. The tag that closeGroup stores is true while the
     * group is open. A tap on an open group (tag true) closes it, and the next tap (tag false)
     * opens it. A missing tag means close.
     */
    private static View.OnClickListener groupTitleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean close = true;
            if (v.getTag() != null) {
                close = (Boolean) v.getTag();
            }
            CabinetFragment.closeGroup(v, close, true);
        }
    };

    /**
     * Services with child items become drill-down rows; others become simple rows with the click
     * and switch listeners.
     */
    private void addService(ViewGroup parent, Service service){
        if (service.getCount() > 0) {
            addExtendedService(parent, service);
        }
        else {
            UIUtils.addSimpleService(parent, getActivity().getLayoutInflater(), service, mServiceClickListener, mSwitchChecked);
        }
    }

    /**
     * Running shows the refresh icon; finishing puts back the spinner image and hides the view.
     */
    private void setServiceItemRunStatus(ImageButton imageView, boolean isRunning) {
        if(isRunning) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.refresh));
            imageView.setVisibility(View.VISIBLE);
        }
        else {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.spinner_01));
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a service command with the stored credentials through LOADER_EXECUTE_COMMAND; the
     * result is handled by parseCommandData.
     */
    private void executeCommand(Service service) {
        Bundle args = new Bundle();
        args.putString(ARG_CTN, Storage.getInstance().getLogin());
        args.putString(ARG_PASSWORD, Storage.getInstance().getPassword());
        args.putString(ARG_COMMAND, service.getCmd().toString());
        args.putString(ARG_DESC, service.getDesc());
        getLoaderManager().restartLoader(LOADER_EXECUTE_COMMAND, args, this);
    }

    /**
     * Taps on simple service rows. A command title starting with "icon_" runs the command through
     * ExecuteCommandDialog and shows the row's refresh icon meanwhile. Any other service opens its
     * card screen, or does nothing when no card matches.
     */
    private View.OnClickListener mServiceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            final Service service = (Service)v.getTag();
            if(service != null) {
                if(!TextUtils.isEmpty(service.getCmdTitle()) && service.getCmdTitle().toString().startsWith("icon_")) {
                    // The icon sits in the same row as the tapped view, so it is looked up from
                    // that view's parent.
                    final ImageButton btnRefresh = (ImageButton)((View) v.getParent()).findViewById(android.R.id.icon1);
                    setServiceItemRunStatus(btnRefresh, true);
                    _serviceRequestIsRunning = true;
                    final ExecuteCommandDialog executeCommandDialog  = new ExecuteCommandDialog(getActivity());
                    executeCommandDialog.setService(service);

                    executeCommandDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // dialog closed without confirming
                            if(!executeCommandDialog.getIsAcceptButtonClicked()) {

                                // Closing without confirming means no command ran, so the running
                                // state is cleared at once; otherwise it is cleared when the
                                // result message is closed.
                                btnRefresh.setVisibility(View.GONE);
                                _serviceRequestIsRunning = false;
                            }
                        }
                    });

                    executeCommandDialog.setEndListener(new ExecuteCommandTask.onEndListener() {
                        @Override
                        public void onEnd(final boolean success, String message) {
                            // Показать сообщение и после ок сделать refresh
                            new AlertDialog.Builder(getActivity())
                                .setMessage(message)

                                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    // Both the OK button and cancelling clear the running state; a
                                    // success also refreshes the data through the update button.
                                    _serviceRequestIsRunning = false;
                                        btnRefresh.setVisibility(View.GONE);
                                        if(success)
                                        {
                                            dialog.dismiss();
                                            mUpdate.performClick();
                                        }

                                    }
                                })
                                .setCancelable(true)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        _serviceRequestIsRunning = false;
                                        btnRefresh.setVisibility(View.GONE);
                                        if(success)
                                        {
                                            dialog.dismiss();
                                            mUpdate.performClick();
                                        }
                                    }
                                })

                                .create()
                                .show();
                        }
                    });

                    executeCommandDialog.show();
                }
                else {
                    //Открыть новый фрагмент
                    CardItem card = Storage.getInstance().getOperator().findByService(service.getServId(), service.getServId());
                    if (card != null) {
                        Intent intent = new Intent(NavigationController.ACTION_SHOW_ITEM);
                        intent.putExtra(NavigationController.EXTRA_MENU_ID, card.getId());
                        intent.putExtra(NavigationController.EXTRA_HTTPAPI, true);
                        intent.putExtra(NavigationController.EXTRA_SERVICE, service);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                }
            }

        }
    };
    /**
     * Switch rows. While another command is pending the toggle is undone with a warning. Otherwise
     * the command runs through ExecuteCommandDialog, and the switch is put back if the user backs
     * out or the command fails. The listener is detached around every programmatic setChecked so
     * the revert does not call this method again. For example, turning a switch on while pending
     * calls setChecked(false) silently.
     */
    private CompoundButton.OnCheckedChangeListener mSwitchChecked = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            if(_serviceRequestIsRunning)
            {
                showAlertDialog(R.string.pending_request_text);
                //ручная установка назад
                buttonView.setOnCheckedChangeListener(null);
                buttonView.setChecked(!isChecked);
                buttonView.setOnCheckedChangeListener(mSwitchChecked);
            }
            else {
                final Service service = (Service)buttonView.getTag();
                // A service without a command does nothing, and the switch keeps its new state.
                if(service !=  null && !TextUtils.isEmpty(service.getCmd())) {
                    final ImageButton btnRefresh = (ImageButton)((View) buttonView.getParent()).findViewById(android.R.id.icon1);
                    setServiceItemRunStatus(btnRefresh, true);
                    // The switch is hidden and the refresh icon shown until the dialog is
                    // dismissed without confirming, or until the result message is acknowledged.
                    // Every one of those paths restores the switch's visibility and clears
                    // _serviceRequestIsRunning.
                    buttonView.setVisibility(View.GONE);
                    _serviceRequestIsRunning = true;
                    final ExecuteCommandDialog executeCommandDialog  = new ExecuteCommandDialog(getActivity());
                    executeCommandDialog.setService(service);
                    executeCommandDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // dialog closed without confirming
                            if(!executeCommandDialog.getIsAcceptButtonClicked()) {
                                //ручная установка назад
                                _serviceRequestIsRunning = false;
                                buttonView.setOnCheckedChangeListener(null);
                                // Undo the toggle, since no command was sent.
                                buttonView.setChecked(!isChecked);
                                buttonView.setOnCheckedChangeListener(mSwitchChecked);
                                buttonView.setVisibility(View.VISIBLE);
                                btnRefresh.setVisibility(View.GONE);
                            }
                        }
                    });

                    executeCommandDialog.setEndListener(new ExecuteCommandTask.onEndListener() {
                        @Override
                        public void onEnd(final boolean success, String message) {
                            //Показать сообщение и после ок сделать refresh

                            new AlertDialog.Builder(getActivity())
                                .setMessage(message)

                                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        _serviceRequestIsRunning = false;
                                        buttonView.setVisibility(View.VISIBLE);
                                        btnRefresh.setVisibility(View.GONE);
                                        if(success)
                                        {
                                            dialog.dismiss();
                                            // A successful command reloads the data, which redraws
                                            // the switches from the server state.
                                            mUpdate.performClick();
                                        }
                                        else
                                        {
                                            // On failure the switch returns to the state it had
                                            // before the tap.
                                            buttonView.setOnCheckedChangeListener(null);
                                            buttonView.setChecked(!isChecked);
                                            buttonView.setOnCheckedChangeListener(mSwitchChecked);
                                        }
                                    }
                                })
                                .setCancelable(true)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        _serviceRequestIsRunning = false;
                                        buttonView.setVisibility(View.VISIBLE);
                                        btnRefresh.setVisibility(View.GONE);
                                        if(success)
                                        {
                                            dialog.dismiss();
                                            mUpdate.performClick();
                                        }
                                        else
                                        {
                                            buttonView.setOnCheckedChangeListener(null);
                                            buttonView.setChecked(!isChecked);
                                            buttonView.setOnCheckedChangeListener(mSwitchChecked);
                                        }
                                    }
                                })

                                .create()
                                .show();
                        }
                    });

                    executeCommandDialog.show();
                }
            }
        }
    };


    /**
     * Builds a drill-down row for a service with child items. The arrow is put on the right and
     * bounds are set first, because setCompoundDrawables needs drawables with bounds. Tapping
     * pushes the service onto mPosition and draws its items.
     */
    private void addExtendedService(ViewGroup parent, final Service service) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.cabinet_item, parent,
        		false);

        TextView tv = (TextView)view.findViewById(android.R.id.title);
        tv.setTypeface(Storage.getInstance().getNormalTypeface());
        tv.setText(service.getTitle());

        Drawable arrow = getResources().getDrawable(R.drawable.ic_right_arrow);
        arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
        Drawable[] d = tv.getCompoundDrawables();
        tv.setCompoundDrawables(d[0], d[1], arrow, d[3]);

        tv.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mPosition.push(service);
                showService(service);
            }
        });
        parent.addView(view);
    }


	@Override
	public boolean isBackAllowed() {
		return true;
	}

	@Override
	public boolean onBackPressed() {
		if (mPosition.size() > 1) {
			mPosition.pop();
			
			restoreContent();
            return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Redraws the top of mPosition by its type; it expects at least one entry. A list is drawn
	 * through showList, which clears the content first.
	 */
	private void restoreContent() {
		Item item = mPosition.peek();
		
		if (item instanceof List) {
			showList((List)item);
		} else if (item instanceof Service) {
			showService((Service)item);
		} else if (item instanceof ServiceLog) {
			showServiceLog((ServiceLog)item);
		}
	}

    /**
     * Static so the shared title listener can call it. Every sibling after the first child of the
     * title's parent is hidden or shown, so the title must be the first child. The tag is set to
     * true when the group is left open. Groups with items get inverted colours and an open or
     * close icon.
     */
    public static void closeGroup(View v, boolean close, boolean hasChildItems) {
        ViewGroup parent = (ViewGroup)v.getParent();

        final TextView tv = (TextView)v;
        if (parent != null) {
            int childCount = parent.getChildCount();
            
            for (int i = 1; i < childCount; i++) {
                parent.getChildAt(i).setVisibility(close? View.GONE : View.VISIBLE);
            }

            if(hasChildItems)
            {
                tv.setTextColor(v.getResources().getColor(R.color.white));
                tv.setBackgroundColor(v.getResources().getColor(R.color.violent));
            }
            else
            {
                tv.setTextColor(v.getResources().getColor(R.color.violent));
                tv.setBackgroundColor(v.getResources().getColor(R.color.white));
            }
        }

        tv.setTag(!close);
        if(hasChildItems) {
            Drawable[] d = ((TextView) v).getCompoundDrawables();
            d[2] = v.getContext().getResources().getDrawable(close ? R.drawable.ic_open : R.drawable.ic_close);
            d[2].setBounds(0, 0, d[2].getIntrinsicWidth(), d[2].getIntrinsicHeight());
            tv.setCompoundDrawables(d[0], d[1], d[2], d[3]);
        }
    }

	/**
	 * Draws each log entry from cabinet_entry with its date, command, description and result. The
	 * title is left unchanged.
	 */
	private void showServiceLog(ServiceLog log) {
		hideLoginForm();
		mContent.removeAllViews();

        View parent = (View)mContent.getParent();
        parent.scrollTo(0, 0);
        
		for (int i = 0; i < log.getCount(); i++) {
			Entry item = log.getItem(i);

			View view = getActivity().getLayoutInflater().inflate(R.layout.cabinet_entry,
					mContent, false);

			TextView tv = (TextView)view.findViewById(android.R.id.text1);
			tv.setTypeface(Storage.getInstance().getNormalTypeface());
			tv.setText(item.date);

			tv = (TextView)view.findViewById(android.R.id.text2);
			tv.setTypeface(Storage.getInstance().getNormalTypeface());
			tv.setText(item.command);

			tv = (TextView)view.findViewById(android.R.id.title);
			tv.setTypeface(Storage.getInstance().getNormalTypeface());
			tv.setText(item.description);

			TextView status = (TextView)view.findViewById(android.R.id.custom);
			status.setTypeface(Storage.getInstance().getNormalTypeface());
			status.setText(item.result);

			mContent.addView(view);
		}
	}
}
