/*
 * Holds app-wide state behind one shared instance: the operator, news and ringtone catalogues
 * parsed from FileCache bytes, the screen size, the typefaces, and many values kept in the default
 * SharedPreferences. newInstance must run before getInstance, which returns null until then. Each
 * load method parses cached bytes and broadcasts an intent so listeners can refresh. Changing the
 * language, region or service type saves the preference, then drops the cached operator and news
 * data. Account and sync methods look up the single account of the configured type on every call
 * and run ContentResolver syncs for the configured authority.
 */
package com.evsario.odp.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Toast;

import com.evsario.odp.R;
import com.evsario.ussdmenu.data.NewsItems;
import com.evsario.ussdmenu.data.ODP;
import com.evsario.ussdmenu.data.OperatorItem;
import com.evsario.ussdmenu.entertainment.BaseItem;
import com.evsario.ussdmenu.entertainment.Category;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Storage {

	private static final String TAG = "Storage";

	/**
	 * One hour in milliseconds (60 * 60 * 1000 = 3,600,000).
	 */
	public static final int SYNC_TIME = 60 * 60 * 1000;

	public static String ACTION_OPERATOR_LOADED = "com.evsario.odp.intents.OPERATOR_LOADED";

	public static String ACTION_NEWS_LOADED = "com.evsario.odp.intents.NEWS_LOADED";
	
	public static String ACTION_FUNTONE_LOADED = "com.evsario.odp.intents.FUNTONE_LOADED";

	public static String ACTION_BALANCE_LOADED = "com.evsario.odp.intents.BALANCE_LOADED";
	
	/**
	 * Replaced on every newInstance call, so earlier references returned by getInstance keep the
	 * old object and its old context.
	 */
	private static Storage sInstance;
	
	/**
	 * Set only when setLocale actually switches the configuration to a different language.
	 */
	private Locale mCurrentLocale = null;
	
	private NewsItems mNews;
	
	private Category mRBTItems;
	
	private int mScreenWidth;
	
	private int mScreenHeight;
	
	private OperatorItem mOperator;
	
	/**
	 * Stays empty if the package lookup in the constructor fails, so getUserAgent then ends with a
	 * trailing space.
	 */
	private String buildVersion = "";
	
	private Context mContext;
	
	private String mBaseUrl;
	
	private String mAccountType;
	
	private String mContentAuthority;
	
	private Typeface mNormalTypeface;

	private Typeface mBoldTypeface;
	
	/**
	 * Kept only in memory, unlike the password held in preferences, so it is gone when this object
	 * is replaced.
	 */
	private String mOneTimePassword;
	
	private boolean mTestData;
	
	public static Storage getInstance() {
		return sInstance;
	}

	public static Storage newInstance(Context context, String baseUrl, String accountType, String contentAuthority) {
		sInstance = new Storage(context, baseUrl, accountType, contentAuthority);
		return sInstance;
	}
	
	/**
	 * Reads the display size once, here, so getScreenWidth and getScreenHeight do not follow later
	 * rotation or resizing.
	 */
	public Storage(Context context, String baseUrl, String accountType, String contentAuthority) {
		mContext = context;
		mBaseUrl = baseUrl;
		mAccountType = accountType;
		mContentAuthority = contentAuthority;
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		// Display.getSize needs API 13 or later, so older platforms use the deprecated width and
		// height getters.
		if (Build.VERSION.SDK_INT > 12) {
	        Point size = new Point();
	        wm.getDefaultDisplay().getSize(size);
	        mScreenWidth = size.x;
	        mScreenHeight = size.y;
		} else {
			mScreenWidth = wm.getDefaultDisplay().getWidth();
			mScreenHeight = wm.getDefaultDisplay().getHeight();
		}
		PackageInfo pInfo;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			buildVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the cached operator XML and keeps only its operator section. The broadcast at the end
	 * is sent even when nothing is cached or parsing fails, so listeners can always react and may
	 * then find getOperator returning null or the previous value.
	 */
	public void loadOperator() {
		byte[] data = FileCache.getPermanentFile(FileCache.OPERATOR_FILE_KEY);	
		if (data != null) {
			XmlPullParser parser;
			try {
				parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new ByteArrayInputStream(data), null);
				ODP mainList = new ODP(parser);
				if (mainList != null) {
					mOperator = mainList.operator;
					// A parsed operator with no date throws here, and the catch below only logs
					// it, although mOperator has already been replaced.
					Log.d(TAG, "Main List Date: " + mOperator.getDate().toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		notifyOperatorLoaded();

	}
	
	public OperatorItem getOperator() {
		return mOperator;
	}
	
	/**
	 * Unlike loadOperator, this sends the news broadcast only when cached bytes exist. After a
	 * parse failure it still broadcasts, and mNews keeps its earlier value.
	 */
	public void loadNews() {
		byte[] data = FileCache.getPermanentFile(FileCache.NEWS_FILE_KEY);	
		if (data != null) {
			try {
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new ByteArrayInputStream(data), null);
				ODP mainList = new ODP(parser);
				mNews = mainList.news;
			} catch (Exception e) {
				e.printStackTrace();
			}
			notifyNewsLoaded();
		}
	}

	/**
	 * Returns 0 when no operator is loaded, which reads as the earliest possible time to callers
	 * comparing timestamps.
	 */
	public long getOperatorUpdateTime() {
		return getOperator() != null ? getOperator().getDate().getTime() : 0;
	}
	
	public NewsItems getNews() {
		return mNews;
	}
	
	/**
	 * Keeps the parsed content only when its root is a Category. Any other root type leaves
	 * mRBTItems unchanged but still triggers the broadcast.
	 */
	public void loadRBTItems() {
		byte[] data = FileCache.getPermanentFile(FileCache.FUNTONE_FILE_KEY);	
		if (data != null) {
			try {
				ByteArrayInputStream bs = new ByteArrayInputStream(data);
				BaseItem item = BaseItem.parseContent(bs);
				if (item instanceof Category) {
					mRBTItems = (Category) item;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			notifyFuntoneLoaded();
		}	
		
	}
	
	public Category getRBTHotList() {
		return mRBTItems;
	}
	
	

    /**
     * Looks for language-specific fonts first. For the language "ru" it tries normal.ru.ttf and
     * bold.ru.ttf, and falls back to normal.ttf and bold.ttf when createFromAsset throws. A
     * missing fallback asset throws out of this method.
     */
    private void reloadTypefaces() {
        String language = getSelectedLanguage();
        try {
        	mNormalTypeface = Typeface.createFromAsset(mContext.getAssets(), String.format("normal.%s.ttf", language));
        } catch (Throwable e) {
            mNormalTypeface = Typeface.createFromAsset(mContext.getAssets(), "normal.ttf");
        }
        try {
        	mBoldTypeface = Typeface.createFromAsset(mContext.getAssets(), String.format("bold.%s.ttf", language));
        } catch (Throwable e) {
            mBoldTypeface = Typeface.createFromAsset(mContext.getAssets(), "bold.ttf");
        }
    }
	
	/**
	 * The configuration is only touched when a language is stored and differs from the current
	 * one. Typefaces are reloaded every time, so call this at startup before using
	 * getNormalTypeface or getBoldTypeface, which are null until then.
	 */
	public void setLocale() {
		String language = getSelectedLanguage();
		Configuration config = mContext.getResources().getConfiguration();
		if (!TextUtils.isEmpty(language) && !config.locale.getLanguage().equals(language)) {
			mCurrentLocale = new Locale(language);
			Locale.setDefault(mCurrentLocale);
			config.locale = mCurrentLocale;
			mContext.getResources().updateConfiguration(config, mContext.getResources().getDisplayMetrics());
		}
		reloadTypefaces();
	}
	
	/**
	 * Defaults to the process default locale's language, which setLocale itself changes through
	 * Locale.setDefault.
	 */
	public String getSelectedLanguage() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		return preferences.getString(mContext.getString(R.string.preferences_selected_language_key), Locale.getDefault().getLanguage());
	}

	/**
	 * The preference is committed before setLocale runs because setLocale reads it back through
	 * getSelectedLanguage.
	 */
	public void setSelectedLanguage(String lang) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		edit.putString(mContext.getString(R.string.preferences_selected_language_key), lang);
		edit.commit();
		setLocale();
		this.clearLoadedData();
	}

	public String getSelectedRegionCode() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		return preferences.getString(mContext.getString(R.string.preferences_selected_region_key), "");
	}

	/**
	 * A new region makes the cached operator and news data stale, so both are wiped, just as for
	 * language and service-type changes.
	 */
	public void setSelectedRegionCode(String code) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		edit.putString(mContext.getString(R.string.preferences_selected_region_key), code);
		edit.commit();
		this.clearLoadedData();
	}

	/**
	 * Clears operator and news from both the file cache and memory, but leaves the ringtone
	 * catalogue alone. It sends only the operator broadcast, so listeners refresh while
	 * getOperator returns null.
	 */
	public void clearLoadedData() {
		FileCache.removeContent(FileCache.OPERATOR_FILE_KEY);
		FileCache.removeContent(FileCache.NEWS_FILE_KEY);
		mOperator = null;
		mNews = null;
		notifyOperatorLoaded();
	}

	public void notifyOperatorLoaded() {
		mContext.sendBroadcast(new Intent(ACTION_OPERATOR_LOADED));
	}

	public void notifyNewsLoaded() {
		mContext.sendBroadcast(new Intent(ACTION_NEWS_LOADED));
	}

	public void notifyFuntoneLoaded() {
		mContext.sendBroadcast(new Intent(ACTION_FUNTONE_LOADED));
	}

	public void notifyBalanceLoaded() {
		mContext.sendBroadcast(new Intent(ACTION_BALANCE_LOADED));
	}

	/**
	 * Each call returns a fresh random UUID, so two calls never give the same value.
	 */
	public String getUID() {
		return UUID.randomUUID().toString();
	}

	public String getPlatform() {
		return "A";
	}

	public String getOSVersion() {
		return Integer.toString(android.os.Build.VERSION.SDK_INT);
	}

	public String getDevice() {
		return android.os.Build.MODEL;
	}

	public String getBaseUrl() {
		return mBaseUrl;
	}

	public void setBaseUrl(String url) {
		mBaseUrl = url;

	}
	
	/**
	 * The caller appends the parameter value. A base URL ending in a slash would give a double
	 * slash before ContentProvider.aspx.
	 */
	public String getBaseEntertainmentUrl() {
		return mBaseUrl + "/ContentProvider.aspx?param=";
	}

	/**
	 * Stored as a long under the operator update key, read back by getLastUpdate with 0 when never
	 * set.
	 */
	public void setLastUpdate(long value) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		edit.putLong(mContext.getResources().getString(R.string.preferences_last_update_operator_key), value);
		edit.commit();
	}

	public long getLastUpdate() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getLong(mContext.getResources().getString(R.string.preferences_last_update_operator_key), 0L) ;
	}

	public void setLastUpdateNow() {
		setLastUpdate(Calendar.getInstance().getTimeInMillis());
	}

	public void setLastUpdateNews(long value) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		edit.putLong(mContext.getResources().getString(R.string.preferences_last_update_news_key), value);
		edit.commit();
	}

	public void setLastUpdateNewsNow() {
		setLastUpdateNews(Calendar.getInstance().getTimeInMillis());
	}

	public long getLastUpdateNews() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getLong(mContext.getString(R.string.preferences_last_update_news_key), 0L);
	}
	
	/**
	 * Stored integer under the news key, default 0 when never saved.
	 */
	public int getNewsCS() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(mContext.getString(R.string.preferences_last_news_cs_key), 0);
	}

	public void setNewsCS(int value) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		edit.putInt(mContext.getString(R.string.preferences_last_news_cs_key), value);
		edit.commit();
	}
	
	/**
	 * Returns null when the image for this guid is not cached or when BitmapFactory cannot decode
	 * the bytes.
	 */
	public Bitmap getNewsImage(String guid) {
		Bitmap result = null;
		byte[] data = FileCache.getPermanentFile(FileCache.getNewsImageKey(guid));
		if (data != null) {
			result = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return result;
	}

	/**
	 * Prefers the stored preference. When that is empty, it reads the appid user data from the
	 * account, but only if exactly one account of this type exists. It then copies any value found
	 * into preferences, so later calls skip AccountManager.
	 */
	public String getAppId() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String appId = prefs.getString(mContext.getString(R.string.preferences_app_id_key), "");
		if (TextUtils.isEmpty(appId)) {
			// Get old One
			AccountManager am = AccountManager.get(mContext);
			Account[] accounts = am.getAccountsByType(mAccountType);
			if (accounts.length == 1) {
				appId = am.getUserData(accounts[0], "appid");
			}
			if (!TextUtils.isEmpty(appId)) {
				Log.d(TAG, "Using previous AppId");
				setAppId(appId);
			}
		}
		return appId;
	}
	
	public void setAppId(String appId) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        edit.putString(mContext.getString(R.string.preferences_app_id_key), appId);
        edit.commit();
	}
	
	public int getSelectedTypeOfService() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		return prefs.getInt(mContext.getString(R.string.preferences_selected_type_key), 1);
	}
	
	public void setSelectedTypeOfService(int value) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        edit.putInt(mContext.getString(R.string.preferences_selected_type_key), value);
        edit.commit();
        this.clearLoadedData();
	}

	/**
	 * Exact matches on low, medium and high give the usual bucket names, and every other density
	 * starts from xdpi. The nested SDK checks keep the newer density constants from being compared
	 * on platforms that lack them.
	 */
	public String getDensityString() {
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		String density;
		if (dm.densityDpi == DisplayMetrics.DENSITY_LOW) {
			density = "ldpi";
		} else if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
	        density = "mdpi";
	    } else if (dm.densityDpi == DisplayMetrics.DENSITY_HIGH) {
	        density = "hdpi";
	    } else {
	        density = "xdpi";
	        if (Build.VERSION.SDK_INT > 8) {
				if (dm.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
					return "xdpi";
				} 
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					if (dm.densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
						return "tvdpi";
					} 
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						if (dm.densityDpi == DisplayMetrics.DENSITY_XXXHIGH) {
							return "xxxhdpi";
						} 
					}
				}
			}		
	    }
		return density;
	}
	

	public String getUserAgent() {
		return "ODP Android " + buildVersion;
	}

	public int getScreenWidth() {
        return mScreenWidth;
	}

	public int getScreenHeight() {
		return mScreenHeight;
	}


	/**
	 * Example: with a display density of 2.0, 10 dip gives 20 pixels. The cast truncates
	 * fractions, so 1.5 density and 3 dip give 4, not 5.
	 */
	public int convertDipToPixels(int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, mContext.getResources().getDisplayMetrics());
	}

	/**
	 * Only a newly created account gets sync set up. addAccountExplicitly returns false when the
	 * account already exists, and then nothing else runs. The default period comes from the second
	 * entry of update_interval_values and is passed as seconds to addPeriodicSync. A value of 0 or
	 * less leaves only automatic and manual syncs.
	 */
	public void addAccount(String username) {
		if (TextUtils.isEmpty(username)) {
			Log.e(TAG, String.format("And how do I create account with empty username: %s?", username));
		} else {
			Account account = new Account(username, mAccountType);
			AccountManager am = AccountManager.get(mContext);
			Bundle options = new Bundle();
			
			if (am.addAccountExplicitly(account, "", options)) {
				ContentResolver.setIsSyncable(account, mContentAuthority, 1);
				long defaultInterval = mContext.getResources().getIntArray(R.array.update_interval_values)[1];
				if (defaultInterval > 0) {
					ContentResolver.addPeriodicSync(account, mContentAuthority, new Bundle(), defaultInterval);
				}
				ContentResolver.setSyncAutomatically(account, mContentAuthority, true);
				requestManualSync();
			}
		}
	}
	
	/**
	 * Has a side effect: with no app id, it removes any existing account and returns false.
	 * Otherwise it returns true only if exactly one account of the configured type exists.
	 */
	public boolean isAccountSetup() {
		String appId = getAppId();
		if (TextUtils.isEmpty(appId)) {
			removeAccount();
		} else {
			if (getCurrentAccount() != null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * new Handler binds to the calling thread's Looper, so this must be called from a thread that
	 * has one, such as the main thread. With zero or several accounts, nothing is removed.
	 */
	public void removeAccount() {
		AccountManager am = AccountManager.get(mContext);
		Account[] accounts = am.getAccountsByType(mAccountType);
		if (accounts.length == 1) {
			am.removeAccount(accounts[0], new AccountManagerCallback<Boolean>() {

				@Override
				public void run(AccountManagerFuture<Boolean> future) {
				}
			}, new Handler());
		}

	}

	/**
	 * Returns null both when there is no account and when several exist, so every sync method here
	 * silently does nothing in either case.
	 */
	public Account getCurrentAccount() {
		AccountManager am = AccountManager.get(mContext);
		Account[] accounts = am.getAccountsByType(mAccountType);
		if (accounts.length == 1) {
			return accounts[0];
		}
		return null;
	}

	/**
	 * The Toast needs a thread with a Looper. The expedited and manual extras ask the sync
	 * framework to run now, even if automatic sync is off.
	 */
	public void requestManualSync() {
        Log.d(TAG, "requestManualSync");
        if(!isNetworkAvailable()) {
        	Toast.makeText(mContext, R.string.network_not_available, Toast.LENGTH_LONG).show();
        } else { 
			Account account = getCurrentAccount();
	        if (account != null) {
				Bundle bundle = new Bundle();
				bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
				bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
				ContentResolver.requestSync(account, mContentAuthority, bundle);	        	
	        }
        }
	}
	
	/**
	 * getActiveNetworkInfo returns null when no network is active, which this treats as offline.
	 */
	public boolean isNetworkAvailable() {
		// Assumes a connection when the connectivity state cannot be read
		boolean result = true;
		try {
			ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			result = connectivity.getActiveNetworkInfo() != null && connectivity.getActiveNetworkInfo().isConnected();
		} catch (Throwable t) {
			Log.e(TAG, Log.getStackTraceString(t));
		}
		return result;
	}
	
	public void cancelSync() {
		Account account = getCurrentAccount();
		if (account != null) {
			 ContentResolver.cancelSync(account, mContentAuthority);
		}
	}

	public boolean isSyncing() {
		Account account = getCurrentAccount();
		if(account != null) {
			return ContentResolver.isSyncActive(account, mContentAuthority); 
		}
		return false;
	}

	/**
	 * Uses an empty extras Bundle, matching the one used in addAccount, because a periodic sync is
	 * identified by account, authority and extras. A value of 0 removes that entry, and any other
	 * value replaces its period in seconds.
	 */
	public void setPeriodicSync(long value) {
		Account account = getCurrentAccount();
		if(account != null) {
			if (value == 0) {
				 ContentResolver.removePeriodicSync(account, mContentAuthority, new Bundle()); 
			} else {
				ContentResolver.addPeriodicSync(account, mContentAuthority, new Bundle(), value);
			}
		}
	}

	/**
	 * Reports only the first periodic sync, and returns 0 when there is no account or none is
	 * scheduled. This matches the 0 that setPeriodicSync treats as off.
	 */
	public long getPeriodicSync() {
		Account account = getCurrentAccount();
		if(account != null) {
			List<PeriodicSync> sync = ContentResolver.getPeriodicSyncs(account, mContentAuthority);
			if(sync.size() > 0) {
				return sync.get(0).period;
			}
		}
		return 0;
	}

	public Typeface getNormalTypeface() {
		return mNormalTypeface;
	}
	
	public Typeface getBoldTypeface() {
		return mBoldTypeface;
	}
	
	public boolean isPhone() {
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	public void setLogin(String ctn) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        edit.putString(mContext.getResources().getString(R.string.preferences_login_key), ctn);
        edit.commit();
	}
	
	/**
	 * When no login has been saved, the default is the SIM line number from TelephonyManager,
	 * which can be null or empty.
	 */
	public String getLogin() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		return prefs.getString(mContext.getResources().getString(R.string.preferences_login_key), getPhoneNumber());
	}

	/**
	 * Stamps the current time as the last use, so the expiry window in isPasswordExpired starts
	 * now.
	 */
	public void setPassword(String password) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        edit.putLong(mContext.getString(R.string.preferences_password_key_used), System.currentTimeMillis());
        edit.putString(mContext.getResources().getString(R.string.preferences_password_key), password);
        edit.commit();	
	}

	/**
	 * Returns an empty string once the password has expired. Otherwise each successful read moves
	 * the last-used time to now, so the expiry period acts as an idle timeout rather than a fixed
	 * lifetime.
	 */
	public String getPassword() {
		String password = "";
		if(!isPasswordExpired()) {
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            edit.putLong(mContext.getString(R.string.preferences_password_key_used), System.currentTimeMillis());
            edit.commit();	
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			password = prefs.getString(mContext.getResources().getString(R.string.preferences_password_key), "");
		}
		return password;
	}
	
	public void setPasswordSessionLimit(long limit) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        edit.putLong(mContext.getResources().getString(R.string.preferences_password_session_limit), limit);
        edit.commit();	
	}
	
	public long getPasswordSessionLimit() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The default session limit is one day.
		return prefs.getLong(mContext.getResources().getString(R.string.preferences_password_session_limit), FileCache.ONE_DAY);
	}
	
	public void setPriceLimit(float limit) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        edit.putFloat(mContext.getResources().getString(R.string.preferences_price_limit), limit);
        edit.commit();	
	}
	
	public float getPriceLimit() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		return prefs.getFloat(mContext.getResources().getString(R.string.preferences_price_limit), 0);		
	}
	
	/**
	 * When the password is not to be saved, the expiration period becomes the session limit
	 * instead of the given value.
	 */
	public void savePassword(boolean savePwd, long expirationPeriod) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        if(savePwd) {
        	edit.putLong(mContext.getResources().getString(R.string.preferences_password_expiration_period), expirationPeriod);        	
        } else {
        	edit.putLong(mContext.getResources().getString(R.string.preferences_password_expiration_period), getPasswordSessionLimit());            	
        }
        edit.commit();	
	}
	
	public long getPasswordExpirationPeriod() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		return prefs.getLong(mContext.getResources().getString(R.string.preferences_password_expiration_period), 0);		
	}
	
	/**
	 * A period of 0, which is the value before savePassword is ever called, always counts as
	 * expired. Example: with a period of 3,600,000 ms and a last use 4,000,000 ms ago, 4,000,000 >
	 * 3,600,000, so the password is expired.
	 */
	private boolean isPasswordExpired() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		long lastUsed = prefs.getLong(mContext.getString(R.string.preferences_password_key_used), 0);
		long passwordExpirationPeriod = getPasswordExpirationPeriod();
		return passwordExpirationPeriod == 0 || (System.currentTimeMillis() - lastUsed) > passwordExpirationPeriod;
	}
	
	/**
	 * getLine1Number may return null or an empty string when the SIM does not expose the number,
	 * and it needs the phone-state permission.
	 */
	public String getPhoneNumber() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}
	
	public void setTestData(boolean value) {
		mTestData = value;
	}
	
	public boolean isTestData() {
		return mTestData;
	}
	
	public String getOneTimePassword() {
		return mOneTimePassword;
	}
	
	public void setOneTimePassword(String otp) {
		mOneTimePassword = otp;
	}
	
	public void setMsisdn(String msisdn) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        edit.putString(mContext.getResources().getString(R.string.preferences_msisdn), msisdn);
        edit.commit();	
		
	}
	
	public String getMsisdn() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		return prefs.getString(mContext.getResources().getString(R.string.preferences_msisdn), "");		
	}
}
