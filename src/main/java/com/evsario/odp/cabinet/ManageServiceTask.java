/*
 * Sends one service-management request in the background and reports the outcome. The request
 * carries the stored credentials plus whichever of the service code, B-number or USSD string is
 * non-empty. Parameters are URL-encoded into a query string, encrypted by Encoder with a key built
 * from the app id and sent as the edata value of a GET. In doInBackground the reply body,
 * gunzipped if needed, is Base64-decoded and decrypted with the same key and IV. onPostExecute
 * runs on the UI thread: it parses the text as SubscriberData, shows a toast and then calls the
 * listener.
 */
package com.evsario.odp.cabinet;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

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

public class ManageServiceTask extends AsyncTask<Void, Void, String> {
	private static final String TAG = ManageServiceTask.class.getName();

	public interface onEndListener {
        public void onEnd(boolean success);
	}
	
	/**
	 * Login and password are copied from Storage here, so later changes in Storage do not affect
	 * this request.
	 */
	public ManageServiceTask(Context context, String soc, String bnumber, String ussd, onEndListener onEndListener) {
		this.context = context;
		this.login = Storage.getInstance().getLogin();
		this.password = Storage.getInstance().getPassword(); 
		this.soc = soc;
		this.bnumber = bnumber;
		this.ussd = ussd;
		this.onEnd = onEndListener;
	}
			
	private onEndListener onEnd;
	private Context context;
	private String login;
	private String password;
	private String soc;
	private String bnumber;
	private String ussd;
	
	/**
	 * Builds the URL as base + "lkserv.aspx?app=<appId>&pl=<platform>&edata=<cipher>". The app id
	 * and cipher text are URL-encoded so reserved characters survive the query string. The
	 * platform value is appended as is.
	 */
	private String getRequestUrl() {
		StringBuilder builder = new StringBuilder(Storage.getInstance().getBaseUrl());
		builder.append("lkserv.aspx?");
		try {
			builder.append("app=");
			builder.append(URLEncoder.encode(Storage.getInstance().getAppId(), "utf-8"));
			builder.append("&pl=");
			builder.append(Storage.getInstance().getPlatform());
			builder.append("&edata=");
			builder.append(URLEncoder.encode(getEncodedParams(), "utf-8"));
		} catch (UnsupportedEncodingException e) {}
		return builder.toString();
	}
	
	/**
	 * u, p and lang are always added, in that order. soc, bnumber and ussd follow only when
	 * non-empty. For example, soc "X1" with the other two null gives u, p, lang, soc.
	 */
	private void getParameters(java.util.List<BasicNameValuePair> params) {
		Storage storage = Storage.getInstance();
		params.add(new BasicNameValuePair("u", login));
		params.add(new BasicNameValuePair("p", password));
		params.add(new BasicNameValuePair("lang", storage.getSelectedLanguage()));

		if (!TextUtils.isEmpty(soc)) {
			params.add(new BasicNameValuePair("soc", soc));
		}
		if (!TextUtils.isEmpty(bnumber)) {
			params.add(new BasicNameValuePair("bnumber", bnumber));
		}
		if (!TextUtils.isEmpty(ussd)) {
			params.add(new BasicNameValuePair("ussd", ussd));
		}			
	}

	/**
	 * Joins pairs as name=value with "&", encoding each value. For example, u "998" and p "a b"
	 * become "u=998&p=a+b". The IV string passed here must match the one in decode, or replies
	 * cannot be decrypted.
	 */
	private String getEncodedParams() {
		java.util.List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		getParameters(params);
			
		StringBuilder builder = new StringBuilder();
		for (BasicNameValuePair nameValuePair : params) {
			if (builder.length() > 0) {
				builder.append("&");
			}
			
			try {
				builder.append(nameValuePair.getName()).append("=").append(URLEncoder.encode(nameValuePair.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {}
		}
		return Encoder.encode(getPass(), "IV Android 123123 9203213", builder.toString());
	}

	
	/**
	 * The key is a fixed prefix followed by the app id. Encryption and decryption both call this,
	 * so the two always use the same key.
	 */
	private String getPass() {
		return "C key Android 123123 9203213" + Storage.getInstance().getAppId();
	}
	
	
	/**
	 * Returns null when the network is unavailable, the status is not 200, there is no body, any
	 * exception is thrown or decoding fails. The finally block consumes the entity so the
	 * connection can be reused.
	 */
	@Override
	protected String doInBackground(Void... params) {
		String result = null;		
		byte[] content = null;		
		if (Storage.getInstance().isNetworkAvailable()) {
			HttpClient client = SyncAdapter.getHttpClient();
			
			HttpEntity entity = null;
			try {				
				HttpRequestBase req = new HttpGet(getRequestUrl());
				req.setHeader("User-Agent", Storage.getInstance().getUserAgent());
				HttpResponse rs = client.execute(req);
				entity = rs.getEntity();
				
				if ((entity != null) && rs.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					if (ParseUtils.isGZipped(entity)) {
						content = FileCache.readFull(new GZIPInputStream(entity.getContent()));
					} else {
						content = FileCache.readFull(entity.getContent());			
					}
				}
				entity.consumeContent();
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
			} finally {
				EntityUtils.consumeQuietly(entity);
			}
			
			if (content != null) {
				result = decode(content);
			}
		}
		return result;
	}

	/**
	 * The message starts as the generic error. A login-failure code is checked before the success
	 * flag, so it wins even if success were set. A parse exception keeps the error message and a
	 * false result. The toast is always shown, then the listener is called, and any exception the
	 * listener throws is logged.
	 */
	@Override
	protected void onPostExecute(String result) {
		int message = R.string.service_request_error;
		boolean success = false;
		if (!TextUtils.isEmpty(result)) {
			try {				
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser(); 
				parser.setInput(new ByteArrayInputStream(result.getBytes()), null);
				
				SubscriberData subscriberData = new SubscriberData(parser);
				if (subscriberData != null) {
					success = subscriberData.isSuccess();
					if (subscriberData.getErrorCode() == Error.LOGIN_FAILED) {
						message = R.string.service_login_error;
					} else if (success) {
						message = R.string.service_request_success;
					} else {
						message = R.string.service_request_error;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} 

		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		
		try {
			if (onEnd != null) {
				onEnd.onEnd(success);
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Base64-decodes the raw body and then decrypts it. An IOException from either step gives
	 * null, which doInBackground passes on as a failed request.
	 */
	private String decode(byte[] data)
	{
		String result = null;
		try {
			byte[] s = Base64.decode(data);				
			result = Encoder.decode(getPass(), "IV Android 123123 9203213", s);
		} catch (IOException e) {
			return result;
		}
		return result;
	}
	
		
}
