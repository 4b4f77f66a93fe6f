/*
 * Parses XML search replies into lists of UserInfo or UserInfoExtend and hands them to a
 * SearchDataListener registered under an integer request id. Each parse method first reads the
 * whole document, building entries as their start tags appear, and then delivers the results to
 * the listener found in mListenerMap. parseResponseState instead checks a result attribute and
 * tells every listener in mRspListenerMap. The listener maps are plain HashMaps changed by
 * unsynchronized methods, while every parse method is synchronized on the manager.
 */
package com.seldera.renmai.data;

import android.util.Xml;

import com.seldera.renmai.data.RenMaiDataOperator.ResponseListener;
import com.seldera.renmai.data.RenMaiDataOperator.SearchDataListener;
import com.seldera.renmai.util.UmsLog;
import com.seldera.renmai.util.Unicode2Pinyin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class UserSearchManager {

	/**
	 * Keyed by request id; registering again under the same id replaces the earlier listener.
	 */
	Map<Integer, SearchDataListener> mListenerMap = new HashMap<Integer, SearchDataListener>();
	Map<Integer, ResponseListener> mRspListenerMap = new HashMap<Integer, ResponseListener>();
	SearchDataListener mListener;

	public void setSearchListener(SearchDataListener listener) {
		mListener = listener;
	}

	public void addSearchListener(SearchDataListener listener, int listenerID) {
		mListenerMap.put(listenerID, listener);
	}

	public void removeSearchListener(int listenerID) {
		mListenerMap.remove(listenerID);
	}

	public void addResponseListener(ResponseListener listener, int hashid) {
		mRspListenerMap.put(hashid, listener);
	}

	public void removeRspListener(int hashid) {
		mRspListenerMap.remove(hashid);
	}

	/**
	 * When no listener is registered for the request id, the reply is still fully parsed and 1 is
	 * returned. Results are delivered in one call after parsing, while the total count goes out as
	 * soon as its attribute is read.
	 */
	public synchronized int parseUserSearchData(InputStream content,
			int requsetID) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(content, null);
		int eventType = parser.getEventType();
		List<UserInfo> infos = new ArrayList<UserInfo>();
		UserInfo info = null;
		SearchDataListener listener = mListenerMap.get(requsetID);
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String elementName;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				elementName = parser.getName();

				if (elementName.equals("list")) {
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						if (parser.getAttributeName(i).equals("totalcount")) {
							// Example: <list totalcount="25"> calls notifyTotalCount(25) before
							// any info is delivered.
							int total = Integer.parseInt(parser
									.getAttributeValue(i));
							if (listener != null) {
								listener.notifyTotalCount(total);
							}
							break;
						}
					}
				} else if (elementName.equals("info")) {
					info = new UserInfo();
					// Added to the list at creation, so the fields parsed afterwards fill the
					// element already held in infos.
					infos.add(info);
				} else if (elementName.equals("uid")) {
					info.user_id = Long.parseLong(parser.nextText());
				} else if (elementName.equals("u_name")) {
					info.u_name = parser.nextText();
				} else if (elementName.equals("u_company")) {
					info.u_company = parser.nextText();
				} else if (elementName.equals("u_position")) {
					info.u_position = parser.nextText();
				} else if (elementName.equals("count")) {
					info.friend_count = Integer.parseInt(parser.nextText());
				} else if (elementName.equals("u_avatar")) {
					info.u_avatar = parser.nextText();
				} else if (elementName.equals("req_rec")) {
					info.breq_rec = Boolean.parseBoolean(parser.nextText());
				} else if (elementName.equals("isopen")) {
					info.u_isopen = Boolean.parseBoolean(parser.nextText());
				}
				break;
			default:
			}
			eventType = parser.next();
		}
		if (listener != null) {
			listener.notifySearchRslAdd(infos);
		}
		return 1;
	}

	/**
	 * The type attribute of info elements chooses the result shape. A "second" entry becomes a
	 * plain UserInfo, and a "third" entry becomes a UserInfoExtend with a first and a second
	 * person.
	 */
	public synchronized int parseGetCommonFriends(InputStream content,
			long userid, int requsetID) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(content, null);
		int eventType = parser.getEventType();
		List<UserInfoExtend> infoExtends = new ArrayList<UserInfoExtend>();
		List<UserInfo> infos = new ArrayList<UserInfo>();
		UserInfo info = null;
		UserInfoExtend infoExtend = null;
		String type = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String elementName;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				elementName = parser.getName();
				if (elementName.equals("info")) {
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						String attname = parser.getAttributeName(i);
						if ("type".equals(attname)) {
							type = parser.getAttributeValue(i);
							if ("second".equals(type)) {
								info = new UserInfo();
								infos.add(info);
							} else if ("third".equals(type)) {
								info = null;
								infoExtend = new UserInfoExtend();
								infoExtends.add(infoExtend);
							}
						}
					}
				} else if ("fir_uid".equals(elementName)) {
					// A "third" entry clears info, so its fir_ fields go to the extended entry and
					// not to an earlier "second" entry's info.
					if (info != null) {
						info.user_id = Long.parseLong(parser.nextText());
					} else if (infoExtend != null) {
						infoExtend.firstInfo.user_id = Long.parseLong(parser
								.nextText());
					}
				} else if ("fir_name".equals(elementName)) {
					if (info != null) {
						info.u_name = parser.nextText();
					} else if (infoExtend != null) {
						infoExtend.firstInfo.u_name = parser.nextText();
					}
				} else if ("fir_company".equals(elementName)) {
					if (info != null) {
						info.u_company = parser.nextText();
					} else if (infoExtend != null) {
						infoExtend.firstInfo.u_company = parser.nextText();
					}
				} else if ("fir_position".equals(elementName)) {
					if (info != null) {
						info.u_position = parser.nextText();
					} else if (infoExtend != null) {
						infoExtend.firstInfo.u_position = parser.nextText();
					}
				} else if ("fir_avatar".equals(elementName)) {
					if (info != null) {
						info.u_avatar = parser.nextText();
					} else if (infoExtend != null) {
						infoExtend.firstInfo.u_avatar = parser.nextText();
					}
				} else if ("fir_count".equals(elementName)) {
					if (info != null) {
						info.friend_count = Integer
								.parseInt(parser.nextText());
					} else if (infoExtend != null) {
						infoExtend.firstInfo.friend_count = Integer
								.parseInt(parser.nextText());
					}
				}
				// for third
				else if ("sec_uid".equals(elementName)) {
					// sec_ fields apply only once a "third" entry has created an infoExtend;
					// before that they are skipped.
					if (infoExtend != null) {
						infoExtend.secondInfo.user_id = Long.parseLong(parser
								.nextText());
					}
				} else if ("sec_name".equals(elementName)) {
					if (infoExtend != null) {
						infoExtend.secondInfo.u_name = parser.nextText();
					}
				} else if ("sec_company".equals(elementName)) {
					if (infoExtend != null) {
						infoExtend.secondInfo.u_company = parser.nextText();
					}
				} else if ("sec_position".equals(elementName)) {
					if (infoExtend != null) {
						infoExtend.secondInfo.u_position = parser.nextText();
					}
				} else if ("sec_avatar".equals(elementName)) {
					if (infoExtend != null) {
						infoExtend.secondInfo.u_avatar = parser.nextText();
					}
				} else if ("sec_count".equals(elementName)) {
					if (infoExtend != null) {
						infoExtend.secondInfo.friend_count = Integer
								.parseInt(parser.nextText());
					}
				}

				break;
			default:
			}
			eventType = parser.next();
		}
		SearchDataListener listener = mListenerMap.get(requsetID);
		// type holds the last type attribute read. Example: two "second" entries deliver a list of
		// two UserInfo. A reply with no typed info element returns 0 and notifies no one.
		if ("second".equals(type)) {
			if (listener != null) {
				listener.notifySearchRslAdd(infos);
			}
		} else if ("third".equals(type)) {
			if (listener != null) {
				listener.notifySearchRslsAdd(infoExtends);
			}
		} else {
			return 0;
		}
		return 1;
	}

	/**
	 * Each info element starts a new entry, which is filled from the fields that follow it. pname
	 * and name also get a pinyin form through Unicode2Pinyin.getPinyin.
	 */
	public synchronized int parseCheckPbResult(InputStream content,
			int requsetID) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(content, null);
		int eventType = parser.getEventType();
		List<UserInfo> infos = new ArrayList<UserInfo>();
		UserInfo info = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String elementName;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				elementName = parser.getName();
				if (elementName.equals("info")) {
					info = new UserInfo();
					infos.add(info);
				} else if (elementName.equals("pname")) {
					info.pbname = parser.nextText();
					info.pbPinyin = Unicode2Pinyin
							.getPinyin(info.pbname);
				} else if (elementName.equals("phone")) {
					info.phone = parser.nextText();
				} else if (elementName.equals("name")) {
					info.u_name = parser.nextText();
					info.pingyinName = Unicode2Pinyin
							.getPinyin(info.u_name);
				} else if (elementName.equals("uid")) {
					// Only uid is guarded: a bad value is logged and user_id keeps its default,
					// while the rest of the entry still parses.
					try {
						info.user_id = Long.parseLong(parser.nextText());
					} catch (Exception e) {
						UmsLog.error(e);
					}
				} else if (elementName.equals("company")) {
					info.u_company = parser.nextText();
				} else if (elementName.equals("position")) {
					info.u_position = parser.nextText();
				} else if (elementName.equals("exit")) {
					// The exit element sets isUsing.
					info.isUsing = Boolean.parseBoolean(parser.nextText());
				} else if (elementName.equals("isfriend")) {
					info.isFriend = Boolean.parseBoolean(parser.nextText());
				} else if (elementName.equals("req_rec")) {
					info.breq_rec = Boolean.parseBoolean(parser.nextText());
				} else if (elementName.equals("weibo_name")) {
					info.u_weibonname = parser.nextText();
				} else if (elementName.equals("ispbfriend")) {
					info.u_oneway = parser.nextText();
				} else if(elementName.equals("u_avatar")) {
					info.u_avatar = parser.nextText();
				}

				break;
			default:
			}
			eventType = parser.next();
		}

		SearchDataListener listener = mListenerMap.get(requsetID);
		if (listener != null) {
			listener.notifySearchRslAdd(infos);
		}
		return 1;
	}

	/**
	 * When a response element has result="ok", every registered response listener is called with
	 * uid, whatever id it was registered under, and 1 is returned. Example: two listeners both
	 * receive notifyResopnse(uid). Without result="ok", no listener is called and 0 is returned.
	 */
	public synchronized int parseResponseState(InputStream content, long uid)
			throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(content, null);
		int eventType = parser.getEventType();
		boolean bRspState = false;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String elementName;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				elementName = parser.getName();
				if (elementName.equals("response")) {
					int count = parser.getAttributeCount();
					for (int i = 0; i < count; i++) {
						String attname = parser.getAttributeName(i);
						String attvalue = parser.getAttributeValue(i);
						if (attname.equals("result") && "ok".equals(attvalue)) {
							bRspState = true;
						}
					}
				}
				break;
			default:
			}
			eventType = parser.next();
		}

		if (bRspState) {
			for (ResponseListener listener : mRspListenerMap.values()) {
				listener.notifyResopnse(uid);
			}
			return 1;
		}
		return 0;

	}

}
