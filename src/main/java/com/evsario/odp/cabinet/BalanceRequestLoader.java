/*
 * Requests the lkBalance action with the phone number, password and selected language.
 * BaseCabinetLoader builds the encrypted URL, performs the GET and returns the decrypted response
 * text, or null.
 */
package com.evsario.odp.cabinet;

import android.content.Context;

import com.evsario.odp.data.Storage;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class BalanceRequestLoader extends BaseCabinetLoader {
    private static final String TAG = BalanceRequestLoader.class.getSimpleName();
    private static final long FIVE_MINUTES = 5 * 60 * 1000;

    private String mCTN;
    private String mPassword;

    public BalanceRequestLoader(Context context, String CTN, String password) {
        super(context);
        mCTN = CTN;
        mPassword = password;
    }

    @Override
    protected void getParameters(List<BasicNameValuePair> params) {
        // Pairs keep this order in the encoded query string, giving u=...&p=...&lang=....
        params.add(new BasicNameValuePair("u", mCTN));
        params.add(new BasicNameValuePair("p", mPassword));
        params.add(new BasicNameValuePair("lang", Storage.getInstance().getSelectedLanguage()));
    }

    @Override
    protected String getAction() {
        return "lkBalance";
    }

    @Override
    protected String getCacheKey() {
        return "";
    }

    @Override
    public String loadInBackground() {
        return super.loadInBackground();
    }
}
