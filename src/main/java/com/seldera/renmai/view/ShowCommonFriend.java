/*
 * Controls the common-friends panel inside an activity layout. It covers the loading strip above
 * the list, the scrolling list itself, and clicks on list rows. The strip starts with a spinner
 * and loading text, and resetDividerView replaces both once a count is known. Row clicks read a
 * position from the view's tag, fetch that item from the list adapter, and start one of three
 * activities with the item in the intent. The recommend flag set by setRecommend decides whether
 * rows show their button and what a plain row click opens.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldera.renmai.IndirectFriendActivity;
import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiCardActivity;
import com.seldera.renmai.SendReqMsgActivity;
import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.data.UserInfoExtend;
import com.seldera.renmai.data.UserMessage;

public class ShowCommonFriend implements View.OnClickListener {

	/**
	 * Created on the thread that constructs this object, so posted runnables run later on that
	 * thread, normally the UI thread.
	 */
	Handler viewHandler = new Handler();
	View mDivider;
	ProgressBar mProgressBar;
	TextView mTextView;
	
	LinearLayoutForScroll mLayoutForScroll;
	View mContentView;
	RenMaiDataEngine mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();
	UserInfo mUserInfo;
	boolean mbRecommand = false;
	Activity mParentActivity;
	
	/**
	 * Constructor
	 * @param parent
	 * @param layoutID
	 */
	public ShowCommonFriend(Activity parent, int layoutID) {
		mParentActivity = parent;
		mContentView = parent.findViewById(layoutID);
		initialUI();
	}
	
	private void initialUI() {
		mDivider = mContentView.findViewById(R.id.loading_common);
		// Converts 35 density-independent pixels to real pixels; at density 2.0 the strip is 70 px
		// tall.
		int divH = (int)(35*mParentActivity.getResources().getDisplayMetrics().density);
		mDivider.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, divH));
		mDivider.setBackgroundResource(R.drawable.black_divider);
		
		mProgressBar = (ProgressBar)mDivider.findViewById(R.id.load_progress);
		mProgressBar.setVisibility(View.VISIBLE);
		
		mTextView = (TextView)mDivider.findViewById(R.id.load_text);
		mTextView.setText(R.string.loading_common_friends);
		
		mLayoutForScroll = (LinearLayoutForScroll)mContentView.findViewById(R.id.common_friend_list);
	}
	
	public void setUserInfo(UserInfo info) {
		mUserInfo = info;
	}
	
	public void setFriendLayoutAdapter(LLScrollAdapter<?> adapter) {
		// Row buttons are hidden in recommend mode, so setRecommend has to be called before the
		// adapter is set for the flag to apply here.
		adapter.showButton(!mbRecommand);
		mLayoutForScroll.setAdapter(adapter);
	}
	
	public void showCommonFriend(boolean bShow) {
		mContentView.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Posted rather than applied directly, so it can be called from any thread; setDividerText and
	 * showProgressBar change views immediately and are not posted.
	 */
	public void showDivider(final boolean bShow) {
		viewHandler.post(new Runnable() {
			@Override
			public void run() {
				mDivider.setVisibility(bShow ? View.VISIBLE : View.GONE);
			}
		});
	}
	
	public void setDividerText(int resid) {
		mTextView.setText(resid);
	}
	
	public void showProgressBar(boolean bShow) {
		mProgressBar.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}
	
	public void setRecommend(boolean brec) {
		mbRecommand = brec;
	}
	
	/**
	 * A positive count picks the text by type (0 for common friends, 1 for link info) and any
	 * other type leaves the current text. A count of zero or less shows the no-common-friend text,
	 * and the spinner is hidden in both cases.
	 */
	public void resetDividerView(final int common_count, 
			final int type) {
		viewHandler.post(new Runnable() {
			@Override
			public void run() {
				showProgressBar(false);
				if (common_count > 0) {
					if (type == 0)
						setDividerText(R.string.common_friends);
					else if (type == 1)
						setDividerText(R.string.link_infos);
				} else {
					setDividerText(R.string.no_common_friend);
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		// Each clickable view stores its list position as an Integer tag under a key equal to its
		// own id, and the item's class depends on which view was clicked.
		int id = v.getId();
		if (id == R.id.rec_user) {
			// recommend
			int pos = (Integer)v.getTag(id);
			UserInfo info = (UserInfo)mLayoutForScroll.getAdapter().getItem(pos);
			requsetRecommandTo(info);
		}
		else if (R.id.common_item_id == id) {
			int pos = (Integer)v.getTag(id);
			UserInfo info = (UserInfo)mLayoutForScroll.getAdapter().getItem(pos);
			
			// In recommend mode a row click opens the person's card; otherwise it sends a
			// recommendation just like the button does.
			if (mbRecommand)
				showCardView(info);
			else
				requsetRecommandTo(info);
		}
		else if (R.id.friend_sec == id) {
			int pos = (Integer)v.getTag(id);
			// These rows hold UserInfoExtend items: the second-level view opens the card of the
			// first linked user, and the third-level view opens the indirect-friend screen for the
			// second.
			UserInfoExtend info = (UserInfoExtend)mLayoutForScroll.getAdapter().getItem(pos);
			showCardView(info.getFirstInfo());
		}
		else if (R.id.friend_third == id) {
			int pos = (Integer)v.getTag(id);
			UserInfoExtend info = (UserInfoExtend)mLayoutForScroll.getAdapter().getItem(pos);
			showIndirect(info.getSecondInfo());
		}
	}
	
	/**
	 * setUserInfo must have been called first, because the user being recommended to and their id
	 * are read from mUserInfo.
	 */
	private void requsetRecommandTo(UserInfo info) {
		Intent intent = new Intent(mParentActivity, SendReqMsgActivity.class);
		intent.putExtra("req_type", UserMessage.REQ_REC);
		intent.putExtra("userinfo", info);
		intent.putExtra("rec_info", mUserInfo);
		intent.putExtra("rec_uid", mUserInfo.getUserid());
		mParentActivity.startActivity(intent);
	}
	private void showIndirect(UserInfo info) {
		Intent intent = new Intent(mParentActivity, IndirectFriendActivity.class);
		intent.putExtra("type", "scan_rsl");
		intent.putExtra("userinfo", info);
		mParentActivity.startActivity(intent);
	}
	private void showCardView(UserInfo info) {
		Intent intent = new Intent(mParentActivity, RenMaiCardActivity.class);
    	intent.putExtra("type", UserMessage.REQ_REC);
    	// The id is passed as a String, for example 42 becomes "42".
    	intent.putExtra("uid", ""+info.getUserid());
		mParentActivity.startActivity(intent);
	}
	
}
