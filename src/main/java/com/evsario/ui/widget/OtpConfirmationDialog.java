/*
 * Shows a dialog that asks for a confirmation code, passes it to the owning CabinetFragment's
 * authorize method when confirm is pressed, and then dismisses itself. The window and views are
 * built in the constructor through init, so they exist before onCreate, which only centres the
 * window. A text watcher turns the confirm button on or off after each edit, depending on whether
 * the field is empty. An eye button toggles whether the code is masked.
 */
package com.evsario.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.xcell.fragments.CabinetFragment;

public class OtpConfirmationDialog extends Dialog {
	
	private static final String TAG = OtpConfirmationDialog.class.getSimpleName();
	private EditText mConfirmationCode;
	private RelativeLayout mContent;
	private Button mButton;
	private ImageButton mShowPassword;
	private CabinetFragment mParentFragment;
	/**
	 * Runs after each edit; an empty field disables confirm, so the button cannot send an empty
	 * code to authorize.
	 */
	private TextWatcher mEditorChecker = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s) { mButton.setEnabled(!TextUtils.isEmpty(s.toString())); }
	};

	public OtpConfirmationDialog(Context context, CabinetFragment parentFragment) {		
		super(context);
		
		mParentFragment = parentFragment;
		
		init();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().getAttributes().gravity = Gravity.CENTER;
	}
	
	private void init() {
		// requestWindowFeature must come before any content is added, or the platform throws, so
		// the no-title request runs before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.otp_confirmation_dialog);
		
		// Stretches the dialog to the full screen width; setAttributes is what applies the changed
		// parameters to the window.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		
		mContent = (RelativeLayout) findViewById(android.R.id.custom);
		
		mButton = (Button) findViewById(R.id.confirm);
		mButton.setTypeface(Storage.getInstance().getNormalTypeface());
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is read at click time, so the typed code is sent whether or not it is
				// currently masked.
				mParentFragment.authorize(mConfirmationCode.getText().toString());
				
				dismiss();
			}
		});
		
		mConfirmationCode = (EditText) findViewById(R.id.confirmation_code);
		mConfirmationCode.addTextChangedListener(mEditorChecker);
		mConfirmationCode.setTypeface(Storage.getInstance().getNormalTypeface());
		
		mShowPassword = (ImageButton) findViewById(R.id.show_password);
		mShowPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// A non-null transformation means the code is masked. Clearing it reveals the text
				// and switches to the hide icon; otherwise masking is restored with the show icon.
				if (mConfirmationCode.getTransformationMethod() != null) {
					mShowPassword.setImageResource(R.drawable.ic_hide_pass);
					mConfirmationCode.setTransformationMethod(null);
				} else {
					mShowPassword.setImageResource(R.drawable.ic_show_pass);
					mConfirmationCode.setTransformationMethod(new PasswordTransformationMethod());
				}	
				
			}
		});
		
		// Close only dismisses the dialog; authorize is not called.
		ImageButton closeButton = (ImageButton) findViewById(android.R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
