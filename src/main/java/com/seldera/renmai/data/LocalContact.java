package com.seldera.renmai.data;

import java.io.Serializable;

/**
 * One phone-book entry. Sorted by pinyin ignoring case, or by name when the pinyin is missing;
 * entries with the same name sort equal, so they stay together.
 */
public class LocalContact implements Comparable<LocalContact>, Serializable {

	/**
	 * Fixed so serialized entries stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public String mName;
	public String mPinyinName;
	public String mPhone;
	/**
	 * Name, pinyin and phone joined, for searching.
	 */
	public String searchField;

	public LocalContact() {
	}

	@Override
	public int compareTo(LocalContact another) {
		// Pinyin takes precedence. The name is the key only when an entry has no pinyin.
		String key1 = mPinyinName != null ? mPinyinName : mName;
		String key2 = another.mPinyinName != null ? another.mPinyinName : another.mName;
		if (key1 == null || key2 == null) {
			return 0;
		}
		return key1.compareToIgnoreCase(key2);
	}
}
