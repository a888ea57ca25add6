/*
 * Sends a confirmation code to the lkRegisterEmailCheck action together with the phone number,
 * password and language. It also adds the one-time password held in Storage when one is present.
 */
package com.evsario.odp.cabinet;

import android.content.Context;
import android.text.TextUtils;

import com.evsario.odp.data.Storage;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ChangeEmailRequestLoader extends BaseCabinetLoader {

    private String mCTN;
    private String mPassword;
    private String mCode;
    private String mEmail;

    public ChangeEmailRequestLoader(Context context, String CTN, String password, String email, String code) {
        super(context);
        mCTN = CTN;
        mPassword = password;
        mCode = code;
        mEmail = email;
    }

    @Override
    protected void getParameters(List<BasicNameValuePair> params) {
        // Unlike the login loaders, this loader sends the phone number under ctn rather than u.
        params.add(new BasicNameValuePair("ctn", mCTN));
        params.add(new BasicNameValuePair("p", mPassword));
        params.add(new BasicNameValuePair("lang", Storage.getInstance().getSelectedLanguage()));
        params.add(new BasicNameValuePair("code", mCode));

        // The one-time code is read from Storage at request time rather than passed in, and is
        // sent only when non-empty.
        String otp = Storage.getInstance().getOneTimePassword();
        if (!TextUtils.isEmpty(otp)) {
            params.add(new BasicNameValuePair("otp", otp));
        }
    }

    @Override
    protected String getAction() {
        return "lkRegisterEmailCheck";
    }

    @Override
    protected String getCacheKey() {
        return null;
    }
}
