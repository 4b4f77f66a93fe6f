/*
 * Checks LocalContact's natural order on five contacts, reading the sorted order back as their
 * phone digits joined together.
 */
package com.seldera.renmai.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class LocalContactTest {

	static LocalContact contact(String name, String pinyin, String phone) {
		LocalContact c = new LocalContact();
		c.mName = name;
		c.mPinyinName = pinyin;
		c.mPhone = phone;
		return c;
	}

	@Test
	public void sortsByPinyinIgnoringCaseAndKeepsSameNamesTogether() {
		List<LocalContact> list = new ArrayList<LocalContact>();
		list.add(contact("Zhao", "Zhao", "1"));
		list.add(contact("bob", null, "2"));
		list.add(contact("Amy", "Amy", "3"));
		list.add(contact("bob", "bob", "4"));
		list.add(contact("Zhao", "Zhao", "5"));
		Collections.sort(list);

		StringBuilder phones = new StringBuilder();
		for (LocalContact c : list) {
			phones.append(c.mPhone);
		}
		// Amy (3) comes first and the two bobs come before Zhao, ignoring case. The null-pinyin
		// bob (2) ranks level with bob (4), and Collections.sort is stable, so equal keys keep
		// their input order (2 before 4, Zhao 1 before 5).
		assertEquals("32415", phones.toString());
	}
}
