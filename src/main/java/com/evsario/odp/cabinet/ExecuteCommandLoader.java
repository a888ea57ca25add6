/*
 * Builds the request for the lkService action, carrying the login, password, selected language, a
 * command under the name cmd and its description; it supplies no cache key.
 */
package com.evsario.odp.cabinet;

import android.content.Context;

import com.evsario.odp.data.Storage;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ExecuteCommandLoader extends BaseCabinetLoader {

	@SuppressWarnings("unused")
	private static final String TAG = "ExecuteCommandLoader";
	private String mCTN;
	private String mPassword;
	private String mCommand;
	private String mDesc;

	public ExecuteCommandLoader(Context context, String CTN, String password, String command, String desc) {
		super(context);
		mCTN = CTN;
		mPassword = password;
		mCommand = command;
		mDesc = desc;		
	}

	@Override
	protected void getParameters(List<BasicNameValuePair> list) {
		// The pairs are added in a fixed order: credentials, then language, then command and
		// description.
		list.add(new BasicNameValuePair("u", mCTN));
		list.add(new BasicNameValuePair("p", mPassword));
		list.add(new BasicNameValuePair("lang", Storage.getInstance().getSelectedLanguage()));
		list.add(new BasicNameValuePair("cmd", mCommand));
		list.add(new BasicNameValuePair("desc", mDesc));		
	}

	@Override
	protected String getAction() {
		return "lkService";
	}

	@Override
	protected String getCacheKey() {
		return null;
	}
}
