/*
 * Builds the request for the lkUSendOTP action from a phone number alone, sent as ctn, together
 * with the selected region code and language, and without login or password.
 */
package com.evsario.odp.cabinet;

import android.content.Context;

import com.evsario.odp.data.Storage;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class GetOtpRequestLoader extends BaseCabinetLoader {
	private String mPhoneNumber;

	public GetOtpRequestLoader(Context context, String phoneNumber) {
		super(context);
		mPhoneNumber = phoneNumber;
	}

	@Override
	protected void getParameters(List<BasicNameValuePair> list) {
		list.add(new BasicNameValuePair("ctn", mPhoneNumber));
		list.add(new BasicNameValuePair("reg", Storage.getInstance().getSelectedRegionCode()));
		list.add(new BasicNameValuePair("lang", Storage.getInstance().getSelectedLanguage()));
	}

	@Override
	protected String getAction() {
		return "lkUSendOTP";
	}

	@Override
	protected String getCacheKey() {
		return null;
	}
}
