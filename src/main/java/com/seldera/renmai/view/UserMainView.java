/*
 * Builds the main screen: four bottom tabs (messages, contacts, extend, profile) and one content
 * view per tab. A map pairs each tab view with an index from 0 to 3, and a second map holds the
 * content views created so far. The message and contact views are created in initialUI, while the
 * extend and profile views are created the first time their tab is focused. Menu, context-menu and
 * configuration callbacks go to whichever tab is selected. On construction the profile tab is
 * focused, and the card editor opens when required profile fields are blank.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.RenmaiSettingActivity;
import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.UserInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UserMainView extends AbstractView {

	View mMessageBg;
	View mContactBg;
	View mExtendBg;
	View mProfileBg;
	
	StartGuideView mGuideView;
	AbstractView mMessageView;
	AbstractView mContactView;
	AbstractView mExtendView;
	AbstractView mProfileView;
	
	/**
	 * Tab view to tab index; getTabView scans it in reverse, from an index back to its view.
	 */
	private Map<View, Integer> mBottomSKMap = new HashMap<View, Integer>();
	/**
	 * Tab index to content view, filled in as views are created; onFinish reaches only the views
	 * stored here.
	 */
	private Map<Integer, AbstractView> mAbstractViewMap = new HashMap<Integer, AbstractView>();
	int mClickTime = 0;
	boolean mbShow = false;
	
	static final int RENMAI_SETTING = 0x7D1;
	RenMaiDataEngine mDataEngine;
	/**
	 * Constructor
	 * @param context
	 */
	public UserMainView(Activity context) {
		super(context);
		mContentView = findViewById(R.id.main_view);
		// Starts on tab 3, the profile tab.
		mSelect = 3;
		
		mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();
		initialUI();
		/*
		 * set the selected focus & show the relate view;
		 */
		setNewFocus(mSelect);
		// 如果必填资料为空，点亮名片tab，并根据是否是第一次登录弹出编辑界面
		UserInfo info = RenMaiApplicataion.getUserInfo();
		// A profile counts as incomplete when name, mobile, company, position or address is blank
		// after trimming.
		boolean isEmpty = isNecessaryFieldEmpty(info.u_name, 
				info.u_mobile, info.u_company, info.u_position, info.u_address);
		boolean firstlogin = RenMaiApplicataion.getLoginTime()==1;
		boolean isExited = RenMaiApplicataion.getExitStatus();
		// The editor opens only for an incomplete profile, when the exit status is false and this
		// is not the first login. setNewFocus(3) above has already created mProfileView, so the
		// cast has an object to work on.
		if (isEmpty&&(!isExited)) {
			if (!firstlogin) {
				((RenmaiMineView)mProfileView).editMyCard();
			}
		}
		// The exit status is cleared once it has been checked, so the next construction reads
		// false unless it is saved again.
		RenMaiApplicataion.saveExitStatus(false);
		
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (View.VISIBLE == visibility) {
			// The static mbShowHint flag lets the start guide appear at most once per process, and
			// only after the first login following registration.
			if (!RenMaiApplicataion.mbShowHint) {
				if (RenMaiApplicataion.isFirstRegLogin()) {
					RenMaiApplicataion.mbShowHint = true;
					mGuideView.setVisibility(View.VISIBLE);
				} else {
					mGuideView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	public void initialUI() {
		mGuideView = new StartGuideView(mContext);
		mMessageBg = mContentView.findViewById(R.id.bottom_message);
		mContactBg = mContentView.findViewById(R.id.bottom_contact);
		
		mExtendBg = mContentView.findViewById(R.id.bottom_expand);
		mProfileBg = mContentView.findViewById(R.id.bottom_mine);

		mMessageBg.setSelected(false);
		mContactBg.setSelected(false);
		mExtendBg.setSelected(false);
		mProfileBg.setSelected(false);

		mMessageBg.setOnClickListener(onclick);
		mContactBg.setOnClickListener(onclick);
		mExtendBg.setOnClickListener(onclick);
		mProfileBg.setOnClickListener(onclick);

		mBottomSKMap.put(mMessageBg, 0);
		mBottomSKMap.put(mContactBg, 1);
		mBottomSKMap.put(mExtendBg, 2);
		mBottomSKMap.put(mProfileBg, 3);

		// Only the profile container starts visible, matching the initial selection of tab 3.
		findViewById(R.id.renmai_msg).setVisibility(View.INVISIBLE);
		findViewById(R.id.renmai_contact).setVisibility(View.INVISIBLE);
		findViewById(R.id.extend_main).setVisibility(View.INVISIBLE);
		findViewById(R.id.renmai_mine).setVisibility(View.VISIBLE);
		
		mMessageView = new RenmaiMessageView(mContext); 
		mAbstractViewMap.put(0, mMessageView);
		mContactView = new RenmaiContactView(mContext);
		mAbstractViewMap.put(1, mContactView);
	}

	@Override
	public void onResume() {
		if (null != mProfileView)
			mProfileView.onResume();
		
		if (null != mExtendView)
			mExtendView.onResume();
	}

	@Override
	public void onFinish() {
		Iterator<Integer> iterator = mAbstractViewMap.keySet().iterator();
		while (iterator.hasNext()) {
			int i = iterator.next().intValue();
			mAbstractViewMap.get(i).onFinish();
		}
		
	}
	
	/**
	 * Returns the tab registered under isel, or null if no tab has that index.
	 */
	View getTabView(int isel) {
		Iterator<View> it = mBottomSKMap.keySet().iterator();
		while (it.hasNext()) {
			View tab = it.next();
			if (mBottomSKMap.get(tab) == isel)
				return tab;
		}
		return null;
	}

	View.OnClickListener onclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Integer sel = mBottomSKMap.get(v);
			if (sel == null)
				return;

			// Re-clicking the current tab does nothing; otherwise the old tab and its view are
			// hidden before the new one is selected and shown.
			if (mSelect != sel) {
				deFocusOldView(mSelect); // 上一张卡片不可用
				mSelect = sel;
				setNewFocus(mSelect); // 当前点击的卡片状态为选中状态
			}
		}
	};
	
	protected void deFocusOldView(int iSel) {
		getTabView(iSel).setSelected(false);
		
		AbstractView view = mAbstractViewMap.get(iSel);
		if (null != view) {
			view.setVisibility(View.INVISIBLE);
		}
	}
	
	protected void setNewFocus(int iSel) {
		getTabView(iSel).setSelected(true);
		AbstractView view = mAbstractViewMap.get(iSel);
		// A missing view is created on first focus and cached both in its own field and in the
		// map, so later switches reuse the same instance.
		if (null == view) {
			switch (iSel) {
			case 0:{
				if (mMessageView == null)
					mMessageView = new RenmaiMessageView(mContext);
				view = mMessageView;
			}
				break;
			case 1:{
				if (mContactView == null) {
					mContactView = new RenmaiContactView(mContext);
				}
				view = mContactView;
			}
				break;
			case 2: {
				if (mExtendView == null) {
					mExtendView = new RenmaiExtendMainView(mContext);
				}
				view = mExtendView;
			}
				break;
			case 3:{
				if (mProfileView == null) {
					mProfileView = new RenmaiMineView(mContext);
				}
				view = mProfileView;
			}
				break;
			default :
				break;
			}
			mAbstractViewMap.put(iSel, view);
		}
		
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		mAbstractViewMap.get(mSelect).onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onOptionsItemSelected(MenuItem item) {
		// The settings item opens the settings screen and is still passed on to the current tab's
		// view.
		if (item.getItemId() == RENMAI_SETTING)
			showSetting();
		mAbstractViewMap.get(mSelect).onOptionsItemSelected(item);
	}

	private void showSetting() {
		Intent intent = new Intent(mContext, RenmaiSettingActivity.class);
		mContext.startActivity(intent);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		mAbstractViewMap.get(mSelect).onCreateContextMenu(menu, v, menuInfo);
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		mAbstractViewMap.get(mSelect).onConfigurationChanged(newConfig);
	}
	@Override
	public void onContextItemSelected(MenuItem item) {
		mAbstractViewMap.get(mSelect).onContextItemSelected(item);
		super.onContextItemSelected(item);
	}

	
	String getTrimValue(String src) {
		return src == null ? "" : src.replaceAll("(^[ |　]*|[ |　]*$)", "");
	}
	
	public boolean isNecessaryFieldEmpty(String name, String mobile,
			String company, String position, String address) {
		
		name = getTrimValue(name);
		mobile = getTrimValue(mobile);
		company = getTrimValue(company);
		position = getTrimValue(position);
		address = getTrimValue(address);
		
		// Any single blank field is enough to return true.
		if (name.length() == 0 || mobile.length() == 0 || company.length() == 0
				|| position.length() == 0 || address.length() == 0 )
			return true;
		return false;
	}
	
}
