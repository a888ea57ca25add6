/*
 * Sends one service command over HTTP on a background thread and reports the outcome to an
 * optional listener. The constructor copies the login and password from Storage. doInBackground
 * builds a GET URL whose edata parameter holds the encrypted, URL-encoded parameters, reads the
 * body (unzipping it when gzipped), then Base64-decodes and decrypts it. onPostExecute parses the
 * decrypted XML into SubscriberData, picks a success or error message, and passes it to the
 * listener even when nothing was received.
 */
package com.evsario.odp.cabinet;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.evsario.odp.data.FileCache;
import com.evsario.odp.data.Storage;
import com.evsario.odp.sync.SyncAdapter;
import com.evsario.sa.ucell.R;
import com.evsario.utils.Base64;
import com.evsario.utils.ParseUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ExecuteCommandTask extends AsyncTask<Void, Void, String> {
	
	/**
	 * Receives the success flag and a user-facing message when the task finishes.
	 */
	public interface onEndListener {
		void onEnd(boolean isSuccess, String message);
	}
	
	private static final String TAG = ExecuteCommandTask.class.getName();
	private Context context;
	private String login;
	private String password;
	private String command;
	private String desc;
	private onEndListener onEnd;
	/**
	 * Login and password are read from Storage once here, so later changes to the stored
	 * credentials do not affect a task that already exists.
	 */
	public ExecuteCommandTask(Context context, String command, String desc, onEndListener onEnd) {
		this.context = context;
		this.login = Storage.getInstance().getLogin();
		this.password = Storage.getInstance().getPassword();
		this.command = command;
		this.desc = desc;
		this.onEnd = onEnd;
	}
	/**
	 * UTF-8 is a charset Java must always support, so the empty catch is not expected to run.
	 */
	private String getRequestUrl() {
		StringBuilder urlBuilder = new StringBuilder(Storage.getInstance().getBaseUrl());
		urlBuilder.append("lkserv.aspx?");
		try {			
			urlBuilder.append("app=").append(URLEncoder.encode(Storage.getInstance().getAppId(), "utf-8"));
			urlBuilder.append("&pl=").append(Storage.getInstance().getPlatform());
			urlBuilder.append("&edata=").append(URLEncoder.encode(getEncodedParams(), "utf-8"));	
		} catch (UnsupportedEncodingException e) {}
		return urlBuilder.toString();
	}
	
	private void getParameters(List<BasicNameValuePair> list) {
		list.add(new BasicNameValuePair("u", login));
		list.add(new BasicNameValuePair("p", password));
		list.add(new BasicNameValuePair("lang", Storage.getInstance().getSelectedLanguage()));
		// The command is sent under the name bnumber, not cmd as in ExecuteCommandLoader.
		list.add(new BasicNameValuePair("bnumber", command));
		list.add(new BasicNameValuePair("desc", desc));
		final String otp = Storage.getInstance().getOneTimePassword();
		// The one-time password is added only when Storage holds a non-empty one.
		if (!TextUtils.isEmpty(otp))
			list.add(new BasicNameValuePair("otp", otp));
	}
	
	/**
	 * Each value is URL-encoded and the pairs are joined with '&', e.g. u=…&p=…&lang=…, and the
	 * whole string is then encrypted with Encoder. getRequestUrl URL-encodes the result a second
	 * time.
	 */
	private String getEncodedParams() {
		ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		getParameters(nvps);
		
		StringBuilder params = new StringBuilder();
		for (BasicNameValuePair nvp: nvps) {
			if (params.length() > 0) params.append("&");
			try {
				params.append(nvp.getName()).append("=").append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}		
		return Encoder.encode(getPass(), "ENCRYPTION_IV_PLACEHOLDER", params.toString());
	}
	
	/**
	 * The key is a fixed prefix followed by the app id, so encryption in getEncodedParams and
	 * decryption in decode use the same key only while the app id stays the same.
	 */
	private String getPass() {
		return "ENCRYPTION_KEY_PLACEHOLDER" + Storage.getInstance().getAppId();
	}	
	@Override
	protected String doInBackground(Void... params) {
		String result = null;
		byte[] content = null;
		boolean connected = Storage.getInstance().isNetworkAvailable();
		if (connected) {
			HttpClient client = SyncAdapter.getHttpClient();
			HttpEntity entity = null;
			try {
				String url = getRequestUrl();            
				HttpRequestBase request = new HttpGet(url);
				request.setHeader("User-Agent", Storage.getInstance().getUserAgent());
				Log.d(TAG, String.format("Execute: %s", request.getURI().toASCIIString()));
				HttpResponse response = client.execute(request);
				entity = response.getEntity();
				Log.d(TAG, String.format("Status: %s", response.getStatusLine().toString()));				
				if (entity != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					if (ParseUtils.isGZipped(entity)) {
						GZIPInputStream gis = new GZIPInputStream(entity.getContent());
						content = FileCache.readFull(gis);
					} else {
						content = FileCache.readFull(entity.getContent());
					}					
				}
				entity.consumeContent();
			}
			catch (final Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
			} finally {
				// Consumes the entity again on every path, including after an exception, so the
				// connection is released.
				EntityUtils.consumeQuietly(entity);
			}
		}
		if (content != null)
			result = decode(content);
		return result;
	}
	@Override
	protected void onPostExecute(String result) {
		Log.d(TAG, String.format("Result: %s", result));
		// This default message stays unless one of the branches below replaces it.
		String resultMessage = context.getString(R.string.service_request_error);
		boolean isSuccess = false;
		if (!TextUtils.isEmpty(result)) {
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				
				// The parser is given no encoding, so it detects the encoding from the bytes,
				// which come from the platform default charset.
				parser.setInput(new ByteArrayInputStream(result.getBytes()), null);
				SubscriberData submitResult = new SubscriberData(parser);
				if (submitResult != null) {
					isSuccess = submitResult.isSuccess();
					// Message priority: a server-supplied description first, then the login error
					// for LOGIN_FAILED, then the success text; a failure with no description and
					// another code keeps the default message.
					if (submitResult.error != null && !TextUtils.isEmpty(submitResult.error.getErrorDescription()))
						resultMessage = submitResult.error.getErrorDescription().toString();
					else if (submitResult.getErrorCode() == Error.LOGIN_FAILED) {
						resultMessage = context.getString(R.string.service_login_error);
					} else if (isSuccess) { 
						resultMessage = context.getString(R.string.service_request_success);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Exceptions thrown by the listener are caught and logged, so they do not escape from
		// onPostExecute.
		try {
			if (onEnd != null) onEnd.onEnd(isSuccess, resultMessage);
		} catch (Exception e) {			
			Log.e(TAG, Log.getStackTraceString(e));
		}  
	}
	/**
	 * The response body is Base64 text: it is decoded first and then decrypted with the same key
	 * and IV as the request. A Base64 failure returns null.
	 */
	private String decode(byte[] byteArray) {
        byte[] b64 = null;
        try {
            b64 = Base64.decode(byteArray);
        } catch (IOException e) { 
            return null; 
        }
        return Encoder.decode(getPass(), "ENCRYPTION_IV_PLACEHOLDER", b64);
    }	
}
