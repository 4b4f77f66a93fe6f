/*
 * Shows the signed-in user's own card. The constructor builds the widgets, then gets the shared
 * data engine and its contact manager and registers a listener under the user's id. It then draws
 * the cached user info and starts a refresh. getUserInfo sends the request on a worker thread and
 * hides the progress bar through mHandler. Updated data reaches DataChangeListener, which posts
 * back to mHandler to redraw the card. Clicks open the settings, edit, send-card or card-scan
 * screens.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.RenmaiEditCard;
import com.seldera.renmai.RenmaiSettingActivity;
import com.seldera.renmai.SendCardActivity;
import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.RenMaiDataOperator;
import com.seldera.renmai.data.UserDataManager;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.util.UmsLog;

/**
 * 观看自己的信息
 *
 */
public class RenmaiMineView extends AbstractView implements View.OnClickListener {

	/**
	 * Passed as the "pre_register" extra when the scan entry opens the card editor, so the editor
	 * can tell it was reached from scanning.
	 */
	public static final String CARD_SCAN = "card_scan";

	/**
	 * Registered with the contact manager for mUserId, so card changes from the data layer are
	 * sent here.
	 */
	DataChangeListener mChangeListener = new DataChangeListener();
	/** 刷新名片菜单项 ID */
	private static final int REFRESH_MY_CARD = 200;
	/**
	 * A Handler built with no arguments is bound to the looper of the thread that creates the
	 * view; worker threads post their UI work to it.
	 */
	Handler mHandler = new Handler();
	/**标题栏   第一个按钮 */
	ImageButton mSetImb;
	
	View mTitleView;
	/** 标题栏 第二 个按钮 */
	ImageButton mEditImb;
	/** 名片显示 */
	ShowCardView mCardView;
	/** 刷新按钮 */
	ProgressBar mRefreshButton;

	boolean bSelf;

	RenMaiDataEngine mDataEngine;
	UserDataManager mContactDataManager;

	String mUserId;

	/**
	 * initialUI must run before initialCardInfo, because it creates mCardView. The listener is
	 * registered before the first refresh starts, so the reply from that refresh is delivered.
	 */
	public RenmaiMineView(Activity activity) {
		super(activity);
		bSelf = false;
		initialUI();
		mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();
		mContactDataManager = mDataEngine.getContactDataManager();
		mUserId = RenMaiApplicataion.getUserid();
		mContactDataManager.addUserCardListener(mChangeListener, mUserId);
		initialCardInfo();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers the listener again each time the view resumes.
		mContactDataManager.addUserCardListener(mChangeListener, mUserId);
	}

	/**
	 * Does nothing when there is no cached UserInfo; otherwise it draws that info right away with
	 * the flag set to true, then asks the server for fresh data.
	 */
	private void initialCardInfo() {
		UserInfo userInfo = RenMaiApplicataion.getUserInfo();
		if (userInfo != null) {
			mCardView.setCardData(userInfo, true);
			startReloadAnim();
			getUserInfo();
		}

	}
	

	@Override
	public void initialUI() {
		mContentView = findViewById(R.id.renmai_mine);
		mTitleView = mContentView.findViewById(R.id.card_title);
		TextView titile = (TextView)mTitleView.findViewById(R.id.title_text_id);
		titile.setText(R.string.renmai_card);
		mRefreshButton = (ProgressBar) mContentView
				.findViewById(R.id.loading_pro);
		mSetImb = (ImageButton) mTitleView
				.findViewById(R.id.title_right_btn);
		mSetImb.setImageResource(R.drawable.ic_setting);
		mEditImb = (ImageButton) mTitleView
				.findViewById(R.id.title_left_btn);
		mEditImb.setImageResource(R.drawable.ic_edit);
		mSetImb.setOnClickListener(this);
		mEditImb.setOnClickListener(this);

		mCardView = new ShowCardView(mContext, R.id.user_card_info);
		mCardView.setButton1ClickListener(this);
		mCardView.setButton1BackGround(R.drawable.button_green_big);
		findViewById(R.id.common_friends).setVisibility(View.GONE);
		findViewById(R.id.scan_button).setVisibility(View.VISIBLE);
		mCardScanView = findViewById(R.id.card_scan);
		mCardScanView.setOnClickListener(this);
		// The send button starts disabled when no usable mobile is on file. It is enabled again
		// only in notifyUserInfoUpdate.
		if (!RenMaiApplicataion.getUserInfo().isMobileAvailabe()) {
			mCardView.setButton1Enable(false);
		}
		// The send hint appears only on the first login after registration and only while its flag
		// is still set; every other login hides it.
		if (RenMaiApplicataion.isFirstRegLogin()) {
			if (RenMaiApplicataion.get_show_sendHint()) {
				mCardView.showSendHint(true);
			}
		} else {
			mCardView.showSendHint(false);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (mRefreshButton == v) {
			getUserInfo();
		} else if (mSetImb == v) {
			openSetView();
		} else if (mEditImb == v) {
			editMyCard();
		} else if (R.id.card_button_1 == v.getId()) {
			sendUserCard();
			// Clears the flag so the hint stays hidden after the first send.
			RenMaiApplicataion.set_show_sendHint(false);
			mCardView.showSendHint(false);
		} else if (mCardScanView == v) {
			Intent intent = new Intent(mContext,RenmaiEditCard.class);
			intent.putExtra("pre_register", CARD_SCAN);
			mContext.startActivity(intent);
		}
	}
	

	private void openSetView() {
		Intent intent = new Intent(mContext,RenmaiSettingActivity.class);
		mContext.startActivity(intent);		
	}
	/**
	 * The card-scan entry found in initialUI; onClick compares views against it by identity.
	 */
	View mCardScanView;

	private void sendUserCard() {
		Intent intent = new Intent(mContext, SendCardActivity.class);
		mContext.startActivity(intent);
	}
	
	protected void editMyCard() {
		Intent intent = new Intent(mContext,RenmaiEditCard.class);
		mContext.startActivity(intent);
	}

	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.add(0, REFRESH_MY_CARD, 0, R.string.refresh_mycard);
	}

	@Override
	public void onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case REFRESH_MY_CARD:
			getUserInfo();
			break;

		default:
			break;
		}
	}

	/**
	 * The progress bar is shown before the thread starts. The hide runnable is posted after the
	 * request whether it succeeds or throws, so the bar never stays visible. Exceptions are only
	 * logged.
	 */
	protected void getUserInfo() {
		mRefreshButton.setVisibility(View.VISIBLE);
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					mDataEngine.sendGetUserInfo(mUserId, "all", null);
				} catch (Exception e) {
					UmsLog.error(e);
				}
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mRefreshButton.setVisibility(View.GONE);
					}
				});

			}
		});
		thread.start();
	}

	/**
	 * Runs on whichever thread the data layer notifies from, so all view changes are posted to
	 * mHandler.
	 */
	class DataChangeListener implements RenMaiDataOperator.UserCardListener {
		@Override
		public void notifyUserInfoUpdate(final UserInfo userInfo,
				final boolean bavatarChange) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCardView.setCardData(userInfo, bavatarChange);
					// Checks the application's cached UserInfo, not the userInfo argument, before
					// enabling the send button.
					if (RenMaiApplicataion.getUserInfo().isMobileAvailabe()) {
						mCardView.setButton1Enable(true);
					}
				}
			});
		}
	}
}
