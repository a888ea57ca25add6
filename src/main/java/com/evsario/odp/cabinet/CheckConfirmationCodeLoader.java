/*
 * Checks a confirmation code with lkRegisterEmailCheck, the same action ChangeEmailRequestLoader
 * uses, but here login and password are optional.
 */
package com.evsario.odp.cabinet;

import android.content.Context;
import android.text.TextUtils;

import com.evsario.odp.data.Storage;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class CheckConfirmationCodeLoader extends BaseCabinetLoader {

    private String mPassword;
    private String mLogin;
    private String mConfirmationCode;

    public CheckConfirmationCodeLoader(Context context, String login, String password, String confirmationCode) {
        super(context);

        mPassword = password;
        mLogin = login;
        mConfirmationCode = confirmationCode;
    }

    @Override
    protected void getParameters(List<BasicNameValuePair> params) {
        // A null or empty login or password is left out entirely, so a request may carry only lang
        // and code.
        if (!TextUtils.isEmpty(mLogin)) {
            params.add(new BasicNameValuePair("ctn", mLogin));
        }
        if (!TextUtils.isEmpty(mPassword)) {
            params.add(new BasicNameValuePair("p", mPassword));
        }
        params.add(new BasicNameValuePair("lang", Storage.getInstance().getSelectedLanguage()));
        // The code must be non-null, since the base loader URL-encodes every value.
        params.add(new BasicNameValuePair("code", mConfirmationCode));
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
