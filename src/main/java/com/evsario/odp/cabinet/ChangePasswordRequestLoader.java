/*
 * Asks the lkUConfset action to replace the password. The current password goes in p and the new
 * one in password, together with the region code, the language and the stored one-time password
 * when set.
 */
package com.evsario.odp.cabinet;

import android.content.Context;
import android.text.TextUtils;

import com.evsario.odp.data.Storage;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ChangePasswordRequestLoader extends BaseCabinetLoader {

    private String mCTN;
    private String mOldPassword;
    private String mNewPassword;

    public ChangePasswordRequestLoader(Context context, String CTN, String oldPassword, String newPassword) {
        super(context);
        mCTN = CTN;
        mOldPassword = oldPassword;
        mNewPassword = newPassword;
    }

    @Override
    protected void getParameters(List<BasicNameValuePair> params) {
        params.add(new BasicNameValuePair("u", mCTN));
        // Pairs keep this order in the encrypted query, e.g.
        // u=...&p=old&reg=...&lang=...&password=new.
        params.add(new BasicNameValuePair("p", mOldPassword));
        params.add(new BasicNameValuePair("reg", Storage.getInstance().getSelectedRegionCode()));
        params.add(new BasicNameValuePair("lang", Storage.getInstance().getSelectedLanguage()));
        params.add(new BasicNameValuePair("password", mNewPassword));

        // The one-time code comes from Storage, not the constructor, and is added only when
        // non-empty.
        String otp = Storage.getInstance().getOneTimePassword();
        if (!TextUtils.isEmpty(otp)) {
            params.add(new BasicNameValuePair("otp", otp));
        }
    }

    @Override
    protected String getAction() {
        return "lkUConfset";
    }

    @Override
    protected String getCacheKey() {
        return null;
    }
}
