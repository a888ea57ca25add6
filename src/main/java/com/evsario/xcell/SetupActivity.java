/*
 * Runs the first-launch setup as a sequence of fragments swapped into R.id.main. A background
 * loader fetches the registration data (ODP) while the language screen is shown; then the public
 * offer, an optional service-type choice, the data download, a tutorial and the login cabinet
 * follow, and finally the main screen starts. Connectivity changes and sync completion arrive as
 * system broadcasts, while registration and password-repair requests arrive as local broadcasts;
 * both receivers are active only between onResume and onPause. The loaded ODP survives
 * configuration changes as the retained non-configuration instance, and mBackEnabled decides
 * whether Back does anything.
 */
package com.evsario.xcell;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.evsario.odp.data.FileCache;
import com.evsario.odp.data.Storage;
import com.evsario.odp.sync.SyncAdapter;
import com.evsario.sa.ucell.R;
import com.evsario.ussdmenu.data.Language;
import com.evsario.ussdmenu.data.ODP;
import com.evsario.ussdmenu.data.Regions;
import com.evsario.utils.ParseUtils;
import com.evsario.xcell.fragments.CabinetFragment;
import com.evsario.xcell.fragments.ConfirmOfferFragment;
import com.evsario.xcell.fragments.DownloadDataFragment;
import com.evsario.xcell.fragments.RegistrationFragment;
import com.evsario.xcell.fragments.RepairPasswordFragment;
import com.evsario.xcell.fragments.SelectLanguageFragment;
import com.evsario.xcell.fragments.SelectTypeOfServiceFragment;
import com.evsario.xcell.fragments.TutorialFragment;
import com.evsario.xcell.fragments.WelcomeFragment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SetupActivity extends FragmentActivity	implements LoaderManager.LoaderCallbacks<ODP>, ConfirmOfferFragment.onOfferConfirmListener
{
	/**
	 * Lets a null loader result switch to the welcome screen from a later message instead of from
	 * inside onLoadFinished.
	 */
	private static final int MESSAGE_SHOW_WELCOME = 1002;
	
	private static final String TAG = "SetupActivity";
	/**
	 * Makes the tutorial appear at most once even if sync completion is reported several times.
	 */
	private boolean mTutorialShown;
	/**
	 * Null until the registration loader delivers a result; later screens read languages, licences
	 * and msisdn from it.
	 */
	private ODP mODP;
	/**
	 * While false, Back is swallowed; the download and login screens turn it off.
	 */
	private boolean mBackEnabled = true;
	private SetupActivityNavigationController mSetupActivityNavigationController;

	/**
	 * Pushes the registration or password-repair form onto the back stack when the matching local
	 * broadcast arrives. commitAllowingStateLoss keeps the commit from throwing if the activity
	 * state was already saved.
	 */
	private class SetupActivityNavigationController extends BroadcastReceiver
	{
		SetupActivity mSetupActivity;
		
		public SetupActivityNavigationController(SetupActivity activity)
		{
			mSetupActivity = activity;
		}		
		
		public IntentFilter getIntentFilter()
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(NavigationController.ACTION_SHOW_REGISTRATION_FORM);
			filter.addAction(NavigationController.ACTION_REPAIR_PASSWORD);
			return filter;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (NavigationController.ACTION_SHOW_REGISTRATION_FORM.equalsIgnoreCase(action))
			{
				showRegistrationForm();
			}
			else if (NavigationController.ACTION_REPAIR_PASSWORD.equalsIgnoreCase(action))
			{
				showRepairPasswordForm();
			}
		}
		
		private void showRegistrationForm()
		{
			RegistrationFragment f = new RegistrationFragment();
			// Back is re-enabled so the user can pop the form and return to the screen underneath,
			// typically the cabinet.
			mSetupActivity.setBackEnabled(true);
			mSetupActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main, f).commitAllowingStateLoss();			
		}		

		private void showRepairPasswordForm()
		{
			RepairPasswordFragment f = new RepairPasswordFragment();
			mSetupActivity.setBackEnabled(true);
			mSetupActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main, f).commitAllowingStateLoss();			
		}		
	}
	

	public void setBackEnabled(boolean enabled)
	{
		mBackEnabled = enabled;
	}
	
	private final Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MESSAGE_SHOW_WELCOME:
				{
					showWelcome();
					break;
				}
			}
		};
	};
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Registration is requested only when the network is up and nothing has been loaded
			// yet, so a reconnect after loading does not restart language selection.
			if (ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(intent.getAction()))
			{
				if (Storage.getInstance().isNetworkAvailable() && mODP == null)
				{
					loadRegistration();
				}
			}
			else if (SyncAdapter.ACTION_SYNC_COMPLETE.equalsIgnoreCase(intent.getAction()))
			{
				onDownloadOfflineContextComplete();
			}
		}
	};
	
	public ODP getODP()
	{
		return mODP;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setup);
		// Returns the ODP kept by onRetainCustomNonConfigurationInstance after a configuration
		// change, or null on a fresh start.
		mODP = (ODP)getLastCustomNonConfigurationInstance();
		mSetupActivityNavigationController = new SetupActivityNavigationController(this);
	}
	
	
	@Override
	public void onBackPressed()
	{
		if (mBackEnabled)
		{
			super.onBackPressed();
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.main);
			// Checked after popping: landing back on the cabinet disables Back again, so further
			// presses cannot leave the login screen.
			if (f instanceof CabinetFragment)
			{
				mBackEnabled = false;
			}
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		return mODP != null ? mODP : super.onRetainCustomNonConfigurationInstance();
	};
	
	@Override
	protected void onResume()
	{
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(SyncAdapter.ACTION_SYNC_COMPLETE);
		filter.addAction(NavigationController.ACTION_SHOW_REGISTRATION_FORM);
		filter.addAction(NavigationController.ACTION_REPAIR_PASSWORD);
		// Unregistered in onPause; registration here keeps the pair balanced across each resume
		// and pause.
		registerReceiver(mReceiver, filter);
		LocalBroadcastManager.getInstance(this).registerReceiver(mSetupActivityNavigationController, mSetupActivityNavigationController.getIntentFilter());
		// Offline with nothing loaded shows the welcome screen; when the network returns, the
		// connectivity broadcast starts registration.
		if (mODP == null && !Storage.getInstance().isNetworkAvailable())
		{
			showWelcome();
		}
		// A sync that ended while paused sent its completion to the download screen only.
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main);
		if (shown instanceof DownloadDataFragment && ((DownloadDataFragment) shown).isSyncEnded())
		{
			onDownloadOfflineContextComplete();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(mReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mSetupActivityNavigationController);
	}
	
	private void showWelcome()
	{
		getSupportFragmentManager().beginTransaction().replace(R.id.main, new WelcomeFragment()).commit();
		// Executing the transaction at once makes the new fragment findable immediately, which
		// callers such as loadRegistration rely on.
		getSupportFragmentManager().executePendingTransactions();
	}
    
	private void showSelectLanguage()
	{
		// The tag is how loadRegistration and onLoadFinished find this fragment to fill in the
		// languages.
		getSupportFragmentManager().beginTransaction().replace(R.id.main, new SelectLanguageFragment(), SelectLanguageFragment.TAG).commit();
		getSupportFragmentManager().executePendingTransactions();
	}
	
	public void showPublicOffer()
	{
		Fragment f = new ConfirmOfferFragment();
		
		// Needs mODP loaded. The licence text is read from the cache filled in onLoadFinished; an
		// unknown language leaves the arguments without a licence.
		Language l = mODP.languages.findLanguage(Storage.getInstance().getSelectedLanguage());
		Bundle args = new Bundle();
		if (l != null)
		{
			args.putString(ConfirmOfferFragment.ARG_LICENCE, FileCache.getLicense(l.getLocale()));
		}
		f.setArguments(args);
		getSupportFragmentManager().beginTransaction()
				.addToBackStack(null)  
				.replace(R.id.main, f, ConfirmOfferFragment.TAG).commit();
		getSupportFragmentManager().executePendingTransactions();
	}
	
	private void showSelectTypeOfService()
	{
		getSupportFragmentManager().beginTransaction()
			.addToBackStack(null)
			.replace(R.id.main, new SelectTypeOfServiceFragment(), SelectTypeOfServiceFragment.TAG)
			.commit();
		getSupportFragmentManager().executePendingTransactions();
	}
	
	private void showTutorial()
	{
		getSupportFragmentManager().beginTransaction().replace(R.id.main, new TutorialFragment(), TutorialFragment.TAG).commit();
		getSupportFragmentManager().executePendingTransactions();
	}
	
	public void showLogin()
	{
		getSupportFragmentManager().beginTransaction().replace(R.id.main, new CabinetFragment(), CabinetFragment.TAG).commit();
		getSupportFragmentManager().executePendingTransactions();
		// The cabinet is the end of the Back path; see onBackPressed.
		mBackEnabled = false;
	}

	public void startLoadingData()
	{
		// Back stays off from here on, so the user cannot leave the download screen.
		mBackEnabled = false;
		DownloadDataFragment f = new DownloadDataFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.main, f).commit();
		getSupportFragmentManager().executePendingTransactions();
		// The account is added after the download screen is shown, and sync completion later
		// arrives as SYNC_COMPLETE. An account that exists already gets no new sync from
		// addAccount, so the download is started here.
		if (Storage.getInstance().getCurrentAccount() != null) {
			f.startDownload();
		} else {
			Storage.getInstance().addAccount(getString(R.string.account_name));
		}
	}
	
	@Override
	public Loader<ODP> onCreateLoader(int id, Bundle args)
	{
		// A single loader is used, so the id and arguments are ignored.
		return new RegistrationLoader(this);
	}
	
	public void loadRegistration()
	{
		// The language screen appears first; its list is filled when the loader finishes, or right
		// away when an ODP is already held.
		showSelectLanguage();
		if (mODP == null)
		{
			// restartLoader drops any earlier result and runs a fresh request.
			getSupportLoaderManager().restartLoader(0, new Bundle(), this);
		}
		else
		{
			SelectLanguageFragment f = (SelectLanguageFragment)getSupportFragmentManager().findFragmentByTag(SelectLanguageFragment.TAG);
			if (f != null)
			{
				f.inflateLanguages();
			}
		}
	}
	
	@Override
	public void onLoadFinished(Loader<ODP> loader, ODP data)
	{
		if (data != null)
		{
			mODP = data;
			if (mODP != null)
			{
				Storage.getInstance().setMsisdn(mODP.msisdn);
			}
			// Non-empty licences are cached per locale so showPublicOffer can later read them by
			// locale.
			for(Language lang : data.languages)
			{
				if (!TextUtils.isEmpty(lang.getLicense()))
				{
					FileCache.storeLicense(lang.getLocale(), lang.getLicense());
				}
			}
			SelectLanguageFragment f = (SelectLanguageFragment)getSupportFragmentManager().findFragmentByTag(SelectLanguageFragment.TAG);
			if (f != null)
			{
				f.inflateLanguages();
			}
		}
		else
		{
			// A null result means the request or parsing failed, so the user is sent back to the
			// welcome screen.
			mHandler.sendEmptyMessage(MESSAGE_SHOW_WELCOME);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<ODP> loader)
	{
	}
	
	private static class RegistrationLoader extends AsyncTaskLoader<ODP>
	{
		public RegistrationLoader(Context context)
		{
			super(context);
		}
		
		@Override
		public ODP loadInBackground()
		{
			HttpRequestBase req = null;
			byte[] data = null;
			ODP odp = null;
			HttpEntity entity = null;
			try
			{
				String url = getRequestUrl();
				req = new HttpGet(url);
				req.setHeader("User-Agent", Storage.getInstance().getUserAgent());
				HttpResponse rs = SyncAdapter.getHttpClient().execute(req);
				entity = rs.getEntity();
				// The body is read only for a 200 response that has an entity; otherwise data
				// stays null and the method returns null.
				if (entity != null && rs.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					if (ParseUtils.isGZipped(entity))
					{
						data = FileCache.readFull(new GZIPInputStream(entity.getContent()));
					}
					else
					{
						data = FileCache.readFull(entity.getContent());
					}
				}
				entity.consumeContent();
			}
			catch (Exception e)
			{
				Log.e(TAG, Log.getStackTraceString(e));
			}
			finally
			{
				// Runs on every path, releasing the response content even after an exception.
				EntityUtils.consumeQuietly(entity);
			}
			if (data != null)
			{
				try
				{
					XmlPullParserFactory f = XmlPullParserFactory.newInstance();
					XmlPullParser pp = f.newPullParser();
					pp.setInput(new ByteArrayInputStream(data), null);
					odp = new ODP(pp);
					// The app id is kept only when the response reports success with a non-empty
					// id; from then on getRequestUrl builds the second request form instead of
					// registering.
					if (odp.isSuccess() && odp.appId != null && !TextUtils.isEmpty(odp.appId.getId()))
					{
						Storage.getInstance().setAppId(odp.appId.getId());
					}
				}
				catch (XmlPullParserException e)
				{
					Log.e(TAG, Log.getStackTraceString(e));
				}
				catch (IOException e)
				{
					Log.e(TAG, Log.getStackTraceString(e));
				}
			}
			return odp;
		}

		@Override
		protected void onStartLoading()
		{
			super.onStartLoading();
			// Loading is forced on every start, so each start sends a new request.
			forceLoad();
		}
		
		private String getRequestUrl()
		{
			// Without a stored app id the URL is the base URL plus register.aspx with u, p, d and
			// o (uid, platform, device, OS version); with one it is PlatformNewVer.aspx with app,
			// ver, lang and region, e.g. app id abc and service type 1 give
			// PlatformNewVer.aspx?app=abc&ver=1&lang=…&region=….
			StringBuilder sb = new StringBuilder();
			try
			{
				sb.append(Storage.getInstance().getBaseUrl());
				if (TextUtils.isEmpty(Storage.getInstance().getAppId()))
				{
					sb.append("register.aspx?");
					sb.append("u=").append(URLEncoder.encode(Storage.getInstance().getUID(), "utf-8"));
					sb.append("&p=").append(URLEncoder.encode(Storage.getInstance().getPlatform(), "utf-8"));
					sb.append("&d=").append(URLEncoder.encode(Storage.getInstance().getDevice(), "utf-8"));
					sb.append("&o=").append(URLEncoder.encode(Storage.getInstance().getOSVersion(), "utf-8"));
				}
				else
				{
					sb.append("PlatformNewVer.aspx?");
					sb.append("app=").append(URLEncoder.encode(Storage.getInstance().getAppId(), "utf-8"));
					// The service type is an int, so it needs no URL encoding.
					sb.append("&ver=").append(Storage.getInstance().getSelectedTypeOfService());
					sb.append("&lang=").append(URLEncoder.encode(Storage.getInstance().getSelectedLanguage(), "utf-8"));
					sb.append("&region=").append(URLEncoder.encode(Storage.getInstance().getSelectedRegionCode(), "utf-8"));
				}
			}
			catch (UnsupportedEncodingException e)
			{
			}
			return sb.toString();
		}		
	}

	public void onLanguageSelected(String selectedLocale)
	{
		Storage.getInstance().setSelectedLanguage(selectedLocale);
		// The first region becomes the default. Nothing happens when the language is unknown or
		// has no regions.
		Language l = mODP.languages.findLanguage(Storage.getInstance().getSelectedLanguage());
		if (l != null)
		{
			Regions regions = l.getRegions();
			if (regions != null && regions.size() > 0)
			{
				Storage.getInstance().setSelectedRegionCode(regions.get(0).getCode());
				showPublicOffer();
			}
		}
	}
	
	public void onTypeOfServiceSelected(int selectedType)
	{
		Storage.getInstance().setSelectedTypeOfService(selectedType);
		startLoadingData();
	}
	
	@Override
	public void onOfferConfirmed()
	{
		// A boolean resource decides whether the service-type step is shown; without it, type 1 is
		// fixed and the download starts directly.
		if (getResources().getBoolean(R.bool.show_select_client_type_step))
		{
			showSelectTypeOfService();
		}
		else
		{
			Storage.getInstance().setSelectedTypeOfService(1);
			startLoadingData();
		}
	}
	
	public void onDownloadOfflineContextComplete()
	{
		// With the skip flag set, every completion goes straight to login; otherwise only the
		// first one shows the tutorial and later ones change nothing.
		if (getResources().getBoolean(R.bool.skip_tutorial_on_setup))
		{
			showLogin();
		}
		else if (!mTutorialShown)
		{
			showTutorial();
		}
		mTutorialShown = true;
	}
	
	public void onTutorialComplete()
	{
		showLogin();
	}
	
	public void onLoginComplete()
	{
		onRegistrationComplete();
	}
	
	public void onRegistrationComplete()
	{
		// RESULT_OK goes to the caller before the activity finishes and the main screen is
		// started.
		setResult(Activity.RESULT_OK);
		finish();
		startActivity(new Intent(this, ODPMainScreen.class));
	}
}
