/*
 * Models one message exchanged between `userid` and a peer, ordered by `createtime` through
 * `compareTo`. `parseSystemMsg` reads an XML body and splits it into numbered text pieces and
 * links, a type, a `ps` string and an action flag. It fills `mTextMap`, `mLinkMap`, `msgtype`,
 * `mPsString` and `mAction`, which the getters and public maps expose afterwards.
 */
package com.seldera.renmai.data;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;

public class UserMessage implements Comparable<UserMessage>, Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Public non-final string constants; none of them is read anywhere in this class.
	 */
	public static String REQ_EXCHANGE = "req_exchange";
	public static String REQEX_RSP = "reqex_rsp";
	public static String REQ_REC = "req_recommand";
	public static String REQREC_RSP = "reqrec_rsp";
	public static String RECOMMAND = "recommand";
	public static String SYS_REC = "sys_rec";
	public static String SYS_REG_SUC = "suc_register";
	public static String SYS_REG_SUC2 = "suc_register2";

	UserMessage() {
	}

	public UserMessage(long uid) {
		this.userid = uid;
	}

	public void setPeerid(long pid) {
		peerid = pid;
	}

	public void setPeernick(String nick) {
		peernick = nick;
	}

	public void setPeerIcon(String picon) {
		peerIcon = picon;
	}

	public void setCreateTime(long time) {
		createtime = time;
	}

	public void setIsSender(boolean bsender) {
		issender = bsender;
	}

	public void setMessageBody(String body) {
		message = body;
	}

	public void setRead(boolean bRead) {
		bread = bRead;
	}

	public long getMessgeID() {
		return msgid;
	}

	public long getCreateTime() {
		return this.createtime;
	}

	public long getUserID() {
		return this.userid;
	}

	public boolean isSender() {
		return this.issender;
	}

	public boolean isRead() {
		return this.bread;
	}

	public boolean isReadByPeer() {
		return breadbyPeer;
	}

	public long getPeerID() {
		return this.peerid;
	}

	public String getpeerNick() {
		return this.peernick;
	}

	public String getPeerAvatar() {
		return this.peerIcon;
	}

	public String getMessage() {
		return this.message;
	}

	public String getMsgType() {
		return this.msgtype;
	}

	public String getPsString() {
		return mPsString;
	}

	public boolean getAction() {
		return mAction;
	}

	boolean bsent;
	boolean breadbyPeer;
	boolean issender;
	long msgid;
	long createtime;
	long readtime;
	long peerid;
	long userid;
	long localcreatetime;
	String peernick;
	String peerIcon;
	String message;
	public LinkedHashMap<Integer, String> mTextMap = new LinkedHashMap<Integer, String>();
	public LinkedHashMap<Integer, String> mLinkMap = new LinkedHashMap<Integer, String>();
	private String mPsString;
	private boolean mAction = false;
	boolean bread;
	String msgtype = "";

	/**
	 * Sorts ascending by `createtime` and treats null as equal. It uses explicit comparisons
	 * rather than subtraction, so the long difference cannot overflow an int result; for example,
	 * times 5 and 9 give -1.
	 */
	public int compareTo(UserMessage another) {
		if (another == null)
			return 0;
		return createtime < another.createtime ? -1 : (createtime > another.createtime ? 1
				: 0);
	}

	/**
	 * Returns the concatenated text of all `<a>` and `<text>` elements, or the raw `message` when
	 * there are none. Any parse exception is swallowed, keeping whatever was read before it.
	 */
	public String parseSystemMsg() {
		final StringBuilder sb = new StringBuilder();

		// Shared index for both maps; each `<a>` or `<text>` element bumps it, so the first piece
		// gets key 0. Because it restarts on every call, parsing again overwrites the same keys.
		int seq = -1;
		final XmlPullParser parser = Xml.newPullParser();
		final ByteArrayInputStream is = new ByteArrayInputStream(message
				.getBytes());
		try {
			parser.setInput(is, null);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (XmlPullParser.START_TAG == eventType) {
					final String elementName = parser.getName();
					if (elementName
							.equals("sys_msg")) {
						// root element, nothing to read
					}else if(elementName.equals("type")){
						this.msgtype = parser.nextText();
					} else if ("a"
							.equals(elementName)) {
						seq++;
						// Attributes must be read here, before `nextText` moves the parser past
						// this start tag.
						final int count = parser.getAttributeCount();
						for (int i = 0; i < count; i++) {
							String attName = parser.getAttributeName(i);
							String attValue = parser.getAttributeValue(i);
							if ("link"
									.equals(attName)) {
								// Only pieces that carry a `link` attribute get an entry, so
								// `mLinkMap` keys are a subset of `mTextMap` keys.
								mLinkMap.put(seq, attValue);
							}
						}
						String elementVal = parser.nextText();
						mTextMap.put(seq, elementVal);
						sb.append(elementVal);
					} else if ("text".equals(elementName)) {
						seq++;
						String elementVal = parser.nextText();
						mTextMap.put(seq, elementVal);
						sb.append(elementVal);
					} else if ("ps"
							.equals(elementName)) {
						mPsString = parser.nextText();
					} else if ("action"
							.equals(elementName)){
						// True only for "true" in any letter case; any other text gives false.
						mAction = Boolean.parseBoolean(parser.nextText());
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
		}
		// A `seq` of -1 means no text piece was found, so the unparsed body is shown as is.
		return seq >= 0 ? sb.toString() : message;
	}
}
