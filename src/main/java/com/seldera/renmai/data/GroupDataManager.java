package com.seldera.renmai.data;

import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.SortedList;
import com.seldera.renmai.util.UmsLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Holds the contact groups, kept in the order of GroupListAdapter (the default group first, then
 * by pinyin ignoring case), so an index here is a position in that adapter. Group names are
 * stored in the local preferences; membership goes to the server through the callers.
 * Listeners are called on the caller's thread.
 */
public class GroupDataManager {

	/**
	 * Created on first use; after releaseGroupInstance the next call builds a new, empty manager.
	 */
	static GroupDataManager mInstance;

	static Comparator<GroupData> mComparator = new Comparator<GroupData>() {
		@Override
		public int compare(GroupData object1, GroupData object2) {
			boolean bdef1 = Function_Utility.isDefaultGroup(object1.getGroupName());
			boolean bdef2 = Function_Utility.isDefaultGroup(object2.getGroupName());
			if (bdef1 || bdef2) {
				// Default groups come first. Default against other gives 0 - 1 = -1; two default
				// groups give 0.
				return (bdef1 ? 0 : 1) - (bdef2 ? 0 : 1);
			}
			// A name with no pinyin has "", which sorts before every other name.
			return object1.getpinyinGroup().compareToIgnoreCase(object2.getpinyinGroup());
		}
	};

	// Inserts after the groups that sort equal, as the adapter's SortedList does.
	List<GroupData> mGroupDatas = new SortedList<GroupData>(new ArrayList<GroupData>(), mComparator);
	List<GroupDataChangeListener> mListeners = new ArrayList<GroupDataChangeListener>();

	public static GroupDataManager getGroupDataMananger() {
		if (mInstance == null) {
			mInstance = new GroupDataManager();
		}
		return mInstance;
	}

	public static void releaseGroupInstance() {
		mInstance = null;
	}

	public void addGroupListener(GroupDataChangeListener listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}

	public void removeGroupListener(GroupDataChangeListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	/**
	 * Listeners are called on a copy, so one may add or remove listeners while being notified
	 * without a ConcurrentModificationException.
	 */
	private List<GroupDataChangeListener> getListeners() {
		synchronized (mListeners) {
			return new ArrayList<GroupDataChangeListener>(mListeners);
		}
	}

	/**
	 * The stored group names.
	 */
	public Set<String> getAllGroupSet() throws Exception {
		return RenMaiApplicataion.getLoaclGroupSet();
	}

	public void setGroupDatas(List<GroupData> datas) {
		List<GroupData> all;
		// The list is cleared and refilled under the lock, so readers never see it half filled.
		// Each add inserts in sorted order, whatever order datas has.
		synchronized (mGroupDatas) {
			mGroupDatas.clear();
			for (GroupData data : datas) {
				mGroupDatas.add(data);
			}
			// The snapshot is taken inside the lock and handed out after it, so listeners run
			// without holding the lock.
			all = new ArrayList<GroupData>(mGroupDatas);
		}
		for (GroupDataChangeListener l : getListeners()) {
			l.notifySetGroupData(all);
		}
	}

	/**
	 * A snapshot of the groups, in adapter order.
	 */
	public List<GroupData> getAllGroupDatas() {
		synchronized (mGroupDatas) {
			return new ArrayList<GroupData>(mGroupDatas);
		}
	}

	public GroupData getGroupData(String name) {
		synchronized (mGroupDatas) {
			// getGroupIndex takes the same lock again; Java locks are reentrant.
			int index = getGroupIndex(name);
			return index == -1 ? null : mGroupDatas.get(index);
		}
	}

	public GroupData getGroupData(int index) {
		synchronized (mGroupDatas) {
			return mGroupDatas.get(index);
		}
	}

	public int getGroupIndex(String name) {
		synchronized (mGroupDatas) {
			for (int i = 0; i < mGroupDatas.size(); i++) {
				if (mGroupDatas.get(i).getGroupName().equals(name)) {
					return i;
				}
			}
			return -1;
		}
	}

	/**
	 * Creates an empty group and stores its name.
	 */
	public void addGroup(String name) {
		addGroup(new GroupData(name));
	}

	/**
	 * A name that already exists is added again. getGroupIndex then finds the first match, and the
	 * stored name set holds the name once.
	 */
	public void addGroup(GroupData data) {
		synchronized (mGroupDatas) {
			mGroupDatas.add(data);
		}
		saveGroupName(null, data.getGroupName());
		for (GroupDataChangeListener l : getListeners()) {
			l.notifyAddGroupData(data);
		}
	}

	/**
	 * The removed group keeps its name, so listeners can still find it by name.
	 */
	public void delGroup(String name) {
		GroupData data;
		synchronized (mGroupDatas) {
			int index = getGroupIndex(name);
			if (index == -1) {
				return;
			}
			data = mGroupDatas.remove(index);
		}
		// Only the stored name is removed here; the group's members are not touched.
		saveGroupName(name, null);
		for (GroupDataChangeListener l : getListeners()) {
			l.notifyDelGroupData(data);
		}
	}

	/**
	 * Renamed in place before the listeners hear of it. The adapters share the GroupData and
	 * also keep it where it was, so indices still match; the next setGroupDatas re-sorts.
	 */
	public void renameGroup(String oldName, String newName) {
		GroupData data;
		synchronized (mGroupDatas) {
			int index = getGroupIndex(oldName);
			if (index == -1) {
				return;
			}
			data = mGroupDatas.get(index);
			data.setGroupName(newName);
		}
		saveGroupName(oldName, newName);
		for (GroupDataChangeListener l : getListeners()) {
			// Each listener hears the rename before the update.
			l.notifyRenameGroupData(oldName, newName);
			l.notifyUpdateGroupData(data);
		}
	}

	/**
	 * The members of the group changed.
	 */
	public void updateGroupData(GroupData data) {
		for (GroupDataChangeListener l : getListeners()) {
			l.notifyUpdateGroupData(data);
		}
	}

	/**
	 * Clears the groups and listeners in memory; the stored names stay.
	 */
	public void clearData() {
		// Listeners are dropped too, so views must register again after this.
		synchronized (mGroupDatas) {
			mGroupDatas.clear();
		}
		synchronized (mListeners) {
			mListeners.clear();
		}
	}

	/**
	 * Removes oldName from and adds newName to the stored names; either may be null.
	 */
	private void saveGroupName(String oldName, String newName) {
		try {
			// If reading or saving the names fails, the failure is logged and the in-memory change
			// stays.
			Set<String> gSet = RenMaiApplicataion.getLoaclGroupSet();
			if (oldName != null) {
				gSet.remove(oldName);
			}
			if (newName != null) {
				gSet.add(newName);
			}
			RenMaiApplicataion.saveLocalGroup(gSet);
		} catch (Exception e) {
			UmsLog.error(e);
		}
	}

	public static interface GroupDataChangeListener {
		void notifyUpdateGroupData(GroupData data);

		void notifySetGroupData(Collection<GroupData> datas);

		void notifyRenameGroupData(String oldName, String newName);

		void notifyDelGroupData(GroupData data);

		void notifyAddGroupData(GroupData data);
	}
}
