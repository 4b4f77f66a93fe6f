/*
 * Checks that CardDataBase keeps numbers per owner and still accepts inserts and selects after
 * close(), reading results through a cursor over its number column.
 */
package com.seldera.renmai.data;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.seldera.renmai.RenMaiApplicataion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = RenMaiApplicataion.class)
public class CardDataBaseTest {

	/**
	 * Collects the number column from select(owner) in cursor order, then closes the cursor.
	 */
	static List<String> numbers(CardDataBase db, String owner) {
		Cursor cursor = db.select(owner);
		int index = cursor.getColumnIndex("number");
		List<String> list = new ArrayList<String>();
		while (cursor.moveToNext()) {
			list.add(cursor.getString(index));
		}
		cursor.close();
		return list;
	}

	@Test
	public void numbersAreKeptPerOwnerAndUsableAfterClose() {
		CardDataBase db = new CardDataBase(RenMaiApplicataion.getInstance());
		db.insert("13800000001", "13900000000");
		db.insert("13800000002", "13700000000");
		db.close();

		// This insert comes after close(). Owner 13900000000 then holds the first and third
		// numbers, in the order they were inserted.
		db.insert("13800000003", "13900000000");
		assertEquals(Arrays.asList("13800000001", "13800000003"), numbers(db, "13900000000"));
		db.close();
	}
}
