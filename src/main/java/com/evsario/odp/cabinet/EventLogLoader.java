/*
 * Builds the request for the lkServiceLog action, sending the login, password, selected language
 * and an optional entry count; it supplies no cache key.
 */
package com.evsario.odp.cabinet;

import android.content.Context;

import com.evsario.odp.data.Storage;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class EventLogLoader extends BaseCabinetLoader {

	@SuppressWarnings("unused")
	private static final String TAG = "EventLogLoader";
	private String mCTN;
	private String mPassword;
	private int mCount;

	public EventLogLoader(Context context, String CTN, String password, int count) {
		super(context);
		mCTN = CTN;
		mPassword = password;
		mCount = count;	
	}

	@Override
	protected void getParameters(List<BasicNameValuePair> list) {
		list.add(new BasicNameValuePair("u", mCTN));
		list.add(new BasicNameValuePair("p", mPassword));
		list.add(new BasicNameValuePair("lang", Storage.getInstance().getSelectedLanguage()));
		// The count is sent only when positive: a count of 20 adds count=20, while 0 or a negative
		// count leaves the parameter out.
		if (mCount > 0) list.add(new BasicNameValuePair("count", Integer.toString(mCount)));
	}

	@Override
	protected String getAction() {
		return "lkServiceLog";
	}

	@Override
	protected String getCacheKey() {
		return null;
	}
}
