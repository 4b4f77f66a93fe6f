/*
 * Lists UserInfo entries as card numbers, each row showing the entry's phone field with a status
 * button. The two isUsing branches differ only in color and text: blue "already found" versus
 * orange "not found". setContactInfos replaces the whole list and triggers a redraw, while
 * setReqFlag marks a single entry found by user id.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldera.renmai.R;
import com.seldera.renmai.data.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class ElectricCardAdapter extends AbstractAdapter  {

	List<UserInfo> mUserInfos = new ArrayList<UserInfo>();
	String mTypeString = "";

	/**
	 * Calls no AbstractAdapter constructor with a list or activity, so no ListView or context is
	 * supplied here.
	 */
	public ElectricCardAdapter() {
		
	}
	
	/**
	 * Removes the list's selector drawable.
	 */
	public ElectricCardAdapter(ListView lv, Activity context) {
		super(lv, context);
		lv.setSelector(R.drawable.no);
	}

	public void setType(String type) {
		mTypeString = type;
	}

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

	/**
	 * Uses the "list" layout; the holder is built once per new view and reused from the tag on
	 * recycled ones.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup Parent) {

		UserInfo info = (UserInfo) getItem(position);

		ViewHolder item = null;
		if (convertView == null) {
			item = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.list, null);
			item.mNameTextView = (TextView) convertView
					.findViewById(R.id.card_num);
			item.mStatusText = (Button) convertView.findViewById(R.id.card_status);
			item.mArrowImage = (ImageView) convertView.findViewById(R.id.arrow_img);
			convertView.setTag(item);
		} else {
			item = (ViewHolder) convertView.getTag();
		}

		// Arrow and status are made visible in both branches, and the color and text are reset on
		// each bind, so a recycled row never keeps the previous row's status.
		if (info.isUsing) {
			item.mArrowImage.setVisibility(View.VISIBLE);
			item.mStatusText.setVisibility(View.VISIBLE);
			item.mNameTextView.setText(info.phone);
			int color = mContext.getResources().getColor(R.color.color_blue);
			item.mStatusText.setTextColor(color);

			item.mStatusText.setText(R.string.already_find);
		} else {
	
			item.mArrowImage.setVisibility(View.VISIBLE);
			item.mStatusText.setVisibility(View.VISIBLE);
			item.mNameTextView.setText(info.phone);
			int color = mContext.getResources().getColor(R.color.color_orange);
			item.mStatusText.setTextColor(color);

			item.mStatusText.setText(R.string.not_find);

		}

		return convertView;
	}

	/**
	 * Sets the request flag on the entry for uid and redraws; an unknown uid (index -1) changes
	 * nothing.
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

	/**
	 * Caches the three child views looked up for each row.
	 */
	class ViewHolder {
		TextView mNameTextView;
		Button mStatusText;
		ImageView mArrowImage;
	}

}
