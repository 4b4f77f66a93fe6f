/*
 * Serves the entries of ROWS as a read-only contacts table. query builds a cursor in exactly the
 * caller's projection, and every write method does nothing and returns null or 0.
 */
package com.seldera.renmai;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/** The phone's contacts, served to ContactsContract queries (name, number). */
public class PhoneBook extends ContentProvider {
	/**
	 * Static, so it is shared by every instance of the provider; each entry is read as [0] display
	 * name and [1] number.
	 */
	static final List<String[]> ROWS = new ArrayList<String[]>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor c = new MatrixCursor(projection);
		for (int i = 0; i < ROWS.size(); i++) {
			Object[] row = new Object[projection.length];
			for (int k = 0; k < projection.length; k++) {
				String col = projection[k];
				// DISPLAY_NAME gets entry [0] and NUMBER gets entry [1]. Any other requested
				// column gets the 1-based row position, so for the second entry an _ID column
				// reads 2.
				row[k] = col.equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? ROWS.get(i)[0]
						: col.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? ROWS.get(i)[1] : i + 1;
			}
			c.addRow(row);
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
