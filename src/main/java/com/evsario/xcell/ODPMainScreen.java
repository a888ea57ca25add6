/*
 * Hosts the main screen. It shows a fragment area, a slide-in navigation list and a search panel,
 * and keeps subscriber account data up to date through loaders. The action-bar buttons and list
 * clicks are turned into local broadcasts that the NavigationController handles while the activity
 * is resumed. Results from the authorize, balance and info loaders are parsed as XML into
 * SubscriberData, stored in XCellApplication, and then the navigation items are reloaded. The sync
 * status and the sync-complete and balance-loaded broadcasts are watched only between onResume and
 * onPause, and they drive the refresh indicators.
 */
package com.evsario.xcell;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.evsario.C;
import com.evsario.odp.cabinet.AuthorizeRequestLoader;
import com.evsario.odp.cabinet.BalanceRequestLoader;
import com.evsario.odp.cabinet.BaseCabinetLoader;
import com.evsario.odp.cabinet.CTN;
import com.evsario.odp.cabinet.InfoRequestLoader;
import com.evsario.odp.cabinet.Lists;
import com.evsario.odp.cabinet.SubscriberData;
import com.evsario.odp.data.Storage;
import com.evsario.odp.log.LogDB;
import com.evsario.odp.sync.SyncAdapter;
import com.evsario.sa.ucell.R;
import com.evsario.ussdmenu.data.CardItem;
import com.evsario.ussdmenu.data.FieldItem;
import com.evsario.ussdmenu.data.StaticMenuItem;
import com.evsario.util.L;
import com.evsario.xcell.fragments.BaseFragment;
import com.evsario.xcell.fragments.HomeFragment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ODPMainScreen extends FragmentActivity implements LoaderManager.LoaderCallbacks<String> {
	private static final String TAG = ODPMainScreen.class.getSimpleName();
	/**
	 * Request code for the contact picker; onActivityResult uses it to tell the picked contact
	 * apart from the setup wizard result.
	 */
	public static final int ACTIVITY_CONTACT = 1003;
	private static final int ACTIVITY_WIZARD = 1001;
	private ImageButton mHome;
	private ImageButton mMenu;
	private ImageButton mSearch;
	private View mSearchHolder;
	private EditText mSearchString;
	private Button mStartSearch;
	private NavigationAdapter mNavigationAdapter;
	private SearchAdapter mSearchAdapter;
	private View mNavigationHolder;
	private RecyclerView mNavigation;
	private RecyclerView mSearchResult;
	private NavigationController mNavigationController;
	/**
	 * Reports whether a sync is active so the spinners can be shown; it is registered in onResume
	 * and removed in onPause.
	 */
	private StatusObserver mSyncStatusObserver = new StatusObserver();
	private SwipeRefreshLayout mRefresh;
	/**
	 * Handle returned by ContentResolver.addStatusChangeListener, which onPause needs in order to
	 * detach the observer.
	 */
	private Object mContentProviderHandler;
	/**
	 * Loader ids that are routed to this activity's own callbacks; the info request uses id 10
	 * with the separate dataLoader callbacks.
	 */
	private final int LOADER_REQUEST_AUTHORIZE = 0;
	private final int LOADER_REQUEST_BALANCE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_odpmain_screen);
		mHome = (ImageButton) findViewById(R.id.ab_home);
		// Home closes whichever panel is open, resets its button state and then asks the
		// NavigationController to go to the home item.
		mHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mMenu.isSelected()) {
					hideNavigation();
					mMenu.setSelected(false);
				}
				if(mSearch.isSelected()) {
					hideSearch();
					mSearch.setSelected(false);
				}
				LocalBroadcastManager.getInstance(ODPMainScreen.this).sendBroadcast(new Intent(NavigationController.ACTION_HOME));
			}
		});
		mMenu = (ImageButton) findViewById(R.id.ab_menu);
		mMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleNavigation();
			}
		});
		mSearch = (ImageButton) findViewById(R.id.ab_search);
		mSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSearch();
			}
		});

		mSearchAdapter = new SearchAdapter(this);
		mSearchResult = (RecyclerView) findViewById(R.id.search);
		mSearchResult.setAdapter(mSearchAdapter);
		mSearchResult.setLayoutManager(new LinearLayoutManager(this));
		DividerItemDecoration d = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
		d.setDivider(getResources().getDrawable(R.drawable.list_delimiter));
		mSearchResult.addItemDecoration(d);
		mSearchAdapter.setItemClickListener(new SearchAdapter.onItemClickListener() {
			@Override
			public void onItemClick(int menuId) {
				onMenuItemClicked(menuId);
			}
		});

		mNavigationHolder = findViewById(R.id.navigation_holder);
		mNavigationAdapter = new NavigationAdapter(this);
		mNavigationAdapter.setItemClickListener(new NavigationAdapter.onItemClickListener() {
			@Override
			public void onItemClick(int menuId) {
				onMenuItemClicked(menuId);
			}
		});
		mNavigation = (RecyclerView) findViewById(R.id.navigation);
		mNavigation.setAdapter(mNavigationAdapter);
		// The animator is given the short animation time and the item count as they are when the
		// list is created.
		mNavigation.setItemAnimator(new NavigationAdapter.ItemAnimator(getResources().getInteger(android.R.integer.config_shortAnimTime), mNavigationAdapter.getItemCount()));
		mNavigation.setLayoutManager(new LinearLayoutManager(this));
		DividerItemDecoration d1 = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
		d1.setDivider(getResources().getDrawable(R.drawable.navigation_delimiter));
		mNavigation.addItemDecoration(d1);

		mNavigationController = new NavigationController(this);

		mSearchHolder = findViewById(R.id.search_holder);
		mSearchString = (EditText) findViewById(R.id.search_string);
		mSearchString.setTypeface(Storage.getInstance().getNormalTypeface());
		mStartSearch = (Button)findViewById(com.evsario.odp.sync.R.id.search_button);
		mStartSearch.setTypeface(Storage.getInstance().getNormalTypeface());
		mStartSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateSearchResults();
			}
		});

		mRefresh = (SwipeRefreshLayout)findViewById(R.id.refresh);
		mRefresh.setColorSchemeResources(R.color.violent, R.color.blue, R.color.green);
		// Swipe-to-refresh is disabled, so the layout serves only as a progress indicator driven
		// by StatusObserver.
		mRefresh.setEnabled(false);
		// HomeFragment is put on the back stack, so at least one entry exists until the user backs
		// out of it.
		showHome();
		// sync if the last update is older than an hour
		if(System.currentTimeMillis() > Storage.getInstance().getLastUpdate() + Storage.SYNC_TIME
			&& Storage.getInstance().isAccountSetup())
			Storage.getInstance().requestManualSync();
		// The info request runs only when both a login and a password are stored; its result is
		// checked against the login in parsePersonalData.
		String login = Storage.getInstance().getLogin();
		String pass = Storage.getInstance().getPassword();
		if(!TextUtils.isEmpty(login) && !TextUtils.isEmpty(pass)) {
			Bundle args = new Bundle();
			args.putString(ARG_CTN, login);
			args.putString(ARG_PASSWORD, pass);
			getSupportLoaderManager().restartLoader(10, args, dataLoader);
		}
	}

	/**
	 * Logs the query, then filters the operator's cards for the selected service type; an empty
	 * query or a missing operator gives an empty list.
	 */
	private void updateSearchResults() {
		List<CardItem> items = new ArrayList<>();
		CharSequence pattern = mSearchString.getText();
		LogDB.search(pattern.toString());
		if(Storage.getInstance().getOperator() != null && !TextUtils.isEmpty(pattern)) {
			for(CardItem item : Storage.getInstance().getOperator().getCards(Storage.getInstance().getSelectedTypeOfService())) {
				if(isMatch(pattern, item)) items.add(item);
			}
		}
		mSearchAdapter.setItems(items);
	}

	private static boolean isMatch(CharSequence pattern, CardItem item) {
		// A title or description match wins at once; otherwise the decision falls to the card's
		// general isMatch.
		return item.isMatchTitle(pattern) || item.isMatchDescription(pattern) ? true : item.isMatch(pattern);
	}

	@Override
	protected void onPause() {
		// Undoes, in the same pairs, the three registrations made in onResume.
		unregisterReceiver(mReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mNavigationController);
		ContentResolver.removeStatusChangeListener(mContentProviderHandler);
		super.onPause();
	}

	private void showHome() {
		getSupportFragmentManager().beginTransaction().addToBackStack(HomeFragment.TAG).replace(R.id.main, new HomeFragment()).commit();
	}

	private void onMenuItemClicked(int id) {
		// Balance refresh is handled here and leaves open panels alone; it authorizes first when
		// registration is required, otherwise it asks for the balance directly.
		if(id == StaticMenuItem.MENU_CABINET_BALANCE_REFRESH) {
			if(XCellApplication.isRequiredRegistration()) authorize();
			else getBalance();
		} else {
			if(mMenu.isSelected()) {
				mMenu.setSelected(false);
				hideNavigation();
			}
			if(mSearch.isSelected()) {
				hideSearch();
				mSearch.setSelected(false);
			}
			// The NavigationController receives this only while registered, between onResume and
			// onPause.
			Intent intent = new Intent(NavigationController.ACTION_SHOW_ITEM);
			intent.putExtra(NavigationController.EXTRA_MENU_ID, id);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	private void authorize() {
		String otp = Storage.getInstance().getOneTimePassword();
		String login = Storage.getInstance().getLogin();
		String password = Storage.getInstance().getPassword();
		// A positive expiration period means the password should be kept after a successful
		// authorization.
		boolean save = Storage.getInstance().getPasswordExpirationPeriod() > 0;
		Bundle args = new Bundle();
		args.putString(ARG_CTN, login);
		args.putString(ARG_PASSWORD, password);
		args.putBoolean(ARG_SAVE_PASSWORD, save);
		args.putString(ARG_OTP, otp);
		// restartLoader discards any earlier request with this id, so repeated taps start a fresh
		// request with the current credentials.
		getSupportLoaderManager().restartLoader(LOADER_REQUEST_AUTHORIZE, args, this);
	}

	private void getBalance() {
		String login = Storage.getInstance().getLogin();
		String password = Storage.getInstance().getPassword();
		Bundle args = new Bundle();
		args.putString(ARG_CTN, login);
		args.putString(ARG_PASSWORD, password);
		getSupportLoaderManager().restartLoader(LOADER_REQUEST_BALANCE, args, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(mNavigationController, mNavigationController.getIntentFilter());
		// Without an account the setup wizard is started; a non-OK result removes the account and
		// closes this screen.
		if(!Storage.getInstance().isAccountSetup()) {
			startActivityForResult(new Intent(this, SetupActivity.class), ACTIVITY_WIZARD);
		} else {
			mNavigationAdapter.loadNavigationItems();
		}
		mContentProviderHandler = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, mSyncStatusObserver);
		IntentFilter f = new IntentFilter();
		f.addAction(SyncAdapter.ACTION_SYNC_COMPLETE);
		f.addAction(Storage.ACTION_BALANCE_LOADED);
		// A system-wide registerReceiver is used here, not the local manager, for the
		// sync-complete and balance-loaded actions; both only reload navigation items.
		registerReceiver(mReceiver, f);
	}

	/**
	 * The menu and search buttons' selected state mirrors which panel is open. Opening one closes
	 * the other, so at most one panel is visible.
	 */
	private void toggleNavigation() {
		if (mMenu.isSelected()) {
			hideNavigation();
			mMenu.setSelected(false);
		} else {
			if(mSearch.isSelected()) {
				hideSearch();
				mSearch.setSelected(false);
			}
			showNavigation();
			mMenu.setSelected(true);
		}
	}

	private void toggleSearch() {
		if (mSearch.isSelected()) {
			hideSearch();
			mSearch.setSelected(false);
		} else {
			if(mMenu.isSelected()) {
				mMenu.setSelected(false);
				hideNavigation();
			}
			mSearch.setSelected(true);
			showSearch();
		}
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchString.getWindowToken(), 0);
	}

	public void showKeyboard() {
		// Posting with no delay queues the request after the current UI work, by which time
		// showSearch has made the holder visible.
		mSearchString.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mSearchString, 0);
				mSearchString.requestFocus();
			}
		}, 0);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showNavigation() {
		// The grow animation runs only on API 17 and above; below that the panel just appears.
		if (Build.VERSION.SDK_INT > 16) {
			mNavigationHolder.setAlpha(0);
			mNavigationHolder.setScaleX(0);
			mNavigationHolder.setScaleY(0);
			// The panel starts scaled to zero and offset by its full width to the right and half
			// its height upward. For a 400 by 600 panel that is (400, -300), and it then grows
			// back into place.
			mNavigationHolder.setTranslationX(mNavigationHolder.getWidth());
			mNavigationHolder.setTranslationY(-mNavigationHolder.getHeight() / 2);
			mNavigationHolder.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).translationX(0).translationY(0).
				setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).
				setInterpolator(new DecelerateInterpolator()).start();
		}
		mNavigationHolder.setVisibility(View.VISIBLE);
	}

	private void showSearch() {
		if (Build.VERSION.SDK_INT > 16) {
			mSearchHolder.setAlpha(0);
			mSearchHolder.setScaleX(0);
			mSearchHolder.setScaleY(0);
			mSearchHolder.setTranslationX(mSearchHolder.getWidth());
			mSearchHolder.setTranslationY(-mSearchHolder.getHeight() / 2);
			mSearchHolder.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).translationX(0).translationY(0).
				setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).
				setInterpolator(new DecelerateInterpolator()).start();
		}
		mSearchHolder.setVisibility(View.VISIBLE);
		// The keyboard is requested after the holder is made visible, so the field can take focus.
		showKeyboard();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open panel. Only when none is open does it reach the fragments.
		if(mMenu.isSelected()) {
			toggleNavigation();
		} else if(mSearch.isSelected()) {
			toggleSearch();
		} else {
			if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
				Fragment f = getSupportFragmentManager().findFragmentById(R.id.main);
				if(f instanceof BaseFragment) {
					BaseFragment top = (BaseFragment)f;
					// A fragment that forbids back, or that handles back itself, keeps the
					// activity from popping its back stack.
					if(!top.isBackAllowed() || top.onBackPressed()) return;
				}
			}
			super.onBackPressed();
			// Popping the last entry, the home fragment, would leave the main area empty, so the
			// activity finishes instead.
			if(getSupportFragmentManager().getBackStackEntryCount() == 0) finish();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void hideNavigation() {
		if (Build.VERSION.SDK_INT > 16) {
			// Runs the show animation in reverse with acceleration. The end action hides the view
			// and restores scale and translation, leaving alpha at 0 until the next show sets it.
			mNavigationHolder.animate().alpha(0.0f).scaleX(0).scaleY(0).translationX(mNavigationHolder.getWidth()).translationY(-mNavigationHolder.getHeight() / 2).
				setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).
				setInterpolator(new AccelerateInterpolator()).withEndAction(new Runnable() {
				@Override
				public void run() {
					mNavigationHolder.setVisibility(View.INVISIBLE);
					mNavigationHolder.setScaleX(1.0f);
					mNavigationHolder.setScaleY(1.0f);
					mNavigationHolder.setTranslationX(0.0f);
					mNavigationHolder.setTranslationY(0.0f);
				}
			}).start();
		} else {
			mNavigationHolder.setVisibility(View.INVISIBLE);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void hideSearch() {
		if (Build.VERSION.SDK_INT > 16) {
			mSearchHolder.animate().alpha(0.0f).scaleX(0).scaleY(0).translationX(mSearchHolder.getWidth()).translationY(-mSearchHolder.getHeight() / 2).
				setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).
				setInterpolator(new AccelerateInterpolator()).withEndAction(new Runnable() {
				@Override
				public void run() {
					mSearchHolder.setVisibility(View.INVISIBLE);
					mSearchHolder.setScaleX(1.0f);
					mSearchHolder.setScaleY(1.0f);
					mSearchHolder.setTranslationX(0.0f);
					mSearchHolder.setTranslationY(0.0f);
				}
			}).start();
		} else {
			mSearchHolder.setVisibility(View.INVISIBLE);
		}
		hideKeyboard();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		L.e("onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
		// Cancelling the setup wizard removes the partial account and closes the app screen,
		// because the screen cannot work without one.
		if(requestCode == ACTIVITY_WIZARD && resultCode != RESULT_OK) {
			Storage.getInstance().removeAccount();
			finish();
		} else if(requestCode == ACTIVITY_CONTACT && resultCode == RESULT_OK && data != null) {
			Uri uri = data.getData();
			if(uri != null) {
				Cursor c = null;
				try {
					c = getContentResolver().query(uri, new String[]{
						ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.TYPE },
						null, null, null);
					if (c != null && c.moveToFirst()) {
						// Only the first row is read, and separators such as spaces and dashes are
						// stripped from the number.
						String number = PhoneNumberUtils.stripSeparators(c.getString(0));
						if(phoneEditor != null) {
							phoneEditor.setText(number);
							updateEditorState(phoneEditor);
							// The target editor is cleared after use, so a later pick does not
							// write into a stale field.
							phoneEditor = null;
						}
						// The number is broadcast to this app only, even when no editor is waiting.
						Intent i = new Intent(C.ACTION_CONTACT_PICKED);
						i.putExtra(C.DATA, number);
						i.setPackage(getPackageName());
						sendBroadcast(i);
					}
				} finally {
					// The cursor is closed in finally so an exception during reading does not leak
					// it.
					if (c != null) {
						c.close();
					}
				}
			}
		}
	}

	/**
	 * The editor's tag must be a FieldItem; the typed text is copied into it as the field's
	 * current value.
	 */
	public static void updateEditorState(EditText editor) {
		FieldItem fld = (FieldItem) editor.getTag();
		fld.setCurrentValue(editor.getText().toString());
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(SyncAdapter.ACTION_SYNC_COMPLETE.equals(intent.getAction())) {
				mNavigationAdapter.loadNavigationItems();
			} else if(Storage.ACTION_BALANCE_LOADED.equals(intent.getAction())) {
				mNavigationAdapter.loadNavigationItems();
			}
		}
	};

	private class StatusObserver implements SyncStatusObserver {
		@Override
		public void onStatusChanged(int which) {
			// The sync callback may arrive off the UI thread, so updateRefresh switches to it
			// before touching views.
			updateRefresh(ContentResolver.isSyncActive(Storage.getInstance().getCurrentAccount(), getString(com.evsario.odp.sync.R.string.content_authority)));
		}

		private void updateRefresh(final boolean isSyncing) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mRefresh.setRefreshing(isSyncing);
					mNavigationAdapter.setRefreshing(isSyncing);
				}
			});
		}
	}

	/**
	 * Buttons that use this listener carry their target EditText as their tag; it is remembered
	 * until the contact result arrives.
	 */
	public View.OnClickListener contactsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			phoneEditor = (EditText)v.getTag();
			selectContact();
		}
	};
	private EditText phoneEditor;

	private void selectContact() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Asks for a phone-number item, so the returned URI can be queried for NUMBER and TYPE in
		// onActivityResult.
		intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		startActivityForResult(intent, ACTIVITY_CONTACT);
	}

	/**
	 * Bundle keys shared by authorize, getBalance and the info request and read back in the
	 * onCreateLoader methods.
	 */
	private final static String ARG_CTN = "ctn";
	private final static String ARG_PASSWORD = "pass";
	private final static String ARG_SAVE_PASSWORD = "save_pass";
	private final static String ARG_OTP = "otp";

	@Override
	public Loader<String> onCreateLoader(int id, Bundle args) {
		// The balance spinner is turned on for either request and turned off in onLoadFinished. An
		// unknown id yields a null loader.
		mNavigationAdapter.setRefreshingBalance(true);
		BaseCabinetLoader loader = null;
		switch(id) {
			case LOADER_REQUEST_AUTHORIZE:
				loader = new AuthorizeRequestLoader(this, args.getString(ARG_CTN),
					args.getString(ARG_PASSWORD), args.getString(ARG_OTP), args.getBoolean(ARG_SAVE_PASSWORD));
				break;
			case LOADER_REQUEST_BALANCE:
				loader = new BalanceRequestLoader(this, args.getString(ARG_CTN),
					args.getString(ARG_PASSWORD));
				break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<String> loader, String data) {
		mNavigationAdapter.setRefreshingBalance(false);
		switch(loader.getId()) {
			case LOADER_REQUEST_AUTHORIZE:
				parseAuthorizeRequestResult(data);
				// Destroying the finished loader stops its stored result from being delivered
				// again when loaders are restarted with the activity.
				getSupportLoaderManager().destroyLoader(LOADER_REQUEST_AUTHORIZE);
				break;
			case LOADER_REQUEST_BALANCE:
				// The balance response goes through the same parser as authorization, because both
				// arrive as subscriber XML.
				parseAuthorizeRequestResult(data);
				getSupportLoaderManager().destroyLoader(LOADER_REQUEST_BALANCE);
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<String> loader) {

	}

	/**
	 * Parses the response into SubscriberData. On success it stores the subscriber list as the
	 * short data and writes that list into the full data when it is loaded and successful, so both
	 * agree, then reloads navigation. Server errors show the server's message; empty data or a
	 * parse exception shows the generic not-sent message.
	 */
	private void parseAuthorizeRequestResult(String data) {
		Log.d(TAG, "Password request\n" + data);
		if(!TextUtils.isEmpty(data)) {
			try {
				XmlPullParserFactory f = XmlPullParserFactory.newInstance();
				XmlPullParser p = f.newPullParser();
				p.setInput(new ByteArrayInputStream(data.getBytes()), null);
				SubscriberData subscriberData = new SubscriberData(p);
				// The constructor result is never null here, so failures arrive as a non-success
				// result or as an exception.
				if(subscriberData != null) {
					if(subscriberData.isSuccess()) {
						XCellApplication.subscriberShortData = subscriberData.lists.getList(Lists.LIST_SUBSCRIBER);
						if(XCellApplication.subscriberData != null && XCellApplication.subscriberData.isSuccess())
							XCellApplication.subscriberData.lists.setList(Lists.LIST_SUBSCRIBER, XCellApplication.subscriberShortData);
						mNavigationAdapter.loadNavigationItems();
					} else {
						UIUtils.showMessage(this, subscriberData.result.getResult().getMessage());
					}
				} else {
					UIUtils.showMessage(this, R.string.dialog_request_is_not_sent);
				}
			} catch(Exception e) {
				e.printStackTrace();
				UIUtils.showMessage(this, R.string.dialog_request_is_not_sent);
			}
		} else {
			UIUtils.showMessage(this, R.string.dialog_request_is_not_sent);
		}
	}

	/**
	 * Separate callbacks keep the info request, id 10, apart from the authorize and balance ids
	 * handled by the activity itself.
	 */
	private final LoaderManager.LoaderCallbacks<String> dataLoader = new LoaderManager.LoaderCallbacks<String>() {

		@Override
		public Loader<String> onCreateLoader(int id, Bundle args) {
			return new InfoRequestLoader(ODPMainScreen.this, args.getString(ARG_CTN), args.getString(ARG_PASSWORD), true);
		}

		@Override
		public void onLoadFinished(Loader<String> loader, String data) {
			parsePersonalData(data);
		}

		@Override
		public void onLoaderReset(Loader<String> loader) {

		}

		// Stores the full subscriber data and verifies that the number it reports belongs to the
		// stored login. Empty data clears only the short data, and a parse failure clears only the
		// full data.
		private void parsePersonalData(String data) {
			if(!TextUtils.isEmpty(data)) {
				try {
					XmlPullParserFactory f = XmlPullParserFactory.newInstance();
					XmlPullParser p = f.newPullParser();
					p.setInput(new ByteArrayInputStream(data.getBytes()), null);
					XCellApplication.subscriberData = new SubscriberData(p);
					if (XCellApplication.subscriberData.isSuccess()) {
						XCellApplication.subscriberShortData = XCellApplication.subscriberData.lists.getList(Lists.LIST_SUBSCRIBER);
					}
					// The number comes from the top-level ctn when present; otherwise it is built
					// from the subscriber list's ctn.
					CTN ctn = XCellApplication.subscriberData.ctn != null ? XCellApplication.subscriberData.ctn :
						new CTN(XCellApplication.subscriberData.lists.getList(Lists.LIST_SUBSCRIBER).ctn);
					String v = ctn.getValue();
					if(!TextUtils.isEmpty(v)) {
						// Non-digits are stripped before comparing. For example "+1 (23) 456-78"
						// becomes "12345678", which ends with a stored login of "345678" and so
						// matches.
						v = v.replaceAll("[^\\d]", "");
						String login = Storage.getInstance().getLogin();
						// the returned number must match the stored login, otherwise drop the credentials
						if(!v.endsWith(login)) {
							Storage.getInstance().setLogin("");
							Storage.getInstance().setPassword("");
							XCellApplication.subscriberData = null;
							XCellApplication.subscriberShortData = null;
						} else {
							// A match announces the loaded balance, and mReceiver then reloads the
							// navigation items.
							Storage.getInstance().notifyBalanceLoaded();
						}
					}
				} catch(Exception e) {
					XCellApplication.subscriberData = null;
					e.printStackTrace();
				}
			} else XCellApplication.subscriberShortData = null;
		}
	};

	/**
	 * Pairs with disableFullscreen. It sets the window fullscreen flag and removes the action bar
	 * from the layout.
	 */
	public void enableFullscreen() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		findViewById(com.evsario.odp.sync.R.id.action_bar).setVisibility(View.GONE);
	}

	public void disableFullscreen() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		findViewById(com.evsario.odp.sync.R.id.action_bar).setVisibility(View.VISIBLE);
	}
}
