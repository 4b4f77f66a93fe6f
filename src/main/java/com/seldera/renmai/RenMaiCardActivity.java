/*
 * Shows another user's contact card and lets the viewer act on it. onCreate gets the data
 * managers, registers the common-friend search listener under mRequestID, binds the views, and
 * then initialData picks a mode from the intent's "type" extra. The message-driven types hide the
 * editable contact section, register a card listener for the peer and show the cached friend data
 * or fetch it on a worker thread. Any other type reads a serialized UserInfo from a bundle and
 * fills the nickname, notes, private flag and group editors. Network calls run on new threads and
 * post their UI changes through mHandler, and onDestroy removes every listener registered under
 * mRequestID or mPeerID.
 */
package com.seldera.renmai;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.seldera.renmai.data.GroupData;
import com.seldera.renmai.data.GroupDataManager;
import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.RenMaiDataOperator;
import com.seldera.renmai.data.UserDataManager;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.data.UserInfoExtend;
import com.seldera.renmai.data.UserMessage;
import com.seldera.renmai.data.UserSearchManager;
import com.seldera.renmai.util.DialogBuilder;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.UmsLog;
import com.seldera.renmai.view.LLScrollAdapter;
import com.seldera.renmai.view.ShowCardView;
import com.seldera.renmai.view.ShowCommonFriend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 显示用户的联系人信息
 */
public class RenMaiCardActivity extends ParentActivity implements View.OnClickListener
{
	/**
	 * Card display with two configurable buttons and an options row; the show* methods below
	 * switch between these layouts.
	 */
	ShowCardView mCardView;
	/**
	 * Common-friend panel, hidden in initialUI until showCommonFriends runs and filled by
	 * mSearchListener.
	 */
	ShowCommonFriend mCommonFriendView;
	RenMaiDataEngine mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();
	/**
	 * The contact being shown; set from the cache or the intent bundle, and replaced by
	 * notifyUserInfoUpdate on the caller's thread.
	 */
	UserInfo mUserInfo;
	
	UserDataManager mDataManager;
	GroupDataManager mGroupDataManager;
	UserSearchManager mSearchManager ;
	/**
	 * 信息操作UI
	 */
	ImageButton mBackImb;
	ImageButton mSaveImb;
	EditText mNickEditText ;
	EditText mNoteEditText;
	CheckBox mCheckBox;
	/**
	 * Tapping opens the contact-operations dialog; a long press builds the context menu.
	 */
	View mCardTable;	
	
	/**
	 * Holds the nickname, notes, group and private editors; message-driven modes hide it, and
	 * option_3 uses that to know the editors are unfilled.
	 */
	View mFriendView;
	Button mGroupButton;
	/**
	 * Progress indicator shown while the peer's info is being fetched.
	 */
	ProgressBar mRefreshButton;
	

	/**
	 * 查看类型
	 */
	String mViewType;
	/**
	 * 用户ID
	 */
	String mPeerID;
	/**
	 * Message passed as "msgitem"; may be null, and is deleted after a successful exchange action.
	 */
	UserMessage mUserMessage;
	public static final String USERID = "uid";
	public static final String VIEW_TYPE = "type";
	
    AnimationDrawable reloadAnimation;
    
    /**
     * Copied from u_oneway; only "0" enables the chat and recommend options, and any other value,
     * including null, shows a toast.
     */
    String mOneWay;
	
	/**
	 * The contact's groups as currently edited; filled from the stored XML in bundle mode and
	 * replaced when the group dialog is saved.
	 */
	List<String> groupList = new ArrayList<String>();
	
	/**
	 * Snapshot of all groups taken in onCreate; getGroupByName and showGroupList search only this
	 * copy.
	 */
	List<GroupData>	mAllGroups = new ArrayList<GroupData>();
	/**
	 * 记录已修改的组 
	 */
	Set<String> mChangeGroups = new HashSet<String>();
	
	/**
	 * Created during construction on the main thread, so runnables posted from worker threads run
	 * on the UI thread.
	 */
	Handler mHandler = new Handler();
	
	/**
	 * Key for the listeners this instance registers with the search manager, so onDestroy removes
	 * only its own.
	 */
	int mRequestID = hashCode();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.renmai_user_view);
		mSearchManager =mDataEngine.getUserSearchManager();
		mDataManager = RenMaiDataEngine.getRenMaiDataEngine().getContactDataManager();
		mGroupDataManager = GroupDataManager.getGroupDataMananger();
		mAllGroups.addAll(mGroupDataManager.getAllGroupDatas());
		
		// Registered before any common-friend query can be sent, so results for mRequestID have a
		// receiver.
		mSearchManager.addSearchListener(mSearchListener, mRequestID);
		initialUI();
		// initialData uses the views bound in initialUI, so it must run second.
		initialData();
	}
	
	/**
	 * Receives the results of sendGetCommonFriends, possibly off the UI thread, so each callback
	 * posts its work. Bridge users get the link-info layout and common friends get the
	 * common-friend layout.
	 */
	private RenMaiDataOperator.SearchDataListener mSearchListener = new RenMaiDataOperator.SearchDataListener()
	{

		@Override
		public void notifyTotalCount(int totalCount)
		{

		}

		@Override
		public void notifySearchRslsAdd(final List<UserInfoExtend> userInfos)
		{
			mHandler.post(new Runnable()
			{
				public void run(){
					mCommonFriendView.showProgressBar(false);
					mCommonFriendView.setDividerText(R.string.link_infos);
					LLScrollAdapter<UserInfoExtend> adapter = new LLScrollAdapter<UserInfoExtend>(
							RenMaiCardActivity.this, R.layout.common_friend_bridge_item, userInfos);
					mCommonFriendView.setFriendLayoutAdapter(adapter);
				}
			});
		}

		@Override
		public void notifySearchRslAdd(final List<UserInfo> userInfos)
		{
			mHandler.post(new Runnable()
			{
				public void run(){
					mCommonFriendView.showProgressBar(false);
					mCommonFriendView.setDividerText(R.string.common_friends_info);
					LLScrollAdapter<UserInfo> adapter = new LLScrollAdapter<UserInfo>(
							RenMaiCardActivity.this, R.layout.common_friend_item, userInfos);
					mCommonFriendView.setFriendLayoutAdapter(adapter);
				}
			});
		}
		
	};
	
	/**
	 * Queries common friends on a worker thread; the result lists arrive later through
	 * mSearchListener.
	 */
	private void sendGetCommonFriends()
	{
        new Thread(new Runnable()
        {
            public void run()
            {
            	int ret = 0;
                try
                {
                    ret = mDataEngine.sendGetCommonFriends(mUserInfo.getUserid(),mRequestID);
                } catch (Exception e)
                {
                    UmsLog.error(e);
                }
                // ret stays 0 when the call throws, so an exception and a zero return both hide
                // the divider.
                if (0 == ret)
                {
                	mCommonFriendView.showDivider(false);
                }
            }
        }).start();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// mPeerID is set only in the message-driven modes; bundle mode never registered a card
		// listener.
		if(mPeerID != null)
		{
			mDataManager.removeUserCardListener(mPeerID);
		}
		mSearchManager.removeRspListener(mRequestID);
		mSearchManager.removeSearchListener(mRequestID);
	}
	
	/**
	 * Agree/ignore layout: the options row is hidden, button 1 is green "agree exchange" and
	 * button 2 is orange "ignore".
	 */
	void showAgreeOrNotButtons(){
		mCardView.showFriendOptions(false);
		mCardView.showButton1(true);
		mCardView.showButton2(true);
		mCardView.setButton1Text(getString(R.string.agree_exchange));
		mCardView.setButton1BackGround(R.drawable.button_green_big);
		mCardView.setButton2Text(getString(R.string.ignore));
		mCardView.setButton2BackGround(R.drawable.button_orange_big);
	}
	
	/**
	 * Friend layout: both buttons are hidden and the options row is shown, wired to the shared
	 * click listener.
	 */
	void showDefaultButtons()
	{
		mCardView.showButton1(false);
		mCardView.showButton2(false);
		mCardView.showFriendOptions(true);
		mCardView.setOptionsClickListener(onClick);
	}
	
	/**
	 * Single request-exchange button; the private tag marks a contact whose mobile number is not
	 * available, and common friends are listed with recommend mode off. Requires mUserInfo to be
	 * non-null.
	 */
	void showReqExchangeButton()
	{
		mCardView.showFriendOptions(false);
		mCardView.showButton1(true);
		mCardView.showButton2(false);
		mCardView.setButton1Text(getString(R.string.requset_exchange));
		mCardView.setButton1BackGround(R.drawable.button_orange_big);
		mCardView.showPrivateTag(!mUserInfo.isMobileAvailabe());
		showCommonFriends(true);
	}
	
	/**
	 * The flag is inverted into setRecommend, so showReqExchangeButton passes true (recommend off)
	 * and the agree/ignore paths pass false (recommend on).
	 */
	void showCommonFriends(boolean bShowRec)
	{
		mCommonFriendView.showCommonFriend(true);
		mCommonFriendView.setUserInfo(mUserInfo);
		mCommonFriendView.setRecommend(!bShowRec);
		sendGetCommonFriends();
	}
	
    /**
     * Chooses the screen mode from the intent's type extra.
     */
    private void initialData()
    {
    	mCardView.showFriendOptions(false);
    	Intent intent = getIntent();
    	mViewType = intent.getStringExtra(VIEW_TYPE);
    	mUserMessage = (UserMessage) intent.getSerializableExtra("msgitem");
    	// The four message branches share one pattern: hide save and editors, register the card
    	// listener, then use the cached friend data or start a fetch. The card listener later sets
    	// the buttons for that type.
    	if(UserMessage.REQ_EXCHANGE.equals(mViewType) || UserMessage.REQEX_RSP.equals(mViewType))
    	{
			mSaveImb.setVisibility(View.GONE);
			mFriendView.setVisibility(View.GONE);
			mPeerID = intent.getStringExtra(USERID);

			mDataManager.addUserCardListener(mUserCardlistener, mPeerID);
			// parseLong throws NumberFormatException when the uid extra is missing or not numeric.
			// A cached friend gets the default options and returns early, skipping the
			// unregistered-contact check at the end.
			mUserInfo = mDataManager.getFriendInfo(Long.parseLong(mPeerID));
			if (mUserInfo != null)
			{
				mOneWay = mUserInfo.u_oneway;
				showDefaultButtons();
				mCardView.setCardData(mUserInfo,false);
				return;
			}
			// Only an incoming exchange request shows agree/ignore before the data arrives; the
			// other types wait for the card listener.
			if(UserMessage.REQ_EXCHANGE.equals(mViewType)){
				showAgreeOrNotButtons();
			}
			mRefreshButton.setVisibility(View.VISIBLE);
			new Thread(new Runnable()
			{
				public void run()
				{
					int ret = 0;					
					try
					{						
						ret = mDataEngine.sendGetUserInfo(mPeerID, null,null);
					} catch (Exception e)
					{
						UmsLog.error(e);
					}
					// The progress bar is hidden here only on a zero or failed return; otherwise
					// notifyUserInfoUpdate hides it.
					if (0 == ret)
					{
						mHandler.post(new Runnable()
						{
							public void run(){
								mRefreshButton.setVisibility(View.GONE);
							}
						});
					}
				}
			}).start();
    	}    
    	else if(UserMessage.REQ_REC.equals(mViewType) || UserMessage.REQREC_RSP.equals(mViewType))
    	{
			mSaveImb.setVisibility(View.GONE);
			mFriendView.setVisibility(View.GONE);
			mPeerID = intent.getStringExtra(USERID);

			mDataManager.addUserCardListener(mUserCardlistener, mPeerID);
			mUserInfo = mDataManager.getFriendInfo(Long.parseLong(mPeerID));
			if (mUserInfo != null)
			{
				mOneWay = mUserInfo.u_oneway;
				showDefaultButtons();
				mCardView.setCardData(mUserInfo,false);
				return;
			}
			mRefreshButton.setVisibility(View.VISIBLE);
			new Thread(new Runnable()
			{
				public void run()
				{
					int ret = 0;					
					try
					{						
						ret = mDataEngine.sendGetUserInfo(mPeerID, null,null);
					} catch (Exception e)
					{
						UmsLog.error(e);
					}
					if (0 == ret)
					{
						mHandler.post(new Runnable()
						{
							public void run(){
								mRefreshButton.setVisibility(View.GONE);
							}
						});
					}
				}
			}).start();
    	}    
    	else if(UserMessage.RECOMMAND.equals(mViewType))
    	{
			mSaveImb.setVisibility(View.GONE);
			mFriendView.setVisibility(View.GONE);
			mPeerID = intent.getStringExtra(USERID);

			mDataManager.addUserCardListener(mUserCardlistener, mPeerID);

			mUserInfo = mDataManager.getFriendInfo(Long.parseLong(mPeerID));
			if (mUserInfo != null)
			{
				mOneWay = mUserInfo.u_oneway;
				showDefaultButtons();
				mCardView.setCardData(mUserInfo,false);
				return;
			}
			mRefreshButton.setVisibility(View.VISIBLE);
			new Thread(new Runnable()
			{
				public void run()
				{
					int ret = 0;					
					try
					{						
						ret = mDataEngine.sendGetUserInfo(mPeerID, null,null);
					} catch (Exception e)
					{
						UmsLog.error(e);
					}
					if (0 == ret)
					{
						mHandler.post(new Runnable()
						{
							public void run(){
								mRefreshButton.setVisibility(View.GONE);
							}
						});
					}
				}
			}).start();
    	}   
    	else if (UserMessage.SYS_REC.equals(mViewType)){
    		
			mSaveImb.setVisibility(View.GONE);
			mFriendView.setVisibility(View.GONE);
			mPeerID = intent.getStringExtra(USERID);

			mDataManager.addUserCardListener(mUserCardlistener, mPeerID);

			mUserInfo = mDataManager.getFriendInfo(Long.parseLong(mPeerID));
			if (mUserInfo != null)
			{
				mOneWay = mUserInfo.u_oneway;
				showDefaultButtons();
				mCardView.setCardData(mUserInfo,false);
				return;
			}
				
			mRefreshButton.setVisibility(View.VISIBLE);
			new Thread(new Runnable()
			{
				public void run()
				{
					int ret = 0;					
					try
					{						
						ret = mDataEngine.sendGetUserInfo(mPeerID, null,null);
					} catch (Exception e)
					{
						UmsLog.error(e);
					}
					if (0 == ret)
					{
						mHandler.post(new Runnable()
						{
							public void run(){
								mRefreshButton.setVisibility(View.GONE);
							}
						});
					}
				}
			}).start();
    		
    	}
    	else{
    		mCardView.showFriendOptions(true);
			// In this mode the intent must carry a "userinfo" bundle holding the UserInfo; the
			// editors start from its values.
			Bundle bundle = intent.getBundleExtra("userinfo");
			mUserInfo = (UserInfo) bundle.getSerializable("userinfo");
			mOneWay = mUserInfo.u_oneway;
			mCardView.setCardData(mUserInfo,false);
			mNickEditText.setText(mUserInfo.nickname);
			mNoteEditText.setText(mUserInfo.notes);
			mCheckBox.setChecked(mUserInfo.isprivate);
			// Groups are joined with a ';' after each name, e.g. [A, B] gives "A;B;". If parsing
			// throws, groupList keeps what was added and the label shows only that.
			String groups = "";
			try{
				groupList.addAll(mUserInfo.getGroupsFromXmlString());
				for(String group:groupList)
					groups += (group + ";");
				
			}
			catch (Exception e) {
				UmsLog.error(e);
			}
			// Seeding with the original groups lets saveContactInfo remove the contact from groups
			// that are later unchecked.
			mChangeGroups.addAll(groupList);
			mGroupButton.setText(groups);
    	}
    	// u_notreg "1" marks an unregistered contact, and button 1 becomes an invite. In modes
    	// that start a fetch, mUserInfo is normally still null here, so this mostly applies to
    	// bundle mode.
    	if(mUserInfo!=null&&mUserInfo.u_notreg.equals("1"))
    	{
    		mCardView.setButton1BackGround(R.drawable.button_green_big);
			mCardView.showButton1(true);
			mCardView.setButton1Text(getString(R.string.invitate_reg));
    	}			

	}
	/**
	 * Shared click handler; friendship is looked up in the data manager on each click rather than
	 * cached.
	 */
	View.OnClickListener onClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			boolean bFriend = false;
			if(mUserInfo != null)
			{
				bFriend = mDataManager.isFriend(mUserInfo.getUserid());
			}
			if (v == mSaveImb)
			{
				saveContactInfo();
			}else if(v == mBackImb)
			{
				setResult(RESULT_OK);
				finish();
			}else if (mGroupButton == v)
			{
				showGroupList();
			}else if(v.getId()==R.id.card_button_1)
			{
				// For a non-friend, the types that show the request-exchange button (a reply to an
				// exchange request, a recommendation request or its reply, and a system
				// recommendation) send a new request. Other types answer the pending one as agree.
				if(!bFriend)
				{
					if(UserMessage.REQEX_RSP.equals(mViewType)
							 ||UserMessage.SYS_REC.equals(mViewType)
							 ||UserMessage.REQ_REC.equals(mViewType)
							 ||UserMessage.REQREC_RSP.equals(mViewType))
						sendReqExchange();
					else
						sendChangeAction(true);
				}
				else 
				{
					// An unregistered friend is sent to SendCardActivity with the mobile number; a
					// registered one opens the chat.
					if(mUserInfo.u_notreg.equals("1"))
					{
						Intent intent = new Intent(RenMaiCardActivity.this,SendCardActivity.class);
						intent.putExtra("phone_num", mUserInfo.u_mobile);
						intent.putExtra("frompbook", true);
						startActivity(intent);
					}
					else{
						openChatView();
					}
					
				}
			}else if(v.getId()==R.id.card_button_2)
			{
				// Button 2 means "ignore" for a non-friend and "recommend" for a friend, matching
				// the layouts set above.
				if(!bFriend)
				{
					sendChangeAction(false);
				}
				else 
				{
					recommandFriend();
				}
			}
			else if (mCardTable == v)
			{
				popContactOP();
			}
			else if(R.id.option_1==v.getId())
			{
				if ("0".equals(mOneWay)){
					openChatView();
				}else{
					RenMaiApplicataion.popToast(R.string.not_agree, 1000);
				}
			}else if(R.id.option_2 ==v.getId())
			{
				if ("0".equals(mOneWay)){
					recommandFriend();
				}else{
					RenMaiApplicataion.popToast(R.string.not_agree, 1000);
				}
			}else if(R.id.option_3 ==v.getId())
			{
				// Opened from a message, the contact's fields are hidden and unfilled; they take
				// the contact's values, so the save after the group choice keeps them.
				if(mFriendView.getVisibility() != View.VISIBLE)
				{
					mNickEditText.setText(mUserInfo.nickname);
					mNoteEditText.setText(mUserInfo.notes);
					mCheckBox.setChecked(mUserInfo.isprivate);
				}
				showGroupList();
				
			}else if(R.id.option_4 == v.getId())
			{
				deleteFriend();
			}
		}

	};
	
	/**
	 * Called with fetched peer data; mUserInfo is assigned on the caller's thread, and the card
	 * and buttons are updated on the UI thread. For a non-friend, request and recommendation types
	 * get the request-exchange button, disabled as "wait reply" if already requested, while
	 * RECOMMAND and REQ_EXCHANGE get agree/ignore plus common friends. A friend gets the default
	 * options.
	 */
	RenMaiDataOperator.UserCardListener mUserCardlistener = new RenMaiDataOperator.UserCardListener()
	{
		@Override
		public void notifyUserInfoUpdate(final UserInfo userInfo,final boolean bIsthumUpdte)
		{
			mUserInfo = userInfo;
			mHandler.post(new Runnable()
			{
				public void run()
				{
					mRefreshButton.setVisibility(View.GONE);
					mCardView.setCardData(userInfo,bIsthumUpdte);
					// Checked at update time, so a peer who has become a friend since the message
					// was sent gets the friend options.
					boolean bFriend = mDataManager.isFriend(userInfo.getUserid());
			    	if(UserMessage.REQ_REC.equals(mViewType) || UserMessage.REQREC_RSP.equals(mViewType))
			    	{
			    		if(!bFriend){
			    			showReqExchangeButton();
			    			if(userInfo.isAreadyRequet()){
			    				mCardView.setButton1Text(getString(R.string.wait_reply));	
			    				mCardView.setButton1Enable(false);
			    			}
			    		}
			    		else
			    			showDefaultButtons();
			    	}
			    	else  if(UserMessage.REQEX_RSP.equals(mViewType))
			    	{
			    		if(!bFriend){
			    			showReqExchangeButton();
			    			if(userInfo.isAreadyRequet()){
			    				mCardView.setButton1Text(getString(R.string.wait_reply));
			    				mCardView.setButton1Enable(false);
			    			}
			    		}
			    		else 
			    			showDefaultButtons();
			    	}
			    	else if (UserMessage.SYS_REC.equals(mViewType)){
			    		if(!bFriend){
			    			showReqExchangeButton();
			    			if(userInfo.isAreadyRequet()){
			    				mCardView.setButton1Text(getString(R.string.wait_reply));
			    				mCardView.setButton1Enable(false);
			    			}
			    		}
			    		else 
			    			showDefaultButtons();
			    	}
				    else if (UserMessage.RECOMMAND.equals(mViewType)){
			    		if(!bFriend){
			    			showAgreeOrNotButtons();
			    			showCommonFriends(false);
			    			mCardView.showPrivateTag(!mUserInfo.isMobileAvailabe());
			    		}
			    		else 
			    			showDefaultButtons();
			    	}
				    else if(UserMessage.REQ_EXCHANGE.equals(mViewType))
				    {
				    	if(!bFriend){
				    		showAgreeOrNotButtons();
				    		showCommonFriends(false);
				    		mCardView.showPrivateTag(!mUserInfo.isMobileAvailabe());
				    	}
				    	else
				    		showDefaultButtons();
				    }
				    
				}
			});
		}
	};
	/**
	 * 联系方式的上下文菜单
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		if (mCardTable == v)
		{
			if (mUserInfo.isMobileAvailabe())
			{
				menu.add(0, DIAL_PHONE_ID, 0, R.string.dial_phone).setIcon(R.drawable.menu_call);
				menu.add(0, SEND_SMS_ID, 0, R.string.send_sms).setIcon(R.drawable.menu_sms);
			}
			if (mUserInfo.isWeiboAvailable())
			{
				menu.add(0, OPEN_WEIBO_ID, 0, R.string.open_weibo).setIcon(R.drawable.menu_weibo);
			}
			if (mUserInfo.isWebAvailabe())
			{
				menu.add(0, OPEN_WEB_ID, 0, R.string.open_web).setIcon(R.drawable.menu_web);
			}
		}
	}

	/**
	 * Context-menu item ids, shared between onCreateContextMenu and onContextItemSelected.
	 */
	private static final int DIAL_PHONE_ID = 0;

	private static final int SEND_SMS_ID = 1;

	private static final int OPEN_WEIBO_ID = 2;

	private static final int OPEN_WEB_ID = 3;

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == DIAL_PHONE_ID)
		{
			popDialPhone();
		} else if (id == SEND_SMS_ID)
		{
			sendSms();
		} else if (id == OPEN_WEIBO_ID)
		{
			// The context menu passes the stored address as is, whereas popContactOP rewrites it
			// first.
			openURL(mUserInfo.u_weibo);
		} else if (id == OPEN_WEB_ID)
		{
			openURL(mUserInfo.u_web);
		}
		return super.onContextItemSelected(item);
	}
	private void initialUI()
	{
		View mTitleView = findViewById(R.id.card_title);
		((TextView) mTitleView.findViewById(R.id.title_text_id)).setText(R.string.contact_detail);
		mBackImb = ((ImageButton) mTitleView.findViewById(R.id.title_left_btn));
		mSaveImb=((ImageButton) mTitleView.findViewById(R.id.title_right_btn));
		// The save button starts hidden; the message-driven branches of initialData hide it again
		// explicitly.
		mSaveImb.setVisibility(View.GONE);
		mSaveImb.setImageResource(R.drawable.ic_confirm);
		mBackImb.setImageResource(R.drawable.ic_back);
		mSaveImb.setOnClickListener(onClick);
		mBackImb.setOnClickListener(onClick);
		mCardTable =  findViewById(R.id.card_table);
		// The table takes both a context menu for long press and a click that opens popContactOP.
		mCardTable.setOnCreateContextMenuListener(this);
		mCardTable.setOnClickListener(onClick);
		
		//share part
		mCommonFriendView = new ShowCommonFriend(this, R.id.common_friends);
		mCommonFriendView.showCommonFriend(false);
		
		//friend part
		mFriendView=  findViewById(R.id.contact_part_info);
		mFriendView.setVisibility(View.VISIBLE);
		mNickEditText = (EditText) mFriendView.findViewById(R.id.edit_nick);
		mNoteEditText= (EditText) mFriendView.findViewById(R.id.edit_notes);
		mGroupButton = (Button) mFriendView.findViewById(R.id.edit_group);
		mCheckBox=(CheckBox) mFriendView.findViewById(R.id.edit_private);
		mGroupButton.setOnClickListener(onClick);
		mCardView = new ShowCardView(this, R.id.user_card_info);
		// Default buttons are set before any data exists; initialData and the card listener
		// override them per mode.
		showDefaultButtons();
		mCardView.setButton1ClickListener(onClick);
		mCardView.setButton2ClickListener(onClick);
		
		mRefreshButton = (ProgressBar) findViewById(R.id.loading_pro);
	}

	/**
	 * 修改用户的联系信息
	 */
	private void saveContactInfo()
	{
		// With nothing changed, the activity just closes; this also happens when the group
		// dialog's Save is pressed without changes.
		if(!hadDiff())
			finish();
		else
		{
			final String nickString = mNickEditText.getText().toString();
			final String notesString = mNoteEditText.getText().toString();
			// The edits are copied into mUserInfo before the request, so the in-memory contact
			// keeps them even if the request fails.
			mUserInfo.nickname = nickString;
			mUserInfo.notes = notesString;
			mUserInfo.isprivate = mCheckBox.isChecked();
			mUserInfo.resetGroupList(groupList);
			// Makes mChangeGroups the union of old and new groups, e.g. old {A, B} and new {B, C}
			// give {A, B, C}; afterwards A is removed from and B and C are updated or added to.
			mChangeGroups.addAll(groupList);
			RenMaiApplicataion.showProgressDialog(this, R.string.save, getString(R.string.saving_contact));
			new Thread(new Runnable()
			{
				public void run()
				{
					int ret = 0;
					try
					{
						List<UserInfo> changedUsers = new ArrayList<UserInfo>(1);
						changedUsers.add(mUserInfo);
						ret = mDataEngine.sendUpdateContactInfo(changedUsers);
					} catch (Exception e)
					{
						UmsLog.error(e);
					}
					// For this call, 1 means success; anything else, including a thrown exception,
					// shows the failure toast.
					if (1 == ret)
					{
						for(String groupname:mChangeGroups)
						{
							// getGroupByName returns null when no group in mAllGroups has that
							// name; such a group is skipped, and the contact update below files
							// the contact under its groups.
							GroupData group = getGroupByName(groupname);
							if(group == null)
								continue;
							if(groupList.contains(groupname))
							{
								group.updateOrAddContact(mUserInfo);
							}
							else
							{
								group.removeContact(mUserInfo);
							}
						}
						List<UserInfo> changedUsers = new ArrayList<UserInfo>(1);
						changedUsers.add(mUserInfo);
						mDataManager.handleContactsUpdate(changedUsers);
					}
					else
						RenMaiApplicataion.popToast(R.string.request_fail, 1000);
					RenMaiApplicataion.dismissProgresDialog();
				}
			}).start();
		}

	}
	
	/**
	 * Linear search over the snapshot; returns the first group with that name, or null if none
	 * matches.
	 */
	protected GroupData getGroupByName(String gname){
		for(GroupData data:mAllGroups){
			if(data.getGroupName().equals(gname))
				return data;
		}
		return null;
	}
	
	/**
	 * Reports a change in the private flag, nickname or notes, or a mismatch in either direction
	 * between groupList and the stored groups, so order is ignored. For example, groupList [A]
	 * against stored [A, B] fails in the second loop on B. A group parse error counts as a change.
	 */
	private boolean hadDiff()
	{
		boolean isprivate = mCheckBox.isChecked();
		if(isprivate != mUserInfo.isprivate)
			return true;
		final String nickString = mNickEditText.getText().toString();
		if(!nickString.equals(mUserInfo.nickname))
			return true;

		final String notesString = mNoteEditText.getText().toString();
		if(!notesString.equals(mUserInfo.notes))
			return true;

		for(String group:groupList){
			try {
				if(!mUserInfo.getGroupsFromXmlString().contains(group))
					return true;
			} 
			catch (Exception e) {
				UmsLog.error(e);
				return true;
			}
		}
		try {
			for(String group:mUserInfo.getGroupsFromXmlString()){
				if(!groupList.contains(group))
					return true;
			}
		} 
		catch (Exception e) {
			UmsLog.error(e);
			return true;
		}
		return false;
		
	}

	@Override
	public void onClick(View v)
	{
		// Clicks routed to the activity itself are forwarded to the common-friend panel; the card
		// and title controls use the onClick field instead.
		mCommonFriendView.onClick(v);
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event)
	{
	    switch (keycode)
	    {
	        case KeyEvent.KEYCODE_BACK:
	            {
	                // Only the first press counts, so holding the key does not fire repeated back
	                // actions, which set RESULT_OK and finish.
	                if (event.getRepeatCount() == 0)
	                {
	                	mBackImb.performClick();   
	                }
	            }
	            break;
	    }
	    return false;
	}
	
	/**
	 * Opens contact selection in "recommand" mode, passing the shown contact.
	 */
	void recommandFriend(){
		Intent intent = new Intent(RenMaiCardActivity.this, RenmaiSelectCtActivity.class);
		intent.putExtra("userinfo", mUserInfo);
		intent.putExtra("type", "recommand");
		startActivity(intent);
	}
	
	/**
	 * Registers a response listener under mRequestID, which onDestroy removes, then opens the
	 * request composer. Any response turns button 1 into a disabled "wait reply", whatever rsp
	 * holds.
	 */
	protected void sendReqExchange(){
		RenMaiDataOperator.ResponseListener mRspListener = new RenMaiDataOperator.ResponseListener()
		{
			@Override
			public void notifyResopnse(final long rsp)
			{
				mHandler.post(new Runnable()
				{
					public void run(){
						mCardView.setButton1Text(getString(R.string.wait_reply));
						mCardView.setButton1Enable(false);
					}
					
				});
				
			}
		};

		mSearchManager.addResponseListener(mRspListener,mRequestID);
		Intent intent = new Intent(RenMaiCardActivity.this, SendReqMsgActivity.class);
		intent.putExtra("req_type",UserMessage.REQ_EXCHANGE);
		intent.putExtra("userinfo", mUserInfo);
		startActivity(intent);
	}
	
	/**
	 * Lists only the channels the contact has, in the order call, SMS, weibo, web, email. A choice
	 * is matched by its display text rather than its position. Nothing happens while mUserInfo is
	 * null.
	 */
	protected void popContactOP()
	{
		if (mUserInfo != null)
		{
			DialogBuilder builder = new DialogBuilder(null, this);
			ArrayList<HashMap<String, Object>> menuItems = new ArrayList<HashMap<String, Object>>();
			ArrayList<String> options = new ArrayList<String>();
			if (mUserInfo.isMobileAvailabe())
			{
				HashMap<String, Object> menuItem = new HashMap<String, Object>();
				menuItem.put("menu_img", R.drawable.menu_call);
				menuItem.put("menu_name", getString(R.string.dial_phone));
				menuItems.add(menuItem);

				menuItem = new HashMap<String, Object>();
				menuItem.put("menu_img", R.drawable.menu_sms);
				menuItem.put("menu_name", getString(R.string.send_sms));
				menuItems.add(menuItem);
			}
			if (mUserInfo.isWeiboAvailable())
			{
				HashMap<String, Object> menuItem = new HashMap<String, Object>();
				menuItem.put("menu_img", R.drawable.menu_weibo);
				menuItem.put("menu_name", getString(R.string.open_weibo));
				menuItems.add(menuItem);
			}
			if (mUserInfo.isWebAvailabe())
			{
				HashMap<String, Object> menuItem = new HashMap<String, Object>();
				menuItem.put("menu_img", R.drawable.menu_web);
				menuItem.put("menu_name", getString(R.string.open_web));
				menuItems.add(menuItem);
			}
			if (mUserInfo.isEmailAvailable())
			{
				HashMap<String, Object> menuItem = new HashMap<String, Object>();
				menuItem.put("menu_img", R.drawable.menu_email);
				menuItem.put("menu_name", getString(R.string.send_email));
				menuItems.add(menuItem);
			}

			final SimpleAdapter menu_adapter = new SimpleAdapter(this, menuItems, R.layout.menu_list, new String[]
			{ "menu_img", "menu_name" }, new int[]
			{ R.id.menu_img, R.id.menu_text });

			builder.setAdapter(menu_adapter, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					HashMap<String, Object> item = (HashMap<String, Object>) menu_adapter.getItem(which);
					String op = (String) item.get("menu_name");
					if (op.equals(getString(R.string.dial_phone)))
					{
						popDialPhone();
					} else if (op.equals(getString(R.string.send_sms)))
					{
						sendSms();
					} else if (op.equals(getString(R.string.open_weibo)))
					{
						String weibo = mUserInfo.u_weibo;
						// A handle starting with "@" is turned into a lookup address with the "@"
						// stripped; any other address has one host name replaced by another.
						if(weibo.startsWith("@"))
							weibo = "http://weibo.cn/dpool/ttt/h5/domain.php?n="+weibo.substring(1);
						else 
							weibo = weibo.replace("weibo.com", "weibo.cn");
						openURL(weibo);
					} else if (op.equals(getString(R.string.open_web)))
					{
						openURL(mUserInfo.u_web);
					} else if (op.equals(getString(R.string.send_email)))
					{
						sendEmail(mUserInfo.u_email);
					}
				}
			});

			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}
	/**
	 * Sends to the one given address with empty subject and body, through a chooser so the user
	 * picks the mail app.
	 */
	protected void sendEmail(String u_email)
	{
		Intent email_intent =   new Intent(Intent.ACTION_SEND);   
		email_intent.setType("plain/text");   
		String[] tos = { u_email };
		email_intent.putExtra(Intent.EXTRA_EMAIL, tos); 
		email_intent.putExtra(Intent.EXTRA_SUBJECT, ""); 
		email_intent.putExtra(Intent.EXTRA_TEXT, ""); 
		startActivity(Intent.createChooser(email_intent, "选择邮件发送方式"));
	}
	protected void popDialPhone()
	{
		// With a fixed line, a picker offers the mobile number at index 0 and the fixed line at
		// index 1; otherwise the mobile number is dialled directly.
		if (mUserInfo.isFixLineAvailable())
		{
			DialogBuilder builder = new DialogBuilder(null, this);
			builder.create();
			builder.setItems(new String[]
			{ mUserInfo.getMobile(), mUserInfo.getFixLine() }, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (which == 0)
					{
						dialPhone(mUserInfo.getMobile());
					} else if (1 == which)
					{
						dialPhone(mUserInfo.getFixLine());
					}
				}
			});
			builder.show();
		} else
		{
			dialPhone(mUserInfo.getMobile());
		}
	}
	
	protected void openURL(String address)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
			
		String scheme = "http://";
		if(address!=null&&address.startsWith(scheme))
		{		
			Uri data = Uri.parse(address);
			intent.setData(data);
		}
		else
		{
			Uri data = Uri.parse(scheme+address);
			intent.setData(data);
		}		
		
		try
		{
			startActivity(intent);
		} catch (Exception e)
		{
			UmsLog.error(e);
		}
	}

	protected void sendSms()
	{
		// An sms: URI with the contact's mobile number opens the messaging app addressed to it.
		Intent intent = new Intent(Intent.ACTION_VIEW);
	    Uri data = Uri.parse("sms:"+mUserInfo.getMobile());
	    intent.setData(data);
		startActivity(intent);
	}

	protected void dialPhone(String pb)
	{
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		Uri data = Uri.parse("tel:" + pb);
		intent.setData(data);
		startActivity(intent);

	}

	protected void openChatView()
	{
		Intent intent = new Intent(RenMaiCardActivity.this, SendMsgActivity.class);
		intent.putExtra("send_type", "reply");
		// The user id is passed as a string, which the "reply" send type expects under "uid".
		intent.putExtra("uid", "" +  mUserInfo.getUserid());
		startActivity(intent);
	}
	/**
	 * Asks for confirmation, then deletes on a worker thread. On success it clears the
	 * conversation and finishes with RESULT_CANCELED and the uid, so the caller can drop the
	 * contact.
	 */
	protected void deleteFriend()
	{
		DialogBuilder builder = new DialogBuilder(null, this);

		builder.setTitle(R.string.delete_friend).setMessage(R.string.delete_friend_note);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				RenMaiApplicataion.showProgressDialog(RenMaiCardActivity.this,
						R.string.delete_friend, getString(R.string.sending_requset));
				new Thread(new Runnable()
				{
					public void run()
					{
						int ret = 0;
						try
						{
							ret = mDataEngine.sendDelContact(mUserInfo);
						} catch (Exception e)
						{
							UmsLog.error(e);
						}
						// The progress dialog is dismissed before the result is checked, so it
						// closes on success and on failure.
						RenMaiApplicataion.dismissProgresDialog();
						if (ret == 1)
						{
							try
							{
								mDataEngine.sendCleanConversation(mUserInfo.getUserid());
							} catch (Exception e)
							{
								UmsLog.error(e);
							}
							RenMaiApplicataion.popToast(R.string.request_sent, 1000);
							Intent intent = new Intent();
							intent.putExtra("uid", mUserInfo.user_id);
							setResult(RESULT_CANCELED, intent);
							finish();
						}
						else
							RenMaiApplicataion.popToast(R.string.request_fail, 1000);
					}
				}).start();

			}
		});
		builder.create().show();

	}
	
	/**
	 * Answers the pending exchange for mPeerID: true agrees and false ignores. On a return of 1 it
	 * deletes the originating message if present, refreshes the friend list and finishes.
	 */
	protected void sendChangeAction(final boolean bagree)
	{
		RenMaiApplicataion.showProgressDialog(this, R.string.system_tip, getString(R.string.sending_requset));
		new Thread(new Runnable()
		{
			public void run()
			{
				int ret = 0;
				try
				{
					ret = mDataEngine.sendExchangeAction(bagree,mPeerID);
				} catch (Exception e)
				{
					UmsLog.error(e);
				}
				if (ret == 1)
				{
					RenMaiApplicataion.popToast(R.string.request_sent, 1000);
					// The current number of cached friends is passed to the friend-list refresh.
					int count = mDataEngine.getContactDataManager().getAllFriendInfos().size();
					try
					{
						if (mUserMessage != null)
							mDataEngine.sendDelMsg(mUserMessage);
						mDataEngine.sendGetAllFriends(count);
					} catch (Exception e)
					{
						UmsLog.error(e);
					}					
					finish();
				}
				else
					RenMaiApplicataion.popToast(R.string.request_fail, 1000);
				RenMaiApplicataion.dismissProgresDialog();
			}
		}).start();

	}
	
	/**
	 * Multi-choice dialog of the non-default groups. Ticks start from the stored groups, changes
	 * collect in tempdataList, and only Save copies them into groupList and saves; Cancel discards
	 * them. An empty group list shows nothing.
	 */
	protected void showGroupList()
	{
		if(mAllGroups==null || mAllGroups.size()==0)
		{
			return;
		} else 
		{
			DialogBuilder builder = new DialogBuilder(null, this);
			builder.create();
			// the default group is not offered for selection
			final String[] items = new String[mAllGroups.size() - 1];
			boolean[] select = new boolean[mAllGroups.size() - 1];
			int i = 0;
			final List<String> tempdataList = new ArrayList<String>();
			for (GroupData data : mAllGroups)
			{
				if (!Function_Utility.isDefaultGroup(data.groupName))
				{
					items[i] = data.getGroupName();
					try {
						// Pre-selection reads the stored groups rather than groupList; a parse
						// error leaves that item unticked.
						select[i] = mUserInfo.getGroupsFromXmlString().contains(items[i]);
					} 
					catch (Exception e) {
						UmsLog.error(e);
					}
					if (select[i])
						tempdataList.add(items[i]);
					i++;
				}
			}
			builder.setMultiChoiceItems(items, select, new DialogInterface.OnMultiChoiceClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked)
				{
					// remove drops the first matching name, undoing the add from an earlier tick.
					if (isChecked)
						tempdataList.add(items[which]);
					else 
						tempdataList.remove(items[which]);
				}
			});

			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					groupList.clear();
					groupList.addAll(tempdataList);
					String groupinfo = "";
					for(String group:groupList)
						groupinfo += (group + ";");
					
					mGroupButton.setText(groupinfo);
					// Saving here sends the update at once; if nothing differs, saveContactInfo
					// closes the activity instead.
					saveContactInfo();	
				}
			});
			builder.show();
		}

	}	
}
