/*
 * Builds the request that saves the two access flags of a cabinet subscriber. The constructor
 * keeps the credentials and both flags, getParameters turns them into form fields, getAction names
 * the lkUConfSet action, and getCacheKey returns null for this request.
 */
package com.evsario.odp.cabinet;

import android.content.Context;
import android.text.TextUtils;

import com.evsario.odp.data.Storage;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class SavePersonalCabinetSettingsRequestLoader extends BaseCabinetLoader {

    private String mCTN;
    private String mPassword;
    private boolean mPpOnly;
    private boolean mAnyDev;

    public SavePersonalCabinetSettingsRequestLoader(Context context, String CTN, String password, boolean ppOnly,
            boolean anyDev) {
        super(context);
        mCTN = CTN;
        mPassword = password;
        mPpOnly = ppOnly;
        mAnyDev = anyDev;
    }

    /**
     * Fields are added in a fixed order: credentials first, then the selected language, then the
     * flags. Each boolean is sent as "1" or "0".
     */
    @Override
    protected void getParameters(List<BasicNameValuePair> params) {
        params.add(new BasicNameValuePair("u", mCTN));
        params.add(new BasicNameValuePair("p", mPassword));
        params.add(new BasicNameValuePair("lang", Storage.getInstance().getSelectedLanguage()));
        params.add(new BasicNameValuePair("pponly", mPpOnly ? "1" : "0"));
        params.add(new BasicNameValuePair("anydev", mAnyDev ? "1" : "0"));
        // The one-time password is read from Storage when the request is built, not when the
        // loader is constructed. TextUtils.isEmpty is true for both null and "", so in either case
        // the otp field is left out.
        String otp = Storage.getInstance().getOneTimePassword();
        if (!TextUtils.isEmpty(otp)) {
            params.add(new BasicNameValuePair("otp", otp));
        }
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
