/*
 * Settings screen with three collapsible blocks: update options, interface language and, when a
 * boolean resource allows it, type of service. Each change is written to the shared Storage
 * singleton, and most changes also request a manual sync. Between onResume and onPause the screen
 * listens for sync activity, to swap the update button for a progress bar, and for a sync-complete
 * broadcast, to refresh the shown times. Each resume also restarts a loader that downloads and
 * parses a platforms XML in the background; its languages list becomes a row of language buttons.
 * On detach a home navigation broadcast is sent if the language or type of service changed.
 */
package com.evsario.xcell.fragments;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncStatusObserver;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evsario.odp.data.FileCache;
import com.evsario.odp.data.Storage;
import com.evsario.odp.sync.SyncAdapter;
import com.evsario.sa.ucell.R;
import com.evsario.ui.widget.Switch;
import com.evsario.ussdmenu.data.Language;
import com.evsario.ussdmenu.data.ODP;
import com.evsario.utils.ParseUtils;
import com.evsario.xcell.NavigationController;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SettingsFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<ODP> {

	private static final String TAG = SettingsFragment.class.getName();

	/**
	 * Collapsed state per block header view id. Each header starts at 0, and every tap stores
	 * whatever CardFragment.closeCommandGroup returns for the current state.
	 */
	private final SparseIntArray collapsibleBlockStates = new SparseIntArray();

	/**
	 * Created with the fragment and reused on every resume; its callbacks touch views, so it is
	 * registered only while the fragment is resumed.
	 */
	private StatusObserver mSyncStatusObserver = new StatusObserver();

	/**
	 * Handle returned by addStatusChangeListener in onResume; onPause must pass this same handle
	 * to remove the listener.
	 */
	private Object mContentProviderHandler;

	private TextView mFileVersion;

	private TextView mLastUpdate;

	/**
	 * Last configuration delivered by the loader; null until a load succeeds and again after a
	 * reset.
	 */
	private ODP mODP;

	private LinearLayout mLanguages;

	/**
	 * Operator locale code captured when the language buttons were built; stays null if that never
	 * happened, which turns off the language check in onDetach.
	 */
	private String mCurrentLocale;

	/**
	 * Locale picked by the user, starting equal to mCurrentLocale; onDetach compares the two.
	 */
	private String mNewLocale;

	private ProgressBar mProgress;

	private ImageButton mUpdate;

	/**
	 * Type of service as stored when the view was built, kept to detect a change on detach.
	 */
	private int mCurrentTypeOfService;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_settings,
				container, false);

		final TextView btnUpdateGroup = (TextView) view
				.findViewById(R.id.update_block_button);
		collapsibleBlockStates
				.put(btnUpdateGroup.getId(), 0);
		btnUpdateGroup.setTypeface(Storage.getInstance().getNormalTypeface());
		btnUpdateGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int collapsedState = collapsibleBlockStates.get(v.getId());
				collapsibleBlockStates.put(v.getId(),
						CardFragment.closeCommandGroup(v, collapsedState));
			}
		});

		Switch aSwitch = (Switch) view.findViewById(R.id.chk_update_auto);
		aSwitch.setTypeface(Storage.getInstance().getNormalTypeface());
		// Any non-zero stored period counts as on.
		aSwitch.setChecked(Storage.getInstance().getPeriodicSync() != 0);
		aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// On stores one day in seconds: DAYS.toMillis(1) is 86,400,000 ms, and dividing by
				// 1000 gives 86,400. Off stores 0, the value read back above as disabled.
				if (isChecked)
					Storage.getInstance().setPeriodicSync(
							TimeUnit.DAYS.toMillis(1) / 1000);
				else
					Storage.getInstance().setPeriodicSync(0);
			}
		});

		mProgress = (ProgressBar) view.findViewById(R.id.update_progress);
		mUpdate = (ImageButton) view.findViewById(R.id.btn_update_now);
		mUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps during a running sync do nothing.
				if (!Storage.getInstance().isSyncing())
					Storage.getInstance().requestManualSync();
			}
		});

		TextView tvUpdateNow = (TextView) view.findViewById(R.id.update_text);
		tvUpdateNow.setTypeface(Storage.getInstance().getNormalTypeface());
		TextView tvUpdate = (TextView) view.findViewById(R.id.txt_update_last);
		tvUpdate.setTypeface(Storage.getInstance().getNormalTypeface());
		mLastUpdate = (TextView) view
				.findViewById(R.id.txt_update_last_value);
		mLastUpdate.setTypeface(Storage.getInstance().getNormalTypeface());

		TextView tvFile = (TextView) view.findViewById(R.id.txt_file);
		tvFile.setTypeface(Storage.getInstance().getNormalTypeface());
		mFileVersion = (TextView) view
				.findViewById(R.id.txt_file_value);
		mFileVersion.setTypeface(Storage.getInstance().getNormalTypeface());
		// Fills both time fields now, before any sync-complete broadcast arrives; both TextViews
		// must already be assigned.
		updateTimes();

		final TextView btnLanguageGroup = (TextView) view
				.findViewById(R.id.language_block_button);
		btnLanguageGroup
				.setTypeface(Storage.getInstance().getNormalTypeface());
		collapsibleBlockStates.put(btnLanguageGroup.getId(),
				0);
		btnLanguageGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int collapsedState = collapsibleBlockStates.get(v.getId());
				collapsibleBlockStates.put(v.getId(),
						CardFragment.closeCommandGroup(v, collapsedState));
			}
		});
		mLanguages = (LinearLayout) view.findViewById(R.id.language_block_list);

		final TextView btnTypeOfServiceGroup = (TextView) view
				.findViewById(R.id.type_of_service_block_button);
		collapsibleBlockStates.put(btnTypeOfServiceGroup.getId(),
				0);
		btnTypeOfServiceGroup.setTypeface(Storage.getInstance().getNormalTypeface());
		btnTypeOfServiceGroup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int collapsedState = collapsibleBlockStates.get(v.getId());
					collapsibleBlockStates.put(v.getId(),
							CardFragment.closeCommandGroup(v, collapsedState));
				}
			});
		// Snapshot taken before either radio can change the stored value.
		mCurrentTypeOfService = Storage.getInstance().getSelectedTypeOfService();
		RadioButton B2B = (RadioButton) view.findViewById(R.id.b2b);
		B2B.setTypeface(Storage.getInstance().getNormalTypeface());
		// A stored value of 2 checks the B2B radio and 1 checks B2C; any other value leaves both
		// unchecked.
		B2B.setChecked(Storage.getInstance().getSelectedTypeOfService() == 2);
		B2B.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap stores the choice and starts a sync, even when the already selected
				// radio is tapped again.
				Storage.getInstance().setSelectedTypeOfService(2);
				Storage.getInstance().requestManualSync();
			}
		});
		RadioButton B2C = (RadioButton) view.findViewById(R.id.b2c);
		B2C.setTypeface(Storage.getInstance().getNormalTypeface());
		B2C.setChecked(Storage.getInstance().getSelectedTypeOfService() == 1);
		B2C.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Storage.getInstance().setSelectedTypeOfService(1);
				Storage.getInstance().requestManualSync();
			}
		});
		// With the resource false, the header and both radios are hidden, but the stored type of
		// service is still captured in mCurrentTypeOfService.
		boolean selectClientTypeVisible = getResources().getBoolean(R.bool.show_select_client_type_step);
		if (!selectClientTypeVisible) {
			btnTypeOfServiceGroup.setVisibility(View.GONE);
			B2B.setVisibility(View.GONE);
			B2C.setVisibility(View.GONE);
		}

		return view;
	}

	private void updateTimes() {
		// Pattern gives day.month.year, then hour:minute in 24-hour time.
		DateFormat df = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
		long last = Storage.getInstance().getLastUpdate();
		// A stored time of 0 or less shows an empty field instead of a date near the epoch.
		mLastUpdate.setText(last > 0 ? df
				.format(Long.valueOf(last)) : ""); //$NON-NLS-1$
		// The file version shows the operator's date in the same pattern, or stays empty when no
		// operator is stored.
		if (Storage.getInstance().getOperator() != null)
			mFileVersion.setText(df.format(Storage.getInstance()
					.getOperator().getDate()));
		else
			mFileVersion.setText("");
	}

	@Override
	public void onPause() {
		// Undoes both registrations made in onResume, so no callbacks reach the views while the
		// fragment is paused.
		getActivity().unregisterReceiver(mReceiver);
		ContentResolver.removeStatusChangeListener(mContentProviderHandler);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only changes in the active-sync state trigger the observer.
		mContentProviderHandler = ContentResolver
				.addStatusChangeListener(
						ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE,
						mSyncStatusObserver);
		IntentFilter filter = new IntentFilter(
				SyncAdapter.ACTION_SYNC_COMPLETE);
		// Registered on the activity, not through LocalBroadcastManager, using the same receiver
		// object that onPause unregisters.
		getActivity().registerReceiver(mReceiver, filter);
		// restartLoader drops any earlier load and starts a new one, so the language list is
		// fetched again every time the screen resumes.
		getLoaderManager().restartLoader(0, new Bundle(), this);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is compared ignoring case; other actions are ignored.
			if (SyncAdapter.ACTION_SYNC_COMPLETE.equalsIgnoreCase(intent
					.getAction()))
				updateTimes();
		}
	};

	@Override
	public Loader<ODP> onCreateLoader(int id, Bundle args) {
		return new ConfigurationLoader(getActivity());
	}

	/**
	 * Static, so it holds no reference to the fragment; its result reaches the fragment only
	 * through onLoadFinished.
	 */
	private static class ConfigurationLoader extends
			AsyncTaskLoader<ODP> {

		public ConfigurationLoader(Context context) {
			super(context);
		}

		private void showAlertNoNetwork() {
		}

		@Override
		public ODP loadInBackground() {
			// Stays null when there is no network, the request fails, the status is not 200 or
			// parsing throws; onLoadFinished then leaves the language row as it was.
			ODP odp = null;
			if (!Storage.getInstance().isNetworkAvailable())
				showAlertNoNetwork();
			else {
				HttpClient client = SyncAdapter.getHttpClient();
				byte[] data = null;
				HttpEntity entity = null;
				try {
					HttpRequestBase req = new HttpGet(
							SyncAdapter.getPlatformsUrl());
					req.setHeader("User-Agent", Storage.getInstance()
							.getUserAgent());
					HttpResponse response = client.execute(req);
					entity = response.getEntity();

					// Only a 200 response with a body is read; any other response leaves data
					// null.
					if (entity != null
							&& response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// ParseUtils.isGZipped decides whether the body is wrapped in a
						// GZIPInputStream before it is read fully into memory.
						if (ParseUtils.isGZipped(entity))
							data = FileCache.readFull(new GZIPInputStream(entity
									.getContent()));
						else
							data = FileCache.readFull(entity.getContent());
					} else
						data = null;
					entity.consumeContent();
				} catch (Exception e) {
					// Any failure while requesting or reading is logged, and the method goes on
					// with data still null.
					Log.e(TAG, Log.getStackTraceString(e));
				} finally {
					// consumeQuietly releases the body whether or not reading succeeded.
					EntityUtils.consumeQuietly(entity);
				}

				if (data != null) {
					try {
						XmlPullParser parser = XmlPullParserFactory
								.newInstance().newPullParser();
						// A null encoding lets the pull parser detect the encoding from the
						// document.
						parser.setInput(new ByteArrayInputStream(data), null);
						// Parsing happens in the ODP constructor; the parsed msisdn is saved to
						// Storage from this background thread as a side effect.
						odp = new ODP(parser);
						if (odp != null)
							Storage.getInstance().setMsisdn(odp.msisdn);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return odp;
		}

		@Override
		protected void onStartLoading() {
			// Calling forceLoad on every start means each start runs loadInBackground again
			// instead of serving an earlier result.
			super.onStartLoading();
			forceLoad();
		}

	}

	@Override
	public void onLoadFinished(Loader<ODP> loader, ODP data) {
		// A null result keeps the buttons from any earlier load.
		mODP = data;
		if (mODP != null)
			loadLanguages();
	}

	private void loadLanguages() {
		if (mODP != null) {
			// Without a stored operator there is no current locale, so no buttons are built.
			if (Storage.getInstance().getOperator() == null)
				return;

			mCurrentLocale = Storage.getInstance().getOperator()
					.getLocale().toString();
			mNewLocale = mCurrentLocale;

			final int padding = getResources().getDimensionPixelSize(
					com.evsario.odp.data.R.dimen.margin_double);
			// Clears buttons from an earlier load before adding one button per language.
			mLanguages.removeAllViews();
			final int N = mODP.languages.size();
			for (int i = 0; i < N; i++) {
				Language lang = mODP.languages.get(i);

				Button button = new Button(getActivity());
				button.setTypeface(Storage.getInstance().getNormalTypeface());
				button.setTextColor(getResources().getColor(R.color.white));
				button.setBackgroundResource(R.drawable.btn_lang);
				// The tag holds the locale code, which the click handler reads back.
				button.setTag(lang.getLocale());
				button.setText(getLanguageName(lang.getLocale()));
				// The button for the current language starts disabled.
				if (lang.getLocale().equalsIgnoreCase(mCurrentLocale))
					button.setEnabled(false);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Re-enables every child and then disables the tapped one, so exactly one
						// language button is disabled after a tap.
						for (int i = 0; i < mLanguages.getChildCount(); i++) {
							mLanguages
									.getChildAt(i)
									.setEnabled(true);
						}
						v.setEnabled(false);
						mNewLocale = (String) v.getTag();

						Configuration config = getResources()
								.getConfiguration();
						// Changes both the JVM default locale and the configuration of the app
						// resources, so later string lookups use the new language.
						Locale locale = new Locale(mNewLocale);
						Locale.setDefault(locale);
						config.locale = locale;
						getResources().updateConfiguration(
								config,
								getResources()
										.getDisplayMetrics());

						// Relabels the visible views at once instead of rebuilding the layout.
						updateText((ViewGroup) SettingsFragment.this
								.getView());
						Storage.getInstance().setSelectedLanguage(mNewLocale);
						Storage.getInstance().requestManualSync();
					}
				});
				// Width 0 with weight 1 makes the buttons share the row equally; for example, four
				// languages get a quarter each, less the margins.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
				lp.setMargins(padding, 0, padding, 0);
				mLanguages.addView(button, lp);
			}
		}
	}

	/**
	 * Walks the view tree depth first. A TextView with a non-empty tag has that tag read as a
	 * string resource name and its text reset from it; getIdentifier returns 0 for unknown names,
	 * so those views keep their text. Buttons are TextViews too, so the language buttons, tagged
	 * with locale codes, are looked up as well. Errors while setting text are ignored.
	 */
	private void updateText(ViewGroup viewGroup) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View v = viewGroup.getChildAt(i);
			if (v instanceof TextView) {
				String s = v.getTag() == null ? "" : v.getTag()
						.toString();
				if (s != null && !s.isEmpty()) {
					int resId = getResources().getIdentifier(
							s,
							"string", getActivity().getPackageName());
					if (resId > 0) {
						try {
							((TextView) v).setText(resId);
						} catch (Exception e) {
						}
					}
				}
			} else if (v instanceof ViewGroup)
				updateText((ViewGroup) v);
		}
	}

	/**
	 * Maps the four known codes (ru, en, tg, uz) to short button labels, ignoring case; any other
	 * code is shown as given.
	 */
	private String getLanguageName(String locale) {
		if ("ru".equalsIgnoreCase(locale))
			return ("РУ");
		else if ("en".equalsIgnoreCase(locale))
			return ("EN");
		else if ("tg".equalsIgnoreCase(locale))
			return ("ТҶ");
		else if ("uz".equalsIgnoreCase(locale))
			return ("UZ");
		else
			return locale;
	}

	@Override
	public void onDetach() {
		// Sends the home broadcast when the type of service differs from the snapshot or the
		// chosen locale differs from the starting one, ignoring case. Example: the starting locale
		// is ru and the user taps en, so mNewLocale is en and the broadcast is sent.
		if (mCurrentTypeOfService != Storage.getInstance().getSelectedTypeOfService()
				|| (mCurrentLocale != null && !mCurrentLocale
						.equalsIgnoreCase(mNewLocale)))
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
					new Intent(NavigationController.ACTION_HOME));
		super.onDetach();
	}

	@Override
	public void onLoaderReset(Loader<ODP> loader) {
		// Drops the loader's data; buttons already built stay on screen.
		mODP = null;
	}

	/**
	 * Reacts to changes in the active-sync state by asking whether a sync is running for the
	 * current account and the content authority.
	 */
	private class StatusObserver implements SyncStatusObserver {
		@Override
		public void onStatusChanged(int which) {
			updateRefresh(ContentResolver.isSyncActive(
					Storage.getInstance().getCurrentAccount(),
					getString(com.evsario.odp.sync.R.string.content_authority)));
		}

		/**
		 * Observer callbacks can arrive off the main thread, so the views are changed through
		 * runOnUiThread. While a sync runs, the update button loses its image and the progress bar
		 * shows; otherwise spinner_01 is restored and the bar is hidden.
		 */
		private void updateRefresh(final boolean isSyncing) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isSyncing) {
						mUpdate.setImageDrawable(null);
						mProgress.setVisibility(View.VISIBLE);
					} else {
						mUpdate.setImageResource(R.drawable.spinner_01);
						mProgress.setVisibility(View.GONE);
					}
				}
			});
		}
	}

}
