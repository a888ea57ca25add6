/*
 * Supplies the BaseCabinetLoader hooks for action "lkRegister". It sends the password, the
 * selected language, the two integer flags and the email, and uses no cache key.
 */
package com.evsario.odp.cabinet;

import android.content.Context;

import com.evsario.odp.data.Storage;

import org.apache.http.message.BasicNameValuePair;

public class RegistrationLoader extends BaseCabinetLoader {

	private String mPassword;
	private int mPpOnly;
	private int mAnyDev;
	private String mEmail;
	
	/**
	 * ppOnly and anyDev are sent as decimal strings. For example, 1 becomes "1". List reads any
	 * returned flag text other than "0" as true.
	 */
	public RegistrationLoader(Context context, String password, int ppOnly, int anyDev, String email) {
		super(context);
		mPassword = password;
		mPpOnly = ppOnly;
		mAnyDev = anyDev;
		mEmail = email;
	}
	
	@Override
	protected void getParameters(java.util.List<BasicNameValuePair> params) {
		// Parameters are added in a fixed order: p, lang, pponly, anydev, email. The language is
		// read from Storage at the time the call runs, not at construction.
		params.add(new BasicNameValuePair("p", mPassword));
		params.add(new BasicNameValuePair("lang", Storage.getInstance().getSelectedLanguage()));
		params.add(new BasicNameValuePair("pponly", Integer.toString(mPpOnly)));
		params.add(new BasicNameValuePair("anydev", Integer.toString(mAnyDev)));
		params.add(new BasicNameValuePair("email", mEmail));
	}

	@Override
	protected String getAction() {
		return "lkRegister";
	}

	@Override
	protected String getCacheKey() {
		return null;
	}	
}
