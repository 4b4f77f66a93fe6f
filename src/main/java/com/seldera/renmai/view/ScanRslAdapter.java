/*
 * Binds scan results, a list of UserInfo entries, to rows of a ListView. Each row is filled
 * according to the contact's isUsing flag and the type string set by setType ("scanpb" or
 * "scanweibo"). setContactInfos replaces the backing list and refreshes it; getView then recycles
 * rows through ViewHolder and fills them. Avatars come from the mUserAvatarMap cache inherited
 * from AbstractAdapter, or a task is posted to mHandlerDecode whose callback finds the row's
 * ImageButton by its file-path tag. The lookup and update methods find contacts by user id with a
 * linear scan.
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

public class ScanRslAdapter extends AbstractAdapter {

	/**
	 * Backing list owned by the adapter; setContactInfos copies entries into it, so later
	 * additions or removals in the caller's list do not change the rows.
	 */
	List<UserInfo> mUserInfos = new ArrayList<UserInfo>();
	/**
	 * Selects how rows are filled: "scanpb" or "scanweibo". Any other value, including the default
	 * empty string, skips the type-specific text and button setup.
	 */
	String mTypeString = "";


	public ScanRslAdapter() {
	}

	/**
	 * Replacing the list selector with R.drawable.no makes tapping a row draw that drawable
	 * instead of the default highlight.
	 */
	public ScanRslAdapter(ListView listview, Activity context) {
		super(listview, context);
		listview.setSelector(R.drawable.no);
	}

	public void setType(String typeString) {
		mTypeString = typeString;
	}

	/**
	 * Clears and then copies, so the adapter keeps its own list. notifyDataSetChanged then makes
	 * the ListView rebind every visible row.
	 */
	public void setContactInfos(List<UserInfo> usrInfos) {
		mUserInfos.clear();
		mUserInfos.addAll(usrInfos);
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
		// The id is just the position, so ids shift whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so each branch below must set every view it relies on; otherwise
		// values left from an earlier contact remain.
		final UserInfo contact = (UserInfo) getItem(position);
		final ViewHolder viewHolder;

		// A new row is inflated and its child views are looked up once and kept in a ViewHolder
		// stored as the row's tag; a recycled row reuses that holder.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.scan_pb_item, null);

			viewHolder.mAvatarButton = (ImageButton) convertView.findViewById(R.id.contact_avatar);
			viewHolder.mNameTextView = (TextView) convertView.findViewById(R.id.contact_name);
			viewHolder.mSecTextView = (TextView) convertView.findViewById(R.id.scan_name);
			viewHolder.mUsing = (ImageView) convertView.findViewById(R.id.using);
			viewHolder.mCompanyTextView = (TextView) convertView.findViewById(R.id.contact_company);
			viewHolder.mButton = (Button) convertView.findViewById(R.id.pb_status_btn);
			viewHolder.mStatusText = (Button) convertView.findViewById(R.id.pb_status);
			viewHolder.mArrowImage = (ImageView) convertView.findViewById(R.id.arrow_img);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The position is stored on the button under a keyed tag, so the shared click listener can
		// tell which contact was tapped.
		viewHolder.mButton.setTag(R.id.pb_status_btn, position);

		// isUsing rows show the user name, a bracketed secondary name and an exchange status;
		// other rows show an invite button instead.
		if (contact.isUsing) {
			viewHolder.mUsing.setVisibility(View.VISIBLE);
			viewHolder.mArrowImage.setVisibility(View.VISIBLE);
			viewHolder.mSecTextView.setVisibility(View.VISIBLE);
			viewHolder.mButton.setVisibility(View.GONE);
			viewHolder.mStatusText.setVisibility(View.VISIBLE);
			viewHolder.mNameTextView.setText(contact.getUserName());
			if (mTypeString.equals("scanpb")) {
				viewHolder.mSecTextView.setText("(" + contact.getPbName() + ")");
			} else if (mTypeString.equals("scanweibo")) {
				viewHolder.mSecTextView.setText("(" + contact.getWeiboName() + ")");
			}
			viewHolder.mCompanyTextView.setText(contact.u_company);

			// Either flag counts as already exchanged: the hidden button is disabled and the
			// status turns blue. Otherwise the button is enabled and wired to the activity, and
			// the status is orange. u_oneway must not be null here.
			if (contact.isFriend || contact.u_oneway.equals("1")) {
				viewHolder.mButton.setText(R.string.alread_exchange);

				viewHolder.mButton.setEnabled(false);

				int color = mContext.getResources().getColor(R.color.color_blue);
				viewHolder.mStatusText.setTextColor(color);
				viewHolder.mStatusText.setText(R.string.alread_exchange);
			} else {
				viewHolder.mButton.setText(R.string.req_exchange);
				viewHolder.mButton.setEnabled(true);
				// The context must implement View.OnClickListener, or this cast throws
				// ClassCastException.
				viewHolder.mButton.setOnClickListener((View.OnClickListener) mContext);
				int color = mContext.getResources().getColor(R.color.color_orange);
				viewHolder.mStatusText.setTextColor(color);
				viewHolder.mStatusText.setText(R.string.not_exchange);
			}
		} else {
			viewHolder.mSecTextView.setVisibility(View.GONE);
			viewHolder.mStatusText.setVisibility(View.GONE);
			viewHolder.mUsing.setVisibility(View.GONE);
			viewHolder.mButton.setEnabled(true);
			// A phone-book scan shows the phone-book name and phone number. A weibo scan shows the
			// weibo name and clears the secondary and company text.
			if (mTypeString.equals("scanpb")) {
				viewHolder.mButton.setVisibility(View.VISIBLE);
				viewHolder.mButton.setText("");
				viewHolder.mButton.setBackgroundResource(R.drawable.ic_invite);
				viewHolder.mNameTextView.setText(contact.pbname);
				viewHolder.mCompanyTextView.setText(contact.phone);
				viewHolder.mButton.setOnClickListener((View.OnClickListener) mContext);
			} else if (mTypeString.equals("scanweibo")) {
				viewHolder.mButton.setVisibility(View.VISIBLE);
				viewHolder.mButton.setText("");
				viewHolder.mButton.setBackgroundResource(R.drawable.ic_invite);
				viewHolder.mNameTextView.setText(contact.getWeiboName());
				viewHolder.mSecTextView.setText(null);
				viewHolder.mCompanyTextView.setText(null);
				viewHolder.mButton.setOnClickListener((View.OnClickListener) mContext);
			}
		}

		String link = contact.getAvatar();
		String filename = Function_Utility.getAvatarNameFromLink(link);
		String filepath = Function_Utility.getUserAvatar(filename);

		// The tag ties this button to the avatar path, so an image decoded later is applied only
		// if the row still shows that path.
		viewHolder.mAvatarButton.setTag(filepath);
		Bitmap userAvatar = loadUserAvatar(filepath, link);
		// A null result means the bitmap is not cached yet; the default avatar fills the gap until
		// the loader callback replaces it.
		if (userAvatar != null) {
			viewHolder.mAvatarButton.setImageBitmap(userAvatar);
		} else {
			userAvatar = Function_Utility.getUmaiSys(R.drawable.default_avatar);
			viewHolder.mAvatarButton.setImageBitmap(userAvatar);
		}

		return convertView;
	}

	ImgLoader mUsrAvatarLoader = new ImgLoader() {
		public void setImage(String url, Bitmap b) {
			// findViewWithTag searches the ListView's current children. A null result means no
			// visible row is tagged with that path any more, and the bitmap is not applied.
			ImageButton imgBtn = (ImageButton) mListview.findViewWithTag(url);
			if (imgBtn != null) {
				imgBtn.setImageBitmap(b);
			}
		}
	};

	/**
	 * Returns a cached bitmap at once when the file exists and is in mUserAvatarMap. Otherwise it
	 * posts a RunGetUserAvatar to mHandlerDecode and returns null. The boolean passed tells the
	 * task whether the file is already on disk.
	 */
	private Bitmap loadUserAvatar(String filepath, String url) {
		if (Function_Utility.isFileExists(filepath))
		{
			synchronized (mUserAvatarMap) {
				Bitmap avatarBitmap = mUserAvatarMap.get(filepath);
				if (avatarBitmap == null) {// not cached yet, decode it in the background
					RunGetUserAvatar r = new RunGetUserAvatar(filepath, url, true, mUsrAvatarLoader);
					mHandlerDecode.post(r);
				} else {// 取得头像
					return avatarBitmap;
				}
			}
		} else {
			RunGetUserAvatar r = new RunGetUserAvatar(filepath, url, false, mUsrAvatarLoader);
			mHandlerDecode.post(r);
		}
		return null;
	}

	/**
	 * Marks the contact with the given user id as request-received and refreshes the list; an
	 * unknown id does nothing.
	 */
	public void setReqFlag(long userid) {
		int i = getIndexByUID(userid);
		if (i != -1) {
			UserInfo contact = mUserInfos.get(i);
			contact.setReqRec(true);
			mUserInfos.set(i, contact);
			notifyDataSetChanged();
		}
	}

	/**
	 * Linear scan returning the first index whose user id matches, or -1.
	 */
	public int getIndexByUID(long userid) {
		for (int i = 0; i < getCount(); i++) {
			if (mUserInfos.get(i).getUserid() == userid) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sets u_oneway to "1" for the first matching contact, which getView shows as already
	 * exchanged. No notifyDataSetChanged is called here, so the row changes only when next bound.
	 */
	public void updateAdded(long uid) {
		for (int i = 0; i < getCount(); i++) {
			if (mUserInfos.get(i).getUserid() == uid) {
				UserInfo contact = mUserInfos.get(i);
				contact.u_oneway = "1";
				mUserInfos.set(i, contact);
				break;
			}
		}
	}

	/**
	 * Clears both isFriend and u_oneway for the first matching contact, so on its next bind
	 * getView shows it as not exchanged with an enabled request button.
	 */
	public void updateDeleted(long uid) {
		for (int i = 0; i < getCount(); i++) {
			if (mUserInfos.get(i).getUserid() == uid) {
				UserInfo contact = mUserInfos.get(i);
				contact.isFriend = false;
				contact.u_oneway = "0";
				mUserInfos.set(i, contact);
				break;
			}
		}
	}

	/**
	 * Holds a row's child views so getView avoids repeated findViewById calls.
	 */
	class ViewHolder {
		ImageButton mAvatarButton;
		TextView mNameTextView;
		TextView mSecTextView;
		TextView mCompanyTextView;
		Button mButton;
		Button mStatusText;
		ImageView mUsing;
		ImageView mArrowImage;
	}
}
