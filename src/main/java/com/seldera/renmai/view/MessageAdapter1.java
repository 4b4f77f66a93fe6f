/*
 * Supplies the rows of a chat-history list, building each row from a UserMessage with one of two
 * layouts depending on whether the current user sent it. Messages are kept in mUserMessages in
 * display order. Callers prepend older batches with addEarlyMsgs and append newer ones with
 * addLaterMsgs or setUserMessages, and each of these refreshes the list. getView works out an
 * avatar path and link, then asks loadUserAvatar for a cached bitmap or queues a decode job on
 * mHandlerDecode, whose result mUsrAvatarLoader places into whichever ImageView still carries the
 * tag. Peer ids 0 and 1 mark system and exchange notices, which get clickable link spans, an
 * optional postscript and action buttons handled by the hosting Activity.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldera.renmai.IndirectFriendActivity;
import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.RenMaiCardActivity;
import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.UserDataManager;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.data.UserMessage;
import com.seldera.renmai.util.Function_Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MessageAdapter1 extends AbstractAdapter {

	List<UserMessage> mUserMessages = new ArrayList<UserMessage>();
	boolean mGroupTag = false;

	public MessageAdapter1(ListView lv, Activity context) {
		super(lv, context);
	}

	public void setUserMessages(List<UserMessage> msglist) {
		// Appends to what is already held rather than replacing it, so two calls show both lists
		// back to back.
		this.mUserMessages.addAll(msglist);
		this.notifyDataSetChanged();
	}

	public void addEarlyMsgs(Collection<UserMessage> messages) {
		// Inserting at index 0 puts the whole batch, in its own order, ahead of the existing
		// messages.
		this.mUserMessages.addAll(0, messages);
		this.notifyDataSetChanged();
	}

	public void addLaterMsgs(Collection<UserMessage> msgs) {
		this.mUserMessages.addAll(msgs);
		this.notifyDataSetChanged();
	}

	public void addTempMessage(UserMessage msg) {
		// Unlike the other add methods this does not refresh the list; the row only appears once
		// something calls notifyDataSetChanged.
		this.mUserMessages.add(msg);
	}

	public long getlastTs() {
		// Yields 0 for an empty list, otherwise the create time of the last (bottom) message.
		return getCount() > 0 ? mUserMessages.get(getCount() - 1).getCreateTime() : 0;
	}

	public void setGroupTag(boolean isgroup) {
		this.mGroupTag = isgroup;
	}

	public void updateTempMessage() {

	}

	class ViewHolder {
		TextView nameView;
		TextView msgTextView;
		TextView timeStampTextView;
		ImageView avatarView;
	}

	/**
	 * Fetched once when the adapter is built; used to look up a received message's avatar and to
	 * tell whether a SYS_REC link points at an existing friend.
	 */
	UserDataManager mContactManager = RenMaiDataEngine.getRenMaiDataEngine().getContactDataManager();

	@Override
	public int getViewTypeCount() {
		// Must agree with getItemViewType: type 0 is a sent message and type 1 a received one, so
		// ListView only hands back a recycled row of the same layout.
		return 2;
	}

	AbstractAdapter.ImgLoader mUsrAvatarLoader = new AbstractAdapter.ImgLoader() {

		@Override
		public void setImage(String filePath, Bitmap bmp) {
			// The target view is looked up by tag at delivery time; if no view in the list carries
			// that tag any more, nothing is drawn.
			ImageView icv = (ImageView) mListview.findViewWithTag(filePath);
			if (icv != null && !bmp.isRecycled()) {
				icv.setImageBitmap(bmp);
			}
		}

	};

	@Override
	public int getItemViewType(int position) {
		UserMessage message = (UserMessage) getItem(position);
		return message.isSender() ? 0 : 1;
	}

	@Override
	public int getCount() {
		return mUserMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return mUserMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns a decoded bitmap only when the file exists and is already in mUserAvatarMap.
	 * Otherwise it posts a RunGetUserAvatar (flagged with whether the file exists) to
	 * mHandlerDecode and returns null, so the caller shows a placeholder until mUsrAvatarLoader
	 * delivers the image.
	 */
	private Bitmap loadUserAvatar(String filepath, String link, int pos) {

		if (Function_Utility.isFileExists(filepath)) {
			synchronized (mUserAvatarMap) {
				Bitmap bmp = mUserAvatarMap.get(filepath);
				if (bmp != null) {
					return bmp;
				}
				RunGetUserAvatar runGetUserAvatar = new RunGetUserAvatar(filepath, link, true, mUsrAvatarLoader);
				runGetUserAvatar.setPosition(pos);
				mHandlerDecode.post(runGetUserAvatar);
			}
		} else {
			RunGetUserAvatar runGetUserAvatar = new RunGetUserAvatar(filepath, link, false, mUsrAvatarLoader);
			runGetUserAvatar.setPosition(pos);
			mHandlerDecode.post(runGetUserAvatar);
		}
		return null;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final UserMessage message = (UserMessage) getItem(position);
		if (message == null) {
			return null;
		}

		final int viewtype = getItemViewType(position);
		ViewHolder holder;
		// A null convertView means nothing to reuse; a non-null one already has a matching layout
		// and a ViewHolder in its tag.
		if (convertView == null) {
			holder = new ViewHolder();

			if (viewtype == 0) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.history_self, null);
				convertView.setBackgroundResource(R.drawable.ic_chat_self);
			} else if (viewtype == 1) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.history_peer, null);
				convertView.setBackgroundResource(R.drawable.ic_chat_peer);
			}

			holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
			holder.nameView = (TextView) convertView.findViewById(R.id.msg_author);
			holder.msgTextView = (TextView) convertView.findViewById(R.id.msg_content);
			holder.timeStampTextView = (TextView) convertView.findViewById(R.id.msg_time);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Received messages without their own avatar link fall back to the avatar stored for that
		// contact.
		String link = message.getPeerAvatar();
		final long peerid = message.getPeerID();
		if (link == null && !message.isSender()) {
			UserInfo info = mContactManager.getFriendInfo(peerid);
			if (info != null) {
				link = info.getAvatar();
			}
		}

		// Sent messages always use the user's own avatar, stored under "<userid>_<ts>", e.g. user
		// 42 with timestamp 1700 gives the name "42_1700".
		String filepath = Function_Utility.getUserAvatar(Function_Utility.getAvatarNameFromLink(link));
		if (message.isSender()) {
			link = RenMaiApplicataion.getAvatarLink();
			long ts = RenMaiApplicataion.getAvatarTs();
			filepath = Function_Utility.getUserAvatar(RenMaiApplicataion.getUserid() + "_" + ts);
		}

		// Adding the position makes the tag differ between rows showing the same avatar file; the
		// click listener is cleared so a recycled row doesn't keep a previous peer's handler.
		holder.avatarView.setTag(filepath + position);
		holder.avatarView.setOnClickListener(null);

		Bitmap bmp = loadUserAvatar(filepath, link, position);
		if (bmp != null && !bmp.isRecycled()) {
			holder.avatarView.setImageBitmap(bmp);
		} else {
			// Placeholder while the avatar loads: peer 0 gets the system icon, peer 1 the exchange
			// icon, anyone else the default avatar.
			if (peerid == 0) {
				bmp = Function_Utility.getUmaiSys(R.drawable.umai_sec);
			} else if (peerid == 1) {
				bmp = Function_Utility.getUmaiSys(R.drawable.umai_exchange);
			} else {
				bmp = Function_Utility.getUmaiSys(R.drawable.default_avatar);
			}
			holder.avatarView.setImageBitmap(bmp);
		}

		// Only received messages from a real peer open that peer's card when the avatar is tapped.
		if (peerid != 0 && peerid != 1 && !message.isSender()) {
			holder.avatarView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					checkUserBrief(message, "" + peerid, UserMessage.REQ_REC);
				}
			});
		}

		String tString = Function_Utility._getDateTime(message.getCreateTime());
		holder.timeStampTextView.setText(tString);

		final View syspsView = convertView.findViewById(R.id.sys_ps);
		// Hidden first so a recycled row never keeps an earlier notice's postscript.
		syspsView.setVisibility(View.GONE);

		String msgcontent = message.getMessage();
		TextView noteTextView = null;

		if (peerid == 0 || peerid == 1) {

			SpannableString ss = setSystemInfo(message);

			if (message.getPeerID() == 0) {
				holder.nameView.setText(com.seldera.renmai.R.string.system_notify);
			} else {
				holder.nameView.setText(com.seldera.renmai.R.string.exchange_notify);
			}

			noteTextView = holder.msgTextView;
			noteTextView.setText(ss);
			// Without LinkMovementMethod the ClickableSpans set by setSystemInfo would not receive
			// taps.
			noteTextView.setMovementMethod(LinkMovementMethod.getInstance());

			final String psString = message.getPsString();

			if (psString != null) {
				syspsView.setVisibility(View.VISIBLE);
				TextView psTextView = (TextView) syspsView.findViewById(R.id.ps_text);
				psTextView.setText(psString);
			}
		} else {

			if (message.isSender()) {
				holder.nameView.setText(mContext.getString(R.string.me));
			} else {
				holder.nameView.setText(message.getpeerNick());
			}

			holder.msgTextView.setText(msgcontent);
		}

		final View sysbtnView = convertView.findViewById(R.id.layout_sys_button);
		final Button leftButton = (Button) sysbtnView.findViewById(R.id.sys_left_btn);
		final Button rightButton = (Button) sysbtnView.findViewById(R.id.sys_right_btn);

		if (peerid == 0 || peerid == 1) {

			sysbtnView.setVisibility(View.VISIBLE);
			// recycled rows may have had the buttons hidden
			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);

			String type = message.getMsgType();

			// The left button label depends on the notice type; SYS_REC hides both buttons, the
			// SYS_REG types hide only the right one, and any other type hides the whole bar.
			if (UserMessage.REQ_EXCHANGE.equals(type)) {
				leftButton.setText(R.string.agree_exchange);
			} else if (UserMessage.REQ_REC.equals(type)) {
				leftButton.setText(R.string.agree_rec);
			} else if (UserMessage.RECOMMAND.equals(type)) {
				leftButton.setText(R.string.agree_exchange);
			} else if (UserMessage.SYS_REC.equals(type)) {
				leftButton.setVisibility(View.GONE);
				rightButton.setVisibility(View.GONE);
			} else if (UserMessage.SYS_REG_SUC.equals(type)) {
				leftButton.setText(R.string.send_card);
				rightButton.setVisibility(View.GONE);
			} else if (UserMessage.SYS_REG_SUC2.equals(type)) {
				leftButton.setText(R.string.check_pb_note);
				rightButton.setVisibility(View.GONE);
			} else {
				sysbtnView.setVisibility(View.GONE);
			}

			rightButton.setText(R.string.ignore);
			leftButton.setTag(com.seldera.renmai.R.id.sys_left_btn, position);
			// Each button is tagged with the row position under its own id and sent to the hosting
			// Activity, which must implement View.OnClickListener or this cast fails.
			leftButton.setOnClickListener((View.OnClickListener) mContext);
			rightButton.setTag(com.seldera.renmai.R.id.sys_right_btn, position);
			rightButton.setOnClickListener((View.OnClickListener) mContext);
		} else {
			sysbtnView.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * parseSystemMsg returns the full text and fills mTextMap/mLinkMap with segments keyed 0..n-1
	 * whose texts join up to that string. Offsets are running sums of segment lengths: segments
	 * "abc" (linked) and "de" give a span on 0..3, and the next segment starts at 5.
	 */
	private SpannableString setSystemInfo(UserMessage item) {
		SpannableString ss = new SpannableString(item.parseSystemMsg());

		int segement = item.mTextMap.size();
		int pos = 0;

		for (int i = 0; i < segement; i++) {
			String text = item.mTextMap.get(i);
			String linkString = item.mLinkMap.get(i);
			if (linkString != null) {
				ss.setSpan(new LinkClickSpan(i, item), pos, pos + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			pos += text.length();
		}
		return ss;
	}

	class LinkClickSpan extends ClickableSpan {

		int mLinkSeq;
		UserMessage mItem;

		public LinkClickSpan(int linkSeq, UserMessage item) {
			this.mLinkSeq = linkSeq;
			this.mItem = item;
		}

		public void onClick(View widget) {
			String link = mItem.mLinkMap.get(mLinkSeq);
			String userPrefix = "uid://";

			if (link.startsWith(userPrefix)) {
				String idString = link.substring(userPrefix.length());
				String type = mItem.getMsgType();

				if (UserMessage.REQ_EXCHANGE.equals(type) || UserMessage.REQEX_RSP.equals(type) || UserMessage.REQ_REC.equals(type) || UserMessage.REQREC_RSP.equals(type)
						|| UserMessage.RECOMMAND.equals(type)) {
					checkUserBrief(mItem, idString, type);
				} else if (UserMessage.SYS_REC.equals(type)) {
					// A non-numeric id after the prefix makes Integer.parseInt throw
					// NumberFormatException.
					UserInfo info = mContactManager.getFriendInfo(Integer.parseInt(idString));
					if (info == null) {
						addToMy(idString);
					} else {
						isFriend(idString);
					}

				}

			}
		}

	}

	/**
	 * Opens the indirect-friend screen in "scan_rsl" mode with a UserInfo that carries only the
	 * user id.
	 */
	public void addToMy(String id) {
		Intent intent = new Intent(mContext, IndirectFriendActivity.class);
		intent.putExtra("type", "scan_rsl");
		UserInfo info = new UserInfo();
		info.user_id = Integer.parseInt(id);
		intent.putExtra("userinfo", info);
		mContext.startActivity(intent);
	}

	public void isFriend(String id) {
		Intent intent = new Intent(mContext, RenMaiCardActivity.class);
		intent.putExtra("type", UserMessage.REQ_REC);
		intent.putExtra("uid", id);
		mContext.startActivity(intent);
	}

	/**
	 * Passes the message itself along with the id and type so the card screen can act on that
	 * particular notice.
	 */
	public void checkUserBrief(UserMessage msgitem, String idString, String type) {
		Intent intent = new Intent(mContext, RenMaiCardActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("uid", idString);
		intent.putExtra("msgitem", msgitem);
		mContext.startActivity(intent);
	}

	/**
	 * Linear scan returning the first message with this id, or null when none matches.
	 */
	public UserMessage getMessageById(long msgid) {
		for (UserMessage message : mUserMessages) {
			if (message.getMessgeID() == msgid) {
				return message;
			}
		}
		return null;
	}

	/**
	 * Matches by id, so a different instance with the same id still removes the held one; the list
	 * is refreshed only when something was removed.
	 */
	public void removeMessage(UserMessage msg) {
		UserMessage message = getMessageById(msg.getMessgeID());
		if (message != null) {
			mUserMessages.remove(message);
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Returns the adapter's live list, not a copy, so changes made through it bypass
	 * notifyDataSetChanged.
	 */
	public Collection<UserMessage> getAllMsgs() {
		return this.mUserMessages;
	}

}
