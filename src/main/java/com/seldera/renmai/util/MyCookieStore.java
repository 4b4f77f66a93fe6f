/*
 * Keeps HTTP cookies in an in-memory list and mirrors them to one XML file under the app's source
 * path. The constructor copies cookies from an optional store and makes sure the file exists.
 * saveCsToFile serialises the whole list over the file. getCsFromFile reads the file back, turns
 * each cookie element into a MyCookie and adds it through addCookie, so a reloaded cookie replaces
 * a held one with the same name, domain and path. clearCookie deletes the file but leaves the list
 * as it is. getCookies hands out the list itself, so callers share and can change it.
 */
package com.seldera.renmai.util;

import android.text.TextUtils;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MyCookieStore implements CookieStore {
	List<Cookie> cookies = new ArrayList<Cookie>();
	final static String COOKIENAME = "renmai_cookie";
	
	/**
	 * Static, so every instance reads and writes the same file. The name is appended directly to
	 * the source path, with no separator added here.
	 */
	static File file = new File(Function_Utility.getAppSrcPath() + COOKIENAME);
	
	public MyCookieStore(CookieStore cStore) {
		if (cStore != null) {
			// load from cStore
			cookies.addAll(cStore.getCookies());
		}
		
		// Leaves an empty file for getCsFromFile to find. A failure to create it is only logged.
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				UmsLog.error(e);
			}
		}
	}
	
	public static void clearCookie(){
		if(file != null){
			file.delete();
		}
	}

	public void saveCsToFile() {
		// An empty store writes nothing, so the file keeps whatever it last held.
		if(getCookies().size() == 0)
			return;
		StringBuilder sbBuilder = new StringBuilder();
		sbBuilder.append("<cookie_store>");
		for(int i = 0 ; i < getCookies().size() ; i++){
			sbBuilder.append("<cookie>");
			Cookie cookie = getCookies().get(i);
			// Values are appended as plain text. A getter that returns null is written as the four
			// letters null, and that string is what parsing reads back.
			sbBuilder.append("<comment>").append(cookie.getComment()).append("</comment>");
			sbBuilder.append("<comment_url>").append(cookie.getCommentURL()).append("</comment_url>");
			sbBuilder.append("<domain>").append(cookie.getDomain()).append("</domain>");
			sbBuilder.append("<name>").append(cookie.getName()).append("</name>");
			sbBuilder.append("<path>").append(cookie.getPath()).append("</path>");
			sbBuilder.append("<value>").append(cookie.getValue()).append("</value>");
			sbBuilder.append("<version>").append(cookie.getVersion()).append("</version>");
			// Expiry is written as epoch milliseconds, the form MyCookie.getExpiryDate parses. A
			// cookie without one gets no element, which reads back as null.
			if(cookie.getExpiryDate() != null)
				sbBuilder.append("<expiredate>").append(cookie.getExpiryDate().getTime()+"").append("</expiredate>");
			// Ports are written as semicolon-terminated text: {80, 443} becomes 80;443;. split
			// drops the trailing empty part, so this parses back to two numbers.
			if(cookie.getPorts() != null){
				sbBuilder.append("<ports>");
				for(int j = 0 ; j < cookie.getPorts().length ; j ++){
					sbBuilder.append(cookie.getPorts()[j]).append(";");
				}
				sbBuilder.append("</ports>");
			}
			sbBuilder.append("</cookie>");
		}
		sbBuilder.append("</cookie_store>");
		
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				UmsLog.error(e);
			}
		}
		
		OutputStream os;
		try {
			// false opens the file in overwrite mode, so it holds only this latest snapshot.
			os = new FileOutputStream(file, false);
			try {
				// Encoded with the platform default charset, which is the one getCsFromFile
				// decodes with.
				os.write(sbBuilder.toString().getBytes());		
				os.flush();
				os.close();
			} catch (IOException e) {
				UmsLog.error(e);
			}
		} catch (FileNotFoundException e1) {
			UmsLog.error(e1);
		}
	}

	/**
	 * Adds the stored cookies to the current list. Any read or parse failure is logged, and
	 * cookies already added stay in the list.
	 */
	public void getCsFromFile(){
		try {
			InputStream iStream = new FileInputStream(file);
			byte[] b = new byte[2048];
			int len ;
			StringBuilder sBuilder = new StringBuilder();
			try {
				while( -1 != (len = iStream.read(b))){
					sBuilder.append(new String(b , 0 ,len));
				}
				 iStream.close();
			} catch (IOException e) {
				UmsLog.error(e);
				return ;
			}
			String cookieStirng = sBuilder.toString();
			// An empty file, as the constructor creates, leaves nothing to parse.
			if(cookieStirng.length() == 0)
				return ;
			try {
				parserXmlCookies(cookieStirng.getBytes());
			} catch (Exception e) {
				UmsLog.error(e);
				return ;
			}
			
		} catch (FileNotFoundException e) {
			UmsLog.error(e);
			return;
		}
	}
	

	private void parserXmlCookies(byte[] bytes) throws Exception {
		
		XmlPullParser parser = Xml.newPullParser();
		ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
		try {
			parser.setInput(stream, null);
			int eventType = parser.getEventType();
			MyCookie cookie = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String elementName = parser.getName();
					String elementVal = null;
					// A cookie tag creates a MyCookie and adds it to the store at once. The child
					// tags that follow fill its fields through the same reference, so the stored
					// object receives them.
					if ("cookie".equals(elementName)) {
						cookie = new MyCookie();
						addCookie(cookie);
					} else if (!"cookie_store".equals(elementName)) {
						// nextText returns the element's text and leaves the parser on its end
						// tag.
						elementVal = parser.nextText();
					}
					if ("comment".equals(elementName)) {
						cookie.comment = elementVal;
					} else if ("comment_url".equals(elementName)) {
						cookie.commenturl = elementVal;
					} else if ("domain".equals(elementName)) {
						cookie.domain = elementVal;
					} else if ("name".equals(elementName)) {
						cookie.name = elementVal;
					} else if ("path".equals(elementName)) {
						cookie.path = elementVal;
					} else if ("version".equals(elementName)) {
						cookie.version = elementVal;
					} else if("value".equals(elementName)){
						cookie.value = elementVal;
					} else if ("expiredate".equals(elementName)) {
						cookie.expiredate = elementVal;
					} else if("ports".equals(elementName)){
						String[] portString = elementVal.split(";");
						cookie.ports = new int[portString.length];
						for(int i = 0 ; i < portString.length ; i ++){
							cookie.ports[i] = Integer.parseInt(portString[i]);
						}
					}
					break;

				case XmlPullParser.END_TAG:
					break;
				}
				eventType = parser.next();
			}

		} catch (XmlPullParserException e) {
			UmsLog.error(e);
		}
	}

	/**
	 * A cookie with the same name, domain and path as a stored one replaces it, so a new value
	 * from the server is the one kept.
	 */
	public void addCookie(Cookie ck) {
		// Walks backwards, so removing index i doesn't shift the entries still to be checked.
		// TextUtils.equals counts two nulls as equal, so cookies with no path still match.
		for (int i = cookies.size() - 1; i >= 0; i--) {
			Cookie old = cookies.get(i);
			if (TextUtils.equals(old.getName(), ck.getName()) && TextUtils.equals(old.getDomain(), ck.getDomain())
					&& TextUtils.equals(old.getPath(), ck.getPath()))
				cookies.remove(i);
		}
		cookies.add(ck);
	}

	public void clear() {
	}

	@Override
	public boolean clearExpired(Date date) {
		return false;
	}

	@Override
	public List<Cookie> getCookies() {
		return cookies;
	}
	
	/**
	 * Holds the text parsed from the file. getExpiryDate and getVersion convert that text each
	 * time they are called.
	 */
	class MyCookie implements Cookie {

		String comment;
		String commenturl;
		String domain;
		String expiredate;
		String name;
		String path;
		int[] ports;
		String value;
		String version;

		public MyCookie(){
			parseCookieXml();
		}
		
		public void parseCookieXml(){

		}
		
		@Override
		public String getComment() {
			return comment;
		}

		@Override
		public String getCommentURL() {
			return commenturl;
		}

		@Override
		public String getDomain() {
			return domain;
		}

		@Override
		public Date getExpiryDate() {
			// the expiry date is stored as milliseconds since the epoch
			return expiredate!=null? new Date(Long.parseLong(expiredate)):null;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getPath() {
			return path;
		}

		@Override
		public int[] getPorts() {
			return ports;
		}

		@Override
		public String getValue() {
			return value;
		}

		@Override
		public int getVersion() {
			// A null or non-numeric version throws NumberFormatException here.
			return Integer.parseInt(version);
		}

		@Override
		public boolean isExpired(Date date) {
			return false;
		}

		@Override
		public boolean isPersistent() {
			return false;
		}

		@Override
		public boolean isSecure() {
			return false;
		}

	}
}
