/*
 * Runs the phone-verification screen: a valid mobile number enables the auth button, and pressing
 * it sends a register request, saves the number, shows a progress dialog and starts a 60-second
 * countdown on the button. The code then arrives either typed in and confirmed with Next, or read
 * by authSms from an incoming SMS while mbAuthing is true. Both paths end in startAuth, which
 * saves the code as the password and sends it with the saved number. mbAuthing is shared by the UI
 * thread, the countdown thread and the SMS path, and UI changes from background threads go through
 * mHandler.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiActivity;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.UmsLog;

public class RenmaiAuthView1 extends AbstractView {

	EditText mAuthEditText;

	Button mAuthButton;
	
	Button mNextButton;
	
	TextView mWaitNote;
	
	ImageButton mLeftButton;

	EditText mPbEditText;
	
	/**
	 * Read by the countdown thread on each tick, so it must be set true before waitForGetAuth
	 * starts or the loop exits at once.
	 */
	boolean mbAuthing = false;
	
	/**
	 * Set to empty by both the auth and Back presses and replaced by setAuthSeq.
	 */
	String mAuthSeq = null;
	
	View mUserRegisterView;

	/**
	 * initialUI must run first because initialData writes to widgets that initialUI looks up.
	 */
	public RenmaiAuthView1(Activity context) {
		super(context);
		initialUI();
		initialData();
	}

	/**
	 * Puts the screen back to idle: no request in flight, empty code field, hidden wait note and
	 * the initial button label.
	 */
	public void initialData() {
		mbAuthing = false;
		mAuthEditText.setText(null);
		mWaitNote.setVisibility(View.INVISIBLE);
		mAuthButton.setText(R.string.start_verify);
	}

	@Override
	public void initialUI() {
		// The register view lives in the activity's layout and may be absent, hence the null check
		// before hiding it.
		mUserRegisterView = mContext.findViewById(R.id.register1_view);
		if( mUserRegisterView != null ){
			mUserRegisterView.setVisibility(View.GONE);
		}
		
		mContentView = findViewById(R.id.auth_view);
		((TextView) mContentView.findViewById(R.id.title_text_id))
				.setText(R.string.get_default_psw);

		mContentView.findViewById(R.id.title_right_btn).setVisibility(View.GONE);
		
		mLeftButton = (ImageButton) mContentView.findViewById(R.id.title_left_btn);
		mLeftButton.setImageResource(R.drawable.back_n);
		mLeftButton.setOnClickListener(onClick);
		mWaitNote =  (TextView) mContentView.findViewById(R.id.wait_note);
		
		mPbEditText = (EditText)mContentView.findViewById(R.id.login_moblie);
		mAuthEditText = (EditText) mContentView.findViewById(R.id.login_auth);
		mAuthButton = (Button) mContentView.findViewById(R.id.auth_btn);
		mAuthButton.setOnClickListener(onClick);
		// Starts disabled; mPbWatcher enables it only once the phone field holds a number that
		// checkMobileValidate accepts.
		mAuthButton.setEnabled(false);
		
		mNextButton = (Button) mContentView.findViewById(R.id.next_btn);
		mNextButton.setOnClickListener(onClick);
		
		mAuthEditText.addTextChangedListener(mAuthWatcher);
		mPbEditText.addTextChangedListener(mPbWatcher);
	}

	/**
	 * Keeps Next enabled only while the code field is non-empty; all three callbacks run the same
	 * test, and afterTextChanged leaves the final state.
	 */
	TextWatcher mAuthWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (s != null && s.length() != 0) {
					mNextButton.setEnabled(true);
			} else {
				mNextButton.setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			if (s != null && s.length() != 0) {
					mNextButton.setEnabled(true);
			} else {
				mNextButton.setEnabled(false);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s != null && s.length() != 0) {
					mNextButton.setEnabled(true);
			} else {
				mNextButton.setEnabled(false);
			}
		}
	};
	
	TextWatcher mPbWatcher = new TextWatcher() {
	
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Tests the whole field text, which is the same text as s.
			if( Function_Utility.checkMobileValidate(mPbEditText.getText().toString()) ){
				mAuthButton.setEnabled(true);
				}else{
					mAuthButton.setEnabled(false);
				}
		}
	
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
	
		}
	
		@Override
		public void afterTextChanged(Editable s) {
	
		}
	};

	View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// mbAuthing is set before the countdown starts, and the phone field is locked so the
			// number sent is the one saved for later matching.
			if (mAuthButton == v) {
				mbAuthing = true;
				mAuthSeq = "";
				mPbEditText.setEnabled(false);
				resetAuthEditHint();
				mWaitNote.setVisibility(View.VISIBLE);
				waitForGetAuth();
				sendAuthCmd();
				// Stays disabled until the countdown reaches zero and showAuthBtn(0) re-enables
				// it.
				mAuthButton.setEnabled(false);
			} 
			else if( mLeftButton == v ){
				// Clearing the flag ends the countdown within about a second.
				mbAuthing = false;
				mAuthSeq = "";
				resetAuthEditHint();
				mWaitNote.setVisibility(View.INVISIBLE);
				((RenMaiActivity)mContext).showPreLoginView(RenmaiAuthView1.this);
			}else if( mNextButton == v ){
					authAndLogin();
			}
		}
	};

	Handler mHandler = new Handler();
	
	// Counts down 60 seconds on the auth button while waiting for the code
	void waitForGetAuth(){
		// The countdown runs off the UI thread and redraws the button through mHandler. It stops
		// early once mbAuthing turns false, and always ends with showAuthBtn(0), which re-enables
		// the button and the phone field.
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Post-decrement means ticks show 59 down to 0, then showAuthBtn(0) runs once more
				// after the loop.
				int Count = 60;
				while( Count-- > 0 && mbAuthing ){
					showAuthBtn(Count);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						UmsLog.error(e);
					}
				}
				showAuthBtn(0);
			}
		}).start();
	}
		
	protected void showAuthBtn(final int Count) {
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				String buftext = getString(R.string.get_auth_after);
				// A zero count drops the seconds suffix and is the only path that re-enables the
				// auth button and the phone field after a request.
				if( Count != 0 ){
					buftext += "("+Count+" s)";
				}else{
					mAuthButton.setEnabled(true);
					mPbEditText.setEnabled(true);
				}
				mAuthButton.setText(buftext);
			}
		});
	}

	void resetAuthEditHint() {
	}

	protected void sendAuthCmd() {
		// The number is read once here and stored with saveRegPbNum; startAuth and authSms read it
		// back, so later edits to the field do not change it.
		final String sPbNum = mPbEditText.getText().toString();
		UserInfo user = new UserInfo();
		user.u_mobile = sPbNum;
		((RenMaiActivity)mContext).sendRegister(user);
		RenMaiApplicataion.saveRegPbNum(sPbNum);

		RenMaiApplicataion.showProgressDialog(mContext,R.string.get_auth_title, getString(R.string.verify_note));
	}

	protected void authAndLogin() {
		final String authString = mAuthEditText.getText().toString();
		// An empty code puts an error on the field and sends nothing.
		if (authString.length() == 0) {
			mAuthEditText.requestFocus();
			mAuthEditText.setError(getString(R.string.auth_error));
		} else {
			// Cleared before the thread starts, so a matching SMS arriving now does not start a
			// second auth.
			mbAuthing = false;
			Function_Utility.hideInputMethod(mAuthEditText);
			new Thread(new Runnable(){
				@Override
				public void run() {
					startAuth(authString);
				}
			}).start();
		}
	}

	/**
	 * This may run off the UI thread, as in authAndLogin, so the progress dialog is posted to
	 * mHandler. The code itself is saved as the default password and sent alongside authcode.
	 */
	void startAuth(final String authcode){
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				// A title id of -1 is passed, so only the message text is given.
				RenMaiApplicataion.showProgressDialog(mContext, -1, getString(R.string.authoring));
			}
		});
		
		String phone = RenMaiApplicataion.getRegPbNum();
		String defpass = authcode;
		
		RenMaiApplicataion.savePasswd(defpass);
		((RenMaiActivity)mContext).sendAuth(phone, defpass, authcode);
	}
	
	/**
	 * Stores the sequence and closes the progress dialog opened by sendAuthCmd.
	 */
	public void setAuthSeq(String seq) {
		mAuthSeq = seq;
		RenMaiApplicataion.dismissProgresDialog();
	}

	/**
	 * Posted to mHandler, so it can be called from any thread; it empties the code field and
	 * builds the hint from seq placed between two resource strings.
	 */
	void setAuthEditHint(final String seq) {
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				mAuthEditText.setText("");
				String hint = getString(R.string.auth_input) + seq + getString(R.string.auth_code_end);
				mAuthEditText.setHint(hint);
				
			}
		});
	}

	/**
	 * Shows a failure toast for 1000 ms, closes the dialog and clears the flag, so the countdown
	 * stops and re-enables the auth button.
	 */
	public void resetAuthFlag() {
		RenMaiApplicataion.popToast(R.string.request_fail,1000);
		RenMaiApplicataion.dismissProgresDialog();
		mbAuthing = false;
	}

	// Reads the 4-digit auth code from an incoming SMS for the registered number
	public void authSms(Context context, Intent intent) {
		// SMS is parsed only while a request is in flight. Pressing Back, pressing Next, a
		// matching SMS or a failed request clears mbAuthing, so later messages are ignored.
		if( mbAuthing ){
			Bundle bundle = intent.getExtras();
			Object[] pdus = (Object[]) bundle.get("pdus");
			SmsMessage[] message = new SmsMessage[pdus.length];
			for (int n = 0; n < pdus.length; n++) {
				message[n] = SmsMessage.createFromPdu((byte[]) pdus[n]);
				String ssender = message[n].getOriginatingAddress();
				String bufdata = message[n].getMessageBody();
				UmsLog.info("test",ssender + " "+message[n].getIndexOnIcc());
				
				// Only bodies that start with this fixed prefix are parsed: the number is the text
				// between the prefix and the second marker, and the code is the four characters
				// right after that marker.
				String authstart = "欢迎使用U脉，你的手机号为：";
				String authcodeString = "的验证码是:";
				if( bufdata.startsWith(authstart) ){
					int nStartindex = bufdata.indexOf(authstart);
					int nAuthindex = bufdata.indexOf(authcodeString, nStartindex+authstart.length());
					// Example: if the marker ends at index 31, the code is characters 31 to 34, so
					// a body shorter than 35 characters is skipped.
					if( nAuthindex < 0 || nAuthindex+authcodeString.length()+4 > bufdata.length() ){
						continue;
					}
					String spnum = bufdata.substring(nStartindex+authstart.length(), nAuthindex);
					String sauthcode = bufdata.substring(nAuthindex+authcodeString.length(), nAuthindex+authcodeString.length()+4);
					
					// Only a number equal to the saved registration number triggers auth, and the
					// flag is cleared first so any later parts of this or another SMS are ignored.
					if( spnum.equals(RenMaiApplicataion.getRegPbNum()) ){
						mbAuthing = false;
						startAuth(sauthcode);
					}
				}
			}
		}
	}

	/**
	 * Closes the progress dialog, then has the activity switch to its done view.
	 */
	public void showAuthDone() {
		RenMaiApplicataion.dismissProgresDialog();
		((RenMaiActivity)mContext).showAuthDoneView();
	}

}
