/*
 * Process-wide setup run once when the application starts: it records itself as a static singleton
 * and configures the image loader. It then caches the screen size, creates and loads the Storage
 * singleton, opens the log databases and schedules an hourly log-sending broadcast. The order in
 * onCreate matters: the instance is stored first so static getters work, and Storage is created
 * before LogDB because LogDB reads the selected region code from it. Screen size, the
 * authorization flag and the subscriber data are static fields that the rest of the app reads and
 * writes directly.
 */
package com.evsario.xcell;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.evsario.odp.cabinet.List;
import com.evsario.odp.cabinet.SubscriberData;
import com.evsario.odp.cabinet.Service;
import com.evsario.odp.data.FileCache;
import com.evsario.odp.data.Storage;
import com.evsario.odp.log.LogDB;
import com.evsario.odp.log.NewItemsDB;
import com.evsario.receivers.LogsSchedulerReceiver;
import com.evsario.sa.ucell.R;

import java.io.File;

public class XCellApplication extends Application {

    /**
     * Set at the start of onCreate and null before it runs, so getInstance and
     * isRequiredRegistration depend on onCreate having run.
     */
    private static XCellApplication sInstance;
    private static int screenWidth;

    public static XCellApplication getInstance() {
        return sInstance;
    }

    private Storage mStorage;
    private static final String TAG = XCellApplication.class.getName();
    /**
     * Held only in memory, so it resets to false whenever the process restarts.
     */
    private static boolean mIsAuthorized;

    public static SubscriberData subscriberData;//Carrier info
    public static List subscriberShortData;//Short carrier info

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2) @SuppressWarnings("deprecation")
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        initUIL();
        // Display.getSize exists only from API 13, so API 12 and lower use the older width and
        // height getters. The values are taken once at startup and are not updated on rotation.
        if (android.os.Build.VERSION.SDK_INT <= 12) {
            screenWidth = wm.getDefaultDisplay().getWidth();
            screenHeight = wm.getDefaultDisplay().getHeight();
        } else {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }
        FileCache.initCache(this);
        mStorage = Storage.newInstance(this, getString(R.string.base_url),
            getString(com.evsario.odp.sync.R.string.account_type), getString(com.evsario.odp.sync.R.string.content_authority));
        mStorage.setTestData(getResources().getBoolean(R.bool.test_data));
        mStorage.setLocale();
        mStorage.loadOperator();
        mStorage.loadNews();
        mStorage.loadRBTItems();
        // Must come after Storage is created and its operator loaded, since it reads the region
        // code from the Storage singleton.
        LogDB.initLogDB(this, Storage.getInstance().getSelectedRegionCode());
        NewItemsDB.initNewItemsDB(this);
        initAlarmManager();
    }

    private static int screenHeight;

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }
	
	/**
	 * Returns a ConnectivityManager network type constant, or -1 when there is no active network
	 * or the lookup throws.
	 */
	public static int getNetworkType() {
		int networkType = -1;
		try {
			final ConnectivityManager connectivity = (ConnectivityManager)getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity.getActiveNetworkInfo() != null) {
				networkType = connectivity.getActiveNetworkInfo().getType();
			}
		} catch(Throwable e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return networkType;
	}

    public static boolean isRequiredRegistration() {
        return sInstance.getResources().getBoolean(R.bool.require_registration);
    }
	
	public static boolean isAuthorized() {
        return mIsAuthorized;
    }

	public static void setAuthorized(boolean authorized) {
        mIsAuthorized = authorized;
    }
	
	/**
	 * Returns 0 when the title matches none of the known icon names, including when it is null.
	 */
	public static int getIconByCmdTitle(String cmdTitle){
		if ("icon_SetOn".equals(cmdTitle)) {
			return R.drawable.ic_set_on;
		} else if (Service.ICON_SET_OFF.equals(cmdTitle)) {
			return R.drawable.ic_set_off;
		} else if (Service.ICON_DELETE_CONTACT.equals(cmdTitle)){
			return R.drawable.ic_delete_contact;
		} else if ("icon_HelpTS".equals(cmdTitle)){
			return R.drawable.ic_help_ts;
		} else if ("icon_NewContactTS".equals(cmdTitle)){
			return R.drawable.ic_new_contact_ts;
		} else if ("icon_ParentalGuideTS".equals(cmdTitle)){
			return R.drawable.ic_parental_guide_ts;
		} else if ("icon_PauseTS".equals(cmdTitle)){
			return R.drawable.ic_pause_ts;
		} else if ("icon_AddTS".equals(cmdTitle)){
			return R.drawable.ic_add_ts;
		}
		
		return 0;
	}
	
	private void initUIL(){
		File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext());
		if (cacheDir != null){
			// The age limit is in seconds: 60 * 60 * 24 * 28 = 2,419,200.
			DiskCache discCache = new LimitedAgeDiscCache(cacheDir, 60 * 60 * 24 * 28);//28 days
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.denyCacheImageMultipleSizesInMemory()
			.threadPoolSize(6)
			.memoryCache(new LruMemoryCache((int) Runtime.getRuntime().maxMemory() / 3))
			.diskCache(discCache)
			.build();
			
			ImageLoader.getInstance().init(config);
		}else{
			// Without a cache directory, images are cached only in memory.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.denyCacheImageMultipleSizesInMemory()
			.threadPoolSize(6)
			.memoryCache(new LruMemoryCache((int) Runtime.getRuntime().maxMemory() / 3))
			.build();
			
			ImageLoader.getInstance().init(config);
		}
	}

    /**
     * Registers an hourly broadcast to LogsSchedulerReceiver. The PendingIntent uses a fixed
     * request code, action and target, so every start yields an equal PendingIntent, and
     * setRepeating replaces the earlier alarm instead of adding another.
     */
    private void initAlarmManager(){
        final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(getApplicationContext(), LogsSchedulerReceiver.class);
        intent.setAction(LogsSchedulerReceiver.ACTION_SEND_LOGS);
        PendingIntent pIntent  = PendingIntent.getBroadcast(getApplicationContext(), LogsSchedulerReceiver.LOGS_SCHEDULER_REQUEST_CODE, intent, 0);

        final long interval = AlarmManager.INTERVAL_HOUR;
        // The first alarm fires one hour from now; ELAPSED_REALTIME_WAKEUP wakes the device for it.
        final long start = SystemClock.elapsedRealtime() + interval;
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, start, interval, pIntent);
    }
}
