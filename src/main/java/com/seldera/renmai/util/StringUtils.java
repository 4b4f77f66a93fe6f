package com.seldera.renmai.util;

import android.text.TextUtils;

/**
 * Escaping for text put into (and read back from) the hand-built XML payloads.
 */
public class StringUtils {

	/**
	 * Escapes & < > " ' ; null gives "".
	 */
	public static String escapeForXML(String s) {
		if (s == null)
			return "";
		return TextUtils.htmlEncode(s);
	}

	/**
	 * Reverse of escapeForXML; &amp; goes last so "&amp;lt;" becomes "&lt;", not "<".
	 */
	public static String unescapeFromXML(String s) {
		// Unlike escapeForXML, null stays null here. Both "&#39;" and "&apos;" become an
		// apostrophe.
		if (s == null)
			return null;
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
	}
}
