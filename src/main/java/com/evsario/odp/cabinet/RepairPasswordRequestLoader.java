/*
 * Supplies the BaseCabinetLoader hooks for action "lkURecPwdByEmail". It sends the phone number,
 * the one-time code, and the region code and language currently selected in Storage, and uses no
 * cache key.
 */
package com.evsario.odp.cabinet;

import android.content.Context;

import com.evsario.odp.data.Storage;

import org.apache.http.message.BasicNameValuePair;

public class RepairPasswordRequestLoader extends BaseCabinetLoader {

    private String mPhoneNumber;
    private String mOtp;

	public RepairPasswordRequestLoader(Context context, String phoneNumber, String otp) {
        super(context);
        mPhoneNumber = phoneNumber;
        mOtp = otp;
	}

	@Override
	protected void getParameters(java.util.List<BasicNameValuePair> params) {
        // The phone number goes under "ctn", not "u" as in the other cabinet loaders. Region and
        // language are read from Storage each time this is called.
        params.add(new BasicNameValuePair("ctn", mPhoneNumber));
        params.add(new BasicNameValuePair("otp", mOtp));
        params.add(new BasicNameValuePair("reg", Storage.getInstance().getSelectedRegionCode()));
		params.add(new BasicNameValuePair("lang", Storage.getInstance().getSelectedLanguage()));
	}

	@Override
	protected String getAction() {
        return "lkURecPwdByEmail";
	}

	@Override
	protected String getCacheKey() {
		return null;
	}	
}
