/*
 * Drives a login screen. It finds the title bar, the phone and password fields and the buttons
 * inside the login layout, then prefills the phone number the application saved earlier. A single
 * click listener sends each button either to the login flow or to one of the activity's screen
 * switches. Login checks the phone number and a non-empty password, shows the activity's loading
 * view, saves both values and sends the login command on a new thread. initialUI must run before
 * initialData, because initialData writes into fields that initialUI looks up.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiActivity;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.UmsLog;

public class RenmaiLoginView extends AbstractView {
	EditText mPbEditText;
	EditText mPasswdText;
	Button mLoginButton;
	Button mRegisterBtn;
	ImageButton mTopLeftBtn;
	
	/**
	 * Enables the login button only while the watched text is non-empty; deleting the last
	 * character leaves length 0 and disables it.
	 */
	TextWatcher OnTextChange = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() == 0){
				mLoginButton.setEnabled(false);
			}else {
				mLoginButton.setEnabled(true);
			}
		}
		
	};
	
    /**
     * One listener serves all four buttons by comparing the clicked view by identity with each
     * stored button; the login branch reinitializes application state through initialAll before
     * validating input.
     */
    View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mLoginButton == v) {
				RenMaiApplicataion.initialAll();
				login();
			} else if (mRegisterBtn == v) {
				((RenMaiActivity)mContext).showGuiderView(RenmaiLoginView.this);
			} else if (mForgetButton == v) {
				((RenMaiActivity)mContext).showResetPasswdView(RenmaiLoginView.this);
			} else if (mTopLeftBtn == v) {
				((RenMaiActivity)mContext).showPreLoginView(RenmaiLoginView.this);
			}
		}
	};
	/**
	 * Set in initialUI; the click listener compares against it.
	 */
	Button mForgetButton;

	public RenmaiLoginView(Activity context) {
		super(context);
		// Keeps the soft keyboard hidden when this view's window opens, before any field is set
		// up.
		context.getWindow().
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		initialUI();
		initialData();
		
	}

	/**
	 * Restores the last saved phone number and clears the password, so a returning user only
	 * retypes the password.
	 */
	public void initialData(){
		String pbString = RenMaiApplicataion.getRegPbNum();
		mPbEditText.setText(pbString);
		mPasswdText.setText("");
	}

	@Override
	public void initialUI() {
		mContentView = findViewById(R.id.login_view);
		View title = mContentView.findViewById(R.id.login_title);
		
		TextView titleText = (TextView) title.findViewById(R.id.title_text_id);
		titleText.setText(R.string.login);
		
		View topRightBtn = title.findViewById(R.id.title_right_btn);
		topRightBtn.setVisibility(View.GONE);
		
		mTopLeftBtn = (ImageButton) title.findViewById(R.id.title_left_btn);
		mTopLeftBtn.setImageResource(R.drawable.ic_back);
		mTopLeftBtn.setOnClickListener(onClick);

		mPbEditText =(EditText) mContentView.findViewById(R.id.login_moblie);
		mPasswdText = (EditText) mContentView.findViewById(R.id.login_pass);

		
		mLoginButton = (Button) mContentView.findViewById(R.id.login_btn);
		mRegisterBtn = (Button) mContentView.findViewById(R.id.register);
		mForgetButton = (Button) mContentView.findViewById(R.id.forget_btn);
		
		// Outside debuggable builds the register button is INVISIBLE rather than GONE, so it still
		// takes up its place in the layout.
		if (RenMaiApplicataion.isDebuggable()) {
			mRegisterBtn.setVisibility(View.VISIBLE);
		} else {
			mRegisterBtn.setVisibility(View.INVISIBLE);
		}
		
		mLoginButton.setOnClickListener(onClick);
		mRegisterBtn.setOnClickListener(onClick);
		mForgetButton.setOnClickListener(onClick);
	}
	
	/**
	 * Checks length only: a 10-character string fails, while any string of 11 or more characters
	 * passes, digits or not.
	 */
	boolean checkMobileValidate(String mobile){
		if (mobile.length() < 11){
			return false; 
		}
		return true;
	}

	protected void resetPasswd() {
		final String mobile = mPbEditText.getText().toString();
		if (!checkMobileValidate(mobile)) {
			RenMaiApplicataion.popToast(R.string.mobile_error, 2000);
			mPbEditText.requestFocus();
			mPbEditText.setError(getString(R.string.mobile_error));
		} else {
			Function_Utility.hideInputMethod(mPbEditText);
			Function_Utility.hideInputMethod(mPasswdText);
			RenMaiApplicataion.saveRegPbNum(mobile);
			// A failure while sending the forget-password command is logged, and the user gets no
			// message for it.
			try {
				((RenMaiActivity)mContext).sendForgetPassCmd(mobile);
			} catch (Exception e) {
				UmsLog.error(e);
			} 
		}
	}

	private void login() {
		final String mobile = mPbEditText.getText().toString();
		// Uses the utility's check rather than the local length-only checkMobileValidate.
		if (!Function_Utility.checkMobileValidate(mobile)) {
			RenMaiApplicataion.popToast(R.string.mobile_error, 2000);
			mPbEditText.requestFocus();
			mPbEditText.setError(getString(R.string.mobile_error));
		} else {
			final String passwd = mPasswdText.getText().toString();
			if (passwd.length() == 0){
				mPasswdText.requestFocus();
				mPasswdText.setError(getString(R.string.passwd_empty));
			} else {
				Function_Utility.hideInputMethod(mPbEditText);
				Function_Utility.hideInputMethod(mPasswdText);
				((RenMaiActivity)mContext).setLoadingText(R.string.logining);
				((RenMaiActivity)mContext).showWelcomeView(true, this);
				// Number and password are saved before the command thread starts, so they stay
				// stored whatever the login result.
				RenMaiApplicataion.saveRegPbNum(mobile);
				RenMaiApplicataion.savePasswd(passwd);
				// sendLoginCommand runs off the UI thread; mobile and passwd are final locals so
				// the Runnable can capture them.
				new Thread(new Runnable(){
					@Override
					public void run() {
						((RenMaiActivity)mContext).sendLoginCommand(mobile, passwd);
					}
				}).start();
			}
			
		}
	}

}
