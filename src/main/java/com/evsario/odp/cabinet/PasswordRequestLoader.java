/*
 * Supplies the BaseCabinetLoader hooks for a password request: the action "lkreg", the phone
 * number as the only parameter "u", and the CABINET_PASSREQ cache key.
 */
package com.evsario.odp.cabinet;

import android.content.Context;

import com.evsario.odp.data.FileCache;

import org.apache.http.message.BasicNameValuePair;

public class PasswordRequestLoader extends BaseCabinetLoader {
    private String mCTN;	

    public PasswordRequestLoader(Context context, String CTN) {
		super(context);
		mCTN = CTN;
	}
       
    @Override
	protected void getParameters(java.util.List<BasicNameValuePair> params) {
		params.add(new BasicNameValuePair("u", mCTN));
	}
    
	@Override
	protected String getAction() {
		return "lkreg";
	}
	
	@Override
	protected String getCacheKey() {
		return FileCache.CABINET_PASSREQ;
	}
}
