/*
 * Shows one user's card above a list of people, in a mode chosen by the TYPE extra. In recommend
 * mode the list comes from the USERLIST bundle, and the button sends the shown user's card to each
 * person in it. In scan-result mode the user's full info is fetched and the button offers to add
 * them. Otherwise common friends are requested. onCreate builds the views before initialData fills
 * them. Listener callbacks and background threads hand view work to mHandler, and onDestroy
 * unregisters everything under the same mRequesetID.
 */
package com.seldera.renmai;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.RenMaiDataOperator;
import com.seldera.renmai.data.UserDataManager;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.data.UserInfoExtend;
import com.seldera.renmai.data.UserMessage;
import com.seldera.renmai.data.UserSearchManager;
import com.seldera.renmai.util.UmsLog;
import com.seldera.renmai.view.LLScrollAdapter;
import com.seldera.renmai.view.ShowCardView;
import com.seldera.renmai.view.ShowCommonFriend;

import java.util.List;

/**
 * used for following cases<br>
 * 1. Indirect friend<br>
 * 2. Contact detail<br>
 * 3. Scan result<br>
 * 4. Recommand.<br>
 *
 */
public class IndirectFriendActivity extends ParentActivity implements android.view.View.OnClickListener{
	/**
	 * TYPE value that selects scan-result mode; it is also what showIndirect puts into the new
	 * intent.
	 */
	public static final String SCAN_RSL="scan_rsl"; 
	public static final String FROM_PB="ispbfriend";
	public static final String TYPE="type";
	public static final String USERINFO="userinfo";
	public static final String USERLIST="userlist";
	public static final String USERID="uid";
	UserSearchManager mSearchManager;
	UserDataManager mDataManager;
	RenMaiDataEngine mDataEngine=RenMaiDataEngine.getRenMaiDataEngine();
	/**
	 * Built while the activity is constructed on the main thread, so every posted Runnable runs on
	 * the UI thread.
	 */
	Handler mHandler = new Handler();
	
	/**
	 * String form of the shown user's id, set in initialData; it keys the card listener and is
	 * parsed back to a long for the friend lookup.
	 */
	String mPeerID;
	View mTitleView;
	TextView mTitle;
	ImageButton mLeftImb;
	ImageButton mRightImb;
	
	ShowCardView mCardView;
	ShowCommonFriend mCommonFriendView;
	
	/**
	 * The activity's hashCode, used as the request ID so search results and listener removal stay
	 * tied to this instance.
	 */
	int mRequesetID;
	String mTypeString;
	UserInfo mUserInfo;
	boolean mbRecommand=false;
	/**
	 * Set only in recommend mode; sendRecommandation iterates it, one send per entry.
	 */
	List<UserInfo> mRecUserList;
	
	
	/**
	 * Registered only in scan-result mode, after which sendGetUserInfo's answer replaces the card
	 * data.
	 */
	RenMaiDataOperator.UserCardListener mUserCardlistener= new RenMaiDataOperator.UserCardListener() {
		
		@Override
		public void notifyUserInfoUpdate(final UserInfo info, final boolean onlyUserTag) {
			// This runs on a data thread: the field is replaced together with the view update,
			// on the UI thread.
			mHandler.post(new Runnable() {
				public void run() {
					mUserInfo = info;
					mCardView.setCardData(info, onlyUserTag);
				}

			});
		}
	};
	
	RenMaiDataOperator.SearchDataListener mListener=new RenMaiDataOperator.SearchDataListener() {
		
		@Override
		public void notifyTotalCount(int common_frd_all) {
		}
		
		@Override
		public void notifySearchRslsAdd(final List<UserInfoExtend> infoExtends) {
			
			// Type 1 marks bridge results, as against 0 for plain users; the divider is reset
			// before the list is replaced.
			resetDividerView(infoExtends.size(),1);
			
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// Button 1 becomes clickable only once results exist and no request was
					// already sent, so a pending request keeps the wait state.
					if(infoExtends.size()>0 && !mUserInfo.isAreadyRequet()){
						mCardView.setButton1Enable(true);
					}
					// set adapter, must run on UI thread.
			    	LLScrollAdapter<UserInfoExtend> adapter=new LLScrollAdapter<UserInfoExtend>(IndirectFriendActivity.this, R.layout.common_friend_bridge_item, infoExtends);
			    	mCommonFriendView.setFriendLayoutAdapter(adapter);
				}
			});
		}
		
		@Override
		public void notifySearchRslAdd(final List<UserInfo> infos) {
			// Type 0 marks plain user results; otherwise this mirrors the bridge-result path.
			resetDividerView(infos.size(),0);
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if(infos.size() > 0 && !mUserInfo.isAreadyRequet())
						mCardView.setButton1Enable(true);
					LLScrollAdapter<UserInfo> adapter=new LLScrollAdapter<UserInfo>(IndirectFriendActivity.this,R.layout.common_friend_item,infos);
					
					mCommonFriendView.setFriendLayoutAdapter(adapter);
				}
			});
		}
	};
	
	/**
	 * Shared by the title buttons and card button 1; the card button's action depends on the mode
	 * fixed in initialData.
	 */
	View.OnClickListener onClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v==mRightImb){
				// send recommandation to all
				sendRecommandation();
			}else if(v==mLeftImb){
				// Leaving through the back button reports RESULT_OK, the same code
				// sendExchangeCard uses on failure.
				setResult(RESULT_OK);
				finish();
			}else if(R.id.card_button_1 == v.getId()){
				// Mode order matters: recommend mode wins, then scan mode sends "1", and every
				// other type sends "0".
				if(mbRecommand){
					sendRecommandation();
				}else if(SCAN_RSL.equals(mTypeString)){
					// send requset exchange card to others in system.
					sendExchangeCard("1");
					
				}else{
					sendExchangeCard("0");
				}
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.renmai_user_view);

		mSearchManager=RenMaiDataEngine.getRenMaiDataEngine().getUserSearchManager();
		mDataManager=RenMaiDataEngine.getRenMaiDataEngine().getContactDataManager();
		// Must be set before initialData and the search listener so that later requests and
		// removals share the ID.
		mRequesetID=hashCode();
		// initialUI creates mCardView and mCommonFriendView, which initialData dereferences, so
		// this order is required.
		initialUI();
		initialData();
		// Recommend mode already has its list, so no listener is added and no common-friends query
		// is sent.
		if(!mbRecommand){
			mSearchManager.addSearchListener(mListener,mRequesetID);
			sendGetCommonFriends();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both listener kinds are removed by ID, whichever mode was used.
		mSearchManager.removeRspListener(mRequesetID);
		mSearchManager.removeSearchListener(mRequesetID);
		// mPeerID is null only if initialData did not get as far as reading the user.
		if(mPeerID!=null)
			mDataManager.removeUserCardListener(mPeerID);
	}
	
	private void sendGetCommonFriends() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// ret starts at 0, so an exception is treated like a zero return and clears the
				// divider count.
				int ret=0;
				try {
					ret = mDataEngine.sendGetCommonFriends(mUserInfo.getUserid(), mRequesetID);
				} catch (Exception e) {
					UmsLog.error(e);
				}
				if(ret==0){
					// Runs on this worker thread; only the divider-hiding step inside
					// resetDividerView is posted to the UI thread.
					resetDividerView(0,0);
				}
			}
		}).start();
		
	}
	
	private void initialData() {
		Intent intent=getIntent();
		// The USERINFO extra is required: the next line dereferences it.
		mUserInfo=(UserInfo) intent.getSerializableExtra(USERINFO);
		mPeerID=""+mUserInfo.getUserid();
		
		mCardView.setCardData(mUserInfo, false);
		mCommonFriendView.setUserInfo(mUserInfo);
		mTypeString=intent.getStringExtra(TYPE);
		if("recommand".equals(mTypeString))
			mbRecommand=true;
		if(mbRecommand){
			mTitle.setText(R.string.recommand_online);
			mRightImb.setVisibility(View.GONE);
			Bundle userlist=intent.getBundleExtra(USERLIST);
			// The list travels inside a nested bundle under the same USERLIST key.
			mRecUserList=(List<UserInfo>) userlist.getSerializable(USERLIST);
			LLScrollAdapter<UserInfo> adapter=new LLScrollAdapter<UserInfo>(this, R.layout.common_friend_item, mRecUserList);
			mCommonFriendView.setRecommend(mbRecommand);
			mCommonFriendView.setFriendLayoutAdapter(adapter);
			mCommonFriendView.showProgressBar(false);
			mCommonFriendView.setDividerText(R.string.recommand_to);
			mCardView.showButton1(true);
			mCardView.setButton1BackGround(R.drawable.button_green_big);
			mCardView.setButton1Text(getString(R.string.send_recommandation));
			mCardView.setButton1ClickListener(onClick);
			mCardView.showPrivateTag(false);
		}else{
			
			// A request already sent turns button 1 into a disabled "wait reply"; scan mode may
			// override this below.
			if(mUserInfo.isAreadyRequet()){
				mCardView.setButton1Text(getString(R.string.wait_reply));
				mCardView.setButton1Enable(false);
			}
			if(SCAN_RSL.equals(mTypeString)){
				if(mUserInfo.isAreadyRequet()){
					//已发送请求,但已经是好友,则为等待回复
					if(mDataManager.getFriendInfo(Long.parseLong(mPeerID))!=null){
						mCardView.setButton1Text(getString(R.string.wait_reply));
						mCardView.setButton1Enable(false);
					}else{
						//已发送请求但还不是好友,则为添加到我的人脉
						mCardView.setButton1Text(getString(R.string.add_to_my));
						mCardView.setButton1Enable(true);
						mCardView.setButton1BackGround(R.drawable.button_green_big);
					}
				}else{
					//未发送请求，则为添加到我的人脉
					mCardView.setButton1Text(getString(R.string.add_to_my));
					mCardView.setButton1Enable(true);
					mCardView.setButton1BackGround(R.drawable.button_green_big);
				}
				
				// Scan mode hides the friend options, private tag and extra card sections.
				mCardView.showCommonFriendView(false);
				mCardView.showFriendOptions(false);
				mCardView.showPrivateTag(false);
				mCardView.showAll(false);
				// The listener is registered before the fetch thread starts so that the reply is
				// not missed.
				mDataManager.addUserCardListener(mUserCardlistener,mPeerID);
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							mDataEngine.sendGetUserInfo(mPeerID, null, "1");
						} catch (Exception e) {
							UmsLog.error(e);
						}
						
					}
				}).start();
				
			}else if(mUserInfo.u_isopen){
				// The card is open, the common friend view is hidden
				mCommonFriendView.showCommonFriend(false);
			}else{
				// card not open
				mCardView.setButton1Enable(false);
			}
		}
	}

	/**
	 * Sets the defaults for non-recommend modes: contact-detail title, back button, and an orange
	 * request-exchange button; initialData overrides these per mode.
	 */
	private void initialUI() {
		mTitleView=findViewById(R.id.card_title);
		mTitle=(TextView) mTitleView.findViewById(R.id.title_text_id);
		mTitle.setText(R.string.contact_detail);
		mLeftImb=(ImageButton) mTitleView.findViewById(R.id.title_left_btn);
		mRightImb=(ImageButton) mTitleView.findViewById(R.id.title_right_btn);
		mRightImb.setVisibility(View.GONE);
		mLeftImb.setImageResource(R.drawable.ic_back);
		mLeftImb.setOnClickListener(onClick);
		mRightImb.setOnClickListener(onClick);
		
		View contact_part_view = findViewById(R.id.contact_part_info);
		contact_part_view.setVisibility(View.GONE);
		
		mCommonFriendView=new ShowCommonFriend(this, R.id.common_friends);
		mCardView=new ShowCardView(this, R.id.user_card_info);
		mCardView.setButton1Text(getString(R.string.requset_exchange));
		mCardView.setButton1BackGround(R.drawable.button_orange_big);
		mCardView.setButton1ClickListener(onClick);
		mCardView.showPrivateTag(true);
	}
	
	void resetDividerView(final int common_count,final int type){
		// Called from background threads as well as the UI thread; only the hiding step below is
		// posted.
		mCommonFriendView.resetDividerView(common_count, type);
		
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// A scan result with no common users hides the divider entirely instead of showing
				// an empty section.
				if(SCAN_RSL.equals(mTypeString) && common_count==0){
					mCommonFriendView.showDivider(false);
				}
			}
		});
	}
	
	
	@Override
	public void onClick(View v) {
		// Refreshes the delegate's state first, because mUserInfo may have been replaced by a card
		// update since the view was set up.
		mCommonFriendView.setRecommend(mbRecommand);
		mCommonFriendView.setUserInfo(mUserInfo);
		//delegate the events to mCommonFriendView
		mCommonFriendView.onClick(v);
	}

	/**
	 * Opens another instance of this screen in scan-result mode for the given user.
	 */
	private void showIndirect(UserInfo item) {
		Intent intent=new Intent(this,IndirectFriendActivity.class);
		intent.putExtra(TYPE,SCAN_RSL);
		intent.putExtra(USERINFO, item);
		startActivity(intent);
	}
	
	protected void showCardView(UserInfo userInfo) {
		Intent i=new Intent(this,RenMaiCardActivity.class);
		// Passes the user id as a string under USERID.
		i.putExtra(TYPE,UserMessage.REQ_REC);
		i.putExtra(USERID,""+userInfo.getUserid());
		startActivity(i);
	}

	private void sendRecommandation() {
		// The dialog is dismissed by the worker thread after the loop.
		RenMaiApplicataion.showProgressDialog(this,R.string.send_recommandation,getString(R.string.sending_requset));
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				int ret = 0;
				int failed = 0;
				// For example, with three users where the second send returns 0, failed ends at 1
				// and the failure toast is shown even though the last send returned 1.
				for(UserInfo userinfo:mRecUserList){
					ret = 0;
					try {
						ret =mDataEngine.sendRecCard(userinfo.getUserid(),mUserInfo.getUserid());
					} catch (Exception e) {
						UmsLog.error(e);
					}
					if (ret != 1)
						failed++;
				}
				// The sent toast needs every send to succeed; with an empty list ret stays 0 and
				// the failure toast is shown.
				if (ret == 1 && failed == 0)
					RenMaiApplicataion.popToast(R.string.request_sent,1000);
				else
					RenMaiApplicataion.popToast(R.string.request_fail,1000);
				
				RenMaiApplicataion.dismissProgresDialog();
			}
		}).start();
		
	}
	
	/**
	 * 
	 * @param ispbfriend "1" for a scan result, otherwise "0"
	 */
	private void sendExchangeCard(final String ispbfriend) {
		// Fills the "xxx" placeholder of the system text with the current user's name.
		final String content=getString(R.string.system_ps).replace("xxx", RenMaiApplicataion.getUserName());
		RenMaiApplicataion.showProgressDialog(this,R.string.requset_exchange,getString(R.string.sending_requset));
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				int ret = 0;
				try {
					ret = mDataEngine.sendRequsetExchangeCard(mUserInfo.getUserid(),content, ispbfriend);
					// After a successful scan-mode request the friend list is refetched, passing
					// the current friend count.
					if(ret==1 && "1".equals(ispbfriend)){
						int count=mDataEngine.getContactDataManager().getAllFriendInfos().size();
						mDataEngine.sendGetAllFriends(count);
					}
				} catch (Exception e) {
					UmsLog.error(e);
				}
				
				// Dismissed before the toast and result, whether or not an exception occurred.
				RenMaiApplicataion.dismissProgresDialog();
				
				// Success returns RESULT_CANCELED with the user id under USERID; failure returns
				// RESULT_OK, like the back button.
				if (ret == 1){
					Intent intent=new Intent();
					intent.putExtra(USERID,mUserInfo.user_id);
					RenMaiApplicataion.popToast(R.string.request_sent,1000);
					setResult(RESULT_CANCELED,intent);
				}
				else{
					setResult(RESULT_OK);
					RenMaiApplicataion.popToast(R.string.request_fail,1000);
				}
				finish();
			}
		}).start();
	}
	
	
	
	/**
	 * Opens the request screen with the chosen user as recipient and the shown user as the one
	 * being recommended.
	 */
	private void requsetRecommandTo(UserInfo userinfo) {
		Intent intent=new Intent(this,SendReqMsgActivity.class);
		
		intent.putExtra("req_type", UserMessage.REQ_REC);
		intent.putExtra(USERINFO, userinfo);
		intent.putExtra("rec_info", mUserInfo);
		
		intent.putExtra("rec_uid", mUserInfo.getUserid());
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 是否按返回键
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			mLeftImb.performClick();
		}
		// Returns false for every key, so this method never reports a key as handled.
		return false;
	}
	
}
