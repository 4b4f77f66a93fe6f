package com.seldera.renmai.data;

import com.seldera.renmai.util.Unicode2Pinyin;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact group and its members. Members are matched by uid. The member list is guarded by
 * its own lock, because worker threads and the UI thread both change it.
 */
public class GroupData {

	/**
	 * Read directly by the views; always the same as getGroupName().
	 */
	public String groupName;
	String mPinyinGroup;
	List<UserInfo> mUserInfos = new ArrayList<UserInfo>();

	public GroupData(String groupName) {
		setGroupName(groupName);
	}

	public String getGroupName() {
		return groupName;
	}

	/**
	 * Renames the group and recomputes the pinyin used for sorting.
	 */
	public void setGroupName(String name) {
		groupName = name;
		String pinyin = Unicode2Pinyin.getPinyin(name);
		// getPinyin may return null. It is stored as "" so the sort comparator never gets null.
		mPinyinGroup = pinyin == null ? "" : pinyin;
	}

	public String getpinyinGroup() {
		return mPinyinGroup;
	}

	/**
	 * The live member list, not a copy.
	 */
	public List<UserInfo> getUserInfos() {
		// Callers that iterate it must synchronize on the list, as the methods here do.
		return mUserInfos;
	}

	public int getUserCount() {
		synchronized (mUserInfos) {
			return mUserInfos.size();
		}
	}

	/**
	 * A member with the same uid is replaced, so reloading the contacts does not add duplicates.
	 */
	public void addContact(UserInfo info) {
		updateOrAddContact(info);
	}

	public void removeContact(UserInfo info) {
		synchronized (mUserInfos) {
			int index = indexOf(info.getUserid());
			if (index != -1) {
				mUserInfos.remove(index);
			}
		}
	}

	public boolean containContact(long uid) {
		synchronized (mUserInfos) {
			return indexOf(uid) != -1;
		}
	}

	public void updateOrAddContact(UserInfo info) {
		synchronized (mUserInfos) {
			int index = indexOf(info.getUserid());
			if (index != -1) {
				mUserInfos.set(index, info);
			} else {
				mUserInfos.add(info);
			}
		}
	}

	/**
	 * The caller holds the lock on mUserInfos. Returns the first member with the uid, or -1 if
	 * none has it.
	 */
	private int indexOf(long uid) {
		for (int i = 0; i < mUserInfos.size(); i++) {
			if (mUserInfos.get(i).getUserid() == uid) {
				return i;
			}
		}
		return -1;
	}
}
