/*
 * Turns XML server responses about the user's own card, the friend list, password and privacy
 * changes into in-memory state, local database writes and listener callbacks. Each parse method
 * reads the stream with an XmlPullParser, collects fields or watches for a response element whose
 * result attribute is "ok", and only then applies its effect. mUserInfos is the in-memory friend
 * list shared by the parse, lookup and delete methods. A full sync or getLocalContacts replaces
 * it, while delta syncs and successful update or delete responses patch it. setContactDataListener
 * must be called before any full or delta sync or contact delete, because those paths call the
 * listener without a null check.
 */
package com.seldera.renmai.data;

import android.util.Xml;

import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.data.RenMaiDataOperator.ContactDataListener;
import com.seldera.renmai.data.RenMaiDataOperator.ResponseSendCard;
import com.seldera.renmai.data.RenMaiDataOperator.UserCardListener;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.StringUtils;
import com.seldera.renmai.util.UmsLog;
import com.seldera.renmai.util.Unicode2Pinyin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

public class UserDataManager {
	/**
	 * Card listeners keyed by the decimal string form of a user id, consulted after every profile
	 * update in handleUpdateUserInfo.
	 */
	Map<String, RenMaiDataOperator.UserCardListener> mCDLMap;
	UserDataBase mUserDataBase;
	/**
	 * Receives friend-list add, update and remove events; clearData sets it back to null.
	 */
	RenMaiDataOperator.ContactDataListener mContactDataListener;
	/**
	 * Receives the phone set built by parsePhoneList; it is null-checked before use.
	 */
	RenMaiDataOperator.ResponseSendCard mRspCard;
	/**
	 * In-memory friend list in server or database order; lookups scan it linearly through
	 * getUserIndex.
	 */
	private List<UserInfo> mUserInfos;
	public UserDataManager() {
		mCDLMap = new HashMap<String, RenMaiDataOperator.UserCardListener>();
		mUserInfos = new ArrayList<UserInfo>();
		RenMaiApplicataion.getUserid();
		mUserDataBase  = new UserDataBase();
	}

	/**
	 * Only one listener is kept per uid key. A later registration for the same key is ignored
	 * until removeUserCardListener is called. Lookup in handleUpdateUserInfo uses the user id
	 * string, so the key passed here must match that form.
	 */
	public void addUserCardListener(UserCardListener l, String uid) {
		if (!mCDLMap.containsKey(uid)) {
			mCDLMap.put(uid, l);
		}
	}

	public void removeUserCardListener(String uid) {
		mCDLMap.remove(uid);
	}

	public void setContactDataListener(ContactDataListener l) {
		mContactDataListener = l;
	}

	public void setResponseCard(ResponseSendCard rsp) {
		mRspCard = rsp;
	}

	/**
	 * Builds one UserInfo from a card_info element and stores it through handleUpdateUserInfo with
	 * avatarchange false. Each card_info start tag creates a fresh object seeded with the uid
	 * argument, so only the last card_info in the stream survives, and a uid element inside it
	 * overwrites that seed. Returns 1 whether or not a card was found; malformed XML or
	 * non-numeric numbers surface as exceptions.
	 */
	public synchronized int parseGetUserInfo(InputStream is, String uid)
			throws Exception {
		int eventType = 0;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, null);
		eventType = parser.getEventType();
		String key = null;
		UserInfo userInfo = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				key = parser.getName();
				if (key.equals("card_info")) {
					// Long.parseLong throws NumberFormatException if the uid argument is not a
					// decimal number.
					userInfo = new UserInfo(Long.parseLong(uid));
				} else if (key.equals("uid")) {
					userInfo.user_id = Long.parseLong(parser.nextText());
				} else if (key.equals("u_name")) {
					userInfo.u_name = parser.nextText();
				} else if (key.equals("u_mobile")) {
					userInfo.u_mobile = parser.nextText();
				} else if (key.equals("u_company")) {
					userInfo.u_company = parser.nextText();
				} else if (key.equals("u_position")) {
					userInfo.u_position = parser.nextText();
				} else if (key.equals("u_email")) {
					userInfo.u_email = parser.nextText();
				} else if (key.equals("u_address")) {
					userInfo.u_address = parser.nextText();
				} else if (key.equals("u_avatar")) {
					userInfo.u_avatar = parser.nextText();
				} else if (key.equals("u_fixline")) {
					userInfo.u_fixline = parser.nextText();
				} else if (key.equals("u_fax")) {
					userInfo.u_fax = parser.nextText();
				} else if (key.equals("u_qq")) {
					userInfo.u_qq = parser.nextText();
				} else if (key.equals("u_msn")) {
					userInfo.u_msn = parser.nextText();
				} else if (key.equals("u_weibo")) {
					userInfo.u_weibo = parser.nextText();
				} else if (key.equals("u_signature")) {
					userInfo.u_signature = parser.nextText();
				} else if (key.equals("u_web")) {
					userInfo.u_web = parser.nextText();
				} else if (key.equals("u_tag")) {
					userInfo.u_tag = parser.nextText();
				} else if (key.equals("u_business")) {
					userInfo.u_business = parser.nextText();
				} else if (key.equals("count")) {
					userInfo.friend_count = Integer.parseInt(parser.nextText());
				} else if (key.equals("req_rec")) {
					// Boolean.parseBoolean gives true only for "true" in any letter case; "1",
					// "yes" or empty text all give false.
					userInfo.breq_rec = Boolean.parseBoolean(parser.nextText());
				} else if (key.equals("weibo_name")) {
					userInfo.u_weibonname = parser.nextText();
				} else if (key.equals("weibo_auth")) {
					userInfo.u_weiboauth = parser.nextText();
				} else if (key.equals("ispbfriend")) {
					userInfo.u_oneway = parser.nextText();
				} else if (key.equals("visible")) {
					userInfo.u_visible = Boolean.parseBoolean(parser.nextText());
				} else if (key.equals("smsrec")) {
					userInfo.u_smsrec = Boolean.parseBoolean(parser.nextText());
				} else if (key.equals("isopen")) {
					userInfo.u_isopen = Boolean.parseBoolean(parser.nextText());
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
		// With no card_info element nothing is stored and no listener is notified.
		if (null != userInfo) {
			handleUpdateUserInfo(userInfo, false);
		}
		return 1;
	}

	/**
	 * Routes by owner: if isUserSelf matches, the profile goes to application storage, otherwise
	 * to the contacts database. The listener is then looked up by the same string, e.g. id 12345
	 * gives key "12345", so it must have been registered under that exact form.
	 */
	public void handleUpdateUserInfo(UserInfo ui, boolean avatarchange) {
		String sUid = ui.getUserid() + "";
		if (Function_Utility.isUserSelf(sUid)) {
			RenMaiApplicataion.saveUserInfo(ui);
		} else {
			mUserDataBase.updateUserInfo(ui);
		}
		
		UserCardListener l = mCDLMap.get(sUid);
		if (null != l) {
			l.notifyUserInfoUpdate(ui, avatarchange);
		}
	}

	/**
	 * Parses a friend list whose f_list element carries a type ("all" or "differ") and a ts
	 * attribute. Each info element starts a new UserInfo appended to tmpinfos, and the following
	 * child elements fill that entry. A type of "all" replaces the list and the tables, "differ"
	 * merges by user id, and any other type changes neither. Entries marked op del are removed
	 * from the database in every case.
	 */
	public synchronized int parseGetAllFriends(InputStream is) throws Exception {
		int eventType = 0;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, null);
		eventType = parser.getEventType();
		String key = null;
		UserInfo userInfo = null;
		String type = null;
		// Stays 0 when f_list has no ts attribute, and that 0 is then saved as the contacts base
		// timestamp.
		long timstamp = 0;
		List<UserInfo> tmpinfos = new ArrayList<UserInfo>();
		List<UserInfo> delinfos = new ArrayList<UserInfo>();
		List<UserInfo> addInfo = new ArrayList<UserInfo>();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				key = parser.getName();
				if (key.equals("f_list")) {
					int count = parser.getAttributeCount();

					for (int i = 0; i < count; i++) {
						String attname = parser.getAttributeName(i);
						String attvalue = parser.getAttributeValue(i);
						if (attname.equals("type")) {
							type = attvalue;
						} else if (attname.equals("ts")) {
							timstamp = Long.parseLong(attvalue);
						} else if (attname.equals("count")) {

						}
					}
				} else if (key.equals("info")) {
					// The previous entry is complete once the next info begins, so its pinyin
					// fields are set here; the final entry is handled after the loop.
					if (userInfo != null) {
						userInfo.setPinyinField();
					}
					userInfo = new UserInfo();
					tmpinfos.add(userInfo);
				} else if (key.equals("uid")) {
					userInfo.user_id = Long.parseLong(parser.nextText());
				} else if (key.equals("u_name")) {
					userInfo.u_name = parser.nextText();
					// Pinyin is computed only for non-empty names; an empty name leaves
					// pingyinName at whatever UserInfo sets by default.
					if (userInfo.u_name.length() != 0) {
						userInfo.pingyinName = Unicode2Pinyin
								.getPinyin(userInfo.u_name);
					}
				} else if (key.equals("u_mobile")) {
					userInfo.u_mobile = parser.nextText();
				} else if (key.equals("u_company")) {
					userInfo.u_company = parser.nextText();
				} else if (key.equals("u_position")) {
					userInfo.u_position = parser.nextText();
				} else if (key.equals("u_email")) {
					userInfo.u_email = parser.nextText();
				} else if (key.equals("u_address")) {
					userInfo.u_address = parser.nextText();
				} else if (key.equals("u_avatar")) {
					userInfo.u_avatar = parser.nextText();
				} else if (key.equals("u_fixline")) {
					userInfo.u_fixline = parser.nextText();
				} else if (key.equals("u_fax")) {
					userInfo.u_fax = parser.nextText();
				} else if (key.equals("u_qq")) {
					userInfo.u_qq = parser.nextText();
				} else if (key.equals("u_msn")) {
					userInfo.u_msn = parser.nextText();
				} else if (key.equals("u_weibo")) {
					userInfo.u_weibo = parser.nextText();
				} else if (key.equals("u_signature")) {
					userInfo.u_signature = parser.nextText();
				} else if (key.equals("u_web")) {
					userInfo.u_web = parser.nextText();
				} else if (key.equals("u_tag")) {
					userInfo.u_tag = parser.nextText();
				} else if (key.equals("u_business")) {
					userInfo.u_business = parser.nextText();
				} else if (key.equals("group_name")) {
					// Only the group name is unescaped from XML entities; the other text fields
					// are stored exactly as returned by nextText.
					userInfo.groupName = StringUtils.unescapeFromXML(parser
							.nextText());
				}else if (key.equals("nick")){
					userInfo.nickname = parser.nextText();
					if (userInfo.nickname.length() != 0) {
						userInfo.pingyinNickName = Unicode2Pinyin
							.getPinyin(userInfo.nickname);
					}
				}else if (key.equals("notes")){
					userInfo.notes = parser.nextText();
				}else if (key.equals("isprivate")) {
					userInfo.isprivate = Boolean.parseBoolean(parser
							.nextText());
				} else if (key.equals("count")) {
					userInfo.friend_count = Integer.parseInt(parser.nextText());
				} else if (key.equals("op")) {
					userInfo.op = parser.nextText();
					// A deleted entry stays in tmpinfos as well, so the delta merge below can use
					// its op to remove it from the list.
					if ("del".equals(userInfo.op)) {
						delinfos.add(userInfo);
					}
				} else if ("ispbfriend".equals(key)) {
					userInfo.u_oneway = parser.nextText();
				}else if ("notreg".equals(key)) {
					userInfo.u_notreg = parser.nextText();
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
		// the last parsed entry has not had its pinyin fields set yet
		if (userInfo != null) {
			userInfo.setPinyinField();
		}

		// A full snapshot: the in-memory list and the contact tables are both rebuilt from
		// tmpinfos, including any entries marked del.
		if ("all".equals(type)) {
			// 更新
			mUserInfos.clear();
			mUserInfos.addAll(tmpinfos);
			handleAddContacts(tmpinfos);
			RenMaiApplicataion.setContactsBaseTs(timstamp);
		} else if ("differ".equals(type)) {
			// Merges in stream order, looking each index up again after every change. Example:
			// list [A(1), B(2)] and delta [A del, B changed, C(3) new] give: A found at 0 and
			// removed, leaving [B]; B found at 0 and replaced, leaving [B']; C not found and
			// appended, leaving [B', C]. A del entry for an id that is not in the list is skipped.
			int i = 0;
			for (UserInfo ui : tmpinfos) {
				i = getUserIndex(ui.getUserid());
				String op = ui.getOP();
				if (i != -1) {
					if (!"del".equals(op)) {
						mUserInfos.set(i, ui);
					} else {
						mUserInfos.remove(i);
					}
				} else {
					if (!"del".equals(op)) {
						addInfo.add(ui);
						mUserInfos.add(ui);
					}
				}
			}

			// The listener and the database update receive every delta entry, new and deleted ones
			// included; new entries are also inserted below with saveUserInfos.
			handleUpdateContacts(tmpinfos);
			if (addInfo.size() > 0) {
				UmsLog.info("differ", "add: " + addInfo.size());
				mUserDataBase.saveUserInfos(addInfo);

			}
			RenMaiApplicataion.setContactsBaseTs(timstamp);
		}

		// Runs after either branch and also when type is unrecognised, so del entries leave the
		// database even when the list is untouched.
		if (delinfos.size() != 0) {
			UmsLog.info("Contact", "del size: " + delinfos.size());
			mUserDataBase.deleteUserInfos(delinfos);
		}
		return 1;
	}

	/**
	 * Returns the index of the first entry with this id, or -1 if none; the scan is linear, which
	 * makes a delta merge cost list size times delta size.
	 */
	public int getUserIndex(long userid) {
		for (int i = 0; i < mUserInfos.size(); i++) {
			UserInfo ui = mUserInfos.get(i);
			if (ui.getUserid() == userid) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Changes only the in-memory list; the database row and the listener are handled by
	 * handleDelUserinfo.
	 */
	public void deleteFriend(UserInfo userinfo) {
		int nIndex = getUserIndex(userinfo.getUserid());
		if (nIndex != -1) {
			mUserInfos.remove(nIndex);
		}
	}

	/**
	 * The listener is notified before the database is rewritten, and recreateContactTables
	 * discards the earlier rows so the tables hold exactly this snapshot.
	 */
	private void handleAddContacts(List<UserInfo> userinfos) {
		mContactDataListener.notifyContactsAdd(userinfos);
		UmsLog.info("CONTACT", "size=" + userinfos.size());
		mUserDataBase.recreateContactTables();
		mUserDataBase.saveUserInfos(userinfos);
	}

	private void handleUpdateContacts(List<UserInfo> userinfos) {
		mContactDataListener.notifyContactsUpdate(userinfos);
		mUserDataBase.updateUserInfos(userinfos );
		
	}

	/**
	 * Returns the live list rather than a copy, so callers see later syncs, and any change they
	 * make alters the manager's state.
	 */
	public List<UserInfo> getAllFriendInfos() {
		return mUserInfos;
	}

	public UserInfo getFriendInfo(long userid) {
		int index = getUserIndex(userid);
		// Returns the object held in the list itself, or null when the id is not present.
		return (index >= 0) ? mUserInfos.get(index) : null;
	}
	
	/**
	 * Reloads the in-memory list from the database and returns the live list.
	 */
	public Collection<UserInfo> getLocalContacts(){
		mUserInfos.clear();
		mUserInfos.addAll(mUserDataBase.getAllUserInfos());
		return mUserInfos;
	}

	/**
	 * Succeeds when a response element has result="ok"; the caller's userinfo object, not anything
	 * parsed from the stream, is then passed to handleUpdateUserInfo. Returns 1 on success, 0
	 * otherwise.
	 */
	public synchronized int parseUpdateUserinfo(InputStream is,
			UserInfo userinfo, boolean bavatarchange) throws Exception {
		int eventType = 0;
		XmlPullParser parser = Xml.newPullParser();
		String key = null;
		parser.setInput(is, null);
		eventType = parser.getEventType();
		int nRet = 0;
		boolean bupdated = false;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				key = parser.getName();
				if (key.equals("response")) {
					int count = parser.getAttributeCount();
					for (int i = 0; i < count; i++) {
						String attname = parser.getAttributeName(i);
						String attvalue = parser.getAttributeValue(i);
						if (attname.equals("result")) {
							if ("ok".equals(attvalue)) {
								bupdated = true;
							}
						}
					}
				} else if (key.equals("ts")) {
					// The value is discarded, yet a non-numeric ts still raises
					// NumberFormatException and aborts the call.
					Long.parseLong(parser.nextText());
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			default:
				break;
			}
			eventType = parser.next();
		}

		if (bupdated) {
			handleUpdateUserInfo(userinfo, bavatarchange);
			nRet = 1;
		}

		return nRet;
	}

	/**
	 * Checks only the response result, with no side effects; returns 1 for "ok" and 0 otherwise.
	 */
	public synchronized int parsePreRegister(InputStream is, UserInfo userinfo)
			throws Exception {
		int eventType = 0;
		XmlPullParser parser = Xml.newPullParser();
		String key = null;
		parser.setInput(is, null);
		eventType = parser.getEventType();
		int nRet = 0;
		boolean bupdated = false;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				key = parser.getName();
				if (key.equals("response")) {
					int count = parser.getAttributeCount();
					for (int i = 0; i < count; i++) {
						String attname = parser.getAttributeName(i);
						String attvalue = parser.getAttributeValue(i);
						if (attname.equals("result")) {
							if ("ok".equals(attvalue)) {
								bupdated = true;
							}
						}
					}
				} else if (key.equals("ts")) {
					Long.parseLong(parser.nextText());
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			default:
				break;
			}
			eventType = parser.next();
		}

		if (bupdated) {
			nRet = 1;
		}

		return nRet;
	}

	/**
	 * On result "ok", saves the ts value as the contacts base timestamp, replaces each matching
	 * entry of mUserInfos, and writes the caller's infos to the database. Every info must already
	 * be in mUserInfos, because a -1 index passed to set throws IndexOutOfBoundsException.
	 */
	public synchronized int parseUpdateContactInfo(InputStream is,
			List<UserInfo> infos) throws Exception {
		int eventType = 0;
		XmlPullParser parser = Xml.newPullParser();
		String key = null;
		parser.setInput(is, null);
		eventType = parser.getEventType();
		int nRet = 0;
		// Remains -1 when no ts element arrives, and -1 is then saved as the base timestamp.
		long lts = -1;
		boolean bupdated = false;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				key = parser.getName();
				if (key.equals("response")) {
					int count = parser.getAttributeCount();
					for (int i = 0; i < count; i++) {
						String attname = parser.getAttributeName(i);
						String attvalue = parser.getAttributeValue(i);
						if (attname.equals("result")) {
							if ("ok".equals(attvalue)) {
								bupdated = true;
							}
						}
					}
				} else if (key.equals("ts")) {
					lts = Long.parseLong(parser.nextText());
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			default:
				break;
			}
			eventType = parser.next();
		}

		if (bupdated) {
			RenMaiApplicataion.setContactsBaseTs(lts);
			for (UserInfo userInfo : infos) {
				int index = getUserIndex(userInfo.getUserid());
				mUserInfos.set(index, userInfo);
			}
			mUserDataBase.updateUserInfos(infos);
			UmsLog.info("UserDataManager", "updated");
			nRet = 1;
		}

		return nRet;
	}

	/**
	 * Only forwards to the contacts listener, with a null check; neither the list nor the database
	 * changes.
	 */
	public void handleContactsUpdate(final List<UserInfo> contactinfoLst) {
		
		if (mContactDataListener != null) {
			mContactDataListener.notifyContactsUpdate(contactinfoLst);
		}

	}

	
	/**
	 * On result "ok", removes the given contact through handleDelUserinfo and returns 1; otherwise
	 * returns 0 and changes nothing.
	 */
	public synchronized int parseDeleteContact(InputStream is,
			UserInfo userinfo) throws Exception {
		int eventType = 0;
		XmlPullParser parser = Xml.newPullParser();
		String key = null;
		parser.setInput(is, null);
		eventType = parser.getEventType();
		int nRet = 0;
		boolean bdeleted = false;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				key = parser.getName();
				if (key.equals("response")) {
					int count = parser.getAttributeCount();
					for (int i = 0; i < count; i++) {
						String attname = parser.getAttributeName(i);
						String attvalue = parser.getAttributeValue(i);
						if (attname.equals("result")) {
							if ("ok".equals(attvalue)) {
								bdeleted = true;
							}
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			default:
				break;
			}
			eventType = parser.next();
		}

		if (bdeleted) {
			handleDelUserinfo(userinfo);
			nRet = 1;
		}

		return nRet;
	}

	/**
	 * Removes the contact from memory, then notifies the listener, then deletes the database row.
	 */
	private void handleDelUserinfo(UserInfo userinfo) {
		deleteFriend(userinfo);
		mContactDataListener.notifyContactRemove(userinfo);
		mUserDataBase.deleteUserInfo(userinfo);
	}
	
	/**
	 * Collects the text of every phone element into a set, so duplicate numbers collapse to one.
	 * The set, which may be empty, goes to mRspCard if it is set, and the method always returns 1.
	 */
	public synchronized int parsePhoneList(InputStream is, String psString) throws Exception {
		int eventType = 0;
		XmlPullParser parser = Xml.newPullParser();
		String key = null;
		parser.setInput(is, null);
		eventType = parser.getEventType();
		Set<String> set = new HashSet<String>();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				key = parser.getName();
				if ("phone".equals(key)){
					String mobile = parser.nextText();
					set.add(mobile);
				}
			
				break;
			case XmlPullParser.END_TAG:
				break;
			default:
				break;
			}
			
			eventType = parser.next();
		}
		
		if (null != mRspCard){
			mRspCard.notifySendCard(set);
		}
		
		return 1;
	}
	
	/**
	 * The new password is saved locally only after the server answers result="ok"; returns 1 then,
	 * 0 otherwise.
	 */
	public synchronized int parseUpdateUserPasswd(InputStream is, String newpass) throws Exception {
		int eventType = 0;
		XmlPullParser parser = Xml.newPullParser();
		String key = null;
		parser.setInput(is, null);
		eventType = parser.getEventType();
		int nRet = 0;
		boolean bupdated = false;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				key = parser.getName();
				if (key.equals("response")) {
					int count = parser.getAttributeCount();
					for (int i = 0; i < count; i++) {
						String attname = parser.getAttributeName(i);
						String attvalue = parser.getAttributeValue(i);
						if (attname.equals("result")) {
							if ("ok".equals(attvalue)) {
								bupdated = true;
							}
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			default:
				break;
			}
			eventType = parser.next();
		}

		if (bupdated) {
			RenMaiApplicataion.savePasswd(newpass);
			nRet = 1;
		}

		return nRet;
	}
	
	/**
	 * Returns 1 as soon as a response with result="ok" is seen, without reading the rest of the
	 * stream, and 0 if the document ends first; no state changes.
	 */
	public synchronized int parseSetPrivacy(InputStream is) throws Exception {
		int eventType = 0;
		XmlPullParser parser = Xml.newPullParser();
		String key = null;
		parser.setInput(is, null);
		eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				key = parser.getName();
				if (key.equals("response")) {
					int count = parser.getAttributeCount();
					for (int i = 0; i < count; i++) {
						String attname = parser.getAttributeName(i);
						String attvalue = parser.getAttributeValue(i);
						if (attname.equals("result")) {
							if ("ok".equals(attvalue)) {
								return 1;
							}
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			default:
				break;
			}
			eventType = parser.next();
		}

		return 0;
	}
	
	/**
	 * Empties the list, drops every listener, and drops the contact table. A contacts listener
	 * must be set again before the next sync or delete.
	 */
	public void clearData(){
		mUserInfos.clear();
		mContactDataListener = null;
		mCDLMap.clear();
		mUserDataBase.droptable();
	}

	/**
	 * Checks only the in-memory list, so the answer depends on an earlier sync or getLocalContacts
	 * call.
	 */
	public boolean isFriend(long userid) {
		UserInfo userInfo = getFriendInfo(userid);
		if(userInfo != null){
			return true;
		}
		return false;
	}
}
