/*
 * Shows a dialog with a message and a password field, and reports the typed password to an
 * optional OnActionsListener when confirm is pressed, then dismisses. The views are created in
 * onCreate through init, so callers can set the message and listener before the dialog is shown.
 * setMessageText writes straight to the TextView once it exists; before that it stores the text in
 * messageText, which init copies into the view. Confirm is enabled or disabled after each edit of
 * the password field, and an eye button toggles masking.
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
import android.widget.TextView;

import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.xcell.fragments.CabinetFragment;

public class PriceConfirmationDialog extends Dialog {
	
	private EditText password;
	private RelativeLayout mContent;
	private CabinetFragment mParentFragment;
	private Button button;
	private TextView message;
	private OnActionsListener listener;
	/**
	 * Holds message text that was set before the views existed; the empty default leaves the
	 * message blank if no text was given.
	 */
	private String messageText = "";
	
	private ImageButton showPassword;
	
	private TextWatcher mEditorChecker = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s) { button.setEnabled(!TextUtils.isEmpty(s.toString())); }
	};

	public PriceConfirmationDialog(Context context) {		
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().getAttributes().gravity = Gravity.CENTER;
		
		// Views are built here rather than in the constructor, so none exist until the dialog is
		// first created.
		init();
	}
	
	private void init() {
		// init runs from onCreate before any content is added, which is what requestWindowFeature
		// requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.price_confirmation_dialog);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		
		mContent = (RelativeLayout) findViewById(android.R.id.custom);
		
		button = (Button) findViewById(R.id.confirm);
		button.setTypeface(Storage.getInstance().getNormalTypeface());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is optional; with none set, confirm only dismisses the dialog.
				if (listener != null)
					listener.onAccept(password.getText().toString());
				
				dismiss();
			}
		});
		
		message = (TextView) findViewById(R.id.message);
		message.setTypeface(Storage.getInstance().getNormalTypeface());
		// Applies any text that setMessageText stored before this view existed.
		message.setText(messageText);
		
		password = (EditText) findViewById(R.id.confirmation_code);
		password.addTextChangedListener(mEditorChecker);
		password.setTypeface(Storage.getInstance().getNormalTypeface());
		
		showPassword = (ImageButton) findViewById(R.id.show_password);
		showPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (password.getTransformationMethod() != null) {
					showPassword.setImageResource(R.drawable.ic_hide_pass);
					password.setTransformationMethod(null);
				} else {
					showPassword.setImageResource(R.drawable.ic_show_pass);
					password.setTransformationMethod(new PasswordTransformationMethod());
				}	
				
			}
		});
		
		ImageButton closeButton = (ImageButton) findViewById(android.R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	/**
	 * Before onCreate the TextView is null, so the text is kept for init to apply; afterwards it
	 * is set on the view directly and messageText is left as it was.
	 */
	public void setMessageText(String text) {
		if (message != null)
			message.setText(text);
		else
			messageText = text;
	}
	
	
	public void setListener(OnActionsListener listener) {
		this.listener = listener;
	}



	/**
	 * Receives the password field's text as it is at the moment confirm is pressed.
	 */
	public interface OnActionsListener {
		public void onAccept(String password);
	}
}
