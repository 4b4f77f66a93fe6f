package com.seldera.renmai.data;

import android.util.Xml;

import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.util.MyCookieStore;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the replies of the calls made before login (checkmsi, login, forget_passwd,
 * request_sms_auth, register, request_auth) and of get_app_info and delete_account. A reply is
 * <response result="ok|fail" errcode="N"> with optional children uid, auth_seq and address.
 * The int parsers return 1 for result="ok", otherwise the errcode (0 if there is none).
 */
public class RenmaiPreLoginManager {

	/**
	 * The auth sequence of the last successful register reply.
	 */
	String mAuthSeq;

	public static class AppInfo {
		public String address;
	}

	/**
	 * One parsed reply.
	 */
	static class Response {
		/**
		 * With no response tag or no result attribute, a reply counts as not ok with errcode 0, so
		 * getRet gives 0.
		 */
		boolean bOk = false;
		int errcode = 0;
		String uid;
		String authSeq;
		String address;

		int getRet() {
			// Examples: result="fail" errcode="621" gives 621, and result="ok" errcode="5" gives
			// 1.
			return bOk ? 1 : errcode;
		}
	}

	Response parseResponse(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser take it from the XML declaration.
		parser.setInput(is, null);
		Response rsp = new Response();
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String key = parser.getName();
				if (key.equals("response")) {
					int count = parser.getAttributeCount();
					for (int i = 0; i < count; i++) {
						String attname = parser.getAttributeName(i);
						String attvalue = parser.getAttributeValue(i);
						if (attname.equals("result")) {
							rsp.bOk = "ok".equals(attvalue);
						} else if (attname.equals("errcode")) {
							// A non-numeric errcode throws NumberFormatException, which reaches
							// the caller.
							rsp.errcode = Integer.parseInt(attvalue);
						}
					}
				} else if (key.equals("uid")) {
					// nextText leaves the parser on the end tag. These tags are read at any depth,
					// and the last one wins.
					rsp.uid = parser.nextText();
				} else if (key.equals("auth_seq")) {
					rsp.authSeq = parser.nextText();
				} else if (key.equals("address")) {
					rsp.address = parser.nextText();
				}
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
		return rsp;
	}

	/**
	 * 1 when this SIM's msi belongs to a registered user, otherwise the errcode.
	 */
	public synchronized int parseCheckMsi(InputStream is) throws Exception {
		return parseResponse(is).getRet();
	}

	/**
	 * On success stores the user id, counts the login (which also keeps onCreate from resetting
	 * the groups), sets the login tag, and marks and saves the session cookie so it survives a
	 * restart.
	 */
	public synchronized int parseLogin(InputStream is) throws Exception {
		Response rsp = parseResponse(is);
		if (rsp.bOk) {
			// A reply without uid keeps the stored user id.
			if (rsp.uid != null) {
				RenMaiApplicataion.saveUserid(rsp.uid);
			}
			RenMaiApplicataion.setLoginTime();
			RenMaiApplicataion.setLoginTag(true);
			RenMaiApplicataion.saveCookie(true);
			new MyCookieStore(RenMaiApplicataion.getCookieStore()).saveCsToFile();
		}
		return rsp.getRet();
	}

	/**
	 * 1 when the new password was sent, 621 when the phone is not registered.
	 */
	public synchronized int parseResetPasswd(InputStream is) throws Exception {
		return parseResponse(is).getRet();
	}

	/**
	 * Checks the reply to the SMS code; the callers store the phone themselves.
	 */
	public synchronized int parseAuth(InputStream is, boolean flag, String phone) throws Exception {
		return parseResponse(is).getRet();
	}

	/**
	 * On success stores the user id and keeps the auth sequence for getAuthSeq().
	 */
	public synchronized int parseRegister(InputStream is) throws Exception {
		Response rsp = parseResponse(is);
		if (rsp.bOk) {
			if (rsp.uid != null) {
				RenMaiApplicataion.saveUserid(rsp.uid);
			}
			// Set only on success, so a failed register leaves the previous sequence.
			mAuthSeq = rsp.authSeq;
		}
		return rsp.getRet();
	}

	public String getAuthSeq() {
		return mAuthSeq;
	}

	/**
	 * 1 when the code was sent; 0 for any failure, as the caller reads every other value as sent.
	 */
	public synchronized int parseGetAuthSeq(InputStream is, String phone) throws Exception {
		// The errcode is dropped, so every failure gives 0.
		return parseResponse(is).bOk ? 1 : 0;
	}

	/**
	 * The app info, or null when the reply is not ok.
	 */
	public synchronized AppInfo parseGetApp(InputStream is) throws Exception {
		Response rsp = parseResponse(is);
		if (!rsp.bOk) {
			return null;
		}
		AppInfo info = new AppInfo();
		info.address = rsp.address;
		return info;
	}

	/**
	 * 1 when the account was deleted.
	 */
	public synchronized int parseDelete(InputStream is) throws Exception {
		return parseResponse(is).getRet();
	}
}
