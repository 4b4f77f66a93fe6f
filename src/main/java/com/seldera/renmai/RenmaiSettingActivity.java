/*
 * Settings screen that builds a menu of rows, routes their clicks through one onClick switch, and
 * opens dialogs for account, password, privacy, host and logout actions. Most dialogs collect
 * input, then run a mDataEngine network call on a new background thread, report the result with a
 * toast, and write application-level state only when the call returns 1. The mobile-binding dialog
 * shares state with waitForGetAuth and showAuthBtn through mbAuth and the m-prefixed view fields.
 * popResetMobile must therefore run before either of them, because it assigns those views.
 */
package com.seldera.renmai;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldera.renmai.bindweibo.WeiboManager;
import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.RenmaiPreLoginManager;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.upgrade.UpgradeDataManager;
import com.seldera.renmai.util.DialogBuilder;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.MyCookieStore;
import com.seldera.renmai.util.UmsLog;

import java.util.regex.Pattern;

public class RenmaiSettingActivity extends ParentActivity implements OnClickListener{

	/**
	 * Created on the thread that builds the activity, the UI thread. showAuthBtn posts to it so
	 * the countdown thread can update the button.
	 */
	Handler mHandler = new Handler();
	RenMaiDataEngine mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();
	/**
	 * Toast texts deleteUser shows for the success and failure outcomes of a deletion.
	 */
	String DELETE_DONE = "用户删除成功";
	String DELETE_FAIL = "用户删除失败";
	/**
	 * Shared between the mobile-binding dialog and the countdown thread. Setting it true, on
	 * submit or on cancel, ends the countdown loop early.
	 */
	boolean mbAuth = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置无title
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.setting_layout);
	    initialView();
	}

	private void initialView()
	{
		View titleView = findViewById(R.id.set_title);
		// The shared title bar is reused here with its right button hidden and its left button
		// acting as back, handled by the title_left_btn branch of onClick.
		titleView.findViewById(R.id.title_right_btn).setVisibility(View.GONE);
		TextView textView = (TextView)titleView.findViewById(R.id.title_text_id);
		textView.setText(R.string.setting);
		ImageButton back = (ImageButton)titleView.findViewById(R.id.title_left_btn);
		back.setImageResource(R.drawable.ic_back);
		back.setOnClickListener(this);
		
		View account_set = findViewById(R.id.account_set);
		View privacy_set = findViewById(R.id.privacy_set);
		View feedback_set = findViewById(R.id.feedback_set);
		View weibo_set = findViewById(R.id.weibo_set);
		// The weibo and support rows are hidden but still get this activity as listener below, so
		// their onClick branches run if the rows are made visible.
		weibo_set.setVisibility(View.GONE);
		View support_set = findViewById(R.id.support_umai);
		support_set.setVisibility(View.GONE);
		View about_set = findViewById(R.id.about_set);
		View exit_login = findViewById(R.id.exit_login);
		View host_set = findViewById(R.id.host_set);
		View delete = findViewById(R.id.delete);
		View download_android_market = findViewById(R.id.download_android_market);
		// The market row has its own listener rather than going through onClick. It opens the URI
		// from resources with ACTION_VIEW, letting the system pick the handler.
		download_android_market.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(
						getResources().getString(R.string.download_android_market_uri)));
				startActivity(intent);
			}});
		
		account_set.setOnClickListener(this);
		privacy_set.setOnClickListener(this);
		feedback_set.setOnClickListener(this);
		weibo_set.setOnClickListener(this);
		about_set.setOnClickListener(this);
		exit_login.setOnClickListener(this);
		host_set.setOnClickListener(this);
		delete.setOnClickListener(this);
		support_set.setOnClickListener(this);
		
		// The host override and user deletion rows appear only when the application reports itself
		// debuggable.
		if(!RenMaiApplicataion.isDebuggable())
		{
			host_set.setVisibility(View.GONE);
			delete.setVisibility(View.GONE);
		}
		
		// Only the extra flag "login" disables the rows below, and a missing or different flag
		// leaves them enabled. The host, delete, market and support rows are not affected by this
		// flag.
		Intent intent = this.getIntent();
		String flag = intent.getStringExtra("flag");
		boolean bLoginSuc = true;
		if("login".equals(flag))
		{
			bLoginSuc = false;
		}
		account_set.setEnabled(bLoginSuc);
		privacy_set.setEnabled(bLoginSuc);
		feedback_set.setEnabled(bLoginSuc);
		weibo_set.setEnabled(bLoginSuc);
		about_set.setEnabled(bLoginSuc);
		exit_login.setEnabled(bLoginSuc);
	}
	

	@Override
	public void onClick(View v) 
	{
		// Dispatch by view id; a view whose id matches none of the branches does nothing.
		int id = v.getId();
		if(id == R.id.account_set)
		{
			popSetAccount();
		}
		else if(id == R.id.privacy_set)
		{
			popSetPrivacy();
		}
		else if(id == R.id.feedback_set)
		{
			sendFeedBack();
		}
		else if(id == R.id.weibo_set)
		{
			shareInfoToWeibo();
		}
		else if(id == R.id.support_umai)
		{
			supportUmai();
		}
		else if(id == R.id.about_set)
		{
			openAbout();
		}
		else if(id == R.id.exit_login)
		{
			exitAndLogin();
		}
		else if(id == R.id.host_set)
		{
			popHostSet();
		}
		else if(id == R.id.delete)
		{
			deleteUser();
		}
		else if(id == R.id.title_left_btn)
		{
			finish();
		}
	}
	/**
	 * Asks for confirmation, showing the registered number. deleteUser runs directly in the
	 * button's click handler, not on a worker thread. If it throws, ret stays 0 and the failure
	 * toast is shown.
	 */
	private void deleteUser() {
		new AlertDialog.Builder(this)
		.setTitle("删除用户")
		.setMessage("确认删除当前用户"+RenMaiApplicataion.getRegPbNum())
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						int ret = 0;
						try {
							ret = mDataEngine.deleteUser();
						} catch (Exception e) {
							UmsLog.error(e);
						}
						if (ret == 1)
							RenMaiApplicataion.popToast(DELETE_DONE, 1000);
						else
							RenMaiApplicataion.popToast(DELETE_FAIL, 1000);
					}
				})

				.setNegativeButton("取消", new DialogInterface.OnClickListener() {// 添加取消
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();// 在按键响应事件中显示此对话框

	}
	
	/**
	 * Shows a progress dialog, then a background thread fetches app info and opens its address in
	 * a browser. Dismissal sits after the try/catch, so the dialog closes whether the request
	 * succeeds or throws.
	 */
	private void supportUmai() {
		RenMaiApplicataion.showProgressDialog(this, -1, getString(R.string.sending_requset));
		new Thread(new Runnable() {
			@Override
			public void run() {
				try
				{
					RenmaiPreLoginManager.AppInfo info = mDataEngine.sendGetAppInfo();
					Uri uri = Uri.parse(info.address);
					Function_Utility.openWebBrowser(uri);
				}
				catch(Exception e)
				{
					UmsLog.error(e);
				}
				RenMaiApplicataion.dismissProgresDialog();
			}
		}).start();
	}

	private void sendFeedBack() {
		Intent intent = new Intent(this, SendMsgActivity.class);
		intent.putExtra("send_type", "feedback");
		startActivity(intent);
	}

	/**
	 * Binds a weibo account first if none is authorised; otherwise it shares directly.
	 */
	private void shareInfoToWeibo() {
		WeiboManager manager = WeiboManager.getWeiboManager();
		if(!manager.isAlreadyAuth())
		{
			manager.bindweibo(this, true);
		}
		else
		{
			manager.sendShareInfo(this);
		}
	}
	
	private void openAbout()
	{
		Intent intent = new Intent(this, RenMaiAboutActivity.class);
		startActivity(intent);
	}

	private void popSetAccount()
	{
		// Item order matters: index 0 opens the mobile-binding dialog and index 1 the password
		// dialog, matching the string array order.
		DialogBuilder builder = new DialogBuilder(null, this);
		builder.setItems(
				new String[] { getString(R.string.bind_mobile), getString(R.string.mod_passwd)},
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						if (which == 0)
							popResetMobile();
						else if (1 == which)
							popResetPasswd();
					}
				});
		builder.create().show();
	}
	
	protected void checkUpgrade() {
		UpgradeDataManager manager = mDataEngine.getUpgradeDataManager();
		manager.upgradeVersion(this, false);
	}
	
	/**
	 * On confirm, application state is reset and RenMaiActivity is brought forward with the extra
	 * exit=true. CLEAR_TOP removes activities stacked above it, and SINGLE_TOP hands the intent to
	 * an existing instance instead of creating a new one. finish then closes this screen.
	 */
	protected void exitAndLogin() {
		DialogBuilder builder = new DialogBuilder(null, this);
		builder.setTitle(R.string.exit_umai).setMessage(R.string.exit_login_note);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.exit_umai, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RenMaiApplicataion.initialAll();
				Intent intent = new Intent(RenmaiSettingActivity.this, RenMaiActivity.class);
				intent.putExtra("exit", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);	
				startActivity(intent);
				finish();
			}});
		builder.create().show();
	}

	/**
	 * The edit field is prefilled with the current host. On confirm the new host is stored and all
	 * stored and saved cookies are dropped, since they were obtained from the previous host.
	 */
	protected void popHostSet(){
		final DialogBuilder builder = new DialogBuilder(null, this);
		builder.setTitle(R.string.set_host);
		
		String host = RenMaiApplicataion.getHost();
		builder.addEditTextView();
		builder.setDefaultText(host);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() 
		{

			public void onClick(DialogInterface dialog, int which) {
				String host = builder.getText();
				RenMaiApplicataion.setHost(host);
				RenMaiApplicataion.popToast(R.string.host_reset, 2000);
				RenMaiApplicataion.setCookieStore(null);
				RenMaiApplicataion.saveCookie(false);
				MyCookieStore.clearCookie();
			}});
		
		builder.create().show();
	}
	
	/**
	 * Only length is checked: "13800000000" (11 characters) passes and "1380000" fails. Non-digit
	 * characters are not rejected here.
	 */
	boolean checkMobileValidate(String mobile)
	{
		return (mobile.length() >= 11);
	}
	
	/**
	 * Countdown on its own thread. With Count=60 the first test sees 60 and then shows 59, and the
	 * last pass sees 1 and shows 0. A set mbAuth ends the loop sooner, and the final
	 * showAuthBtn(0) re-enables the button either way.
	 */
	void waitForGetAuth()
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				int Count = 60;
				while((Count-- > 0) && !mbAuth)
				{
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
	
	/**
	 * Posts through mHandler because views may only be touched on the UI thread. For example,
	 * count 42 shows the text plus "(42 s)", while count 0 shows plain text and re-enables the
	 * button.
	 */
	protected void showAuthBtn(final int count)
	{
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				String text = getString(R.string.get_auth_after);
				if(count != 0)
				{
					text = text + "(" + count + " s)";
				}
				else
				{
					mGetAuthButton.setEnabled(true);
				}
				mGetAuthButton.setText(text);
			}
		});
	}
	
	/**
	 * Views of the most recently opened mobile-binding dialog, assigned by popResetMobile so
	 * showAuthBtn can reach the button from outside that method.
	 */
	TextView mAuthNote;
	EditText mAuthText;
	Button mGetAuthButton;
	
	protected void popResetMobile()
	{
		// Reset so a new countdown can run after an earlier dialog stopped the previous one.
		mbAuth = false;
		DialogBuilder builder = new DialogBuilder(null, this);
		builder.setTitle(R.string.bind_mobile);
		
		LinearLayout layout = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(params);
		
		final EditText newmobile = new EditText(this);
		newmobile.setSingleLine(true);
		newmobile.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
		newmobile.setHint(R.string.input_new_phone);
		// The same params object is reused for every child with identical margins, so all rows
		// share one layout.
		params.setMargins(15, 5, 15, 5);
		layout.addView(newmobile, params);
		
		final EditText authText = new EditText(this);
		mAuthText = authText;
		authText.setSingleLine(true);
		authText.setHint(R.string.auth_hint);
		params.setMargins(15, 5, 15, 5);
		layout.addView(authText, params);
		
		mAuthNote = new TextView(this);
		mAuthNote.setText(R.string.wait_note);
		params.setMargins(15, 5, 15, 5);
		layout.addView(mAuthNote, params);
		mAuthNote.setVisibility(View.GONE);
		
		final Button getAuth = new Button(this);
		mGetAuthButton = getAuth;
		getAuth.setText(R.string.get_auth);
		params.setMargins(15, 5, 15, 5);
		layout.addView(getAuth, params);
		
		final Button authBtn = new Button(this);
		authBtn.setText(R.string.submit);
		params.setMargins(15, 5, 15, 5);
		layout.addView(authBtn, params);
		
		builder.setView(layout);
		
		final Dialog dialog = builder.create();
		dialog.show();
		// Cancelling stops the countdown thread through mbAuth. This also fires when the submit
		// branch calls dialog.cancel().
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mbAuth = true;	
			}
		});
		
		OnClickListener onClick = new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(v == getAuth)
				{
					// Request-code branch. It validates the number, then locks the number field so
					// the code is sent for that number and shows the wait note. It starts the
					// countdown and disables the button until the countdown re-enables it. The
					// request runs on a background thread, and a result of 0, including after an
					// exception, gives the failure toast.
					final String mobile = newmobile.getText().toString();
					if(!checkMobileValidate(mobile))
					{
						RenMaiApplicataion.popToast(R.string.mobile_error, 1000);
						newmobile.requestFocus();
						newmobile.setError(getString(R.string.mobile_error));
					}
					else
					{
						final String uid = RenMaiApplicataion.getUserid();
						newmobile.setFocusable(false);
						newmobile.setClickable(false);
						newmobile.setEnabled(false);
						mAuthNote.setVisibility(View.VISIBLE);
						waitForGetAuth();
						getAuth.setEnabled(false);
						RenMaiApplicataion.showProgressDialog(RenmaiSettingActivity.this, R.string.get_auth, 
								getString(R.string.sending_requset));
						new Thread(new Runnable() {
							@Override
							public void run() {
								int ret = 0;
								try {
									ret = mDataEngine.sendRequestAuthSeq(uid, mobile);
								} catch (Exception e) {
									UmsLog.error(e);
								}
								if(ret == 0)
								{
									RenMaiApplicataion.popToast(R.string.request_fail, 2000);
								}
								RenMaiApplicataion.dismissProgresDialog();
							}
						}).start();
					}
				}
				else if(v == authBtn)
				{
					// Submit branch. It re-validates the number, since it can be pressed without
					// requesting a code. It then requires a non-empty code and sets mbAuth to stop
					// the countdown.
					final String mobile = newmobile.getText().toString();
					if(!checkMobileValidate(mobile))
					{
						RenMaiApplicataion.popToast(R.string.mobile_error, 1000);
						newmobile.requestFocus();
						newmobile.setError(getString(R.string.mobile_error));
					}
					else
					{
						final String authcode = authText.getText().toString();
						if(authcode != null && authcode.length() != 0)
						{
							mbAuth = true;
							RenMaiApplicataion.showProgressDialog(RenmaiSettingActivity.this, R.string.authoring, 
									getString(R.string.sending_requset));
							new Thread(new Runnable() {
								@Override
								public void run() {
									int ret = 0;
									try {
										ret = mDataEngine.sendAuthCmd(mobile, "", authcode);
									} catch (Exception e) {
										UmsLog.error(e);
									}
									// Only a result of 1 updates the cached user's mobile and
									// pushes the changed user info through the contact data
									// manager.
									if(ret == 1)
									{
										UserInfo info = RenMaiApplicataion.getUserInfo();
										info.u_mobile = mobile;
										mDataEngine.getContactDataManager().handleUpdateUserInfo(info, false);
										RenMaiApplicataion.popToast(R.string.mobile_setok, 2000);
									}else{
										RenMaiApplicataion.popToast(R.string.mobile_seterr, 2000);
									}
									RenMaiApplicataion.dismissProgresDialog();
								}
							}).start();
							// Closes the dialog right after starting the thread, before the server
							// answers. The outcome is reported only by toast.
							dialog.cancel();
						}
						else
						{
							authText.requestFocus();
							authText.setError(getString(R.string.auth_error));
						}
					}
				}
			}
		};
		
		getAuth.setOnClickListener(onClick);
		authBtn.setOnClickListener(onClick);
	}
	
	/**
	 * Checks run in order: empty, then allowed characters, then equality. The first failure shows
	 * its toast and returns false. For example, "abc_12" passes the pattern and "abc-12" fails it.
	 * An empty string would match the pattern but is caught by the first check.
	 */
	boolean checknewpasswd(String newpass, String confirm)
	{
		String regex = "[a-zA-Z0-9_]*"; 
		if(newpass == null || newpass.length() == 0)
		{
			RenMaiApplicataion.popToast(R.string.newpass_empty, 2000);
			return false;
		}
		else if(!Pattern.matches(regex, newpass))
		{
			RenMaiApplicataion.popToast(R.string.special, 2000);
			return false;
		}
		else if(!newpass.equals(confirm))
		{
			RenMaiApplicataion.popToast(R.string.confirm_not_equal, 2000);
			return false;
		}
		return true;
	}
	
	/**
	 * Builds an old/new/confirm password form. The old password must be non-empty before
	 * checknewpasswd runs. On success, sendModifyPasswd runs on a background thread and the dialog
	 * closes without waiting for the result.
	 */
	protected void popResetPasswd()
	{
		DialogBuilder builder = new DialogBuilder(null, this);
		builder.setTitle(R.string.mod_passwd);
		
		LinearLayout layout = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(params);
		
		final EditText oldPassText = new EditText(this);
		oldPassText.setSingleLine(true);
		oldPassText.setHint(R.string.input_old_passwd);
		params.setMargins(15, 5, 15, 5);
		layout.addView(oldPassText, params);
		
		final EditText newPassText = new EditText(this);
		newPassText.setSingleLine(true);
		newPassText.setHint(R.string.input_new_passwd);
		params.setMargins(15, 5, 15, 5);
		layout.addView(newPassText, params);
		
		final EditText confirmPassText = new EditText(this);
		confirmPassText.setSingleLine(true);
		confirmPassText.setHint(R.string.input_confirm_pwd);
		params.setMargins(15, 5, 15, 5);
		layout.addView(confirmPassText, params);
		
		final Button submit = new Button(this);
		submit.setText(R.string.submit);
		params.setMargins(15, 5, 15, 5);
		layout.addView(submit, params);
		
		builder.setView(layout);
		
		final Dialog dialog = builder.create();
		dialog.show();
		
		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(submit == v)
				{
					final String oldpass = oldPassText.getText().toString();
					final String newpass = newPassText.getText().toString();
					final String confirm = confirmPassText.getText().toString();
					if(oldpass != null && oldpass.length() != 0)
					{
						// checknewpasswd has already shown the reason as a toast, so only focus is
						// moved here.
						if(!checknewpasswd(newpass, confirm))
						{
							newPassText.requestFocus();
						}
						else
						{
							RenMaiApplicataion.showProgressDialog(RenmaiSettingActivity.this, R.string.mod_passwd, 
									getString(R.string.sending_requset));
							new Thread(new Runnable() {
								@Override
								public void run() {
									int ret = 0;
									try {
										ret = mDataEngine.sendModifyPasswd(oldpass, newpass, true);
									} catch (Exception e) {
										UmsLog.error(e);
									}
									if(ret == 1)
									{
										RenMaiApplicataion.popToast(R.string.passwd_setok, 1000);
									}
									else
									{
										RenMaiApplicataion.popToast(R.string.passwd_seterr, 1000);
									}
									RenMaiApplicataion.dismissProgresDialog();
								}
							}).start();
							dialog.cancel();
						}
					}
					else
					{
						RenMaiApplicataion.popToast(R.string.oldpass_empty, 2000);
						oldPassText.requestFocus();
						oldPassText.setError(getString(R.string.oldpass_empty));
					}
				}
			}
		});
	}
	
	/**
	 * selectTag starts from the stored settings, is updated by checkbox clicks, and is read by the
	 * background thread on submit. Stored settings change only when the server returns 1, so a
	 * failed or thrown request leaves local state as it was.
	 */
	protected void popSetPrivacy()
	{
		DialogBuilder builder = new DialogBuilder(null, this);
		builder.setTitle(R.string.privacy_set);
		
		// Label order must match selectTag and the sendSetPrivacy argument order: search,
		// recommend, open.
		String[] stringArrays = new String[]{getString(R.string.allow_search), 
							getString(R.string.allow_recommand), getString(R.string.allow_anyone)};;
		
		final boolean[] selectTag = new boolean[]{RenMaiApplicataion.getAllowSearch(), 
				RenMaiApplicataion.getAllowRecommand(), RenMaiApplicataion.getIsOpen()};
		builder.setMultiChoiceItems(stringArrays, selectTag, new OnMultiChoiceClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				selectTag[which] = isChecked;
			}});
		
		builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				RenMaiApplicataion.showProgressDialog(RenmaiSettingActivity.this, R.string.privacy_set, 
						getString(R.string.sending_requset));
				new Thread(new Runnable() {
					@Override
					public void run() {
						int ret = 0;
						try {
							ret = mDataEngine.sendSetPrivacy(selectTag[0], 
									selectTag[1], selectTag[2]);
						} catch (Exception e) {
							UmsLog.error(e);
						}
						if(ret == 1)
						{
							RenMaiApplicataion.popToast(R.string.privacy_setok, 1000);
							RenMaiApplicataion.setAllowSearch(selectTag[0]);
							RenMaiApplicataion.setAllowRecommend(selectTag[1]);
							RenMaiApplicataion.setIsOpen(selectTag[2]);
						}
						else
						{
							RenMaiApplicataion.popToast(R.string.privacy_seterr, 1000);
						}
						RenMaiApplicataion.dismissProgresDialog();
					}
				}).start();
			}
		});
		builder.create().show();
	}
}
