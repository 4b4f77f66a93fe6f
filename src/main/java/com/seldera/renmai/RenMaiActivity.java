package com.seldera.renmai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.exception.CaughtException;
import com.seldera.renmai.util.DialogBuilder;
import com.seldera.renmai.util.UmsLog;
import com.seldera.renmai.view.AbstractView;
import com.seldera.renmai.view.CardCreateView;
import com.seldera.renmai.view.CardPreView;
import com.seldera.renmai.view.RenmaiAuthDoneView;
import com.seldera.renmai.view.RenmaiAuthView1;
import com.seldera.renmai.view.RenmaiLoginView;
import com.seldera.renmai.view.RenmaiPreLoginView;
import com.seldera.renmai.view.ResetPwdView;
import com.seldera.renmai.view.UserGuideView;
import com.seldera.renmai.view.UserMainView;

/**
 * Launcher: one content view holds every screen; the screens before login and the main screen
 * are shown one at a time, and network calls run off the UI thread.
 */
public class RenMaiActivity extends ParentActivity {
	// Settings item handled by UserMainView.onOptionsItemSelected.
	static final int RENMAI_SETTING = 0x7D1;

	RenmaiPreLoginView mPreLoginView;
	RenmaiLoginView mLoginView;
	RenmaiAuthView1 mAuthView;
	RenmaiAuthDoneView mAuthDoneView;
	ResetPwdView mResetPwdView;
	UserGuideView mGuideView;
	CardCreateView mCardCreateView;
	CardPreView mCardPreView;
	UserMainView mMainView;
	AbstractView mCurView;
	View mWelcomeView;
	AbstractView mWelcomeFrom;
	RenMaiDataEngine mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();

	/**
	 * Every SMS broadcast goes to mAuthView. The receiver is registered only while mAuthView shows
	 * (see showView), so mAuthView is already built when it fires.
	 */
	BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mAuthView.authSms(context, intent);
		}
	};
	/**
	 * Tracks the registration, so unregisterReceiver is called only on a registered receiver; on
	 * any other it throws IllegalArgumentException.
	 */
	boolean mbSmsRegistered = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, or Android throws AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.renmai);
		mWelcomeView = findViewById(R.id.renmai_welcome_view);

		new CaughtException();
		CaughtException.catchUncaughtEx();
		// Runs on its own thread so onCreate does not wait on it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				RenMaiApplicataion.sendEx();
			}
		}).start();
		mDataEngine.getUpgradeDataManager().upgradeVersion(this, true);

		// A saved session with a known user goes straight to the main screen and counts as a login;
		// the first request takes that session from the cookie file (Function_Utility).
		if (RenMaiApplicataion.isCookieSaved() && !"0".equals(RenMaiApplicataion.getUserid())) {
			RenMaiApplicataion.setLoginTime();
			setLoadingText(R.string.logining);
			showWelcomeView(true, null);
			// Built under the loading screen; showMainViewVisible reveals it once its contacts
			// have loaded.
			mMainView = new UserMainView(this);
		} else {
			showPreLoginView(null);
		}
	}

	/**
	 * Hides the screen showing now and shows the given one; the SMS receiver listens only while
	 * the code screen shows.
	 */
	void showView(AbstractView view) {
		// The current screen is hidden only if it differs, so showing it again leaves it visible.
		if (mCurView != null && mCurView != view)
			mCurView.setVisibility(View.GONE);
		view.setVisibility(View.VISIBLE);
		mCurView = view;
		// This runs on every screen change, so the receiver is on exactly while the code screen
		// shows and is never registered twice.
		if (view == mAuthView && !mbSmsRegistered) {
			registerReceiver(mSmsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
			mbSmsRegistered = true;
		} else if (view != mAuthView && mbSmsRegistered) {
			unregisterReceiver(mSmsReceiver);
			mbSmsRegistered = false;
		}
	}

	public void showPreLoginView(AbstractView from) {
		if (mPreLoginView == null)
			mPreLoginView = new RenmaiPreLoginView(this);
		showView(mPreLoginView);
	}

	// Also called from a worker thread (ResetPwdView).
	public void showLoginView(AbstractView from) {
		// An existing login screen is reset with initialData rather than rebuilt.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mLoginView == null)
					mLoginView = new RenmaiLoginView(RenMaiActivity.this);
				else
					mLoginView.initialData();
				showView(mLoginView);
			}
		});
	}

	public void showAuthView() {
		if (mAuthView == null)
			mAuthView = new RenmaiAuthView1(this);
		mAuthView.initialData();
		showView(mAuthView);
	}

	public void showGuiderView(AbstractView from) {
		if (mGuideView == null)
			mGuideView = new UserGuideView(this);
		showView(mGuideView);
	}

	public void showResetPasswdView(AbstractView from) {
		if (mResetPwdView == null)
			mResetPwdView = new ResetPwdView(this);
		showView(mResetPwdView);
	}

	public void showCardCreateView(AbstractView from) {
		if (mCardCreateView == null)
			mCardCreateView = new CardCreateView(this);
		showView(mCardCreateView);
	}

	public void showCardPreView(AbstractView from) {
		if (mCardPreView == null)
			mCardPreView = new CardPreView(this);
		else
			mCardPreView.setCardInfo();
		showView(mCardPreView);
	}

	public void showAuthDoneView() {
		if (mAuthDoneView == null)
			mAuthDoneView = new RenmaiAuthDoneView(this);
		showView(mAuthDoneView);
	}

	/**
	 * true: the loading screen covers the screens while login runs; false: it goes away and, after
	 * a failure, from shows again. Also called from worker threads.
	 */
	public void showWelcomeView(final boolean show, final AbstractView from) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (show) {
					if (from != null)
						from.setVisibility(View.GONE);
					// Remembers the screen behind the loading screen, so a failed login in
					// sendLoginCommand can show it again.
					mWelcomeFrom = from;
					mWelcomeView.setVisibility(View.VISIBLE);
				} else {
					mWelcomeView.setVisibility(View.GONE);
					if (from != null)
						showView(from);
				}
			}
		});
	}

	// Called once the contacts have loaded (or failed to), also from a worker thread.
	public void showMainViewVisible() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Does nothing after logout has cleared mMainView, and a repeated call does not
				// redo showView.
				if (mMainView != null && mCurView != mMainView)
					showView(mMainView);
			}
		});
	}

	public void setLoadingText(int resId) {
		((TextView) findViewById(R.id.login_info_id)).setText(resId);
	}

	/**
	 * Runs on a worker thread. On success the main screen is built under the loading screen and
	 * shows once its contacts have loaded.
	 */
	public void sendLoginCommand(String mobile, String passwd) {
		// ret stays 0 when sendLogin throws, so an exception counts as a failed login.
		int ret = 0;
		try {
			ret = mDataEngine.sendLogin(mobile, passwd);
		} catch (Exception e) {
			UmsLog.error(e);
		}
		if (ret == 1) {
			// The view is built on the UI thread. The null check keeps a repeated successful login
			// from building a second main screen.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mMainView == null)
						mMainView = new UserMainView(RenMaiActivity.this);
				}
			});
		} else {
			RenMaiApplicataion.popToast(R.string.login_fail, 2000);
			showWelcomeView(false, mWelcomeFrom);
		}
	}

	public int sendForgetPassCmd(String mobile) throws Exception {
		return mDataEngine.sendForgetPasswd(mobile);
	}

	/**
	 * From the code screen the reply brings the SMS code's sequence; from the card preview the
	 * avatar is uploaded and the code screen follows.
	 */
	public void sendRegister(final UserInfo user) {
		// Taken before the thread starts, so the reply goes to the screen that sent the request
		// even if mCurView changes meanwhile.
		final AbstractView from = mCurView;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int ret = 0;
				try {
					ret = mDataEngine.sendRegister(user);
				} catch (Exception e) {
					UmsLog.error(e);
				}
				// The upload runs here on the worker thread, so it has finished before the UI step
				// shows the code screen.
				if (ret == 1 && from == mCardPreView)
					mCardCreateView.uploadAvatar(RenMaiApplicataion.getUserid());
				final int result = ret;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A reply for any other screen is dropped.
						if (from == mAuthView) {
							if (result == 1)
								mAuthView.setAuthSeq(mDataEngine.getRenmaiPreLoginManager().getAuthSeq());
							else
								mAuthView.resetAuthFlag();
						} else if (from == mCardPreView) {
							RenMaiApplicataion.dismissProgresDialog();
							if (result == 1)
								showAuthView();
							else
								RenMaiApplicataion.popToast(R.string.register_fail, 2000);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Checks the SMS code on its own thread; a registration that passes turns on the first-login
	 * hints and goes on to setting the password.
	 */
	public void sendAuth(final String phone, final String passwd, final String authcode) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int ret = 0;
				try {
					ret = mDataEngine.sendAuthCmd(phone, passwd, authcode);
				} catch (Exception e) {
					UmsLog.error(e);
				}
				final int result = ret;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// ret is 1 on success, 0 for no errcode or an exception (the code screen
						// may try again), and any other errcode shows auth_fail.
						if (result == 1) {
							RenMaiApplicataion.initialHint();
							mAuthView.showAuthDone();
						} else if (result == 0) {
							mAuthView.resetAuthFlag();
						} else {
							RenMaiApplicataion.dismissProgresDialog();
							RenMaiApplicataion.popToast(R.string.auth_fail, 2000);
						}
					}
				});
			}
		}).start();
	}

	// Worker thread: replaces the default password (the SMS code) with the one the user set.
	public int modifyPasswd(String passwd) {
		try {
			// The first argument is the current password, the SMS code, as the method comment
			// says.
			return mDataEngine.sendModifyPasswd(RenMaiApplicataion.getPasswd(), passwd, false);
		} catch (Exception e) {
			UmsLog.error(e);
		}
		// 0 means failure, including an exception.
		return 0;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt on every opening: the main screen's items only while it shows, with settings
		// always added last.
		menu.clear();
		if (mCurView == mMainView && mMainView != null)
			mMainView.onPrepareOptionsMenu(menu);
		menu.add(0, RENMAI_SETTING, 0, R.string.setting);
		return super.onPrepareOptionsMenu(menu);
	}

	// Before login, settings opens with only the entries that need no session ("flag" = "login").
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// On the main screen the settings item goes to UserMainView instead.
		if (mCurView != mMainView && item.getItemId() == RENMAI_SETTING)
			startActivity(new Intent(this, RenmaiSettingActivity.class).putExtra("flag", "login"));
		else if (mCurView != null)
			mCurView.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (mMainView != null)
			mMainView.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (mMainView != null)
			mMainView.onContextItemSelected(item);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mCardCreateView != null)
			mCardCreateView.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mMainView != null)
			mMainView.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mMainView != null)
			mMainView.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on the pre-login screen falls through to the default and closes the activity. On
		// the main screen it asks before exiting; on any other screen it returns to pre-login.
		if (keyCode == KeyEvent.KEYCODE_BACK && mCurView != null && mCurView != mPreLoginView) {
			if (mCurView == mMainView) {
				DialogBuilder builder = new DialogBuilder(null, this);
				builder.setTitle(R.string.exit_renmai).setMessage(R.string.exit_renmai_note);
				builder.setNegativeButton(R.string.cancel, null);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.create().show();
			} else {
				showPreLoginView(mCurView);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// "exit" comes from the settings' logout, after RenMaiApplicataion.initialAll().
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Acts only while logged in. Clearing mMainView after onFinish makes the menus, onResume
		// and showMainViewVisible skip it.
		if (intent.getBooleanExtra("exit", false) && mMainView != null) {
			RenMaiApplicataion.saveExitStatus(true);
			mMainView.onFinish();
			showPreLoginView(mMainView);
			mMainView = null;
		}
	}

	@Override
	protected void onDestroy() {
		if (mMainView != null)
			mMainView.onFinish();
		// The receiver is still registered if the activity is destroyed while the code screen
		// shows.
		if (mbSmsRegistered)
			unregisterReceiver(mSmsReceiver);
		super.onDestroy();
	}
}
