/*
 * Phone-number and password login form. The phone field is filled with the saved registration
 * number. Login checks the inputs, shows the welcome view and sends the login on a worker thread.
 * The forget button sends a register request that carries only the mobile number. The register
 * button, shown only in debuggable builds, opens the guider view. Back returns to the pre-login
 * view.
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
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.UmsLog;

public class RenmaiRegisterView extends AbstractView {
	EditText mPbEditText;
	EditText mPasswdText;
	Button mLoginButton;
	Button mRegisterBtn;
	Button mForgetButton;
	ImageButton mTopLeftBtn;

	public RenmaiRegisterView(Activity activity) {
		super(activity);
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		initialUI();
		// Runs after initialUI, because it writes into the edit texts that initialUI looks up.
		initialData();
	}

	public void initialData() {
		String pb = RenMaiApplicataion.getRegPbNum();
		mPbEditText.setText(pb);
		mPasswdText.setText("");
	}

	@Override
	public void initialUI() {
		mContentView = findViewById(R.id.register1_view);
		View titleView = mContentView.findViewById(R.id.register_title);
		TextView titileView = (TextView) titleView
				.findViewById(R.id.title_text_id);
		titileView.setText(R.string.create_card);
		(titleView.findViewById(R.id.title_right_btn)).setVisibility(View.GONE);
		mTopLeftBtn = (ImageButton) titleView.findViewById(R.id.title_left_btn);
		mTopLeftBtn.setImageResource(R.drawable.ic_back);
		mTopLeftBtn.setOnClickListener(onClick);

		mPbEditText = (EditText) mContentView.findViewById(R.id.login_moblie);
		mPasswdText = (EditText) mContentView.findViewById(R.id.login_pass);
		mLoginButton = (Button) mContentView.findViewById(R.id.login_btn);
		mRegisterBtn = (Button) mContentView.findViewById(R.id.register);
		mForgetButton = (Button) mContentView.findViewById(R.id.forget_btn);
		// INVISIBLE rather than GONE, so the button keeps its place in the layout.
		if (RenMaiApplicataion.isDebuggable()) {
			mRegisterBtn.setVisibility(View.VISIBLE);
		} else {
			mRegisterBtn.setVisibility(View.INVISIBLE);
		}
		mLoginButton.setOnClickListener(onClick);
		mRegisterBtn.setOnClickListener(onClick);
		mForgetButton.setOnClickListener(onClick);
	}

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
		public void afterTextChanged(Editable edit) {
			// Keeps the login button disabled while the watched field is empty and enables it as
			// soon as it holds any character.
			if (edit.length() == 0) {
				mLoginButton.setEnabled(false);
			} else {
				mLoginButton.setEnabled(true);
			}

		}
	};

	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mLoginButton == v) {
				// Calls RenMaiApplicataion.initialAll before every login attempt, even when the
				// inputs then fail the checks.
				RenMaiApplicataion.initialAll();
				login();
			} else if (mRegisterBtn == v) {
				((RenMaiActivity) mContext)
						.showGuiderView(RenmaiRegisterView.this);
			} else if (mForgetButton == v) {
				final UserInfo ui = new UserInfo();
				// Checks the number before anything else. A short number only shows a toast, while
				// a valid one opens the progress dialog, saves the number and sends a UserInfo
				// holding only u_mobile.
				if (checkMobileValidate(mPbEditText.getText().toString())) {
					RenMaiApplicataion.showProgressDialog(mContext, -1,
							getString(R.string.registering));
					ui.u_mobile = mPbEditText.getText().toString();
					RenMaiApplicataion.saveRegPbNum(mPbEditText.getText()
							.toString());
					((RenMaiActivity) mContext).sendRegister(ui);
				} else {
					RenMaiApplicataion.popToast(R.string.mobile_error, 1000);
				}
			} else if (mTopLeftBtn == v) {
				((RenMaiActivity) mContext)
						.showPreLoginView(RenmaiRegisterView.this);
			}
		}
	};

	/**
	 * Checks length only: "1380013800" (10 chars) fails, while any string of 11 or more characters
	 * passes, including non-digits.
	 */
	boolean checkMobileValidate(String mobile) {
		return mobile.length() >= 11;
	}

	/**
	 * Hides both keyboards and saves the number before sending the forget-password command. Any
	 * exception is only logged, so the user gets no message on failure.
	 */
	protected void resetPasswd() {
		String mobile = mPbEditText.getText().toString();
		if (!checkMobileValidate(mobile)) {
			RenMaiApplicataion.popToast(R.string.mobile_error, 2000);
			mPbEditText.requestFocus();
			mPbEditText.setError(getString(R.string.mobile_error));
		} else {
			Function_Utility.hideInputMethod(mPbEditText);
			Function_Utility.hideInputMethod(mPasswdText);
			RenMaiApplicataion.saveRegPbNum(mobile);
			try {
				((RenMaiActivity) mContext).sendForgetPassCmd(mobile);
			} catch (Exception e) {
				UmsLog.error(e);
			}
		}
	}

	private void login() {
		final String mobile = mPbEditText.getText().toString();
		if (!checkMobileValidate(mobile)) {
			RenMaiApplicataion.popToast(R.string.mobile_error, 2000);
			mPbEditText.requestFocus();
			mPbEditText.setError(getString(R.string.mobile_error));
		} else {
			final String passwd = mPasswdText.getText().toString();
			// The password is checked only after the phone passes, so just one error is shown at a
			// time.
			if (passwd.length() == 0) {
				RenMaiApplicataion.popToast(R.string.passwd_empty, 2000);
				mPasswdText.requestFocus();
				mPasswdText.setError(getString(R.string.passwd_empty));
			} else {
				Function_Utility.hideInputMethod(mPbEditText);
				Function_Utility.hideInputMethod(mPasswdText);
				((RenMaiActivity) mContext).setLoadingText(R.string.logining);
				((RenMaiActivity) mContext).showWelcomeView(true,
						RenmaiRegisterView.this);
				// Saves the number before the request is sent, so it is filled in next time even
				// if the login fails.
				RenMaiApplicataion.saveRegPbNum(mobile);
				// The login call runs on its own thread.
				new Thread(new Runnable() {

					@Override
					public void run() {
						((RenMaiActivity) mContext).sendLoginCommand(mobile,
								passwd);
					}
				}).start();
			}
		}
	}
}
