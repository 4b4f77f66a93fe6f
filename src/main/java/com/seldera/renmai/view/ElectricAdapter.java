/*
 * Lists UserInfo entries as scan results, binding each recycled scan_pb_item row in one of two
 * layouts chosen by the entry's isUsing flag. A found user shows avatar, name, phone and a blue
 * "already found" status, and a user not found shows only the phone number with an orange "not
 * found" status. Avatars come from mUserAvatarMap when cached; otherwise a RunGetUserAvatar job is
 * posted to mHandlerDecode and mUsrAvatarLoader draws the result into the button whose tag equals
 * the avatar path.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldera.renmai.R;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.util.Function_Utility;

import java.util.ArrayList;
import java.util.List;

public class ElectricAdapter extends AbstractAdapter  {

	List<UserInfo> mUserInfos = new ArrayList<UserInfo>();
	String mTypeString = "";

	/**
	 * Calls no AbstractAdapter constructor with a list or activity, so no ListView or context is
	 * supplied here.
	 */
	public ElectricAdapter() {
		
	}
	
	/**
	 * Removes the list's selector drawable.
	 */
	public ElectricAdapter(ListView lv, Activity context) {
		super(lv, context);
		lv.setSelector(R.drawable.no);
	}

	public void setType(String type) {
		mTypeString = type;
	}

	/**
	 * Replaces all entries with infos and redraws.
	 */
	public void setContactInfos(List<UserInfo> infos) {
		this.mUserInfos.clear();
		this.mUserInfos.addAll(infos);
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

		// No null check: every entry must be a non-null UserInfo.
		UserInfo info = (UserInfo) getItem(position);

		ViewHolder item = null;
		// Builds a ViewHolder only for a new view; a recycled view reuses the holder from its tag.
		if (convertView == null) {
			item = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.scan_pb_item, null);
			item.mAvatarButton = (ImageButton) convertView
					.findViewById(R.id.contact_avatar);
			item.mNameTextView = (TextView) convertView
					.findViewById(R.id.contact_name);
			item.mSecTextView = (TextView) convertView
					.findViewById(R.id.scan_name);
			item.mUsing = (ImageView) convertView
					.findViewById(R.id.using);
			item.mCompanyTextView = (TextView) convertView
					.findViewById(R.id.contact_company);
			item.mButton = (Button) convertView.findViewById(R.id.pb_status_btn);
			item.mStatusText = (Button) convertView.findViewById(R.id.pb_status);
			item.mArrowImage = (ImageView) convertView.findViewById(R.id.arrow_img);
			convertView.setTag(item);
		} else {
			item = (ViewHolder) convertView.getTag();
		}
		
		// Stores the position under the R.id.pb_status_btn tag key, so a handler on the button can
		// recover which row it belongs to.
		item.mButton.setTag(R.id.pb_status_btn,position);

		// Both branches set visibility on the views they use, since a recycled row may come from
		// the other branch.
		if (info.isUsing) {
			item.mAvatarButton.setVisibility(View.VISIBLE);
			item.mCompanyTextView.setVisibility(View.VISIBLE);
			item.mUsing.setVisibility(View.GONE);
			item.mArrowImage.setVisibility(View.VISIBLE);
			item.mSecTextView.setVisibility(View.GONE);
			item.mButton.setVisibility(View.GONE);
			item.mStatusText.setVisibility(View.VISIBLE);
			int color = mContext.getResources().getColor(R.color.color_blue);
			item.mStatusText.setTextColor(color);

			item.mNameTextView.setText(info.getUserName());
			item.mStatusText.setText(R.string.already_find);
			item.mCompanyTextView.setText(info.phone);

			String link = info.getAvatar();
			String filename = Function_Utility.getAvatarNameFromLink(link);
			String filepath = Function_Utility.getUserAvatar(filename);
			// Unlike the contact list, the tag is the avatar path alone, which is also what
			// mUsrAvatarLoader searches for.
			item.mAvatarButton.setTag(filepath);
			Bitmap bmp = loadUserAvatar(filepath, link);
			if (bmp != null) {
				item.mAvatarButton.setImageBitmap(bmp);
			}
			else
			{
				Bitmap defaultBmp = Function_Utility.getUmaiSys(R.drawable.default_avatar);
				item.mAvatarButton.setImageBitmap(defaultBmp);
			}
		} else {
	
			item.mArrowImage.setVisibility(View.VISIBLE);
			item.mButton.setVisibility(View.GONE);
			item.mUsing.setVisibility(View.GONE);
			item.mStatusText.setVisibility(View.VISIBLE);
			item.mAvatarButton.setVisibility(View.GONE);
			item.mCompanyTextView.setVisibility(View.GONE);
			// With no user details, the phone number takes the name slot.
			item.mNameTextView.setText(info.phone);
			int color = mContext.getResources().getColor(R.color.color_orange);
			item.mStatusText.setTextColor(color);

			item.mStatusText.setText(R.string.not_find);

		}

		return convertView;
	}

	/**
	 * Draws a decoded bitmap only if a button tagged with that path is still attached to the list.
	 */
	ImgLoader mUsrAvatarLoader = new ImgLoader() {
		@Override
		public void setImage(String filepath, Bitmap bmp) {
			ImageButton icv = (ImageButton) mListview
					.findViewWithTag(filepath);
			if (icv != null) {
				icv.setImageBitmap(bmp);
			}
		}
	};

	/**
	 * Returns the cached bitmap, or null after queuing a decode job, flagged true when the file is
	 * already on disk; the lookup and the post happen under the map's lock.
	 */
	private Bitmap loadUserAvatar(String filepath, String link) {
		Bitmap bm = null;

		if (Function_Utility.isFileExists(filepath)) {
			synchronized (mUserAvatarMap) {
				bm = mUserAvatarMap.get(filepath);
				if (bm != null)
					return bm;
		
			
				RunGetUserAvatar obj = new RunGetUserAvatar(filepath, link,
						true, mUsrAvatarLoader);
			
				mHandlerDecode.post(obj);
			}
		} else {
			
		
			RunGetUserAvatar obj = new RunGetUserAvatar(filepath, link, false,
					mUsrAvatarLoader);
			
			mHandlerDecode.post(obj);
		}

		return bm;
	}
	
	/**
	 * Sets the request flag on the entry for uid and redraws; an unknown uid changes nothing.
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
	 * Linear scan by user id, returning the first match's position or -1.
	 */
	public int getIndexByUID(long userid) {
		for (int i = 0; i < this.getCount(); i++) {
			if (this.mUserInfos.get(i).getUserid() == userid)
				return i;
		}
		return -1;
	}

	class ViewHolder {
		ImageButton mAvatarButton;
		TextView mNameTextView;
		TextView mCompanyTextView;
		TextView mSecTextView;
		ImageView mUsing;
		Button mButton;
		Button mStatusText;
		ImageView mArrowImage;
	}

}
