/*
 * Loads subscriber info for the lkSubscriberInfo action and keeps the response in FileCache under
 * CABINET_USERINFO. On a mobile connection, when forced, or when no cached bytes exist, it calls
 * the base loader and stores a non-null result with an expiry five minutes ahead. Otherwise it
 * returns the cached text without a network request.
 */
package com.evsario.odp.cabinet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.evsario.odp.data.FileCache;
import com.evsario.odp.data.Storage;
import com.evsario.xcell.XCellApplication;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class InfoRequestLoader extends BaseCabinetLoader {

	@SuppressWarnings("unused")
	private static final String TAG = "InfoRequestLoader";
	
	private String mCTN;
	private String mPassword;
	private boolean mForceLoad;
	/**
	 * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
	 */
	private static final long FIVE_MINUTES = 5*60*1000;
			 
	public InfoRequestLoader(Context context, String CTN, String password, boolean forceLoad) {
		super(context);
		mCTN = CTN;
		mPassword = password;
		mForceLoad = forceLoad;
	}

	@Override
	protected void getParameters(List<BasicNameValuePair> list) {
		list.add(new BasicNameValuePair("u", mCTN)); 
		list.add(new BasicNameValuePair("p", mPassword)); 	
		list.add(new BasicNameValuePair("lang", Storage.getInstance().getSelectedLanguage()));		
		final String otp = Storage.getInstance().getOneTimePassword();
		if (!TextUtils.isEmpty(otp)) list.add(new BasicNameValuePair("otp", otp));
	}

	@Override
	protected String getAction() {
		return "lkSubscriberInfo";
	} 

	@Override
	protected String getCacheKey() {
		return FileCache.CABINET_USERINFO;
	}
	
	@Override
	public String loadInBackground() {
		String result = null;
		byte[] buff = FileCache.getContent(getCacheKey());
		// For example, on a non-mobile network with cached bytes and forceLoad false, the cache is
		// used; on a mobile network the request is always sent.
		if (XCellApplication.getNetworkType() == ConnectivityManager.TYPE_MOBILE || mForceLoad || buff == null) {			
			result = super.loadInBackground();
			// A null result leaves the previous cache entry untouched and returns null. Bytes are
			// written and read back with the default charset.
			if (result != null) FileCache.setContent(getCacheKey(), result.getBytes(), System.currentTimeMillis() + FIVE_MINUTES);			 
		} else {
			if (buff != null) result = new String(buff);		 	
		}
		return result; 
	}
}
