/*
 * Shows the user's contacts in a list filtered by a selectable group list, with a search box, a
 * delete-friend action and group new, rename, dismiss and merge dialogs. The constructor seeds the
 * groups and builds the views, and initialUI starts a local load on a worker thread; that load
 * posts back to show its result and then starts the remote fetch. Group and contact callbacks post
 * Runnables to mHandler, so adapters change only on the thread that owns that handler.
 * mAllUserInfos holds every contact: the default group shows it, and other groups show their own
 * members. resetContactAdapterData(pos) is the common step that selects a group and fills the
 * contact adapter. Group edits retag the local UserInfo objects first and send the update on a
 * worker thread. On success the GroupDataManager is changed, and on failure the tags are put back.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiActivity;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.RenMaiCardActivity;
import com.seldera.renmai.RenmaiExtendActivity;
import com.seldera.renmai.RenmaiGroupActiviy;
import com.seldera.renmai.data.GroupData;
import com.seldera.renmai.data.GroupDataManager;
import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.RenMaiDataOperator;
import com.seldera.renmai.data.UserDataManager;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.util.DialogBuilder;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.UmsLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * mContext, mContentView, mSelect and mRefreshButton are inherited from AbstractView, as is the
 * reload animation pair startReloadAnim and stopReloadAnim.
 */
public class RenmaiContactView extends AbstractView {
	ListView mGroupListView;
	ListView mContactListView;
	GroupListAdapter mGroupListAdapter;
	ContactListAdapter mContactListAdapter;
	List<UserInfo> mAllUserInfos = new ArrayList<UserInfo>();//好友
	/**
	 * Holds the list a search filters from, so clearing the box can restore it. It is set by
	 * reference to mAllUserInfos or to a group's member list, not to a copy.
	 */
	List<UserInfo> mDataBack = new ArrayList<UserInfo>();

	EditText mSearchEditText;
	ImageButton mTitleLeftView;
	ImageButton mTitleRightView;
	ImageButton mClearBtn;
	View mGroupView;
	Button mGroupSetButton;
	Button mLetterButton;

	/**
	 * Whether the group panel is showing; only showGroupAction flips it, so it stays in step with
	 * mGroupView's visibility.
	 */
	boolean mbShowGroup = false;
	/**
	 * True from the first non-empty query until the box is emptied; it decides whether mDataBack
	 * is put back into the adapter.
	 */
	boolean mbSearch = false;

	/**
	 * These three managers are fetched during field initialisation, before the constructor body
	 * registers listeners on them.
	 */
	RenMaiDataEngine mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();
	UserDataManager mUserDataManager = mDataEngine.getContactDataManager();
	GroupDataManager mGroupDataManager = GroupDataManager.getGroupDataMananger();

	/**
	 * Item ids: DEL_FRIEND is used for the contact context menu and REFRESH_CONTACT for the
	 * options menu.
	 */
	private static final int DEL_FRIEND = 0;
	private static final int REFRESH_CONTACT = 100;

	/**
	 * Groups are seeded before initialUI, because initialUI fills the group adapter from
	 * mGroupDataManager.getAllGroupDatas().
	 */
	public RenmaiContactView(Activity context) {
		super(context);
		mGroupDataManager.addGroupListener(groupListener);
		mUserDataManager.setContactDataListener(contactListener);
		initialGroupData();
		initialUI();
	};
	
	/**
	 * Replaces the manager's group list with one fresh GroupData per name in getAllGroupSet(). On
	 * an exception the error is only logged and the manager's groups are left unchanged.
	 */
	private void initialGroupData() {
		try{
			List<GroupData> groupDatas = new ArrayList<GroupData>();
			Set<String> groupSet = mGroupDataManager.getAllGroupSet();
			for (String group : groupSet) {
				GroupData data = new GroupData(group);
				groupDatas.add(data);
			}
			mGroupDataManager.setGroupDatas(groupDatas);
		}catch(Exception e){
			UmsLog.error(e);
		}
	}

	/**
	 * Built without a Looper argument, so it runs posted work on the thread that constructed this
	 * view. Every worker thread below goes through it to touch adapters or views.
	 */
	Handler mHandler = new Handler();

	/**
	 * Each callback only wraps its arguments in a Runnable and posts it, so group changes reach
	 * the adapter in arrival order on the handler thread.
	 */
	GroupDataManager.GroupDataChangeListener groupListener = new GroupDataManager.GroupDataChangeListener() {

		@Override
		public void notifyUpdateGroupData(GroupData data) {
			mHandler.post(new GroupUpdateRunnable(data));

		}

		@Override
		public void notifySetGroupData(Collection<GroupData> datas) {
			mHandler.post(new GroupSetRunnable(datas));
		}

		@Override
		public void notifyRenameGroupData(String oldName, String newName) {
			mHandler.post(new GroupRenameRunnable(oldName, newName));

		}

		@Override
		public void notifyDelGroupData(GroupData data) {
			mHandler.post(new GroupDelRunnable(data));

		}

		@Override
		public void notifyAddGroupData(GroupData data) {
			mHandler.post(new GroupAddRunnable(data));
		}
	};

	/**
	 * Adds the group and then selects it by name, which switches the contact list to the new
	 * group's members.
	 */
	class GroupAddRunnable implements Runnable {
		GroupData data;

		public GroupAddRunnable(GroupData data) {
			this.data = data;
		}

		@Override
		public void run() {
			mGroupListAdapter.addGroupData(data);
			int pos = mGroupListAdapter.getGroupIndex(data.getGroupName());
			resetContactAdapterData(pos);
		}

	}

	/**
	 * The index is read before deleting, because afterwards the name is no longer found. If the
	 * last group was removed, pos equals the new count and steps back one; for example, deleting
	 * index 3 of 4 leaves count 3 and pos 2. An unknown name gives -1, which
	 * resetContactAdapterData ignores.
	 */
	class GroupDelRunnable implements Runnable {
		GroupData data;

		public GroupDelRunnable(GroupData data) {
			this.data = data;
		}

		@Override
		public void run() {
			int pos = mGroupListAdapter.getGroupIndex(data.getGroupName());
			mGroupListAdapter.deleteGroup(data);
			if(pos== mGroupListAdapter.getCount()){
				pos--;
			}
			resetContactAdapterData(pos);
		}

	}

	/**
	 * After renaming, the group is re-selected by its new name, looked up through the manager
	 * rather than the adapter.
	 */
	class GroupRenameRunnable implements Runnable {
		String oldName;
		String newName;

		public GroupRenameRunnable(String oldName, String newName) {
			this.oldName = oldName;
			this.newName = newName;
		}

		@Override
		public void run() {
			mGroupListAdapter.renameGroup(oldName, newName);
			int pos = getGroupIndex(newName);
			resetContactAdapterData(pos);
		}

	}

	/**
	 * Only redraws that group's entry; the selection and the contact list are left as they are.
	 */
	class GroupUpdateRunnable implements Runnable {
		GroupData data;

		public GroupUpdateRunnable(GroupData data) {
			this.data = data;
		}

		@Override
		public void run() {
			mGroupListAdapter.updateGroupData(data);
		}

	}

	/**
	 * Replaces the adapter's groups without re-selecting, so the contact list keeps whatever it
	 * showed.
	 */
	class GroupSetRunnable implements Runnable {
		Collection<GroupData> datas;

		public GroupSetRunnable(Collection<GroupData> datas) {
			this.datas = datas;
		}

		@Override
		public void run() {
			mGroupListAdapter.resetGroups(datas);
		}

	}

	/**
	 * Runs after the posted edit of mAllUserInfos. It reloads the groups from the manager,
	 * re-applies the current selection, hides the refresh button, stops the animation and reveals
	 * the activity's main view.
	 */
	class ContactRefresh implements Runnable {

		@Override
		public void run() {
			mGroupListAdapter.resetGroups(mGroupDataManager.getAllGroupDatas());
			int pos = mGroupListAdapter.getSelect();
			resetContactAdapterData(pos);
			mRefreshButton.setVisibility(View.GONE);
			stopReloadAnim();
			if (mContext instanceof RenMaiActivity) {
				((RenMaiActivity) mContext).showMainViewVisible();
				((RenMaiActivity) mContext).showWelcomeView(false, null);
			}
		}

	}

	/**
	 * Every callback first asks for the signed-in user's full info through refreshUserInfo before
	 * handling the contacts.
	 */
	RenMaiDataOperator.ContactDataListener contactListener = new RenMaiDataOperator.ContactDataListener() {
		@Override
		public void notifyContactsUpdate(final List<UserInfo> infos) {
			// This runs off the UI thread, so mAllUserInfos and the group contents, which the UI
			// thread reads, are edited in a runnable posted ahead of the redraw.
			refreshUserInfo();
			// For each incoming contact, the old copy with the same userid is dropped from every
			// group and from mAllUserInfos. The contact is then re-added and filed into its
			// groups. For example, user 7 moving from group A to B is removed from A and added to
			// B.
			mHandler.post(new Runnable() {
				public void run() {
					for (UserInfo info : infos) {
						int old = getUserIndex(info.getUserid());
						if (old != -1) {
							UserInfo oldInfo = mAllUserInfos.get(old);
							for (GroupData data : mGroupDataManager.getAllGroupDatas()) {
								data.removeContact(oldInfo);
							}
							mAllUserInfos.remove(old);
						}
						// An entry whose OP is "del" is only removed and never re-added.
						if (!"del".equals(info.getOP())) {
							mAllUserInfos.add(info);
					
							try {
								Set<String> gSet = info.getGroupsFromXmlString();
								for (String groupString : gSet) {
									int index = getGroupIndex(groupString);
									GroupData data;
									// A group name not known to the manager (index -1) becomes a
									// new group before the contact is added to it.
									if (index == -1) {
										data = new GroupData(groupString);
										mGroupDataManager.addGroup(data);
									} else {
										data = mGroupDataManager.getGroupData(index);
									}
									data.addContact(info);
								}
							} catch (Exception e) {
								UmsLog.error(e);
							}
						}
					}
				}
			});
			// Posted after the edit runnable, and the handler runs posts in order, so the refresh
			// sees the updated list.
			mHandler.post(new ContactRefresh());

		}

		// Group membership is computed on the calling thread and timed in the log. ContactAdd then
		// swaps in the list on the handler thread.
		@Override
		public void notifyContactsAdd(List<UserInfo> infos) {
			refreshUserInfo();
			long ts = System.currentTimeMillis();
			getgroupInfo(infos);
			UmsLog.info("Contact", "getgroupInfo cost:" + (System.currentTimeMillis() - ts));
			mHandler.post(new ContactAdd(infos));
		}

		// Group membership is cleared on the calling thread, before the posted runnable redraws
		// the groups.
		@Override
		public void notifyContactRemove(final UserInfo info) {
			refreshUserInfo();
			
			for (GroupData data : mGroupDataManager.getAllGroupDatas()) {
				data.removeContact(info);
			}
			mHandler.post(new Runnable() {
				public void run() {
					// A user already gone from mAllUserInfos (index -1), e.g. after a refresh, is
					// left alone.
					int index = getUserIndex(info.getUserid());
					if (index != -1)
						mAllUserInfos.remove(index);
					mGroupListAdapter.resetGroups(mGroupDataManager.getAllGroupDatas());
					int pos = mGroupListAdapter.getSelect();
					resetContactAdapterData(pos);
					if (mContext instanceof RenMaiActivity) {
						((RenMaiActivity) mContext).showMainViewVisible();
						((RenMaiActivity) mContext).showWelcomeView(false, null);
					}
				}

			});

		}

	};

	/**
	 * Replaces mAllUserInfos with exactly the given list and selects the group named by
	 * R.string.contact_all. If that name is not in the adapter, pos is -1 and the contact list is
	 * not reset.
	 */
	class ContactAdd implements Runnable {
		List<UserInfo> infos;

		public ContactAdd(List<UserInfo> infos) {
			this.infos = infos;
		}

		@Override
		public void run() {
			long ts = System.currentTimeMillis();
			mGroupListAdapter.resetGroups(mGroupDataManager.getAllGroupDatas());
			int pos = mGroupListAdapter.getGroupIndex(getString(R.string.contact_all));
			// ts is reset here, so "1draw" measures only the list swap and not the group reset
			// above.
			ts = System.currentTimeMillis();
			mAllUserInfos.clear();
			mAllUserInfos.addAll(infos);
			UmsLog.info("Contact", "1draw cost:" + (System.currentTimeMillis() - ts));
			ts = System.currentTimeMillis();
			resetContactAdapterData(pos);
			UmsLog.info("Contact", "2draw cost:" + (System.currentTimeMillis() - ts));
			ts = System.currentTimeMillis();
			if (mContext instanceof RenMaiActivity) {
				((RenMaiActivity) mContext).showMainViewVisible();
				((RenMaiActivity) mContext).showWelcomeView(false, null);
			}
			UmsLog.info("Contact", "3draw cost:" + (System.currentTimeMillis() - ts));

		}

	};

	/**
	 * Non-empty text filters the current group. Empty text restores mDataBack, but only after a
	 * search and only when it has entries; an empty mDataBack leaves the filtered list in place.
	 */
	TextWatcher mWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s != null) {
				String queryString = s.toString();
				if (queryString.length() > 0) {
					mClearBtn.setVisibility(View.VISIBLE);
					searchFriend(queryString);
				} else {
					mClearBtn.setVisibility(View.GONE);
					if (mbSearch) {
						if (mDataBack.size() > 0) {
							mContactListAdapter.setContactInfos(mDataBack);
						}
					}
					mbSearch = false;

				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};

	/**
	 * A click on a group reloads only if it differs from mSelect. A click on a contact opens the
	 * card screen with the UserInfo put in a Bundle under "userinfo", and that Bundle is itself
	 * stored under the extra "userinfo".
	 */
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parentView, View view, int pos, long id) {

			if (parentView == mGroupListView) {
				if (pos != mSelect) {
					resetContactAdapterData(pos);
				}
			} else if (parentView == mContactListView) {
				// 跳转到详细界面
				UserInfo info = (UserInfo) mContactListAdapter.getItem(pos);
				Intent intent = new Intent(mContext, RenMaiCardActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("userinfo", info);
				intent.putExtra("userinfo", bundle);
				mContext.startActivity(intent);
			}

		}

	};

	View.OnCreateContextMenuListener onCCM = new View.OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		}
	};

	/**
	 * A long press on a group always selects it, even if it is already current, and returns true
	 * to consume the event.
	 */
	AdapterView.OnItemLongClickListener onItemLongClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parentView, View view, int pos, long id) {
			if (parentView == mGroupListView) {
				resetContactAdapterData(pos);
				return true;
			}
			return false;
		}

	};
	/**
	 * Swaps the two adapter entries when both indices are in range, then moves the selection to
	 * "to". For example, from=1 and to=3 puts old item 3 at 1 and old item 1 at 3, and selects 3.
	 * Only the adapter order changes here.
	 */
	DragListView.DragListener draglistener = new DragListView.DragListener() {

		@Override
		public void drag(int from, int to) {
			UmsLog.info("drag", "from:"+from+"\nto:"+to);
			if(to < mGroupListAdapter.getCount() && from < mGroupListAdapter.getCount()){
				GroupData datafrom =(GroupData) mGroupListAdapter.getItem(from);
				GroupData datato =(GroupData) mGroupListAdapter.getItem(to);
				mGroupListAdapter.ChangeDataPositon(from, datato);
				mGroupListAdapter.ChangeDataPositon(to, datafrom); 
				mGroupListAdapter.setSelect(to);
				mSelect=to;
				mGroupListAdapter.notifyDataSetChanged();
				
			}
			
			
		}
	};
	/**
	 * Gaining focus closes an open group panel; losing focus brings back the hint that a click on
	 * the box clears.
	 */
	View.OnFocusChangeListener onFocus = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (mSearchEditText == v) {
				if (hasFocus) {
					if (mbShowGroup) {
						showGroupAction();
					}
				} else {
					mSearchEditText.setHint(R.string.input_keywords);
				}
			}
		}
	};
	/**
	 * The left title button hides the keyboard, clears the search and toggles the group panel. The
	 * clear button empties the box, which fires the watcher's restore path.
	 */
	View.OnClickListener onclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mTitleLeftView == v) {
				Function_Utility.hideInputMethod(mSearchEditText);
				resetContactList();
				showGroupAction();
			} 
			else if (mTitleRightView == v) {
				Intent intent = new Intent(mContext, RenmaiExtendActivity.class);
				mContext.startActivity(intent);
			} else if (mSearchEditText == v) {
				mSearchEditText.setHint(null);
				if (mbShowGroup) {
					showGroupAction();
				}
			} else if (mClearBtn == v) {
				resetContactList();
			} else if (mGroupSetButton == v) {
				openGroupManager();
			}

		}
	};

	/**
	 * Listeners are attached before getFriendsFromLocal runs last, so the views exist before the
	 * async load posts back. The contact list starts with its loading header shown, and the local
	 * load hides it.
	 */
	@Override
	public void initialUI() {
		mContentView = findViewById(R.id.renmai_contact);
		View titleView = mContentView.findViewById(R.id.contact_title);
		mTitleLeftView = (ImageButton) titleView.findViewById(R.id.title_left_btn);
		mTitleRightView = (ImageButton) titleView.findViewById(R.id.title_right_btn);
		TextView title = (TextView) titleView.findViewById(R.id.title_text_id);
		title.setText(this.getString(R.string.renmai_contact));
		mTitleRightView.setImageResource(R.drawable.ic_search);
		mTitleLeftView.setOnClickListener(onclick);
		// The right button gets a listener but is hidden here, so its branch in onclick runs only
		// if something makes it visible.
		mTitleRightView.setVisibility(View.GONE);
		mTitleRightView.setOnClickListener(onclick);
		mSearchEditText = (EditText) mContentView.findViewById(R.id.search_edit);
		mClearBtn = (ImageButton) mContentView.findViewById(R.id.clear_img);
		mSearchEditText.addTextChangedListener(mWatcher);
		mSearchEditText.setOnClickListener(onclick);
		mSearchEditText.setOnFocusChangeListener(onFocus);
		mClearBtn.setOnClickListener(onclick);
		mRefreshButton = (ImageButton) mContentView.findViewById(R.id.refresh);

		mGroupView = mContentView.findViewById(R.id.group_view);
		mGroupView.setVisibility(View.GONE);
		mGroupSetButton = (Button) mContentView.findViewById(R.id.group_set);
		mGroupSetButton.setOnClickListener(onclick);
		// The layout's group list is a DragListView, which supplies the drag callback used to
		// reorder groups.
		mGroupListView = (DragListView) mContentView.findViewById(R.id.group_list);
		((DragListView) mGroupListView).setDragListener(draglistener);
		mGroupListAdapter = new GroupListAdapter(mContext,mGroupListView);
		mGroupListAdapter.resetGroups(mGroupDataManager.getAllGroupDatas());
		mGroupListView.setAdapter(mGroupListAdapter);
		mGroupListView.setOnItemClickListener(onItemClick);
		mGroupListView.setOnItemLongClickListener(onItemLongClick);
		mContactListView = (ListView) mContentView.findViewById(R.id.contact_list);
		mContactListAdapter = new ContactListAdapter(mContext,mContactListView);
		mContactListAdapter.setLoadingHeader(R.id.loading_header);
		mContactListAdapter.setArrowEnable(false);
		mContactListView.setAdapter(mContactListAdapter);
		mContactListView.setOnItemClickListener(onItemClick);
		mContactListView.setOnCreateContextMenuListener(mContext);
		mContactListAdapter.showLoadingHeader(true);

		SideBar indexBar = (SideBar) findViewById(R.id.sideBar);
		indexBar.setListView(mContactListView);
		mLetterButton = (Button) findViewById(R.id.letter_btn);
		mContactListAdapter.setLetterBtn(mLetterButton);

		getFriendsFromLocal();
	}

	/**
	 * Only INVISIBLE releases the contact images; GONE and VISIBLE keep them.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.INVISIBLE) {
			mContactListAdapter.releaseImgData();
		}
	}

	/**
	 * The query is lowercased and kept when searchField contains it as a substring; for example,
	 * "Li" keeps entries whose searchField contains "li". The loop reads mDataBack and removes
	 * from a copy, so the source list is never modified while iterating. With no valid selection
	 * nothing is filtered, but mbSearch is still set.
	 */
	protected void searchFriend(String queryString) {
		mbSearch = true;
		String query = queryString.toLowerCase();
		if (mSelect != -1 && mGroupListAdapter.getCount() > mSelect) {
			GroupData data = (GroupData) mGroupListAdapter.getItem(mSelect);
			if (Function_Utility.isDefaultGroup(data.groupName)) {
				mDataBack = mAllUserInfos;
			} else {
				mDataBack = data.getUserInfos();
			}
			List<UserInfo> tempList = new ArrayList<UserInfo>(mDataBack);
			for (UserInfo info : mDataBack) {
				String searchField = info.getsearchField();
				if (searchField.indexOf(query) == -1) {
					tempList.remove(info);
				}
			}
			mContactListAdapter.setContactInfos(tempList);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, DEL_FRIEND, 0, getString(R.string.delete_friend));
	}

	/**
	 * info.position is the contact's row in the adapter at the time the menu was opened.
	 */
	@Override
	public void onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int id = item.getItemId();
		if (id == DEL_FRIEND) {
			deleteFriend(info.position);
		}
	}

	/**
	 * Asks for confirmation, then sends the delete on a worker thread. Only a return of 1 also
	 * clears the conversation and shows "sent"; any other value, including 0 left by an exception,
	 * shows the failure toast. The local lists are not edited here.
	 */
	private void deleteFriend(final int position) {
		// The contact is taken when the dialog opens, so a list refreshed meanwhile can't put
		// another contact at this position.
		final UserInfo info = (UserInfo) mContactListAdapter.getItem(position);
		final DialogBuilder builder = new DialogBuilder(null, mContext);
		builder.setTitle(R.string.delete_friend).setMessage(R.string.delete_friend_note);

		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				RenMaiApplicataion.showProgressDialog(mContext, R.string.delete_friend,getString(R.string.sending_requset));
				new Thread(new Runnable() {
					public void run() {
						int ret = 0;
						try {
							ret = mDataEngine.sendDelContact(info);
						} catch (Exception e) {
							UmsLog.error(e);
						}
						if(ret == 1){
							try {  
								mDataEngine.sendCleanConversation(info.getUserid()); 
							} catch (Exception e) {
								UmsLog.error(e);
							}
							RenMaiApplicataion.popToast(R.string.request_sent, 1000);
						}
						else{
							RenMaiApplicataion.popToast(R.string.request_fail, 1000);
						}
						RenMaiApplicataion.dismissProgresDialog();
					}

				}).start();

			}
		});

		builder.create().show();

	}

	/**
	 * Finds a group by exact name with a linear scan, or creates and registers a new one, so
	 * callers always get a group to add to.
	 */
	GroupData checkAndCreateGroup(String gname) {
		for (GroupData data : mGroupDataManager.getAllGroupDatas()) {
			if (data.groupName.equals(gname)) {
				return data;
			}
		}
		UmsLog.info("group", "new " + gname);
		GroupData data = new GroupData(gname);
		mGroupDataManager.addGroup(data);
		return data;
	}

	/**
	 * Linear scan by userid; returns -1 when the user is not in mAllUserInfos.
	 */
	private int getUserIndex(long userid) {
		for (int i = 0; i < mAllUserInfos.size(); i++) {
			if (mAllUserInfos.get(i).getUserid() == userid) {
				return i;
			}
		}
		return -1;
	}
	public int getGroupIndex(String group) {
		return mGroupDataManager.getGroupIndex(group);
	}
	/**
	 * Requests the current user's info with the "all" option; a failure is only logged.
	 */
	void refreshUserInfo() {
		String uid = RenMaiApplicataion.getUserid();
		try {
			mDataEngine.sendGetUserInfo(uid,"all",null);
		} catch (Exception e1) {
			UmsLog.error(e1);
		}
	}
	/**
	 * Adds each contact to every group named in its XML group string, creating missing groups. An
	 * exception for one contact skips only that contact's remaining groups.
	 */
	void getgroupInfo(List<UserInfo> infos) {
		for (UserInfo info : infos) {
			try {
				Set<String> gList = info.getGroupsFromXmlString();
				for (String gname : gList) {
					GroupData data = checkAndCreateGroup(gname);
					data.addContact(info);
				}
			} catch (Exception e) {
				UmsLog.error(e);
			}
		}
	}

	void updateGroupInfo(List<UserInfo> infos) {
		for (UserInfo info : infos) {
			try {
				info.getGroupsFromXmlString();
			} catch (Exception e) {
				UmsLog.error(e);
			}
		}
	}

	/**
	 * The worker thread appends the local contacts and groups them. The posted runnable then hides
	 * the loading header, shows the "all" group and only then starts the remote fetch, so local
	 * data appears first.
	 */
	private void getFriendsFromLocal() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				mAllUserInfos.addAll(mUserDataManager.getLocalContacts());
				getgroupInfo(mAllUserInfos);
				mHandler.post(new Runnable() {
					public void run() {
						mContactListAdapter.showLoadingHeader(false);
						mGroupListAdapter.resetGroups(mGroupDataManager.getAllGroupDatas());
						int pos = mGroupListAdapter.getGroupIndex(getString(R.string.contact_all));
						resetContactAdapterData(pos);
						getAllFriendsFromRemote();
					};
				});

			}

		}).start();

	}

	/**
	 * The button and animation are changed on the calling thread, so this must run on the handler
	 * thread; both callers do so. The current row count is sent with the request. A result of 0
	 * reveals the main view, and the animation is always stopped afterwards.
	 */
	private void getAllFriendsFromRemote() {
		mRefreshButton.setVisibility(View.VISIBLE);
		startReloadAnim();
		final int currentcount = mContactListAdapter.getCount();
		new Thread(new Runnable() {
			@Override
			public void run() {
				int ret = 0;
				try {
					ret = mDataEngine.sendGetAllFriends(currentcount);
				} catch (Exception e) {
					UmsLog.error(e);
				}
				if(ret==0&&mContext instanceof RenMaiActivity){
					((RenMaiActivity) mContext).showMainViewVisible();
					((RenMaiActivity) mContext).showWelcomeView(false, null);
				}
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						stopReloadAnim();
						mRefreshButton.setVisibility(View.GONE);
					}
					
				});
			}
		}).start();

	}

	/**
	 * pos must be in [0, count); for example, with 5 groups, pos 5 or -1 is ignored. A valid pos
	 * updates mSelect and the adapter's selection, then shows all contacts for the default group
	 * or that group's members otherwise.
	 */
	void resetContactAdapterData(int pos) {
		if (mGroupListAdapter.getCount() > pos && pos != -1) {
			mSelect = pos;
			mGroupListAdapter.setSelect(pos);
			GroupData data = (GroupData) mGroupListAdapter.getItem(pos);
			long ts = System.currentTimeMillis();
			if (Function_Utility.isDefaultGroup(data.groupName)) {
				mContactListAdapter.setContactInfos(mAllUserInfos);
			} else {
				mContactListAdapter.setContactInfos(data.getUserInfos());
			}

			UmsLog.info("Contact", "1draw cost:" + (System.currentTimeMillis() - ts));
		}

	}

	/**
	 * Flips the panel between VISIBLE and GONE and then records the new state.
	 */
	void showGroupAction() {
		int visiblity;
		if (!mbShowGroup) {
			visiblity = View.VISIBLE;
		} else {
			visiblity = View.GONE;
		}
		mGroupView.setVisibility(visiblity);
		mbShowGroup = !mbShowGroup;
	}

	/**
	 * Setting empty text runs the watcher's restore path; clearing focus runs onFocus, which puts
	 * the hint back.
	 */
	void resetContactList() {
		mSearchEditText.setText("");
		mSearchEditText.clearFocus();
	}

	public Collection<GroupData> getAllGroups() {
		return mGroupDataManager.getAllGroupDatas();
	}

	protected void openGroupManager() {
		Intent intent = new Intent(mContext, RenmaiGroupActiviy.class);
		mContext.startActivity(intent);
	}

	/**
	 * The default group offers only "new", so "which" values 1 and 2 (rename, dismiss) can only
	 * come from a non-default group.
	 */
	protected void popGroupManager(int pos) {
		String[] items = null;
		final GroupData data = (GroupData) mGroupListAdapter.getItem(pos);

		if (Function_Utility.isDefaultGroup(data.getGroupName())) {
			items = new String[] { getString(R.string.group_new) };
		} else {
			items = new String[] { getString(R.string.group_new), getString(R.string.group_rename),
					getString(R.string.group_dismiss) };
		}

		DialogBuilder builder = new DialogBuilder(null, mContext);
		builder.setTitle(R.string.group_manager);
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					addNewGroup();
				} else if (which == 1) {
					renameGroup(data);
				} else if (which == 2) {
					dismissGroup(data);
				}
			}

		});
		builder.create().show();
	}

	/**
	 * An empty name shows a note. An existing name selects that group and toasts instead of adding
	 * a duplicate. Otherwise the name is handed to the manager to add.
	 */
	protected void addNewGroup() {
		final DialogBuilder builder = new DialogBuilder(null, mContext);
		builder.setTitle(R.string.group_new);
		builder.addEditTextView();
		builder.setEditHint(getString(R.string.input_group_name));

		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String nameString = builder.getText();
				if (nameString.length() != 0) {
					for (GroupData data : mGroupDataManager.getAllGroupDatas()) {
						if (data.getGroupName().equals(nameString)) {
							int pos = mGroupListAdapter.getGroupIndex(nameString);
							resetContactAdapterData(pos);
							RenMaiApplicataion.popToast(R.string.group_exist, 1000);
							return;
						}
					}
					mGroupDataManager.addGroup(nameString);
				} else {
					RenMaiApplicataion.popToast(R.string.group_name_note, 2000);
				}
			}

		});

		builder.create().show();

	}

	/**
	 * On success the group is removed from the manager on the worker thread; on failure each
	 * member gets the tag back.
	 */
	protected void dismissGroup(final GroupData data) {
		final DialogBuilder builder = new DialogBuilder(null, mContext);
		builder.setTitle(R.string.group_dismiss);
		builder.setMessage(R.string.group_dimiss_note);

		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final List<UserInfo> infos = data.getUserInfos();
				final String groupname = data.getGroupName();
				// Group tags are removed from local UserInfo objects before the server replies. If
				// the send fails, they are restored.
				for (UserInfo info : infos) {
					info.removeGroup(groupname);
				}
				RenMaiApplicataion.showProgressDialog(mContext, R.string.group_dismiss,getString(R.string.update_info));
				new Thread(new Runnable() {
					public void run() {
						int ret = 0;
						try {
							ret = mDataEngine.sendUpdateContactInfo(infos);
						} catch (Exception e) {
							UmsLog.error(e);
						}
						if(ret == 1){
							mGroupDataManager.delGroup(groupname);
						} else {
							for (UserInfo info : infos) {
								info.addGroup(groupname);
							}
							RenMaiApplicataion.popToast(R.string.group_info_update_fail, 1000);
						}
						RenMaiApplicataion.dismissProgresDialog();
					}

				}).start();

			}
		});

		builder.create().show();
	}

	/**
	 * An unchanged name does nothing, and an empty name shows a note. A name already in use offers
	 * a merge instead. Otherwise members are retagged, and the server result decides between
	 * renaming in the manager and reverting the tags.
	 */
	protected void renameGroup(final GroupData data) {
		final DialogBuilder builder = new DialogBuilder(null, mContext);
		builder.setTitle(R.string.group_rename);
		builder.addEditTextView();
		builder.setDefaultText(data.getGroupName());

		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String newgroupString = builder.getText();
				if (newgroupString.equals(data.getGroupName())) {
					return;
				}
				if (newgroupString.length() == 0) {
					RenMaiApplicataion.popToast(R.string.group_name_note, 2000);
					return;
				}
				for (GroupData data2 : mGroupDataManager.getAllGroupDatas()) {
					if (data2.getGroupName().equals(newgroupString)) {
						askMergeGroup(data, newgroupString);
						return;
					}
				}
				final String oldgroup = data.getGroupName();
				final List<UserInfo> infos = data.getUserInfos();
				for (UserInfo info : infos) {
					info.removeGroup(oldgroup);
					info.addGroup(newgroupString);
				}
				RenMaiApplicataion.showProgressDialog(mContext, R.string.group_rename,getString(R.string.update_info));
				new Thread(new Runnable() {
					public void run() {
						int ret = 0;
						try {
							ret = mDataEngine.sendUpdateContactInfo(infos);
						} catch (Exception e) {
							UmsLog.error(e);
						}
						if(ret == 1){
							mGroupDataManager.renameGroup(oldgroup, newgroupString);
						} else {
							for (UserInfo info : infos) {
								info.removeGroup(newgroupString);
								info.addGroup(oldgroup);
							}
							RenMaiApplicataion.popToast(R.string.group_info_update_fail, 1000);
						}
						RenMaiApplicataion.dismissProgresDialog();
					}

				}).start();

			}
		});

		builder.create().show();
	}

	/**
	 * Members of the source group lose its tag. Only those not already in the target gain the new
	 * tag and join the target. For example, source {1,2} and target {2,3}: both lose the old tag,
	 * but only 1 is added. A failure re-tags both and takes only 1 back out of the target.
	 */
	void askMergeGroup(final GroupData data, final String newname) {
		final DialogBuilder builder = new DialogBuilder(null, mContext);
		builder.setTitle(R.string.group_merge);
		builder.setMessage(R.string.merge_group_note);

		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final List<UserInfo> infos = data.getUserInfos();
				final String oldname = data.getGroupName();
				int pos = getGroupIndex(newname);
				final GroupData target = mGroupDataManager.getGroupData(pos);
				// The members added to the target, so a failed update can take them out again.
				final List<UserInfo> added = new ArrayList<UserInfo>();
				for (UserInfo info : infos) {
					info.removeGroup(oldname);
					if (!target.containContact(info.getUserid())) {
						info.addGroup(newname);
						target.addContact(info);
						added.add(info);
					}
				}
				RenMaiApplicataion.showProgressDialog(mContext, R.string.group_merge,getString(R.string.update_info));
				new Thread(new Runnable() {
					public void run() {
						int ret = 0;
						try {
							// All source members are sent, including those already in the target,
							// because every one of them lost the old tag.
							ret = mDataEngine.sendUpdateContactInfo(infos);
						} catch (Exception e) {
							UmsLog.error(e);
						}
						if(ret == 1){
							mGroupDataManager.delGroup(oldname);
						} else {
							for (UserInfo info : infos) {
								info.addGroup(oldname);
							}
							for (UserInfo info : added) {
								info.removeGroup(newname);
								target.removeContact(info);
							}
							RenMaiApplicataion.popToast(R.string.group_info_update_fail, 1000);
						}
						RenMaiApplicataion.dismissProgresDialog();
					}

				}).start();
			}
		});

		builder.create().show();

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.add(0, REFRESH_CONTACT, 0, R.string.refresh_contact);
	}

	/**
	 * Refresh re-runs the remote fetch, which shows the refresh button and animation until it
	 * returns.
	 */
	@Override
	public void onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == REFRESH_CONTACT) {
			getAllFriendsFromRemote();
		}
	}

	/**
	 * Clears and releases the shared group manager instance before the adapters release their own
	 * data.
	 */
	@Override
	public void onFinish() {
		mGroupDataManager.clearData();
		GroupDataManager.releaseGroupInstance();
		mGroupListAdapter.releaseAllData();
		mContactListAdapter.releaseAllData();
		
	}

	/**
	 * The letter side bar is hidden in landscape and shown in any other orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SideBar indexBar = (SideBar) findViewById(R.id.sideBar);
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			indexBar.setVisibility(View.GONE);
		}else{
			indexBar.setVisibility(View.VISIBLE);
		}
	}
}
