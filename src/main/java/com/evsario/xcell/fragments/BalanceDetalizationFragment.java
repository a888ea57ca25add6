/*
 * Lets the user pick a period (current month, previous month, or their own start and end dates)
 * and requests a balance detalization for it through a loader. orderDetalization works out the
 * dates, checks their order, and restarts the loader with the dates formatted into a Bundle.
 * onCreateLoader shows the spinner and builds a GetBalanceDetalizationLoader with the stored login
 * and password. onLoadFinished hides the spinner, parses the XML reply and destroys the loader.
 * The reply's message or error text is shown in a dialog. Error code 15 instead opens
 * ChangeEmailDialogFragment, and a success there repeats the same request. mStartDate and mEndDate
 * are shared by the presets and the date pickers, so a preset request overwrites picked dates.
 */
package com.evsario.xcell.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evsario.odp.cabinet.GetBalanceDetalizationLoader;
import com.evsario.odp.cabinet.Service;
import com.evsario.odp.data.Storage;
import com.evsario.odp.log.LogDB;
import com.evsario.sa.ucell.R;
import com.evsario.xcell.NavigationController;
import com.evsario.xcell.UIUtils;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class BalanceDetalizationFragment extends BaseFragment 
	implements LoaderManager.LoaderCallbacks<String>, DatePickerDialog.OnDateSetListener {

	public final static String TAG = BalanceDetalizationFragment.class.getName();
	
	/**
	 * One of these two values is stored in mSelectedDateType so that onDateSet knows whether the
	 * picker fills the start date or the end date.
	 */
	public static final int ARG_SELECTED_DATE_START = 0;
	public static final int ARG_SELECTED_DATE_END = 1;
	public static final String ARG_SELECTED_DATE = "selectedDate";
	
	/**
	 * Used both for the dates shown on screen and for the strings sent to the loader: a two-digit
	 * day, a two-digit month and a four-digit year, separated by dots.
	 */
	private static final String DATE_FORMAT = "dd.MM.yyyy";
	
	private static final int LOADER_GET_DETALIZATION = 1;
	
	/**
	 * Bundle keys that carry the formatted start and end dates from orderDetalization, and from
	 * the retry after an email change, to onCreateLoader.
	 */
	private static final String ARG_SDATE = "arg_start_date";
	private static final String ARG_EDATE = "arg_end_date";
	
	private View mContent;
	private View mProgress;
	private ImageView mCircle;
	private Animation mRotation;
	
	private TextView mTxtDescription;
	private RadioButton mRbtnCurrentMonth;
	private RadioButton mRbtnPreviousMonth;
	private RadioButton mRbtnEnterDate;
	private RadioGroup mPeriodGroup;
	private TextView mTxtStartDate;
	private TextView mTxtEndDate;
	private ImageButton mBtnStartDate;
	private ImageButton mBtnEndDate;
	/**
	 * Null until a date is picked or a preset request fills them in.
	 */
	private Date mStartDate;
	private Date mEndDate;
	private int mSelectedDateType;
	private Button mBtnOrderDetalization;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_balance_detalization, container, false);
		
		// getArguments() and the title must not be null, because title.toString() is called below.
		CharSequence title = getArguments().getCharSequence(NavigationController.EXTRA_MENU_ID);
		CharSequence description = getArguments().getCharSequence(NavigationController.EXTRA_DESCRIPTION);
		
		TextView path2 = (TextView)root.findViewById(R.id.path2);
		path2.setText(title);
		LogDB.cabinetView(title.toString());
		
		mContent = root.findViewById(R.id.content);
		mProgress = root.findViewById(R.id.progressBar);
		mCircle = (ImageView)root.findViewById(R.id.circle);
		mRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
		mRotation.setRepeatCount(Animation.INFINITE);
		
		mTxtDescription = (TextView)root.findViewById(R.id.txtDescription);
		mTxtDescription.setText(description);
		
		mRbtnCurrentMonth = (RadioButton)root.findViewById(R.id.currentMonth);
		mRbtnPreviousMonth = (RadioButton)root.findViewById(R.id.previousMonth);
		mRbtnEnterDate = (RadioButton)root.findViewById(R.id.enterDate);
		
		mPeriodGroup = (RadioGroup)root.findViewById(R.id.periodGroup);
		// The listener uses views that are assigned further down. It first runs from the check at
		// the end of this method, after they are set.
		mPeriodGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Presets disable the date fields and always enable ordering, because their dates
				// are computed when the button is clicked.
				if(mRbtnCurrentMonth.isChecked() || mRbtnPreviousMonth.isChecked()) {
					mTxtStartDate.setEnabled(false);
					mTxtEndDate.setEnabled(false);
					mBtnStartDate.setEnabled(false);
					mBtnEndDate.setEnabled(false);
					
					mBtnOrderDetalization.setEnabled(true);
				}
				else {
					mTxtStartDate.setEnabled(true);
					mTxtEndDate.setEnabled(true);
					mBtnStartDate.setEnabled(true);
					mBtnEndDate.setEnabled(true);
					
					// For a custom period, ordering stays disabled until both dates have been
					// chosen.
					if(mStartDate != null &&  mEndDate != null)
						mBtnOrderDetalization.setEnabled(true);
					else
						mBtnOrderDetalization.setEnabled(false);
				}
			}
		});
		
		mTxtStartDate = (TextView)root.findViewById(R.id.txtStartDate);
		mTxtEndDate = (TextView)root.findViewById(R.id.txtEndDate);
		
		mBtnStartDate = (ImageButton)root.findViewById(R.id.imgStartDate);
		mBtnStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePickerDialog(ARG_SELECTED_DATE_START);
			}
		});
		mBtnEndDate = (ImageButton)root.findViewById(R.id.imgEndDate);
		mBtnEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePickerDialog(ARG_SELECTED_DATE_END);
			}
		});
		
		
		mBtnOrderDetalization = (Button)root.findViewById(R.id.balance_detalization);
		mBtnOrderDetalization.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				orderDetalization();								
			}
		});
		
		// Selecting the current month by default fires the listener above, which sets the initial
		// enabled state of every control.
		mPeriodGroup.check(R.id.currentMonth);
				
		return root;
	}


	/**
	 * Fills in the dates for a preset, does nothing if a custom date is still missing, and rejects
	 * a start date later than the end date with a dialog.
	 */
	private void orderDetalization() {
		if(mRbtnCurrentMonth.isChecked()) {
			Calendar startCalednarDate = Calendar.getInstance();
			
			// Calendar.getInstance() starts at the current moment, so only the day changes. On day
			// 17 of a 30-day month, start becomes day 1 and end becomes day 30 of that month.
			startCalednarDate.set(Calendar.DAY_OF_MONTH, 1);
			mStartDate = startCalednarDate.getTime();
			
			Calendar endCalendarDate = Calendar.getInstance();
			
			int lastDate = endCalendarDate.getActualMaximum(Calendar.DAY_OF_MONTH);
			endCalendarDate.set(Calendar.DAY_OF_MONTH, lastDate);
			
			mEndDate = endCalendarDate.getTime();
		}
		else if(mRbtnPreviousMonth.isChecked()) {
			Calendar startCalendarDate = Calendar.getInstance();
			// The month is stepped back before the day is set, and getActualMaximum then reads the
			// length of the previous month. In March, for example, that gives February's 28 or 29.
			startCalendarDate.add(Calendar.MONTH, -1);
			startCalendarDate.set(Calendar.DAY_OF_MONTH, 1);
			
			mStartDate = startCalendarDate.getTime();
			
			Calendar endCalendarDate = Calendar.getInstance();
			endCalendarDate.add(Calendar.MONTH, -1);
			
			int lastDate = endCalendarDate.getActualMaximum(Calendar.DAY_OF_MONTH);
			endCalendarDate.set(Calendar.DAY_OF_MONTH, lastDate);
			
			mEndDate = endCalendarDate.getTime();
		}
		
		if(mStartDate == null || mEndDate == null)
			return;
		
		// Compares milliseconds, so a start equal to the end is accepted.
		if(mStartDate.getTime() > mEndDate.getTime()) {
			new AlertDialog.Builder(getActivity())
			.setMessage(R.string.start_date_is_bigger_than_end_date)
			.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
		}
		else {
			Bundle args = new Bundle();
			
			SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
			args.putString(ARG_SDATE, df.format(mStartDate));
			args.putString(ARG_EDATE, df.format(mEndDate));
			// restartLoader, not initLoader, so the new date arguments replace any earlier loader
			// that has the same id.
			getLoaderManager().restartLoader(LOADER_GET_DETALIZATION, args, this);
		}
	}
	
	/**
	 * Hides the form and shows the progress view with a fresh, endlessly repeating rotation.
	 */
	private void showLoading() {
		mContent.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		
		mRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
		mRotation.setRepeatCount(Animation.INFINITE);
		mCircle.startAnimation(mRotation);
	}
	
	private void hideLoading() {
		// hideLoading nulls mRotation, so a second call finds nothing to cancel.
		if(mRotation != null) {
			mRotation.cancel();
			mRotation = null;
		}
		
		mProgress.setVisibility(View.GONE);
		mContent.setVisibility(View.VISIBLE);
	}

	@Override
	public Loader<String> onCreateLoader(int id, Bundle args) {
		// The spinner is started here, so it appears whenever restartLoader creates a loader,
		// including the retry after an email change.
		showLoading();
		
		// Any id other than LOADER_GET_DETALIZATION returns null.
		Loader<String> loader = null;
		switch(id) {
			case LOADER_GET_DETALIZATION:
				String sDate = args.getString(ARG_SDATE);
				String eDate = args.getString(ARG_EDATE);
				
				loader = new GetBalanceDetalizationLoader(getActivity(), Storage.getInstance().getLogin(), Storage.getInstance().getPassword(), sDate, eDate);
				break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<String> loader, String data) {
		hideLoading();

		switch(loader.getId()) {
			case LOADER_GET_DETALIZATION:
				parseGetDetalizationResult(data);
				// Destroying the loader after use stops its result from being delivered to this
				// callback again, so the dialog is shown once per request.
				getLoaderManager().destroyLoader(LOADER_GET_DETALIZATION);
				break;
		}
	}
	
	/**
	 * Empty data or a parse exception ends in a dialog with the generic request error.
	 */
	private void parseGetDetalizationResult(String data) {
		Log.d(TAG, "Email change request\n" + data);
		// Holds the text that the final alert will show.
		CharSequence changeEmailResultMessage = "";
		if(!TextUtils.isEmpty(data)) {
			try {
	    		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
	    		// A null input encoding lets the parser work out the encoding from the stream
	    		// itself.
	    		parser.setInput(new ByteArrayInputStream(data.getBytes()), null);
	    		Service service = new Service(parser);
	    		// An operation result takes precedence over an error. A reply with neither falls
	    		// through to the generic request error.
	    		if(service.getOperation() != null && service.getOperation().getResult() != null) {
	    			changeEmailResultMessage = service.getOperation().getResult().getMessage();
	    		} else if(service.getError() != null) {
	    			changeEmailResultMessage = service.getError().getErrorDescription();
	    			// Code 15 opens the email-change dialog instead of the alert. The error
	    			// description is shown as a toast, and the early return skips the alert below.
	    			if(service.getError().getCode() == 15) {
	    				final ChangeEmailDialogFragment df = new ChangeEmailDialogFragment();
	    				df.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
	    				df.setOnSuccessListener(new ChangeEmailDialogFragment.OnSuccessListener() {
							@Override
							public void onSuccess() {
								// The request is rebuilt from the current mStartDate and mEndDate,
								// so any dates changed in the meantime are the ones sent.
								Bundle args = new Bundle();
					    		
					    		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
					    		args.putString(ARG_SDATE, df.format(mStartDate));
					    		args.putString(ARG_EDATE, df.format(mEndDate));
					    		getLoaderManager().restartLoader(LOADER_GET_DETALIZATION, args, BalanceDetalizationFragment.this);						
							}
						});
	    				// The activity's fragment manager (support-v4 r7 has no child managers) takes
	    				// no transaction inside a loader callback, so the dialog is shown right after.
	    				new Handler().post(new Runnable() {
	    					@Override
	    					public void run() {
	    						df.show(getFragmentManager(), null);
	    					}
	    				});
						UIUtils.toast(getActivity(), changeEmailResultMessage.toString());
	    				return;
	    			}
	    		} else {
	    			changeEmailResultMessage = getString(R.string.service_request_error);
	    		}
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    		changeEmailResultMessage = getString(R.string.service_request_error);
	    	}
		} else {
			changeEmailResultMessage = getString(R.string.service_request_error);
		}
    	
		// getActivity() is null once the fragment is detached. The reply is then dropped without a
		// dialog.
		if(getActivity() != null) {
	    	new AlertDialog.Builder(getActivity())
	    	.setMessage(changeEmailResultMessage)
	    	.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
	    	.create()
	    	.show();
		}
	}

	/**
	 * The loader's result is used right away in onLoadFinished, so there is nothing to clear here.
	 */
	@Override
	public void onLoaderReset(Loader<String> loader) {}
	
	/**
	 * The start picker opens at the current start date, otherwise at the end date, otherwise at
	 * today. The end picker always opens at today.
	 */
	private void showDatePickerDialog(int selectedDate) {
		mSelectedDateType = selectedDate;
		
		Calendar c = Calendar.getInstance();
		
		if(selectedDate == ARG_SELECTED_DATE_START)
		{
			if(mStartDate != null)
				c.setTime(mStartDate);
			else if(mEndDate != null)
				c.setTime(mEndDate);
		}
		
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		DatePickerDialog dtp = new DatePickerDialog(
				getActivity(), 
				BalanceDetalizationFragment.this, 
				year, 
				month, 
				day);
		// The dialog is set as its own positive-button listener, and DatePickerDialog's onClick is
		// what passes the chosen date on to onDateSet.
		dtp.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_button), dtp);
		dtp.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_NEGATIVE)
					dialog.dismiss();
			}
		});
		
		dtp.show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Only the date fields are set, so the time of day stays at the moment of picking. month
		// is zero-based, just as DatePicker supplies it.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		
		Date selectedDate = cal.getTime();
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
		
		if(mSelectedDateType == ARG_SELECTED_DATE_START) {
			mStartDate = selectedDate;
			mTxtStartDate.setText(String.format("%1$s: %2$s", getString(R.string.startDate), df.format(selectedDate)));
		}
		else {
			mEndDate = selectedDate;
			mTxtEndDate.setText(String.format("%1$s: %2$s", getString(R.string.endDate), df.format(selectedDate)));
		}
		
		// The order button needs both dates, whichever of them was just set.
		if(mStartDate != null && mEndDate != null)
			mBtnOrderDetalization.setEnabled(true);
		else
			mBtnOrderDetalization.setEnabled(false);
	}
};
