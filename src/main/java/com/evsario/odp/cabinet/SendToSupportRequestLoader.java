/*
 * Sends a question to support as one cabinet request under the lkSupport action. The constructor
 * keeps the subscriber's credentials and the four texts of the form. getParameters adds them after
 * the selected language, and getCacheKey returns null.
 */
package com.evsario.odp.cabinet;

import android.content.Context;

import com.evsario.odp.data.Storage;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class SendToSupportRequestLoader extends BaseCabinetLoader {

    private String mCTN;
    private String mPassword;
    private String mSubject;
    private String mName;
    private String mQuestion;
    private String mEmail;

    public SendToSupportRequestLoader(Context context, String CTN, String password, String subject, String name,
            String question, String email) {
        super(context);
        mCTN = CTN;
        mPassword = password;
        mSubject = subject;
        mName = name;
        mQuestion = question;
        mEmail = email;
    }

    /**
     * The four form values are added as given, with no check or trimming here. Unlike the settings
     * request, no one-time password field is added.
     */
    @Override
    protected void getParameters(List<BasicNameValuePair> params) {
        params.add(new BasicNameValuePair("u", mCTN));
        params.add(new BasicNameValuePair("p", mPassword));
        params.add(new BasicNameValuePair("lang", Storage.getInstance().getSelectedLanguage()));
        params.add(new BasicNameValuePair("subject", mSubject));
        params.add(new BasicNameValuePair("name", mName));
        params.add(new BasicNameValuePair("question", mQuestion));
        params.add(new BasicNameValuePair("email", mEmail));
    }

    @Override
    protected String getAction() {
        return "lkSupport";
    }

    @Override
    protected String getCacheKey() {
        return null;
    }
}
