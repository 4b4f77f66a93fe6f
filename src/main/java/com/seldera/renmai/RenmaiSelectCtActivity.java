/*
 * Lets the user tick contacts in a list and then acts on the picks according to the TYPE and
 * FROM_GROUP intent extras. onCreate reads the extras, initialUI builds the views and sets the
 * title and recommendation flag, and initialData loads the candidates on a worker thread before
 * posting them to the adapter and to mDataBack. Typing in the search field filters mDataBack into
 * the adapter. The confirm button resolves the selected ids to friend infos and routes them to
 * group-membership edits, a group chat, a result for the caller, or the recommendation screen.
 */
package com.seldera.renmai;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.seldera.renmai.data.GroupData;
import com.seldera.renmai.data.GroupDataManager;
import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.UserDataManager;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.util.UmsLog;
import com.seldera.renmai.view.ContactListAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RenmaiSelectCtActivity extends ParentActivity {
	
	/**
	 * TYPE value that only picks the receiver title; the selection is then handled like any other
	 * non-group, non-recommendation pick.
	 */
	public static final String SELECT_RCV = "sel_receiver";
	
	/**
	 * Boolean extra key; when true, GROUP_NAME is read and the candidate list is built from, or
	 * against, that group's members.
	 */
	public static final String FROM_GROUP = "from";
	
	public static final String TYPE=  "type";

	public static final String TYPE_REC = "recommand";

	public static final String TYPE_ADD_MEMBERS = "add_members";
	
	public static final String TYPE_DEL_MEMBERS = "remove_members";

	/**
	 * Key of the serializable UserInfo extra; in recommendation mode this user is left out of the
	 * list and is the second id sent with each recommendation card.
	 */
	public static final String USERINFO = "userinfo";
	
	public static final String GROUP_NAME = "gname";
	
	//views
	ListView mListView;
	ImageButton mBackImb, mSaveImb, mClearBtn;
	EditText mSearchEdit;
	
	ContactListAdapter mContactAdapter;
	
	RenMaiDataEngine mDataEngine;
	UserDataManager mUserDataManager;
	GroupDataManager mGroupDataManager;
	String mGroupName;
	String mType;
	
	Handler mHandler = new Handler();
	/**
	 * Unfiltered copy of the loaded contacts; searchContact always filters from this list, never
	 * from the adapter's current contents.
	 */
	List<UserInfo> mDataBack = new ArrayList<UserInfo>();
	
	/**
	 * mbRecommand is set only in initialUI, from the TYPE extra.
	 */
	boolean mbRecommand = false, mbFromGroup = false;
	
	UserInfo mUserInfo;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_select);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();		
		mUserDataManager = mDataEngine.getContactDataManager();
		mGroupDataManager = GroupDataManager.getGroupDataMananger();
		
		Intent data = getIntent();
		mType = data.getStringExtra(TYPE);
		mUserInfo = (UserInfo)data.getSerializableExtra(USERINFO);
		
		mbFromGroup = data.getBooleanExtra(FROM_GROUP, false);
		if(mbFromGroup)
		{
			mGroupName = data.getStringExtra(GROUP_NAME);
		}
	
		// initialUI must run first because it sets mbRecommand, which the loader thread reads to
		// decide whether to drop mUserInfo from the list.
		initialUI();
		
		initialData();
	
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mContactAdapter.clearData();
	}


	private void initialData() {
		new Thread(new Runnable()
		{

			@Override
			public void run() {
				final List<UserInfo> infos = new ArrayList<UserInfo>();
				// From a group, every type except adding lists the current members; adding lists
				// all friends minus the members, using removeAll and therefore UserInfo equality.
				if(mbFromGroup)
				{
					if(!TYPE_ADD_MEMBERS.equals(mType))
					{
						infos.addAll(mGroupDataManager.getGroupData(mGroupName).getUserInfos());
					}
					else
					{
						List<UserInfo> friends =mUserDataManager.getAllFriendInfos();
						infos.addAll(friends);
						infos.removeAll(mGroupDataManager.getGroupData(mGroupName).getUserInfos());
					}
				}
				else 
				{
					final List<UserInfo> friends = mUserDataManager.getAllFriendInfos();
					// Falls back to local contacts when the friend list is null or empty.
					if(friends != null && friends.size() != 0)
					{
						infos.addAll(friends);
					} 
					else
					{
						infos.addAll(mUserDataManager.getLocalContacts());
					}
					
					// Drops the contact being recommended so it cannot be recommended to itself.
					// With ids [5, 9, 12] and mUserInfo id 9, location reaches 1, index 1 is
					// removed and [5, 12] remains; the break ends the for-each right after the
					// removal, before its iterator touches the changed list.
					if(mbRecommand)
					{
						int location = 0;
						for(UserInfo info : infos)
						{
							if(info.getUserid() == mUserInfo.getUserid())
							{
								infos.remove(location);
								break;
							}
							location++;
						}
					}
				}
				// mDataBack is the unfiltered source that searchContact filters from; it is filled
				// on the UI thread with the list, so a search typed before loading finishes sees
				// no entries.
				mHandler.post(new Runnable()
				{
					public void run() {
						mDataBack.addAll(infos);
						mContactAdapter.showLoadingHeader(false);
						mContactAdapter.addContactInfos(infos);
					}
				});
			}
		}).start();
		
	}

	private void initialUI() {
		View mTitleView = findViewById(R.id.select_contact_title);
		TextView title = (TextView)mTitleView.findViewById(R.id.title_text_id);
		title.setText(R.string.contact_select);
		
		View searchView = findViewById(R.id.search_bar);
		mSearchEdit = (EditText)searchView.findViewById(R.id.search_edit);
		mClearBtn = (ImageButton)searchView.findViewById(R.id.clear_img);
		mClearBtn.setOnClickListener(onClick);
		mSearchEdit.setOnClickListener(onClick);
		mSearchEdit.addTextChangedListener(mWatcher);
		
		mBackImb = (ImageButton)mTitleView.findViewById(R.id.title_left_btn);
		mSaveImb = (ImageButton)mTitleView.findViewById(R.id.title_right_btn);
		mSaveImb.setImageResource(R.drawable.ic_confirm);
		mBackImb.setImageResource(R.drawable.ic_back);
		mSaveImb.setOnClickListener(onClick);
		mBackImb.setOnClickListener(onClick);
		
		mListView = (ListView)findViewById(R.id.sel_contact_list);
		mContactAdapter = new ContactListAdapter(this, mListView);
		mContactAdapter.setCheckEnable(true);
		mContactAdapter.setArrowEnable(false);
		mListView.setAdapter(mContactAdapter);
		mContactAdapter.setLoadingHeader(R.id.loading_header);
		mContactAdapter.showLoadingHeader(true);
		mListView.setOnItemClickListener(listener);
		
		// An unknown or null type keeps the generic contact_select title set above.
		if(TYPE_REC.equals(mType))
		{
			mbRecommand = true;
			title.setText(R.string.recommand_online);
		}
		else if(TYPE_ADD_MEMBERS.equals(mType))
		{
			title.setText(R.string.group_add_members);
		}
		else if(TYPE_DEL_MEMBERS.equals(mType))
		{
			title.setText(R.string.group_remove_members);
		}
		else if(SELECT_RCV.equals(mType))
		{
			title.setText(R.string.choose_receiver);
		}
	}
	
	TextWatcher mWatcher = new TextWatcher()
	{

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Every edit reruns the search, so emptying the field restores the full list and hides
			// the clear button.
			if(s != null)
			{
				String content = s.toString();
				if(content.length() == 0)
					mClearBtn.setVisibility(View.GONE);
				else mClearBtn.setVisibility(View.VISIBLE);
				searchContact(content);
			}			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void afterTextChanged(Editable s) {	}
	};

	
	protected void selectContactAction() {
		
		final List<UserInfo> infos = new ArrayList<UserInfo>();
		// The adapter keeps selections as ids; each id is looked up again through getFriendInfo,
		// so infos comes from the friend store rather than from the displayed rows.
		for(Long id : mContactAdapter.getSelectSet())
		{
			UserInfo info = mUserDataManager.getFriendInfo(id);
			infos.add(info);
		}
		
		// Recommendation mode takes priority over the group flags; in group mode only the add and
		// remove types edit membership and any other type starts a group chat; outside a group the
		// picks go back to the caller. An empty selection only shows a toast and keeps the screen
		// open.
		if(infos.size() > 0)
		{
			if(!mbRecommand)
			{
				if(mbFromGroup)
				{
					if(TYPE_ADD_MEMBERS.equals(mType))
					{
						addGroupMembers(infos);
					}
					else if(TYPE_DEL_MEMBERS.equals(mType))
					{
						removeGroupMembers(infos);
					}
					else 
					{
						startGroupChat(infos);
					}
				}
				else {
					startChat(infos);
				}
			}
			else {
				startRecommand(infos);
			}
		}
		else
		{
			RenMaiApplicataion.popToast(R.string.select_none, 1000);
		}
	}
	
	protected void searchContact(String queryString) {
		// The query is lowercased but searchField is matched as returned, by substring. For
		// example "Li" becomes "li" and keeps an entry whose searchField is "zhangli". An empty
		// query keeps a full copy. Removing from the copy while iterating mDataBack avoids
		// changing the list being iterated.
		queryString = queryString.toLowerCase();
		List<UserInfo> tempList = new ArrayList<UserInfo>(mDataBack);
		
		if (queryString.length() > 0){
			for(final UserInfo info : mDataBack)
			{
				final String searchField = info.getsearchField();
				if(searchField.indexOf(queryString) == -1)
				{
					tempList.remove(info);
				}
			}
		}
		mContactAdapter.setContactInfos(tempList);
	}

	/**
	 * toggles the selection state of the clicked contact
	 */
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			mContactAdapter.setItemSelectState(pos);
		}
	};
	
	View.OnClickListener onClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// Clicks are dispatched by comparing the view with the stored view references.
			if(mSaveImb == v)
			{
				selectContactAction();
			}
			else if(mBackImb == v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
			else if(mClearBtn == v)
			{
				// Setting empty text fires mWatcher, which hides the clear button and shows the
				// whole list again.
				mSearchEdit.setText("");
			}
			else if(mSearchEdit == v)
			{
				mSearchEdit.setHint(null);
			}
		}
	};

	/**
	 * Each UserInfo loses the group before the request, so the update that is sent carries the new
	 * memberships. On success (ret == 1) the group data and the contact store are updated. Any
	 * other result, including an exception that leaves ret at 0, adds the group back to undo the
	 * change. The progress dialog cannot be cancelled, and the activity finishes in both cases.
	 */
	private void removeGroupMembers(final List<UserInfo> infos) {
		final GroupData data = mGroupDataManager.getGroupData(mGroupName);
		for(UserInfo info : infos)
		{
			info.removeGroup(mGroupName);
		}
		
		RenMaiApplicataion.showProgressDialog(RenmaiSelectCtActivity.this, R.string.group_remove_members, getString(R.string.update_info));
		RenMaiApplicataion.setProgressCancelable(false);
		new Thread(new Runnable()
		{
			@Override
			public void run() {
				int ret = 0;
				try {
					ret = mDataEngine.sendUpdateContactInfo(infos);
				} catch (Exception e) {
					UmsLog.error(e);
				}
				
				if(ret == 1)
				{
					for(UserInfo info : infos)
					{
						data.removeContact(info);
					}
					mGroupDataManager.updateGroupData(data);
					mUserDataManager.handleContactsUpdate(infos);
				}
				else
				{
					for(UserInfo info : infos)
					{
						info.addGroup(mGroupName);
					}
					RenMaiApplicataion.popToast(R.string.group_info_update_fail, 1000);
				}
				
				RenMaiApplicataion.dismissProgresDialog();
				finish();
			}
		}).start();
	}

	/**
	 * Mirror of removeGroupMembers: the group is added to each UserInfo before the request, and
	 * removed again if ret is not 1.
	 */
	private void addGroupMembers(final List<UserInfo> infos) {
		final GroupData data = mGroupDataManager.getGroupData(mGroupName);
		for(UserInfo info : infos)
		{
			info.addGroup(mGroupName);
		}
		RenMaiApplicataion.showProgressDialog(RenmaiSelectCtActivity.this, R.string.group_add_members, getString(R.string.update_info));
		RenMaiApplicataion.setProgressCancelable(false);
		new Thread(new Runnable()
		{
			@Override
			public void run() {
				int ret = 0;
				try {
					ret = mDataEngine.sendUpdateContactInfo(infos);
				} catch (Exception e) {
					UmsLog.error(e);
				}
				
				if(ret == 1)
				{
					for(UserInfo info : infos)
					{
						data.addContact(info);
					}
					mGroupDataManager.updateGroupData(data);
					mUserDataManager.handleContactsUpdate(infos);
				}
				else
				{
					for(UserInfo info : infos)
					{
						info.removeGroup(mGroupName);
					}
					RenMaiApplicataion.popToast(R.string.group_info_update_fail, 1000);
				}
				
				RenMaiApplicataion.dismissProgresDialog();
				finish();
			}
		}).start();
	}

	/**
	 * Sends one recommendation card per selected contact, pairing that contact's id with
	 * mUserInfo's id. The toast after the loop reflects ret from the final call, or 0 if that call
	 * threw.
	 */
	protected void sendRecommand() {
		final List<UserInfo>paraList = new ArrayList<UserInfo>();
		for(Long id : mContactAdapter.getSelectSet())
		{
			UserInfo info = mUserDataManager.getFriendInfo(id);
			paraList.add(info);
		}
		
		RenMaiApplicataion.showProgressDialog(this, R.string.send_recommandation, getString(R.string.sending_requset));
		new Thread(new Runnable()
		{
			@Override
			public void run() {
				int ret = 0;
				for(UserInfo info : paraList)
				{
					try {
						ret = mDataEngine.sendRecCard(info.getUserid(), mUserInfo.getUserid());
					} catch (Exception e) {
						UmsLog.error(e);
					}
				}
				
				if(ret == 1)
				{
					RenMaiApplicataion.popToast(R.string.request_sent, 1000);
				}
				else
				{
					RenMaiApplicataion.popToast(R.string.request_fail, 1000);
				}
				RenMaiApplicataion.dismissProgresDialog();
			}
		}).start();
	}

	/**
	 * Passes the recommended user, the type and the picks, wrapped in a Bundle under "userlist",
	 * to IndirectFriendActivity; this screen stays open.
	 */
	private void startRecommand(List<UserInfo> infos) {
		Intent intent = new Intent(this, IndirectFriendActivity.class);
		intent.putExtra(USERINFO, mUserInfo);
		intent.putExtra(TYPE, mType);
		Bundle value = new Bundle();
		// The cast holds because selectContactAction always builds infos as an ArrayList.
		value.putSerializable("userlist", (Serializable)infos);
		intent.putExtra("userlist", value);
		this.startActivity(intent);
	}
	
	/**
	 * Unlike startRecommand, the bundle is stored under the "userinfo" extra key, with the list
	 * inside it under "userlist"; this screen then finishes.
	 */
	private void startGroupChat(List<UserInfo> infos) {
		final Intent intent = new Intent(this, SendMsgActivity.class);
		intent.putExtra("send_type", "group_msg");
		
		Bundle value = new Bundle();
		value.putSerializable("userlist", (Serializable)infos);
		intent.putExtra("userinfo", value);
		this.startActivity(intent);
		finish();
	}

	/**
	 * Returns RESULT_OK with the same layout as startGroupChat, so the caller reads the "userinfo"
	 * bundle and then its "userlist" entry.
	 */
	private void startChat(List<UserInfo> infos) {
		final Intent intent = new Intent();
		Bundle value = new Bundle();
		value.putSerializable("userlist", (Serializable)infos);
		intent.putExtra("userinfo", value);
		setResult(RESULT_OK, intent);
		finish();
	};

}
