/*
 * Builds the request for the lkDetalization action, asking for a balance detail report for a date
 * range in the form set by the fixed type, delivery and client values; it supplies no cache key.
 */
package com.evsario.odp.cabinet;

import android.content.Context;

import com.evsario.odp.data.Storage;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class GetBalanceDetalizationLoader extends BaseCabinetLoader {

	private String mCTN;
	private String mPassword;
	private String mStartDate;
	private String mEndDate;

	public GetBalanceDetalizationLoader(Context context, String CTN, String password, String startDate, String endDate) {
		super(context);
		mCTN = CTN;
		mPassword = password;
		mStartDate = startDate;
		mEndDate = endDate;
	}

	@Override
	protected void getParameters(List<BasicNameValuePair> list) {
		list.add(new BasicNameValuePair("u", mCTN));
		list.add(new BasicNameValuePair("p", mPassword));
		list.add(new BasicNameValuePair("lang", Storage.getInstance().getSelectedLanguage()));
		// The start and end dates are sent as the caller passed them; their format is not checked
		// here.
		list.add(new BasicNameValuePair("sdate", mStartDate));
		list.add(new BasicNameValuePair("edate", mEndDate));
		// These three values are constant for every request built by this class, whatever the
		// caller passes.
		list.add(new BasicNameValuePair("type", "pdf"));
		list.add(new BasicNameValuePair("delivery", "email_from_db"));
		list.add(new BasicNameValuePair("client", "xcell"));
	}

	@Override
	protected String getAction() {
		return "lkDetalization";
	}

	@Override
	protected String getCacheKey() {
		return null;
	}
}
