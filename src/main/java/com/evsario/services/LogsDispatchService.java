package com.evsario.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SyncResult;

import com.evsario.odp.sync.SyncAdapter;

/**
 * Sends the stored usage log to the server on a worker thread (a batch first, then entry by
 * entry; sent rows are removed) and stops itself when done. Started by the hourly alarm and by
 * LogDB once its table is full.
 */
public class LogsDispatchService extends IntentService {

	public LogsDispatchService() {
		super(LogsDispatchService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SyncAdapter.syncLog(new SyncResult());
	}
}
