/*
 * Lets the subscriber view two account options as checkboxes and send changes to them to the
 * server. onCreateView fills the header from the title argument and labels each checkbox with
 * underlined text followed by a smaller red "not recommended" note. It ticks the boxes from the
 * subscriber list cached in XCellApplication. Pressing save packs both states into a bundle and
 * restarts a loader. onCreateLoader hides the content behind a spinning progress view and builds
 * the save request with the stored login and password. onLoadFinished restores the content, parses
 * the XML reply and shows its message in a dialog, then destroys the loader so that the next save
 * starts a new request.
 */
package com.evsario.xcell.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsario.odp.cabinet.List;
import com.evsario.odp.cabinet.Lists;
import com.evsario.odp.cabinet.SavePersonalCabinetSettingsRequestLoader;
import com.evsario.odp.cabinet.SubscriberData;
import com.evsario.odp.data.Storage;
import com.evsario.odp.log.LogDB;
import com.evsario.sa.ucell.R;
import com.evsario.xcell.NavigationController;
import com.evsario.xcell.XCellApplication;

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PersonalCabinetSettingsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<String>{

	/**
	 * These are the bundle keys that carry the checkbox states from saveChanges to onCreateLoader.
	 */
	private static final String ARG_PPONLY = "arg_pponly";
	private static final String ARG_ANYDEV = "arg_any_device";
	
	/**
	 * This is the only loader id the callbacks handle; any other id produces a null loader and no
	 * parsing.
	 */
	private static final int LOADER_SAVE_CHANGES = 1;
	
	public static final String TAG = PersonalCabinetSettingsFragment.class.getName();
	
	private View mContent;
	private Button mSaveButton;
	private View mProgress;
	private ImageView mCircle;
	private Animation mRotation;
	
	private CheckBox mCheckOnlyConstPwd;
	private CheckBox mFromAnyDevice;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_peronal_cabinet_settings, container, false);
        
        
        // The title argument is required, because title.toString() below is called without a null
        // check.
        CharSequence title = getArguments().getCharSequence(NavigationController.EXTRA_TITLE);
        
        TextView path2 = (TextView) root.findViewById(R.id.path2);
        path2.setTypeface(Storage.getInstance().getNormalTypeface());
        path2.setText(title);
        
        TextView path1 = (TextView) root.findViewById(R.id.path1);
        path1.setTypeface(Storage.getInstance().getNormalTypeface());
        
        LogDB.cabinetView(title.toString());
        
        List data = null;
        // Without cached subscriber data or lists, both checkboxes keep their state from the
        // layout.
        if(XCellApplication.subscriberData != null && XCellApplication.subscriberData.lists != null){
        	data = XCellApplication.subscriberData.lists.getList(Lists.LIST_SUBSCRIBER);
        }

        
        mContent = root.findViewById(R.id.content);
        mProgress = root.findViewById(R.id.progressBar);
        mCircle = (ImageView) root.findViewById(R.id.circle);
        mRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
    	mRotation.setRepeatCount(Animation.INFINITE);
        
        // The localized text is wrapped in parentheses, and this one spannable is appended to both
        // checkbox labels.
        String notRecommended = String.format("(%1s)", getString(R.string.not_recommended));
        Spannable spNotRecommended = new SpannableString(notRecommended);
        // Both spans cover the whole note, making it red and 0.8 times the label's text size.
        spNotRecommended.setSpan(new ForegroundColorSpan(
                getResources().getColor(R.color.redTextColor)), 0, notRecommended.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spNotRecommended.setSpan(new RelativeSizeSpan(0.8f), 0, notRecommended.length(),
        		Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        
        
        TextView checkOnlyConstPwdInfo = (TextView) root.findViewById(R.id.check_only_const_pwd_info);
        checkOnlyConstPwdInfo.setTypeface(Storage.getInstance().getNormalTypeface());
        
        mCheckOnlyConstPwd = (CheckBox) root.findViewById(R.id.check_only_const_pwd);
        mCheckOnlyConstPwd.setTypeface(Storage.getInstance().getNormalTypeface());
        String checkOnlyPwd = getString(R.string.check_only_const_pwd);
        Spannable spCheckOnlyPwd = new SpannableString(checkOnlyPwd);
        spCheckOnlyPwd.setSpan(new UnderlineSpan(), 0,
        		checkOnlyPwd.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // The label is the underlined option text, then a line break, then the note; concat keeps
        // the spans of each part.
        mCheckOnlyConstPwd.setText(TextUtils.concat(spCheckOnlyPwd, "\n", spNotRecommended));
        
        
        TextView fromAnyDeviceInfo = (TextView) root.findViewById(R.id.from_any_device_info);
        fromAnyDeviceInfo.setTypeface(Storage.getInstance().getNormalTypeface());
        
        mFromAnyDevice = (CheckBox) root.findViewById(R.id.from_any_device);
        mFromAnyDevice.setTypeface(Storage.getInstance().getNormalTypeface());
        String fromAnyDevice = getString(R.string.from_any_device);
        Spannable spFromAnyDevice = new SpannableString(fromAnyDevice);
        spFromAnyDevice.setSpan(new UnderlineSpan(), 0,
        		fromAnyDevice.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mFromAnyDevice.setText(TextUtils.concat(spFromAnyDevice, "\n", spNotRecommended));
        
    	if(data != null){
        	// The boxes start from the server's cached values, so an unchanged save sends back the
        	// same values.
        	mCheckOnlyConstPwd.setChecked(data.pponly);
        	mFromAnyDevice.setChecked(data.anydev);
        }
        
    	mSaveButton = (Button) root.findViewById(R.id.save);
    	mSaveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveChanges();
			}
		});
    	
		return root;
	}
	
	private void saveChanges(){
		Bundle args = new Bundle();
		args.putBoolean(ARG_PPONLY, mCheckOnlyConstPwd.isChecked());
		args.putBoolean(ARG_ANYDEV, mFromAnyDevice.isChecked());
		// restartLoader replaces any earlier request with this id, so a second tap starts a new
		// request with the current checkbox states.
		getLoaderManager().restartLoader(LOADER_SAVE_CHANGES, args, this);
	}
	
	private void showLoading(){
		mContent.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		// A new animation is loaded on every call because hideLoading cancels the previous one and
		// sets it to null.
		mRotation = AnimationUtils.loadAnimation(getActivity(),	R.anim.rotation);
        mRotation.setRepeatCount(Animation.INFINITE);
        mCircle.startAnimation(mRotation);
	}
	
	private void hideLoading(){
		// The null check covers a call made when no animation is running.
		if(mRotation != null){
			mRotation.cancel();
			mRotation = null;
		}
    	mProgress.setVisibility(View.GONE);
    	mContent.setVisibility(View.VISIBLE);
	}
	
	 @Override
	    public Loader<String> onCreateLoader(int id, Bundle args) {

	        // The progress view appears as soon as LoaderManager asks for the loader, which covers
	        // every call to saveChanges.
	        showLoading();
	        
	        Loader<String> loader = null;
	        switch (id) {
	            case LOADER_SAVE_CHANGES:
	            	boolean pponly = args.getBoolean(ARG_PPONLY);
	            	boolean anydev = args.getBoolean(ARG_ANYDEV);
	                // The credentials are read from Storage when the loader is created, not kept
	                // in the fragment.
	                loader = new SavePersonalCabinetSettingsRequestLoader(
	                        getActivity(), Storage.getInstance().getLogin(), Storage.getInstance().getPassword(), pponly, anydev);
	                break;
	            default:
	                break;
	        }
	        return loader;
	    }

	    @Override
	    public void onLoadFinished(Loader<String> loader, String data) {
	        // hideLoading runs before the id switch, so the content comes back even for an id the
	        // switch does not handle.
	        hideLoading();
	        switch (loader.getId()) {
	            case LOADER_SAVE_CHANGES:
	            	parseSaveChangesResult(data); 
	                // Destroying the finished loader keeps LoaderManager from delivering this
	                // result again, for example after a configuration change.
	                getLoaderManager().destroyLoader(LOADER_SAVE_CHANGES);
	                break;
	            default:
	                break;
	        }

	    }

	    @Override
	    public void onLoaderReset(Loader<String> loader) {
	    }
	    
	    private void parseSaveChangesResult(final String data){
			Log.d(TAG, "Email change request\n" + data);
			
			// A reply that does not parse shows the generic error.
			CharSequence registrationMessage = "";
			// A null or empty reply goes straight to the generic error message.
			if(!TextUtils.isEmpty(data)){
				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser parser = factory.newPullParser();
					ByteArrayInputStream bais = new ByteArrayInputStream(data.getBytes());
					// With a null encoding the parser works out the encoding from the bytes, which
					// are the string encoded in the platform default charset.
					parser.setInput(bais, null);
	                final SubscriberData subscriberData = new SubscriberData(parser);
	                	                
	                // The reply must contain an error element; without one, the generic error
	                // message is shown.
	                if (subscriberData != null && subscriberData.error != null) {
	                    // Both outcomes of the code check use the server's error description, so
	                    // the dialog text comes from the reply whether the code is zero or not.
	                    boolean hasError = subscriberData.error.getCode() != 0;
	                    registrationMessage = hasError ? subscriberData.error.getErrorDescription() :
	                            subscriberData.error.getErrorDescription();
	                } else registrationMessage = getString(R.string.service_request_error);
	                
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception during parsing, including a malformed reply, ends in the
					// generic error message.
					registrationMessage = getString(R.string.service_request_error);
				}
			} else registrationMessage = getString(R.string.service_request_error);
			
			// The loader can finish after the fragment has been detached; in that case no dialog
			// is shown.
			if(getActivity() != null)
				new AlertDialog.Builder(getActivity())
					.setMessage(registrationMessage)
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
