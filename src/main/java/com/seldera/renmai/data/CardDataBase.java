package com.seldera.renmai.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Extra phone numbers the user entered, kept per owner (the registered phone number). Each call
 * opens the database again, so the instance still works after close().
 */
public class CardDataBase extends SQLiteOpenHelper {
	static final String DB_NAME = "card.db";
	static final String TABLE = "rm_card";
	static final int DB_VER = 1;

	public CardDataBase(Context context) {
		super(context, DB_NAME, null, DB_VER);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, number VARCHAR, owner VARCHAR)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and every stored number; nothing is migrated.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public long insert(String number, String owner) {
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("owner", owner);
		// Returns the new row id, or -1 on error, as SQLiteDatabase.insert does.
		return getWritableDatabase().insert(TABLE, null, values);
	}

	/**
	 * All numbers of the owner, in column "number". The caller closes the cursor and then this
	 * database.
	 */
	public Cursor select(String owner) {
		// Ordered by _id, so the numbers come back in insertion order. _id is included so the
		// cursor can feed a CursorAdapter.
		return getReadableDatabase().query(TABLE, new String[] { "_id", "number" },
				"owner=?", new String[] { owner }, null, null, "_id");
	}
}
