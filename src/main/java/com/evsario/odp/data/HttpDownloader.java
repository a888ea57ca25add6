/*
 * Fetches one subclass-supplied URL on its own thread and hands the body bytes to an optional
 * listener. run builds a GET with the stored user agent and sends it through the given client. It
 * unzips the body when it is gzipped, and passes null when the request cannot be built, the status
 * is not 200 or reading fails.
 */
package com.evsario.odp.data;

import android.util.Log;

import com.evsario.utils.ParseUtils;

import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class HttpDownloader extends Thread {
	private static final String TAG = HttpDownloader.class.getName();

	public interface OnDownloadCompleteListener {
		void onDownloadComplete(byte[] data);
	}

	private OnDownloadCompleteListener listener = null;

	private HttpClient client;
	private String userAgent;
	private byte[] data;

	public HttpDownloader(HttpClient client, String userAgent,
			OnDownloadCompleteListener listener) {
		this.client = client;
		this.userAgent = userAgent;
		this.listener = listener;
	}

	protected abstract String getRequestUrl();

	public void run() {
		try {
			HttpRequestBase req = null;

			try {
				// A malformed URL makes HttpGet throw; the early return still runs the outer
				// finally, so the listener receives null.
				req = new HttpGet(getRequestUrl());
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
				return;
			}

			try {
				req.setHeader("User-Agent", userAgent);
				HttpResponse rs = client.execute(req);
				HttpEntity e = rs.getEntity();

				// The body is read only for a 200 response that has an entity.
				if (e != null && rs.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					if (ParseUtils.isGZipped(e)) {
						data = FileCache.readFull(new GZIPInputStream(e
								.getContent()));
					} else {
						data = FileCache.readFull(e.getContent());
					}
				} else {
					data = null;
				}

				// Releases the entity's stream, also for non-200 responses, so the client's
				// connection can be reused.
				if (e != null) {
					e.consumeContent();
				}

			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		} finally {
			// The listener is notified whatever the outcome; data stays null on failure
			if (listener != null) {
				listener.onDownloadComplete(data);
			}
		}

	}
}
