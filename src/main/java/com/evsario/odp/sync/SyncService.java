/*
 * Binds the sync framework to a new SyncAdapter, built with the application context, on every bind
 * request.
 */
package com.evsario.odp.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new SyncAdapter(getApplicationContext(), true).getSyncAdapterBinder();
	}

}
