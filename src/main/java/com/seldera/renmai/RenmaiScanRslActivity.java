/*
 * Shows the result of matching the user's phone book or Weibo friends against the service, and
 * lets the user act on each match. onCreate registers a search listener and a response listener
 * keyed by this instance's hash, then initialData starts a background scan chosen by the "tag"
 * extra. Results come back through notifySearchRslAdd, which splits them by isUsing into two
 * sorted lists and hands them to the adapter on the UI thread through mHandler. On failure the
 * send-card button is shown instead. bexit, set in onDestroy, makes scan threads stop acting once
 * the activity is destroyed.
 */
package com.seldera.renmai;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.seldera.renmai.bindweibo.WeiboManager;
import com.seldera.renmai.data.LocalContact;
import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.RenMaiDataOperator;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.data.UserInfoExtend;
import com.seldera.renmai.data.UserMessage;
import com.seldera.renmai.data.UserSearchManager;
import com.seldera.renmai.util.SortedList;
import com.seldera.renmai.util.StringUtils;
import com.seldera.renmai.util.UmsLog;
import com.seldera.renmai.util.Unicode2Pinyin;
import com.seldera.renmai.view.ScanRslAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RenmaiScanRslActivity extends ParentActivity implements View.OnClickListener {

	/**
	 * Same literal as the extra key that sendCard writes.
	 */
	public static final String FROM_PB = "frompbook";
	public static final String SCAN_PB = "scanpb";
	public static final String SCAN_WEIBO = "scanweibo";
	Handler mHandler = new Handler();
	RenMaiDataEngine mDataEngine ;
	ListView mListView;
	ScanRslAdapter mAdapter;
	ImageButton mLeftButton;
	Button mSendCardButton;
	TextView mTitleView;
	View 		mTopView;
	Button 		mBtnL;
	Button 		mBtnR;
	List<UserInfo> mUsingInfos;
	List<UserInfo> mNotUsingInfos;
	/**
	 * Set to hashCode() so that onDestroy removes only the listeners this instance registered.
	 */
	int mRequsetID;
	UserSearchManager manager;
	String mTagString;
	/**
	 * Written on the UI thread in onDestroy and read by scan threads between steps, so they stop
	 * work once the activity is gone.
	 */
	boolean bexit = false;
	
	protected static final int REQ_FOR_IFA = 0;
	protected static final int REQ_FOR_RMA = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remai_scanpb_rsl);
		mDataEngine =  RenMaiDataEngine.getRenMaiDataEngine();
		manager = mDataEngine.getUserSearchManager();
		mRequsetID = hashCode();
		manager.addSearchListener(listener, mRequsetID);
		manager.addResponseListener(mRspListener, mRequsetID);
		initialView();
		initialData();
	}
	
	private void initialData() {
		mTagString = getIntent().getStringExtra("tag");
		// Any other tag starts no scan, so the loading header shown by initialView stays up.
		if(SCAN_PB.equals(mTagString)){
			mTitleView.setText(R.string.renmai_checkpb_rsl);
			checkphonebook();
		}else if(SCAN_WEIBO.equals(mTagString)){
			mTitleView.setText(R.string.search_weibo);
			checkWeibo();
		}
		mAdapter.setType(mTagString);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		bexit = true;
		// Removal uses the same id as in onCreate; Runnables already posted to mHandler are not
		// removed here.
		manager.removeSearchListener(mRequsetID);
		manager.removeRspListener(mRequsetID);
	}
	
	private void initialView() {
		View title = findViewById(R.id.search_title);
		mTitleView = (TextView )title.findViewById(R.id.title_text_id);
		mTitleView.setText(R.string.renmai_checkpb_rsl);
		title.findViewById(R.id.title_right_btn).setVisibility(View.GONE);
		mLeftButton = (ImageButton )title.findViewById(R.id.title_left_btn);
		mLeftButton.setImageResource(R.drawable.ic_back);
		mLeftButton.setOnClickListener(onClick);
		mSendCardButton = (Button )findViewById(R.id.send_card);
		mSendCardButton.setVisibility(View.GONE);
		mSendCardButton.setOnClickListener(onClick);
		mTopView = findViewById(R.id.top_view);
		mBtnL =  (Button )mTopView.findViewById(R.id.btn_left);
		mBtnR =  (Button )mTopView.findViewById(R.id.btn_right);
		mBtnL.setText(R.string.using);
		mBtnR.setText(R.string.not_using);
		mBtnL.setOnClickListener(onClick);
		mBtnR.setOnClickListener(onClick);
		mBtnL.setSelected(true);
		// The using/not-using toggle starts out hidden.
		mTopView.setVisibility(View.GONE);
		mListView = (ListView )findViewById(R.id.search_renmai_list);
		mAdapter = new ScanRslAdapter(mListView,this);
		mAdapter.setLoadingHeader(R.id.loading_header);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(onItemClick);
		mAdapter.showLoadingHeader(true);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled card screen is read as the uid in the result Intent having been deleted; a
		// cancelled indirect-friend screen is read as that uid having been added.
		if(requestCode == REQ_FOR_RMA){
			if(resultCode == RESULT_CANCELED){
				mAdapter.updateDeleted((Long )data.getSerializableExtra("uid"));
				mAdapter.notifyDataSetChanged();
			}
		}else if(requestCode == REQ_FOR_IFA){
			if(resultCode == RESULT_CANCELED){//add
				mAdapter.updateAdded((Long )data.getSerializableExtra("uid"));
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	RenMaiDataOperator.SearchDataListener listener = new RenMaiDataOperator.SearchDataListener() {
		
		@Override
		public void notifyTotalCount(int count) {
		}
		
		@Override
		public void notifySearchRslAdd(List<UserInfo> infos) {
			// New lists are made on each callback, so a repeated result replaces earlier ones
			// instead of adding to them.
			mUsingInfos = new SortedList<UserInfo>(new ArrayList<UserInfo>(), mComparator);
			mNotUsingInfos = new SortedList<UserInfo>(new ArrayList<UserInfo>(), mComparator); 
			for(UserInfo userinfo : infos){
				if(userinfo.isUsing){
					mUsingInfos.add(userinfo);
				}else{
					mNotUsingInfos.add(userinfo);
				}
			}
			// Adapter and view changes go through mHandler, which was created on the UI thread
			// when the activity was constructed.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mAdapter.showLoadingHeader(false);
					// Appends the non-users to the users' list, so the adapter gets one list
					// holding both groups while mNotUsingInfos stays separate for the right-hand
					// button.
					mUsingInfos.addAll(mNotUsingInfos);
					if(mUsingInfos.size() >0){
						mAdapter.setContactInfos(mUsingInfos);
						mListView.setAdapter(mAdapter);
					}else{// empty
						mSendCardButton.setVisibility(View.VISIBLE);
					}	
				}
			});
		}
		
		@Override
		public void notifySearchRslsAdd(List<UserInfoExtend> infoExtends) {
			
		}
	};
	
	/**
	 * Two non-users are compared by phone-book pinyin. Otherwise nicknames are compared, falling
	 * back to getPinyinName when a nickname is null. Case is ignored, e.g. "li" sorts before
	 * "Wang". A null object or a null name on either side counts as equal.
	 */
	Comparator<UserInfo> mComparator = new Comparator<UserInfo>() {

		@Override
		public int compare(UserInfo object1, UserInfo object2) {
			int result = 0;
			if(object1 == null || object2 == null){
				return 0;
			}
			String pinyin1 = object1.nickname;
			String pinyin2 = object2.nickname;
			if(!object1.isUsing && !object2.isUsing){
				pinyin1 = object1.pbPinyin;
				pinyin2 = object2.pbPinyin;
			}else{
				if(pinyin1 == null){
					pinyin1 = object1.getPinyinName();
				}
				if(pinyin2 == null){
					pinyin2 = object2.getPinyinName();
				}
				// Friends sort after non-friends; two friends, like two non-friends, sort by name.
				if(object1.isFriend != object2.isFriend)return object1.isFriend ? 1 : -1;
			}
			if(pinyin1 != null && pinyin2 != null)
			result = pinyin1.compareToIgnoreCase(pinyin2);
			return result;
		}
	};
	
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			UserInfo info = (UserInfo )mAdapter.getItem(position);
			// Users who are not friends open IndirectFriendActivity and friends open the card
			// screen. Non-users get a card sent to their phone-book number after a phone-book
			// scan, or a Weibo invite otherwise.
			if(info.isUsing){
				if(!info.isFriend){
					Intent intent = new Intent(RenmaiScanRslActivity.this, IndirectFriendActivity.class);
					if(SCAN_PB.equals(mTagString)||SCAN_WEIBO.equals(mTagString)){
						intent.putExtra("type", "scan_rsl");
					}
					intent.putExtra("userinfo", info);
					startActivityForResult(intent,REQ_FOR_IFA);
				}else{
				    Intent intent = new Intent(RenmaiScanRslActivity.this, RenMaiCardActivity.class);
				    intent.putExtra("type",UserMessage.REQ_REC);
				    intent.putExtra("uid", ""+info.getUserid());
				    startActivityForResult(intent,REQ_FOR_RMA);
				}
			}else{// not using
				if(SCAN_PB.equals(mTagString)){
				    sendCard(info.phone,true);
				}else{
					sendInviteMsg(info.getWeiboName());
				}
			}
			   
		}
	};
	
	RenMaiDataOperator.ResponseListener mRspListener = new RenMaiDataOperator.ResponseListener() {
		
		@Override
		public void notifyResopnse(final long uid) {
			 // Posted so that setReqFlag runs on the UI thread; uid is final so the Runnable can
			 // capture it.
			 mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mAdapter.setReqFlag(uid);
				}
			});
		}
	};
	
	/**
	 * Returns true only for a number of at least 11 characters that is not a suffix of any kept
	 * number and does not end with one. This drops repeats and the same number written with an
	 * extra prefix. Each call walks the whole list, so the scan is quadratic in the number of
	 * contacts.
	 */
	boolean  isMobileValidate(String phoneNum, Collection<LocalContact>  mLocalData){
		Iterator<LocalContact>  iterator;
		if(phoneNum == null || phoneNum.length() < 11){
			return false;
		}
		iterator =  mLocalData.iterator();
		while(iterator.hasNext()){
			LocalContact man = iterator.next();
			if(man.mPhone.endsWith(phoneNum)||phoneNum.endsWith(man.mPhone)){
				return false;
			}
		}
		return true;
	}
	
	 /**
	  * Builds a payload of the form
	  * <pb><entry><name>..</name><phone>..</phone>...</entry>...</pb>. Names and numbers are
	  * escaped as XML text.
	  */
	 @SuppressWarnings("deprecation")
    String scanPhoneBook() throws Exception{
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC"; 
        //通过内容提供器查询联系人
        Cursor cursor = managedQuery(uri, projection, null, null, sortOrder);
        
        int pbindex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        int nameindex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        int  size = cursor.getCount();
        List<LocalContact>  lContacts= new ArrayList<LocalContact>(size);
        // Stops early if the activity is destroyed; the partial list is still encoded and
        // returned.
        while(!bexit && cursor.moveToNext()){
            String name   = cursor.getString(nameindex);
            String phoneNum = cursor.getString(pbindex);
            UmsLog.info("Contact","\nnum="+phoneNum+"\nname="+name);
            if(isMobileValidate(phoneNum, lContacts)){
                LocalContact man = new LocalContact();
                man.mName = name;
                man.mPinyinName = Unicode2Pinyin.getPinyin(name);
                man.mPhone = phoneNum;
                lContacts.add(man);
            }
        }
        // Entries below are grouped by runs of equal names, so this sort (LocalContact's own
        // ordering) must place equal names next to each other for each name to get a single entry.
        Collections.sort(lContacts);
        StringBuilder builder = new StringBuilder();
        builder.append("<pb>");
        String lastname = null;
        for(LocalContact contact : lContacts){
            String name = contact.mName;
            String phone = contact.mPhone;
            // A new name closes the previous entry and opens another; a repeat of the same name
            // only adds a phone element. For example, two numbers under one name give one entry
            // with two phone elements.
            if(!name.equals(lastname)){
                if(lastname != null){
                    builder.append("</entry>");
                }
                builder.append("<entry>").append("<name>").append(StringUtils.escapeForXML(name)).append("</name>");
                lastname = name;
            }
            builder.append("<phone>")
            .append(StringUtils.escapeForXML(phone))
            .append("</phone>");
        }
        // With no contacts, the result is just "<pb></pb>".
        if(lastname != null){
            builder.append("</entry>");
        }
        builder.append("</pb>");
        return builder.toString();
    }
	

	protected void sendInviteMsg(String friendname) {
		WeiboManager manager = WeiboManager.getWeiboManager();
		manager.sendInviteMsgTo(this, friendname);
	}
	

	public void checkWeibo(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				WeiboManager manager = WeiboManager.getWeiboManager();
				if(!bexit){
					int ret = 0 ;
					try {
					   // Matches arrive through the search listener; the return value is used only
					   // as a failure signal when it is 0.
					   ret = 	manager.checkWeiboFriends(mRequsetID);
					} catch (Exception e) {
						UmsLog.error(e);
					}
					// Checked again because the call can block long enough for the activity to be
					// destroyed meanwhile.
					if(bexit)return;
					if(ret == 0){
						notifyScanFail();
					}
				}
			}
		}).start();
	
	}
	
	public void checkphonebook(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
			    try {
			        long start = System.currentTimeMillis();
			        // The phone book is read here on the worker thread, not on the UI thread.
			        String entrys = scanPhoneBook();
			        UmsLog.info(SCAN_PB, "scan cost"+(System.currentTimeMillis()-start));
			        if(!bexit){
		                int ret = 0 ;
		                try {
		                   ret =     mDataEngine.sendCheckPhoneBook(entrys,mRequsetID);
		                } catch (Exception e) {
		                    UmsLog.error(e);
		                }
		                if(bexit)return;
		                if(ret == 0){
		                    notifyScanFail();
		                }
		            }
                } catch (Exception e) {
                    // Failures while reading the phone book end up here and also show the fallback
                    // UI, unless the activity is already gone.
                    UmsLog.error(e);
                    if(!bexit)notifyScanFail();
                }
			}
		}).start();
	}
	
	
	/**
	 * Ends the loading state and offers the send-card button as the fallback action.
	 */
	void notifyScanFail(){
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mAdapter.showLoadingHeader(false);
				mSendCardButton.setVisibility(View.VISIBLE);
			}
		});
	}
	
	protected void showSendCard() {
	    Intent intent = new Intent(this, SendCardActivity.class);
	    startActivity(intent);
    }

	
	/**
	 * Handles the title, toggle and send-card buttons; the activity's own onClick handles the
	 * status button in each row.
	 */
	View.OnClickListener onClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(mLeftButton == v){
				finish();
			}else if(mBtnL == v){
				mBtnR.setSelected(false);
				mBtnL.setSelected(true);
				// Shows mUsingInfos, which after a result also contains the non-users.
				mAdapter.setContactInfos(mUsingInfos);
			}else if(mBtnR == v){
				mBtnL.setSelected(false);
				mBtnR.setSelected(true);
				mAdapter.setContactInfos(mNotUsingInfos);
			}else if(mSendCardButton == v){
				showSendCard();
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.pb_status_btn){
			// The row position is expected as a tag stored under the button's own id. A user who
			// is already a friend gets no action here.
			int pos = (Integer )v.getTag(id);
			UserInfo info = (UserInfo )mAdapter.getItem(pos);
			if(!info.isUsing){
				if(SCAN_PB.equals(mTagString)){
				    sendCard(info.phone,true);
				}else{
					sendInviteMsg(info.getWeiboName());
				}
			}else if(!info.isFriend){
				sendReqExchange(info);
			}
		}
	}
	private void sendReqExchange(UserInfo info) {
	    Intent intent = new Intent(this,SendReqMsgActivity.class);
	    // The full UserInfo goes with the request, so the request screen has the target's details
	    // without another lookup.
	    intent.putExtra("req_type",UserMessage.REQ_EXCHANGE );
	    intent.putExtra("userinfo", info);
	    startActivity(intent);
    }

    private void sendCard(String phone,boolean isRsl) {
		Intent intent = new Intent(this,SendCardActivity.class);
		intent.putExtra("phone_num", phone);
		// isRsl is sent under the frompbook key, marking the card as coming from a phone-book
		// result.
		intent.putExtra("frompbook", isRsl);
		startActivity(intent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
