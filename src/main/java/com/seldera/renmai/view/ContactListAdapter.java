/*
 * Backs a contact ListView with UserInfo rows and binds each row's name, position, company,
 * optional pick checkbox and avatar into recycled item views. Rows are held in a SortedList built
 * over list with mComparator. A cached avatar comes from mUserAvatarMap; otherwise a
 * RunGetUserAvatar job is posted to mHandlerDecode, and mUsrAvatarLoader delivers its result to
 * the row it finds by view tag. Scroll callbacks record mScrollState, and when scrolling settles,
 * releaseImgData recycles bitmaps far from the visible window and loadVisibleItems redraws the
 * visible avatars. Picked users are kept by id in mPickSet, which both the checkbox listener and
 * setItemSelectState toggle.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.seldera.renmai.R;
import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.SortedList;
import com.seldera.renmai.util.UmsLog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ContactListAdapter extends AbstractAdapter implements
		OnScrollListener, SectionIndexer {

	/**
	 * Last state reported by onScrollStateChanged (or forced to idle), read by loadVisibleItems to
	 * skip drawing during a fling.
	 */
	int mScrollState;
	/**
	 * Backing store handed to the SortedList in the constructor; rows are read and changed through
	 * mUserInfos, not directly here.
	 */
	List<UserInfo> list = new ArrayList<UserInfo>();
	List<UserInfo> mUserInfos;
	/**
	 * Child index of the highlighted row, -1 when none; setSelect uses it to restore the old row's
	 * background.
	 */
	int mSelect = -1;
	/**
	 * Whether getView shows the pick checkbox and wires its listener.
	 */
	boolean mbEnable = false;
	boolean mbArrowEnable = true;
	/**
	 * User ids currently picked; it survives view recycling, so getView re-derives each checkbox's
	 * checked state from it.
	 */
	Set<Long> mPickSet = new HashSet();
	Button mLetterButton;
	RenMaiDataEngine mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();

	/**
	 * Orders users by pinyin name, ignoring case; a null user or a null pinyin name compares as
	 * equal to anything, e.g. "li" vs "Wang" gives a negative result.
	 */
	Comparator<UserInfo> mComparator = new Comparator<UserInfo>() {
		public int compare(UserInfo object1, UserInfo object2) {
			int i = 0;

			if (object1 == null || object2 == null)
				return i;
			String pinyin1 = object1.getPinyinName();
			String pinyin2 = object2.getPinyinName();
			if (pinyin1 == null || pinyin2 == null)
				return i;
			i = pinyin1.compareToIgnoreCase(pinyin2);

			return i;
		}
	};

	/**
	 * Removes the list selector and registers as scroll listener, so onScrollStateChanged drives
	 * avatar loading and cache release.
	 */
	public ContactListAdapter(Activity context, ListView lv) {
		super(lv, context);
		this.mListview.setSelector(R.drawable.no);
		lv.setOnScrollListener(this);
		mUserInfos = new SortedList<UserInfo>(list, mComparator);
	}

	public void setLetterBtn(Button btn) {
		mLetterButton = btn;
	}

	public void setCheckEnable(boolean benable) {
		mbEnable = benable;
	}

	public void setArrowEnable(boolean benable) {
		mbArrowEnable = benable;
	}

	/**
	 * isel is an adapter position, so it must lie in 0..getCount()-1.
	 */
	public void deleteUser(int isel) {
		mUserInfos.remove(isel);
		notifyDataSetChanged();
	}

	public void addContactInfos(List<UserInfo> infos) {
		this.mUserInfos.addAll(infos);
		notifyDataSetChanged();
	}

	/**
	 * Replaces all rows with infos, clearing first so no earlier row remains.
	 */
	public void setContactInfos(List<UserInfo> infos) {
		this.mUserInfos.clear();
		this.mUserInfos.addAll(infos);
		notifyDataSetChanged();
	}

	public int getUserInfoIndex(UserInfo info) {
		return getIndexByUID(info.getUserid());
	}

	/**
	 * Linear scan over all rows; returns the first position whose user id matches, or -1 when none
	 * does.
	 */
	public int getIndexByUID(long userid) {
		for (int i = 0; i < this.getCount(); i++) {
			if (mUserInfos.get(i).getUserid() == userid)
				return i;
		}
		return -1;
	}

	/**
	 * Each incoming user replaces the row holding the same user id, found by getUserInfoIndex; one
	 * notify follows the whole batch.
	 */
	public void updateContactInfos(List<UserInfo> infos) {
		for (UserInfo info : infos) {
			int i;
			i = getUserInfoIndex(info);

			{
				mUserInfos.set(i, info);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mUserInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mUserInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup Parent) {
		UmsLog.info("mScrollState", "state:" + mScrollState);
		final UserInfo data = (UserInfo) getItem(position);
		// Returns no view for a null row rather than binding empty fields.
		if (data == null)
			return null;

		final long id = data.getUserid();

		ContactViewItem item = null;
		// Inflates and caches child lookups in a ContactViewItem only for a new view; a recycled
		// view reuses the holder stored in its tag.
		if (convertView == null) {
			item = new ContactViewItem();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.contact_list_item, null);
			item.mAvatarButton = (ImageButton) convertView
					.findViewById(R.id.contact_avatar);
			item.mNameTextView = (TextView) convertView
					.findViewById(R.id.contact_name);
			item.mPositionView = (TextView) convertView
					.findViewById(R.id.contact_pos);
			item.mCompanyTextView = (TextView) convertView
					.findViewById(R.id.contact_company);
			item.mCheckBox = (CheckBox) convertView
					.findViewById(R.id.select_user);
			item.mArrowImage = (ImageView) convertView
					.findViewById(R.id.arrow_img);
			convertView.setTag(item);
		} else {
			item = (ContactViewItem) convertView.getTag();
		}

		// Visibility is set on every bind because a recycled view still carries the previous row's
		// state.
		item.mArrowImage.setVisibility(mbArrowEnable ? View.VISIBLE : View.GONE);
		
		item.mCheckBox.setVisibility(mbEnable ? View.VISIBLE : View.GONE);
		if( mbEnable )
		{
			// Checked state is reset from mPickSet, since the recycled box may show another user's
			// choice.
			if (mPickSet.contains(id)) {
				item.mCheckBox.setChecked(true);
			} else {
				item.mCheckBox.setChecked(false);
			}

			// setItemSelectState finds this checkbox by the same "checkbox" + id tag.
			item.mCheckBox.setTag("checkbox" + id);

			// A new listener replaces the old one on each bind so a tap toggles this row's id, not
			// the id of the row the view last showed.
			item.mCheckBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mPickSet.contains(id)) {
						mPickSet.remove(id);
					} else {
						mPickSet.add(id);
					}
				}
			});
		}

		String name =data.u_name;
		item.mNameTextView.setText(name);
		item.mPositionView.setText(data.u_position);
		item.mCompanyTextView.setText(data.u_company);

		String link = data.getAvatar();
		String filename = Function_Utility.getAvatarNameFromLink(link);
		String filepath = Function_Utility.getUserAvatar(filename);
		// The tag is the avatar path plus the position; loadVisibleItems looks the button up by
		// the same string.
		item.mAvatarButton.setTag(filepath + position);
		// A null result means no cached bitmap yet, so the default avatar shows until a decode job
		// fills it in.
		Bitmap bmp = loadUserAvatar(filepath, link, position);
		if (bmp != null) {
			item.mAvatarButton.setImageBitmap(bmp);
		}
		else
		{
			Bitmap defaultBmp = Function_Utility
					.getUmaiSys(R.drawable.default_avatar);
			item.mAvatarButton.setImageBitmap(defaultBmp);
		}

		return convertView;
	}

	/**
	 * Callback for decode jobs: draws the bitmap only if a button with that tag is still attached
	 * to the list.
	 */
	ImgLoader mUsrAvatarLoader = new ImgLoader() {
		@Override
		public void setImage(String filepath, Bitmap bmp) {
			ImageButton icv = (ImageButton) mListview.findViewWithTag(filepath);
			if (icv != null) {
				UmsLog.info("mScrollState", "draw:" + mScrollState);
				icv.setImageBitmap(bmp);
			}
		}
	};

	/**
	 * Returns the cached bitmap for filepath, or null after queuing a RunGetUserAvatar job; its
	 * boolean is true when the file already exists on disk and false otherwise.
	 */
	private Bitmap loadUserAvatar(String filepath, String link, int pos) {
		Bitmap bm = null;

		if (Function_Utility.isFileExists(filepath)) {
			// The cache lookup and the posting of the decode job happen under the map's lock.
			synchronized (mUserAvatarMap) {
				bm = mUserAvatarMap.get(filepath);
				if (bm != null)
					return bm;
				RunGetUserAvatar obj = new RunGetUserAvatar(filepath, link,
						true, mUsrAvatarLoader);
				obj.setPosition(pos);
				mHandlerDecode.post(obj);
			}
		} else {
			RunGetUserAvatar obj = new RunGetUserAvatar(filepath, link, false,
					mUsrAvatarLoader);
			obj.setPosition(pos);
			mHandlerDecode.post(obj);
		}

		return bm;
	}

	/**
	 * Toggles the pick for the row at pos in both the checkbox and mPickSet, locating the checkbox
	 * by the tag getView gave it.
	 */
	public void setItemSelectState(int pos) {
		UserInfo info = (UserInfo) getItem(pos);
		final long id = info.getUserid();
		CheckBox checkBox = (CheckBox) mListview.findViewWithTag("checkbox"
				+ id);

		if (mPickSet.contains(id)) {
			checkBox.setChecked(false);
			mPickSet.remove(id);
		} else {
			checkBox.setChecked(true);
			mPickSet.add(id);
		}
	}

	/**
	 * Returns the field itself, so changes made through it alter which rows getView shows as
	 * checked.
	 */
	public Set<Long> getSelectSet() {
		return mPickSet;
	}

	/**
	 * Shows the loading footer while fewer rows are held than getTotalCount reports.
	 */
	@Override
	public void showFooter() {
		if (getCount() < getTotalCount()) {
			showLoadingFooter(true);
		} else {
			showLoadingFooter(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The footer sits one past the last row, so only a click on position getCount() counts;
		// clicks on ordinary rows do nothing here.
		boolean loadingFooter = (position == getCount());
		if (loadingFooter) {

			// Forces idle state and frees off-screen bitmaps before the base class handles the
			// footer click.
			mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

			releaseImgData();

			super.onItemClick(parent, view, position, id);

		}
	}

	/**
	 * pos is a child index within mListview, not an adapter position; getChildAt returns null out
	 * of range, so a -1 or off-screen index just skips the background change.
	 */
	public void setSelect(int pos) {
		if (mSelect != pos) {
			View convertview;
			convertview = mListview.getChildAt(mSelect);
			if (convertview != null)
				convertview.setBackgroundResource(R.drawable.contact_list_item_back);
			mSelect = pos;
			convertview = mListview.getChildAt(mSelect);
			if (convertview != null)
				convertview.setBackgroundResource(R.drawable.contact_item_p);
		}
	}

	/**
	 * Drops all rows; cached bitmaps are left to releaseImgData.
	 */
	@Override
	public void releaseAllData() {
		mUserInfos.clear();
		notifyDataSetChanged();
	}

	/**
	 * Keeps cached avatars for rows within 50 of the visible window and recycles all others.
	 */
	@Override
	public void releaseImgData() {
		int istart = getStartPosition();
		int iend = getLastPosition();
		int gap = 50;

		Set<String> usingPath = new HashSet();

		// Example: visible rows 10..20 of 100 keep the paths of rows 0..70; indices below 0 are
		// skipped, and the loop stops at getCount().
		for (int i = istart - gap; i <= iend + gap && i < getCount(); i++) {

			if (i < 0)
				continue;
			UserInfo item = (UserInfo) getItem(i);
			String filename = Function_Utility.getAvatarNameFromLink(item
					.getAvatar());
			String avatarPath = Function_Utility.getUserAvatar(filename);
			usingPath.add(avatarPath);
		}

		Set<String> removePathSet = new HashSet();
		synchronized (mUserAvatarMap) {
			Iterator<String> pathIterator = mUserAvatarMap.keySet().iterator();
			while (pathIterator.hasNext()) {
				String pathString;
				boolean busing = false;

				String path = pathIterator.next();
				Iterator<String> usingIterator = usingPath.iterator();
				while (usingIterator.hasNext()) {
					pathString = usingIterator.next();
					if (pathString.equals(path)) {
						busing = true;
						break;
					}
				}
				if (busing)
					continue;
				Bitmap bitmap = mUserAvatarMap.get(path);
				// An entry with a null bitmap stays in the map; only real bitmaps are recycled and
				// queued for removal.
				if (bitmap != null) {
					removePathSet.add(path);
					bitmap.recycle();
				}
			}

			// Keys are removed after the key loop, so the key set is not changed while it is being
			// iterated.
			Iterator<String> rIterator = removePathSet.iterator();
			while (rIterator.hasNext()) {
				String path = rIterator.next();
				mUserAvatarMap.remove(path);

			}
		}
		removePathSet.clear();
		usingPath.clear();
	}

	/**
	 * Sets the request flag on the row for uid and redraws; an unknown uid changes nothing.
	 */
	public void setReqFlag(long uid) {
		int index = this.getIndexByUID(uid);
		if (index != -1) {
			UserInfo info = this.mUserInfos.get(index);
			info.setReqRec(true);
			mUserInfos.set(index, info);
			this.notifyDataSetChanged();
		}
	}

	/**
	 * For each visible row, fetches its avatar through loadUserAvatar and draws a cached result at
	 * once; uncached rows wait for their decode job.
	 */
	void loadVisibleItems() {

		int start = getStartPosition();
		int end = getLastPosition();

		for (int i = start; i <= end; i++) {
			// Stops once the visible range runs past the last row.
			if (getCount() <= i) {
				break;
			}

			UserInfo item = (UserInfo) getItem(i);
			String link = item.getAvatar();

			String filename = Function_Utility.getAvatarNameFromLink(link);
			String avatarPath = Function_Utility.getUserAvatar(filename);
			Bitmap bmp = loadUserAvatar(avatarPath, link, i);
			if (bmp != null) {
				ImageButton icv = (ImageButton) mListview
						.findViewWithTag(avatarPath + i);
				// Skips drawing while flinging; the button must also still be found by its
				// path-plus-position tag.
				if (mScrollState != OnScrollListener.SCROLL_STATE_FLING && icv != null) {
					UmsLog.info("mScrollState", "draw:" + mScrollState);
					icv.setImageBitmap(bmp);
				}
			}
		}
	}

	/**
	 * Left empty; only state changes drive loading.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// On idle, frees distant bitmaps and then loads visible ones.
		mScrollState = scrollState;
		UmsLog.info("mScrollState", "state1:" + mScrollState);
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			releaseImgData();
			loadVisibleItems();

		} else if (OnScrollListener.SCROLL_STATE_FLING == scrollState) {
			// A fling in mid-list is left alone; at either end it is handled as idle at once.
			// Example: 30 rows with rows 0..8 visible gives start 0, so the idle path runs.
			if (getLastPosition() < getCount() - 1 && getStartPosition() != 0)
				return;
			mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

			releaseImgData();
			loadVisibleItems();
			UmsLog.info("mScrollState", "state chg:" + mScrollState);
		}
	}

	/**
	 * Section is a character code. '#' maps to the top; a letter maps to the first user whose
	 * upper-cased pinyin begins with it, else -1. A user with an empty pinyin name is skipped.
	 */
	@Override
	public int getPositionForSection(int section) {
		if (section == '#') {
			return 0;
		}

		for (int i = 0; i < mUserInfos.size(); i++) {
			String pinyin = mUserInfos.get(i).getPinyinName();
			if (pinyin.length() == 0)
				continue;
			char firstChar = pinyin.toUpperCase().charAt(0);

			// section is a character code, so 'B' matches a pinyin starting with "b" or "B" after
			// upper-casing.
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Every position reports section 0, and getSections returns null, so only
	 * getPositionForSection carries section data.
	 */
	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	/**
	 * Needs setLetterBtn to have been called first; sets the letter and shows or hides the button.
	 */
	public void showLetter(String letter, boolean bshow) {
		mLetterButton.setText(letter);
		mLetterButton.setVisibility(bshow ? View.VISIBLE : View.GONE);
	}

	/**
	 * Holder stored in each row view's tag so getView skips repeated findViewById calls.
	 */
	class ContactViewItem {

		ImageButton mAvatarButton;
		TextView mNameTextView;
		TextView mPositionView;
		TextView mCompanyTextView;
		CheckBox mCheckBox;
		ImageView mArrowImage;
	}
}
