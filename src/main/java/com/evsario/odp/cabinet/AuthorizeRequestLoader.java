/*
 * Sends a login request to the lkAuthorize action with the phone number, password, language, an
 * optional one-time code and a save-password flag. BaseCabinetLoader handles URL building,
 * encryption, transport and decryption.
 */
package com.evsario.odp.cabinet;

import android.content.Context;
import android.text.TextUtils;

import com.evsario.odp.data.Storage;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class AuthorizeRequestLoader extends BaseCabinetLoader {
    private static final String TAG = AuthorizeRequestLoader.class.getSimpleName();
    private static final long FIVE_MINUTES = 5 * 60 * 1000;

    private String mCTN;
    private String mPassword;
    private String mOtp;
    private boolean mSavePwd;

    public AuthorizeRequestLoader(Context context, String CTN, String password, String otp, boolean savePwd) {
        super(context);
        mCTN = CTN;
        mPassword = password;
        mOtp = otp;
        mSavePwd = savePwd;
    }

    /**
     * u=U
     * p=P
     * lang=EN
     * otp=OTP
     * savePwd=0
     *
     */

    @Override
    protected void getParameters(List<BasicNameValuePair> params) {
        params.add(new BasicNameValuePair("u", mCTN));
        params.add(new BasicNameValuePair("p", mPassword));
        params.add(new BasicNameValuePair("lang", Storage.getInstance().getSelectedLanguage()));
        // otp is sent only when non-empty, so a plain password login leaves the key out entirely.
        if (!TextUtils.isEmpty(mOtp)) {
            params.add(new BasicNameValuePair("otp", mOtp));
        }
        // The flag goes out as 1 or 0; for example, true gives savePwd=1 in the encrypted query.
        params.add(new BasicNameValuePair("savePwd", Integer.toString(mSavePwd ? 1 : 0)));
    }

    @Override
    protected String getAction() {
        return "lkAuthorize";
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
