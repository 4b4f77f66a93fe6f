/*
 * Drives the set-password screen shown once registration is verified, with fields for a password
 * and its confirmation, an agreement checkbox and a start button. The constructor clears the app's
 * auth-done flag and wires the views and listeners. Tapping start with the agreement checked runs
 * modifyPasswd, which checks the fields, hides the keyboard and shows the host's welcome view. It
 * then calls the host's modifyPasswd on a background thread: a result of 1 sets auth-done and logs
 * in with the registered number, anything else shows a toast and hides the welcome view. The host
 * Activity must be a RenMaiActivity.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiActivity;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.util.Function_Utility;

public class RenmaiAuthDoneView extends AbstractView {

	EditText mPasswdText;
	EditText mPasswdConfirm;
	Button mAcceptButton;
	CheckBox mCheckAgreeBox;
	TextView mDeclareText;
	TextView mAgreementText;
	TextView mSetPassNote;

	ClickableSpan span = new ClickableSpan() {
		
		@Override
		public void onClick(View widget) {
		}
	};

	public RenmaiAuthDoneView(Activity context) {
		super(context);
		// Cleared before the UI is built, so the flag only becomes true after a successful
		// password change below.
		RenMaiApplicataion.setAuthDone(false);
		initialUI();
		initialData();
	}

	private void initialData() {

	}

	@Override
	public void initialUI() {

		mContentView = findViewById(R.id.setpasswd_view);

		TextView titleTextView = (TextView) mContentView.findViewById(R.id.title_text_id);
		titleTextView.setText(R.string.auth_done);

		mSetPassNote = (TextView) mContentView.findViewById(R.id.setpass_note);
		// The note wraps the registered phone number between two string resources.
		String note = getString(R.string.setpass_note_start) + RenMaiApplicataion.getRegPbNum() + getString(R.string.setpass_note_end);
		mSetPassNote.setText(note);

		mPasswdText = (EditText) mContentView.findViewById(R.id.set_pass);
		mPasswdConfirm = (EditText) mContentView.findViewById(R.id.confirm_pass);
		mAcceptButton = (Button) mContentView.findViewById(R.id.start_btn);
		mAcceptButton.setOnClickListener(onClick);

		mDeclareText = (TextView) mContentView.findViewById(R.id.declare);
		mAgreementText = (TextView) mContentView.findViewById(R.id.agreement);
		mAgreementText.setOnClickListener(onClick);
		mCheckAgreeBox = (CheckBox) mContentView.findViewById(R.id.check_agree);
		
		mPasswdText.addTextChangedListener(OnTextChange);
		mPasswdConfirm.addTextChangedListener(OnTextChange);
		
		setAgreement();
	}

	private void setAgreement() {
		String src = getString(R.string.declare);
		SpannableString ss = new SpannableString(src);
		int length = src.length();
		// The span is zero-length at the end of the text, so it covers no characters; taps on the
		// agreement view go to onClick, which opens the agreement link.
		ss.setSpan(span, length, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mAgreementText.setText(ss);
	}

	TextWatcher OnTextChange = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// Each watcher call sees only the field being edited, so the button follows whichever
		// field changed last; an empty password is still caught by modifyPasswd.
		public void afterTextChanged(Editable s) {
			if (s.length() == 0) {
				mAcceptButton.setEnabled(false);
			} else {
				mAcceptButton.setEnabled(true);
			}
		}
	};
	
	
	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mAcceptButton == v) {
				// The agreement must be checked before any password checks run.
				if (!mCheckAgreeBox.isChecked()) {
					RenMaiApplicataion.popToast(R.string.please_check_agree, 1000);
				} else {
					modifyPasswd();
				}
			} else if (mDeclareText == v) {
				mCheckAgreeBox.setChecked(!mCheckAgreeBox.isChecked());
			} else if (mAgreementText == v) {
				openAgreenment();
			}
		}
	};
	
	/**
	 * True for any string of 11 or more characters, regardless of its content.
	 */
	boolean checkMobileValidate(String mobile) {
		if (mobile.length() < 11)
			return false;
		return true;
	}

	protected void openAgreenment() {
		// Opens the agreement URL from a string resource in whatever app handles ACTION_VIEW for
		// it.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri data = Uri.parse(getString(R.string.agreement_link));
		intent.setData(data);
		mContext.startActivity(intent);
	}

	@SuppressWarnings("deprecation")
	private void modifyPasswd() {
		final String passwd = mPasswdText.getText().toString();
		// An empty password stops here with a toast and an inline error; a mismatched confirmation
		// stops at the next check with only an inline error.
		if (passwd.length() == 0) {
			RenMaiApplicataion.popToast(R.string.passwd_empty, 2000);
			mPasswdText.requestFocus();
			mPasswdText.setError(getString(R.string.passwd_empty));
			return;
		}

		String passConfirm = mPasswdConfirm.getText().toString();
		if (!passConfirm.equals(passwd)) {
			mPasswdConfirm.requestFocus();
			mPasswdConfirm.setError(getString(R.string.passwd_not_equal));
			return;
		}

		//
		// 隐藏输入窗口
		//
		Function_Utility.hideInputMethod(mPasswdText);
		Function_Utility.hideInputMethod(mPasswdConfirm);

		//
		// 启动欢迎界面
		//
		((RenMaiActivity) mContext).setLoadingText(R.string.logining);
		((RenMaiActivity) mContext).showWelcomeView(true, this);

		// The password change and login run off the UI thread while the welcome view is shown.
		new Thread(new Runnable() {

			@Override
			public void run() {
				int ret = ((RenMaiActivity) mContext).modifyPasswd(passwd);

				// Only a result of 1 counts as success; the login then reuses the number entered
				// at registration together with the new password.
				if (ret == 1) {

					RenMaiApplicataion.setAuthDone(true);
					String mobile = RenMaiApplicataion.getRegPbNum();

					((RenMaiActivity) mContext).sendLoginCommand(mobile, passwd);

				} else {
					RenMaiApplicataion.popToast(R.string.request_fail, 1000);
					((RenMaiActivity) mContext).showWelcomeView(false, RenmaiAuthDoneView.this);
				}
			}
		}).start();

	}
}
