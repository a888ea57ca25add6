/*
 * Reacts to any broadcast it receives by writing an error-level log line and starting
 * LogsDispatchService. It keeps no state, and onReceive reads neither the public action string nor
 * the request code.
 */
package com.evsario.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evsario.services.LogsDispatchService;
import com.evsario.util.L;

public class LogsSchedulerReceiver extends BroadcastReceiver {

	public static final String ACTION_SEND_LOGS = "xcell.evsario.com.odp.ACTION_SEND_LOGS";
	public static final int LOGS_SCHEDULER_REQUEST_CODE = 100500;

	@Override
	public void onReceive(Context context, Intent intent) {
		L.e("alarm manager one hour logs sender");
		context.startService(new Intent(context, LogsDispatchService.class));
	}

}
