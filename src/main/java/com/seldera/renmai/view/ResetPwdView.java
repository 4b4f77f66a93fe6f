/*
 * Password-reset screen that takes a phone number, sends the forget-password command on a worker
 * thread and reports the result with a toast. Back, like a successful send, returns to the login
 * view. The phone field is cleared whenever the view's visibility changes.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiActivity;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.UmsLog;

public class ResetPwdView extends AbstractView implements View.OnClickListener {
	EditText mPbEditText;

	public ResetPwdView(Activity activity) {
		super(activity);
		initialUI();
	}

	@Override
	public void initialUI() {
		mContentView = findViewById(R.id.reset_pwd_view);
		View titleView = mContentView.findViewById(R.id.title_sendreset);
		TextView titileView = (TextView) titleView
				.findViewById(R.id.title_text_id);
		titileView.setText(R.string.reset_pwd);
		(titleView.findViewById(R.id.title_right_btn)).setVisibility(View.GONE);
		ImageButton backButton = (ImageButton) titleView
				.findViewById(R.id.title_left_btn);
		backButton.setImageResource(R.drawable.ic_back);
		backButton.setOnClickListener(this);

		mContentView.findViewById(R.id.send_reset).setOnClickListener(this);
		mPbEditText = (EditText) mContentView.findViewById(R.id.phone_edit);
	}

	@Override
	public void setVisibility(int visibility) {
		// Clears the phone field on every visibility change, so a number typed earlier does not
		// stay when the screen is shown again.
		super.setVisibility(visibility);
		mPbEditText.setText(null);
	}

	@Override
	public void onClick(View v) {
		// Lets AbstractView handle the click first, then routes by view id.
		super.onClick(v);
		int id = v.getId();
		if (id == R.id.title_left_btn) {
			Function_Utility.hideInputMethod(mPbEditText);
			((RenMaiActivity) mContext).showLoginView(ResetPwdView.this);
		} else if (id == R.id.send_reset) {
			resetPasswd();
		}

	}

	boolean checkMobileValidate(String mobile) {
		return mobile.length() >= 11;
	}

	private void resetPasswd() {
		final String mobile = mPbEditText.getText().toString();
		if (!checkMobileValidate(mobile)) {
			RenMaiApplicataion.popToast(R.string.mobile_error, 2000);
			mPbEditText.requestFocus();
			mPbEditText.setError(getString(R.string.mobile_error));
		} else {
			Function_Utility.hideInputMethod(mPbEditText);

			RenMaiApplicataion.showProgressDialog(mContext, -1,
					getString(R.string.sending_requset));
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Stays 0 when the command throws, so that case ends in the generic error
					// toast.
					int ret = 0;
					try {
						ret = ((RenMaiActivity) mContext)
								.sendForgetPassCmd(mobile);
					} catch (Exception e) {
						UmsLog.error(e);
					}
					// Dismisses the progress dialog before the outcome is handled, whatever the
					// result.
					RenMaiApplicataion.dismissProgresDialog();
					// 1 shows the "sent" toast and returns to login. 621 shows the not-registered
					// toast and keeps this screen. Any other value, including 0, shows the
					// reset-error toast.
					if (ret == 1) {
						RenMaiApplicataion.popToast(R.string.reset_passwd_sent,
								2000);
						((RenMaiActivity) mContext)
								.showLoginView(ResetPwdView.this);
					} else if (ret == 621) {
						RenMaiApplicataion
								.popToast(R.string.not_register, 2000);
					} else {
						RenMaiApplicataion.popToast(R.string.reset_error, 1000);
					}
				}
			}).start();
		}
	}
}
