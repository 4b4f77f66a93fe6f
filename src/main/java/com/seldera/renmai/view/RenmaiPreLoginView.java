/*
 * Pre-login entry screen with two buttons. Login asks the host RenMaiActivity to show its login
 * view, passing this view; register opens the activity's auth view. The soft keyboard is kept
 * hidden while this screen is built.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiActivity;

public class RenmaiPreLoginView extends AbstractView {
	Button mLoginButton;
	Button mRegisterBtn;

	public RenmaiPreLoginView(Activity activity) {
		super(activity);
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		initialUI();
	}

	@Override
	public void initialUI() {
		mContentView = findViewById(R.id.pre_login_view);
		mLoginButton = (Button) mContentView.findViewById(R.id.login_id);
		mRegisterBtn = (Button) mContentView.findViewById(R.id.create_id);
		mLoginButton.setOnClickListener(onClick);
		mRegisterBtn.setOnClickListener(onClick);
	}

	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Routes each button by view identity. Casting mContext assumes the host activity is a
			// RenMaiActivity.
			if (mLoginButton == v) {
				((RenMaiActivity) mContext)
						.showLoginView(RenmaiPreLoginView.this);
			} else if (mRegisterBtn == v) {
				((RenMaiActivity) mContext).showAuthView();
			}
		}
	};
}
