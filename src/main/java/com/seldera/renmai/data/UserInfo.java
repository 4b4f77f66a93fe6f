/*
 * Holds one contact's profile as public string fields and turns it into the XML bodies that the
 * rest of the app sends. The contact's group membership is kept twice: as the `groupList` set and
 * as its serialized form in `groupName`. `addGroup`, `removeGroup` and `resetGroupList` rewrite
 * `groupName` after each change to the set. `getGroupsFromXmlString` goes the other way and
 * rebuilds the set from `groupName` only when the set is empty. `setPinyinField` must run before
 * `getsearchField` returns anything but the empty default.
 */
package com.seldera.renmai.data;

import android.util.Xml;

import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.util.StringUtils;
import com.seldera.renmai.util.UmsLog;
import com.seldera.renmai.util.Unicode2Pinyin;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public UserInfo() {
	}

	public UserInfo(long uid) {
		this.user_id = uid;
	}

	public long getUserid() {
		return this.user_id;
	}

	/**
	 * Lowercases again even though `setPinyinField` already stores a lowercased value; before
	 * `setPinyinField` runs this returns "".
	 */
	public String getsearchField() {
		return searchField.toLowerCase();
	}

	/**
	 * Falls back to "" so callers can sort or compare without a null check.
	 */
	public String getPinyinName() {
		return pingyinName != null ? pingyinName : "";
	}

	/**
	 * Returns `u_name`, exactly as `getUserName` does; the separate `nickname` field is not read
	 * here.
	 */
	public String getNickName() {
		return this.u_name;
	}

	public String getUserName() {
		return this.u_name;
	}

	public long ts;
	public long user_id;

	/**
	 * Profile strings default to "" so the `escapeForXML` calls in the `ret*Info` builders and the
	 * `is*Available` checks start from an empty value rather than null.
	 */
	public String u_name = "";
	public String u_mobile = "";
	public String u_company = "";
	public String u_position = "";
	public String u_email = "";
	public String u_address = "";
	public String u_avatar = "";
	public String u_fixline = "";
	public String u_fax = "";
	public String u_qq = "";
	public String u_msn = "";
	public String u_weibo = "";
	public String u_signature = "";
	public String u_msi = "";
	public String u_web = "";
	public String u_tag = "";
	public String u_business = "";
	public String u_weibonname = "";
	public String u_weiboauth = "";
	public boolean u_isopen;
	public boolean u_smsrec;
	public int friend_count;

	/**
	 * String flags that default to "0"; they take no part in any XML built in this class.
	 */
	public String u_oneway = "0";
	public String u_notreg = "0";
	public boolean isUsing;
	public String phone;
	public String pbname;
	public String pbPinyin;
	public boolean isprivate;

	public String nickname = "";
	public boolean isFriend;
	/**
	 * Serialized copy of `groupList` in the `<glist>` format; the group mutators below keep it in
	 * step with the set.
	 */
	public String groupName = "";
	public String notes = "";
	public boolean u_visible;

	/**
	 * Serializes the group set, e.g. {"a","b"} gives
	 * "<glist><group>a</group><group>b</group></glist>"; each name is XML-escaped, so "R&D" stays
	 * readable XML. The order follows HashSet iteration, not insertion.
	 */
	public String groupListToString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("<glist>");
		for (String group : groupList) {
			sb.append("<group>").append(StringUtils.escapeForXML(group)).append("</group>");
		}
		sb.append("</glist>");
		return sb.toString();
	}

	/**
	 * Adding a name already present leaves the set unchanged, but `groupName` is still rebuilt.
	 */
	public void addGroup(String groupname) {
		groupList.add(groupname);
		groupName = groupListToString();
	}

	/**
	 * Removing the last group leaves `groupName` as "<glist></glist>" rather than "".
	 */
	public void removeGroup(String groupname) {
		groupList.remove(groupname);
		groupName = groupListToString();
	}

	/**
	 * Lazily fills `groupList` from `groupName`; once the set holds anything, later changes to
	 * `groupName` alone are not picked up. Parse errors propagate to the caller.
	 */
	public Set<String> getGroupsFromXmlString() throws Exception {
		if (this.groupList.size() != 0) {
			return this.groupList;
		}
		// Null or empty XML means no groups, so the still-empty set is returned without starting a
		// parser.
		if (this.groupName == null || this.groupName.length() == 0) {
			return this.groupList;
		}
		UmsLog.info("gname", this.groupName);
		final XmlPullParser parser = Xml.newPullParser();
		final ByteArrayInputStream is = new ByteArrayInputStream(groupName
				.getBytes());
		// A null encoding lets the pull parser work out the byte encoding itself.
		parser.setInput(is, null);
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// Only `<group>` start tags are read; the `<glist>` wrapper and any other tags are
			// stepped over. Repeated names collapse because the target is a set.
			if (XmlPullParser.START_TAG == eventType
					&& parser.getName().equals(GROUP_TAG)) {
				// `nextText` consumes the element's text up to its end tag, so the following
				// `next()` moves past this group.
				final String gname = parser.nextText();
				this.groupList.add(gname);
			}
			eventType = parser.next();
		}
		return this.groupList;
	}

	/**
	 * Replaces rather than merges; duplicates in the list collapse into one entry.
	 */
	public void resetGroupList(List<String> list) {
		this.groupList.clear();
		this.groupList.addAll(list);
		this.groupName = groupListToString();
	}

	/**
	 * The `<glist>` string already holds escaped names and is escaped again as a whole, so it is
	 * carried as text inside `group_name`. `isprivate` is written as "true" or "false".
	 */
	public String retContactInfo() {
		final StringBuilder sb = new StringBuilder();
		sb.append("<info>").append("<fid>").append(user_id).append("</fid>")
				.append("<group_name>")
				.append(StringUtils.escapeForXML(groupListToString()))
				.append("</group_name>")
				.append("<nick>")
				.append(StringUtils.escapeForXML(nickname)).append("</nick>")
				.append("<notes>").append(StringUtils.escapeForXML(notes))
				.append("</notes>").append("<private>").append(isprivate)
				.append("</private>").append("</info>");
		return sb.toString();
	}

	/**
	 * Unlike `retUserCardInfo`, this includes `u_msi`, `u_avatar` and a fixed `promotion` value of
	 * "android_market", and it has no password element.
	 */
	public String retRegXmlInfo() {
		final StringBuilder sb = new StringBuilder();
		sb.append("<info>").append("<u_msi>")
				.append(StringUtils.escapeForXML(this.u_msi))
				.append("</u_msi>").append("<promotion>")
				.append("android_market").append("</promotion>").append("<u_name>")
				.append(StringUtils.escapeForXML(this.u_name))
				.append("</u_name>").append("<u_mobile>")
				.append(StringUtils.escapeForXML(this.u_mobile))
				.append("</u_mobile>")
				.append("<u_company>")
				.append(StringUtils.escapeForXML(this.u_company))
				.append("</u_company>").append("<u_position>")
				.append(StringUtils.escapeForXML(this.u_position))
				.append("</u_position>")
				.append("<u_email>")
				.append(StringUtils.escapeForXML(this.u_email))
				.append("</u_email>")
				.append("<u_address>")
				.append(StringUtils.escapeForXML(this.u_address))
				.append("</u_address>").append("<u_avatar>")
				.append(StringUtils.escapeForXML(this.u_avatar))
				.append("</u_avatar>")
				.append("<u_fixline>")
				.append(StringUtils.escapeForXML(this.u_fixline))
				.append("</u_fixline>").append("<u_fax>")
				.append(StringUtils.escapeForXML(this.u_fax))
				.append("</u_fax>").append("<u_qq>")
				.append(StringUtils.escapeForXML(this.u_qq))
				.append("</u_qq>").append("<u_msn>")
				.append(StringUtils.escapeForXML(this.u_msn))
				.append("</u_msn>").append("<u_weibo>")
				.append(StringUtils.escapeForXML(this.u_weibo))
				.append("</u_weibo>").append("<u_signature>")
				.append(StringUtils.escapeForXML(this.u_signature))
				.append("</u_signature>")
				.append("<u_web>")
				.append(StringUtils.escapeForXML(this.u_web))
				.append("</u_web>")
				.append("<u_tag>")
				.append(StringUtils.escapeForXML(this.u_tag))
				.append("</u_tag>")
				.append("<u_business>")
				.append(StringUtils.escapeForXML(this.u_business))
				.append("</u_business>").append("</info>");
		return sb.toString();
	}

	/**
	 * Includes the password last given to `setPasswd`, inside `<passwd>`, and leaves out `u_msi`,
	 * `u_avatar` and `promotion`.
	 */
	public String retUserCardInfo() {
		final StringBuilder sb = new StringBuilder();
		sb.append("<info>").append("<u_name>")
				.append(StringUtils.escapeForXML(this.u_name))
				.append("</u_name>").append("<u_mobile>")
				.append(StringUtils.escapeForXML(this.u_mobile))
				.append("</u_mobile>").append("<u_company>")
				.append(StringUtils.escapeForXML(this.u_company))
				.append("</u_company>").append("<u_position>")
				.append(StringUtils.escapeForXML(this.u_position))
				.append("</u_position>").append("<u_email>")
				.append(StringUtils.escapeForXML(this.u_email))
				.append("</u_email>").append("<u_address>")
				.append(StringUtils.escapeForXML(this.u_address))
				.append("</u_address>").append("<u_fixline>")
				.append(StringUtils.escapeForXML(this.u_fixline))
				.append("</u_fixline>").append("<u_fax>")
				.append(StringUtils.escapeForXML(this.u_fax))
				.append("</u_fax>").append("<u_qq>")
				.append(StringUtils.escapeForXML(this.u_qq)).append("</u_qq>")
				.append("<u_msn>").append(StringUtils.escapeForXML(this.u_msn))
				.append("</u_msn>").append("<u_weibo>")
				.append(StringUtils.escapeForXML(this.u_weibo))
				.append("</u_weibo>").append("<u_signature>")
				.append(StringUtils.escapeForXML(this.u_signature))
				.append("</u_signature>").append("<passwd>")
				.append(StringUtils.escapeForXML(u_passwd)).append("</passwd>")
				.append("<u_web>")
				.append(StringUtils.escapeForXML(this.u_web))
				.append("</u_web>").append("<u_tag>")
				.append(StringUtils.escapeForXML(this.u_tag))
				.append("</u_tag>").append("<u_business>")
				.append(StringUtils.escapeForXML(this.u_business))
				.append("</u_business>").append("</info>");

		return sb.toString();
	}

	/**
	 * Non-numeric or null input is logged and `user_id` keeps its previous value; for example,
	 * "abc" leaves it unchanged.
	 */
	public void setUserid(String userid) {
		try {
			this.user_id = Long.parseLong(userid);
		} catch (Exception e) {
			UmsLog.error(e);
		}
	}

	public void setPasswd(String pwd) {
		this.u_passwd = pwd;
	}

	public String getAvatar() {
		return this.u_avatar;
	}

	public void setAvatar(String avatar) {
		this.u_avatar = avatar;
	}

	public String getPbName() {
		return this.pbname;
	}

	public String getMobile() {
		return this.u_mobile;
	}

	public String getFixLine() {
		return this.u_fixline;
	}

	public boolean isPhoneAvailable() {
		return phone != null && phone.length() != 0;
	}

	public boolean isMobileAvailabe() {
		return u_mobile != null && u_mobile.length() != 0;
	}

	public boolean isWebAvailabe() {
		return u_web != null && u_web.length() != 0;
	}

	public boolean isEmailAvailable() {
		return u_email != null && u_email.length() != 0;
	}

	public boolean isWeiboAvailable() {
		return u_weibo != null && u_weibo.length() != 0;
	}

	public boolean isFixLineAvailable() {
		return u_fixline != null && u_fixline.length() != 0;
	}

	public boolean isFaxAvailable() {
		return u_fax != null && u_fax.length() != 0;
	}

	public boolean isQQAvailable() {
		return u_qq != null && u_qq.length() != 0;
	}

	public boolean isMsnAvailable() {
		return u_msn != null && u_msn.length() != 0;
	}

	/**
	 * The literal text "null" also counts as absent, in addition to null and "".
	 */
	public boolean isWeiboAuthAvailable() {
		return u_weiboauth != null && u_weiboauth.length() != 0
				&& !u_weiboauth.equals("null");
	}

	public String getCompany() {
		return this.u_company;
	}

	public String getPosition() {
		return this.u_position;
	}

	public String getOP() {
		return op;
	}

	/**
	 * Builds one lowercase search string from the name, company and position, each followed by the
	 * result of `Unicode2Pinyin.getPinyin` on it, and then the mobile number as is. For example,
	 * with name "Li", company "Acme", position "" and mobile "138", the string starts "li", then
	 * that name's `getPinyin` result, then "acme", and so on, ending in "138".
	 */
	public void setPinyinField() {
		final StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(u_name).append(Unicode2Pinyin.getPinyin(u_name))
				.append(u_company)
				.append(Unicode2Pinyin.getPinyin(u_company))
				.append(u_position)
				.append(Unicode2Pinyin.getPinyin(u_position)).append(u_mobile);
		this.searchField = sBuilder.toString().toLowerCase();
	}

	/**
	 * Set through `setReqRec` and read by `isAreadyRequet`; it starts false.
	 */
	boolean breq_rec = false;

	public boolean isAreadyRequet() {
		return this.breq_rec;
	}

	public void setReqRec(boolean req_rec) {
		this.breq_rec = req_rec;
	}

	/**
	 * Besides setting the field, hands the value to `RenMaiApplicataion.saveWeiboName`.
	 */
	public void setWeiboName(String weibonname) {
		this.u_weibonname = weibonname;
		RenMaiApplicataion.saveWeiboName(weibonname);
	}

	/**
	 * Besides setting the field, hands the value to `RenMaiApplicataion.saveWeiboAuth`.
	 */
	public void setWeiboAuth(String weiboauth) {
		this.u_weiboauth = weiboauth;
		RenMaiApplicataion.saveWeiboAuth(weiboauth);
	}

	public String getWeiboName() {
		return this.u_weibonname;
	}

	public String getWeiboAuth() {
		return this.u_weiboauth;
	}

	/**
	 * Tag name matched by `getGroupsFromXmlString`; it must agree with the "<group>" literal
	 * written by `groupListToString`.
	 */
	static final String GROUP_TAG = "group";
	/**
	 * Cached group names; as a `HashSet`, the order is not kept and duplicates are dropped.
	 */
	Set<String> groupList = new HashSet<String>();
	String pingyinName;
	String pingyinNickName;
	String op = "";
	String u_passwd;
	String searchField = "";
}
