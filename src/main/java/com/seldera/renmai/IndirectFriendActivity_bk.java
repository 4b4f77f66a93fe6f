/*
 * Shows one user's card with the friends that link the viewer to that user or, when started with
 * type "recommand", the list of users that card will be recommended to. onCreate builds the views
 * and then reads the intent extras. Outside recommend mode it registers a search listener keyed by
 * this instance's hash code and fetches common friends on a worker thread. The listener callbacks
 * post results through the main-thread Handler into the divider text and the scrolling list. Taps
 * on the card button, back button and list rows start a recommendation, a card exchange or another
 * screen, and onDestroy drops the listeners registered under that same key.
 */
package com.seldera.renmai;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.RenMaiDataOperator;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.data.UserInfoExtend;
import com.seldera.renmai.data.UserMessage;
import com.seldera.renmai.data.UserSearchManager;
import com.seldera.renmai.util.UmsLog;
import com.seldera.renmai.view.LLScrollAdapter;
import com.seldera.renmai.view.LinearLayoutForScroll;
import com.seldera.renmai.view.ShowCardView;

import java.util.List;

public class IndirectFriendActivity_bk extends ParentActivity implements OnClickListener{
	
	public static final String USERINFO = "userinfo";
	public static final String TYPE = "type";
	public static final String USERLIST = "userlist";
	
	/**
	 * Value for the TYPE extra that marks a screen opened from a scan result or a bridge row; it
	 * enables the card button at once and hides the divider when no links are found.
	 */
	public static final String SCAN_RSL = "scan_rsl";
	
	TextView mTitle;
	ImageButton mLeftImb,mRightImb;
	TextView mTextView;
	ProgressBar mProgressBar;
	View mDivider;
	LinearLayoutForScroll mLayoutForScroll;
	ShowCardView mCardView;
	
	RenMaiDataEngine mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();
	
	/**
	 * Created during instantiation on the main thread, so every Runnable posted from worker or
	 * listener threads touches views on the UI thread.
	 */
	Handler mHandler = new Handler();
	
	UserInfo mUserInfo;
	List<UserInfo> mRecUserList;
	
	String mTypeString;
	/**
	 * Set only in initialData; it selects between recommend mode and common-friend lookup mode for
	 * the whole screen.
	 */
	boolean mbRecommand = false;
	
	/**
	 * Key under which search and response listeners are registered with the search manager and
	 * later removed.
	 */
	int mRequesetID;
	UserSearchManager mSearchManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.renmai_user_view);
		
		mSearchManager =RenMaiDataEngine.getRenMaiDataEngine().
				getUserSearchManager();
		mRequesetID = this.hashCode();
		// initialUI must run first because initialData writes into mCardView, mTitle and the
		// divider views it creates.
		initialUI();
		initialData();
				
		// mbRecommand is only known after initialData has read the intent.
		if(!mbRecommand){
			mSearchManager.addSearchListener(mListener, mRequesetID);
			sendGetCommonFriends();
		}
	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSearchManager.removeRspListener(mRequesetID);
		mSearchManager.removeSearchListener(mRequesetID);
	}

	private void sendGetCommonFriends(){
		
		new Thread(new Runnable() {	
			@Override
			public void run() {
				// ret starts at 0, so an exception is treated like a zero result and shows the
				// no-common-friend text; any other return leaves the spinner until a listener
				// callback arrives.
				int ret = 0;
				try{
				 ret = mDataEngine.sendGetCommonFriends(
						mUserInfo.getUserid(), mRequesetID);
				}
				catch(Exception e){
					UmsLog.error(e);
				}
				if(ret == 0)
					resetDividerView(0, 0);
				
			}
		}).start();
	}
	private void initialData(){
		
		Intent intent = getIntent();
		
		mUserInfo = (UserInfo) intent.getSerializableExtra(USERINFO);
		mCardView.setCardData(mUserInfo, false);
		
		mTypeString = intent.getStringExtra(TYPE);
		
		// Exact, case-sensitive match; any other or missing type leaves the screen in lookup mode.
		if("recommand".equals(mTypeString)){
			mbRecommand = true;
		}
		
		if(mbRecommand){
			
			Bundle bundle = intent.getBundleExtra(USERLIST);
			// The list arrives inside a nested Bundle, and both the bundle and its entry use the
			// USERLIST key.
			mRecUserList = (List<UserInfo>) bundle.getSerializable(USERLIST);
			
		LLScrollAdapter<UserInfo> adapter = new LLScrollAdapter<UserInfo>(
				IndirectFriendActivity_bk.this, 
				R.layout.common_friend_item, mRecUserList);
		
		adapter.showButton(false);
		mLayoutForScroll.setAdapter(adapter);
		
		mCardView.showButton1(true);
		mCardView.setButton1BackGround(R.drawable.button_green_big);
		mCardView.setButton1Text(getString(R.string.send_recommandation));
		mCardView.setButton1ClickListener(onClick);
		
		mTitle.setText(R.string.recommand_online);
		mRightImb.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		
		mTextView.setText(R.string.recommand_to);
		mCardView.showPrivateTag(false);
		}
		else{
			// A pending request always disables the button with the wait-reply text; otherwise
			// only scan results start enabled, and other entries stay disabled until
			// notifySearchRslAdd or notifySearchRslsAdd reports a non-empty list.
			if(mUserInfo.isAreadyRequet()){
				mCardView.setButton1Text(getString(R.string.wait_reply));
				mCardView.setButton1Enable(false);
			}
			else if(SCAN_RSL.equals(mTypeString))
				mCardView.setButton1Enable(true);
			else
				mCardView.setButton1Enable(false);
				
		}
	}
	private void initialUI(){
		
		View mTitleView = findViewById(R.id.card_title);
		mTitle = (TextView) mTitleView.findViewById(R.id.title_text_id);
		mTitle.setText(R.string.contact_detail);
		
		mLeftImb = (ImageButton) mTitleView.findViewById(R.id.title_left_btn);
		mRightImb = (ImageButton) mTitleView.findViewById(R.id.title_right_btn);
		mRightImb.setVisibility(View.GONE);
		mLeftImb.setImageResource(R.drawable.ic_back);
		mLeftImb.setOnClickListener(onClick);
		mRightImb.setOnClickListener(onClick);
		
		View contact_part_view = findViewById(R.id.contact_part_info);
		contact_part_view.setVisibility(View.GONE);
		
		View commonView = findViewById(R.id.common_friends);
		mDivider = commonView.findViewById(R.id.loading_common);
		
		// Converts 35dp to pixels; with density 3.0 this gives 105, and the int cast truncates
		// fractional results.
		int divH = (int) (35.0F * getResources().getDisplayMetrics().density);
		mDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, divH));
		mDivider.setBackgroundResource(R.drawable.black_divider);
		
		mProgressBar = (ProgressBar) mDivider.findViewById(R.id.load_progress);
		mProgressBar.setVisibility(View.VISIBLE);
		mTextView = (TextView) mDivider.findViewById(R.id.load_text);
		mTextView.setText(R.string.loading_common_friends);
		
		mLayoutForScroll = (LinearLayoutForScroll) commonView.
				findViewById(R.id.common_friend_list);
				
		// Sets up the card for exchange mode; initialData replaces the colour, text and behaviour
		// when in recommend mode.
		mCardView = new ShowCardView(this, R.id.user_card_info);
		mCardView.setButton1Text(getString(R.string.requset_exchange));
		mCardView.setButton1BackGround(R.drawable.button_orange_big);
		mCardView.setButton1ClickListener(onClick);
		mCardView.showPrivateTag(true);
	}
	
	
	
	RenMaiDataOperator.SearchDataListener mListener = new RenMaiDataOperator.SearchDataListener() {
		
		@Override
		public void notifyTotalCount(int count) {
			
		}
		
		@Override
		public void notifySearchRslAdd(final List<UserInfo> infos) {
			
			// Callbacks may arrive off the main thread, so resetDividerView and the list update
			// each post their work to mHandler.
			resetDividerView(infos.size(), 0);
			
			mHandler.post(new Runnable() {
				public void run() {
					// Exchange becomes possible only when at least one link exists and no request
					// is already pending.
					if(infos.size() > 0 && 
							!mUserInfo.isAreadyRequet()){
						mCardView.setButton1Enable(true);
					}
					LLScrollAdapter<UserInfo> adapter = new LLScrollAdapter<UserInfo>(
							IndirectFriendActivity_bk.this, 
							R.layout.common_friend_item, infos);
					
					mLayoutForScroll.setAdapter(adapter);
				}
			});
			
		}
		
		@Override
		public void notifySearchRslsAdd(final List<UserInfoExtend> infoExtends) {
			
			// Type 1 selects the link_infos label, and the bridge row layout holds two users per
			// row.
			resetDividerView(infoExtends.size(), 1);
			
			mHandler.post(new Runnable() {
				public void run() {
					if(infoExtends.size() > 0 && 
							!mUserInfo.isAreadyRequet()){
						mCardView.setButton1Enable(true);
					}
					LLScrollAdapter<UserInfoExtend> adapter = new LLScrollAdapter<UserInfoExtend>(
							IndirectFriendActivity_bk.this, 
							R.layout.common_friend_bridge_item, infoExtends);
					
					mLayoutForScroll.setAdapter(adapter);
				}
			});
		}
	};
	/**
	 * 	type	0:UserInfo
	 * 			1:UserInfoExtend	
	 */
	void resetDividerView(final int common_count,final int type){
		// common_count of 0 always shows no_common_friend whatever the type; a positive count
		// picks the label by type.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressBar.setVisibility(View.GONE);
				if(common_count > 0){
					if(type == 0){
					mTextView.setText(R.string.common_friends);
					}
					else if(type == 1){
						mTextView.setText(R.string.link_infos);
					}
				}
				else{
					mTextView.setText(R.string.no_common_friend);
					
					// Scan-result screens hide the whole divider when nothing links the users,
					// while other entries keep the message visible.
					if(IndirectFriendActivity_bk.SCAN_RSL.equals(mTypeString))
						mDivider.setVisibility(View.GONE);
					
				}
			}
		});
	}
	
	OnClickListener onClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v == mRightImb){
				sendRecommandation();
			}
			else if(v == mLeftImb){
				finish();
			}
			else if(R.id.card_button_1 == v.getId()){
				
				if(mbRecommand){
					sendRecommandation();
				}
				else{
					sendExchangeCard();
				}
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		
		if(R.id.rec_user == id){
			// Row views carry their list position as a tag stored under their own view id; the
			// Integer cast unboxes it to index the current adapter.
			int pos = (Integer) v.getTag(id);
			final UserInfo info = (UserInfo) 
					mLayoutForScroll.getAdapter().getItem(pos);
			requsetRecommandTo(info);
		}
		else if(R.id.common_item_id == id){
			int pos = (Integer) v.getTag(id);
			UserInfo info = (UserInfo) mLayoutForScroll.getAdapter().getItem(pos);
			// A plain row opens the card in recommend mode but starts a recommendation request
			// through that friend in lookup mode.
			if(mbRecommand)
				showCardView(info);
			else
				requsetRecommandTo(info);
		}
		else if(R.id.friend_sec == id){
			int pos = (Integer) v.getTag(id);
			UserInfoExtend info = (UserInfoExtend) mLayoutForScroll
					.getAdapter().getItem(pos);
			showCardView(info.getFirstInfo());
		}
		else if(R.id.friend_third == id){
			int pos = (Integer) v.getTag(id);
			UserInfoExtend info = (UserInfoExtend) mLayoutForScroll
					.getAdapter().getItem(pos);
			// The second user of a bridge row opens another instance of this screen in scan-result
			// mode, moving one hop further along the chain.
			showIndirect(info.getSecondInfo());
		}
		
	}
	private void showIndirect(UserInfo info){
		Intent intent = new Intent(this,IndirectFriendActivity_bk.class);
		intent.putExtra(TYPE, SCAN_RSL);
		intent.putExtra(USERINFO, info);
		startActivity(intent);
	}
	protected void showCardView(UserInfo info) {
		
		Intent intent = new Intent(this,RenMaiCardActivity.class);
		intent.putExtra("type", UserMessage.REQ_REC);
		// The user id is passed as a String built by concatenation.
		intent.putExtra("uid", ""+info.getUserid());
		startActivity(intent);
		
	}
	private void sendRecommandation(){
		RenMaiApplicataion.showProgressDialog(this,
				R.string.send_recommandation, 
				getString(R.string.sending_requset));
		new Thread(new Runnable() {			
			@Override
			public void run() {
				// ret and its reset on each pass let the final check see the last call's result,
				// while failed counts every call that did not return 1 or that threw.
				int ret = 0;
				int failed = 0;
				// Runs on a worker thread, sending the shown user's card to every user in
				// mRecUserList; the progress dialog opened above is dismissed after all sends
				// finish.
				for(UserInfo info:mRecUserList){
					ret = 0;
					try{
						ret = mDataEngine.sendRecCard(
								info.getUserid(), mUserInfo.getUserid());
					}
					catch(Exception e){
						UmsLog.error(e);
					}
					if(ret != 1)
						failed++;
				}
				
				// The sent toast needs every sendRecCard call in the loop to return 1.
				if(ret == 1 && failed == 0){
					RenMaiApplicataion.
					popToast(R.string.request_sent, 1000);
				}
				else{
					RenMaiApplicataion.
					popToast(R.string.request_fail, 1000);
				}
					
				RenMaiApplicataion.dismissProgresDialog();
			}
		}).start();
	}
	private void sendExchangeCard(){
		Intent intent = new Intent(this,SendReqMsgActivity.class);
		
		intent.putExtra("req_type", UserMessage.REQ_EXCHANGE);
		intent.putExtra("userinfo", mUserInfo);
		startActivity(intent);
		
		// When the exchange response is reported, the button switches to wait-reply and is
		// disabled on the UI thread; onDestroy removes the listener through removeRspListener.
		RenMaiDataOperator.ResponseListener mRspListener = new RenMaiDataOperator.ResponseListener() {
			
			@Override
			public void notifyResopnse(long uid) {
				mHandler.post(new Runnable() {
					public void run() {
						mCardView.setButton1Text(getString(R.string.wait_reply));
						mCardView.setButton1Enable(false);
					}
				});
			}
		};
		mSearchManager.addResponseListener(mRspListener, mRequesetID);
	}
	
	private void requsetRecommandTo(UserInfo info){
		
		Intent intent = new Intent(this,SendReqMsgActivity.class);
		
		intent.putExtra("req_type", UserMessage.REQ_REC);
		
		intent.putExtra("userinfo", info);
		
		// The tapped friend goes as userinfo, while the user shown on this card goes as rec_info
		// and rec_uid.
		intent.putExtra("rec_info", mUserInfo);
		intent.putExtra("rec_uid", mUserInfo.getUserid());
		
		startActivity(intent);
	}
}
