/*
 * Builds the request for the lkUConfSet action, sending the login, password, language and an email
 * address, plus the stored one-time password when there is one; it supplies no cache key.
 */
package com.evsario.odp.cabinet;

import android.content.Context;
import android.text.TextUtils;

import com.evsario.odp.data.Storage;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class GetEmailCodeRequestLoader extends BaseCabinetLoader {

	private String mCTN;
	private String mPassword;
	private String mEmail;

	public GetEmailCodeRequestLoader(Context context, String CTN, String password, String email) {
		super(context);
		mCTN = CTN;
		mPassword = password;
		mEmail = email;		
	}

	@Override
	protected void getParameters(List<BasicNameValuePair> list) {
		list.add(new BasicNameValuePair("u", mCTN));
		list.add(new BasicNameValuePair("p", mPassword));
		list.add(new BasicNameValuePair("lang", Storage.getInstance().getSelectedLanguage()));
		list.add(new BasicNameValuePair("email", mEmail)); 
		final String otp = Storage.getInstance().getOneTimePassword();
		// The otp pair is left out when no one-time password is stored, as in ExecuteCommandTask
		// and InfoRequestLoader.
		if (!TextUtils.isEmpty(otp)) list.add(new BasicNameValuePair("otp", otp)); 	
	}

	@Override
	protected String getAction() {
		return "lkUConfSet";
	}

	@Override
	protected String getCacheKey() {
		return null;
	}
}
