/*
 * Stores contact users in a local SQLite table through a private SQLiteOpenHelper, turning each
 * row into a UserInfo field by field. Each data method is synchronized on the instance, gets a
 * handle from the helper, runs one statement or one transaction, then closes the handle, so no
 * handle is kept between calls. Batch inserts, updates and deletes wrap their loops in a
 * transaction, so a failure partway rolls back the whole batch. Schema creation and upgrades live
 * in the helper, and recreateContactTables reuses its onCreate after dropping tables.
 */
package com.seldera.renmai.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.util.Unicode2Pinyin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserDataBase {
	/**
	 * Table name used by every statement in this class and by the helper's CREATE and DROP.
	 */
	static final String TABLE = "rm_user";
	/**
	 * Passed to the helper as the schema version; raising it makes the next open run onUpgrade,
	 * which drops and rebuilds rm_user.
	 */
	static final int DB_VER = 5;
	/**
	 * Built once, when the class is initialized, from the user id current at that moment; this
	 * class only ever drops this table and never creates it.
	 */
	static final String G_TABLE = "rm_group" + RenMaiApplicataion.getUserid();

	/**
	 * 数据库
	 */
	ContactDataBaseHelp mContactDataBaseHelp;

	public UserDataBase() {
		// The constructor only builds the helper; the file is created or upgraded on the first
		// getWritableDatabase or getReadableDatabase call.
		mContactDataBaseHelp = new ContactDataBaseHelp(RenMaiApplicataion.getInstance());
	}

	/**
	 * Reads the row the cursor is on by column name and returns null when uid does not parse as a
	 * long, e.g. "12345" gives user 12345 but "abc" gives null.
	 */
	private UserInfo cursorToUserInfo(Cursor cursor) {
		String uid = cursor.getString(cursor.getColumnIndex("uid"));
		UserInfo userInfo = null;
		try {
			userInfo = new UserInfo(Long.valueOf(uid));
		} catch (Exception e) {
			// uid is not numeric: no user can be built from this row
			return userInfo;
		}
		userInfo.groupName = cursor.getString(cursor.getColumnIndex("groupname"));
		userInfo.nickname = cursor.getString(cursor.getColumnIndex("nickname"));
		// isprivate is stored as an INTEGER flag: 1 reads as true, any other value as false.
		userInfo.isprivate = cursor.getInt(cursor.getColumnIndex("isprivate")) == 1;
		userInfo.notes = cursor.getString(cursor.getColumnIndex("notes"));

		userInfo.u_address = cursor.getString(cursor.getColumnIndex("u_address"));
		userInfo.u_avatar = cursor.getString(cursor.getColumnIndex("u_avatar"));
		userInfo.u_company = cursor.getString(cursor.getColumnIndex("u_company"));
		userInfo.u_email = cursor.getString(cursor.getColumnIndex("u_email"));
		userInfo.u_fax = cursor.getString(cursor.getColumnIndex("u_fax"));
		userInfo.u_fixline = cursor.getString(cursor.getColumnIndex("u_fixline"));
		userInfo.u_mobile = cursor.getString(cursor.getColumnIndex("u_mobile"));
		userInfo.u_msn = cursor.getString(cursor.getColumnIndex("u_msn"));
		userInfo.u_name = cursor.getString(cursor.getColumnIndex("u_name"));
		// The pinyin name is not a column; it is recomputed from u_name on every read.
		userInfo.pingyinName = Unicode2Pinyin.getPinyin(userInfo.u_name);
		userInfo.u_position = cursor.getString(cursor.getColumnIndex("u_position"));
		userInfo.u_qq = cursor.getString(cursor.getColumnIndex("u_qq"));
		userInfo.u_signature = cursor.getString(cursor.getColumnIndex("u_signature"));
		userInfo.u_weibo = cursor.getString(cursor.getColumnIndex("u_weibo"));
		userInfo.u_web = cursor.getString(cursor.getColumnIndex("u_web"));
		userInfo.u_tag = cursor.getString(cursor.getColumnIndex("u_tag"));
		userInfo.u_business = cursor.getString(cursor.getColumnIndex("u_business"));
		
		// The column is u_count while the field is friend_count.
		userInfo.friend_count = cursor.getInt(cursor.getColumnIndex("u_count"));
		userInfo.ts = cursor.getLong(cursor.getColumnIndex("ts"));
		userInfo.u_oneway = cursor.getString(cursor.getColumnIndex("u_oneway"));
		userInfo.u_notreg = cursor.getString(cursor.getColumnIndex("u_notreg"));
		
		// Runs last, after every column has been copied into the object.
		userInfo.setPinyinField();
		return userInfo;
	}

	/**
	 * Plain insert, and uid is the primary key. Saving a uid that already exists throws a
	 * constraint exception instead of replacing the row; the handle is closed either way.
	 */
	public synchronized void saveUserInfo(UserInfo userInfo) {
		SQLiteDatabase db = mContactDataBaseHelp.getWritableDatabase();
		String insertSQL = "insert into "
				+ TABLE
				+ "(uid, u_name, u_mobile, ts, u_company, u_position,  u_email  ,  u_address  ,  u_avatar  ,  u_fixline  ,  u_fax  ,  u_qq  ,  u_msn  ,  u_weibo  ,  u_signature, nickname, groupname, notes, isprivate,  u_web, u_tag, u_business, u_count, u_oneway, u_notreg)  values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

		try {
			// Bind values follow the column list order exactly, with isprivate turned into 1 or 0
			// to match its INTEGER column.
			db.execSQL(
					insertSQL,
					new Object[] {userInfo.user_id, userInfo.u_name, userInfo.u_mobile, userInfo.ts,
							userInfo.u_company, userInfo.u_position, userInfo.u_email,
							userInfo.u_address, userInfo.u_avatar, userInfo.u_fixline,
							userInfo.u_fax, userInfo.u_qq, userInfo.u_msn, userInfo.u_weibo,
							userInfo.u_signature, userInfo.nickname, userInfo.groupName,
							userInfo.notes, userInfo.isprivate?1:0, userInfo.u_web, userInfo.u_tag, userInfo.u_business,
							userInfo.friend_count, userInfo.u_oneway, userInfo.u_notreg});
		} finally {
			db.close();
		}
	}

	public synchronized void saveUserInfos(Collection<UserInfo> userInfos) {
		SQLiteDatabase db = mContactDataBaseHelp.getWritableDatabase();
		String insertSQL = "insert into "
				+ TABLE
				+ "(uid, u_name, u_mobile, ts, u_company, u_position,  u_email  ,  u_address  ,  u_avatar  ,  u_fixline  ,  u_fax  ,  u_qq  ,  u_msn  ,  u_weibo  ,  u_signature, nickname, groupname, notes, isprivate,  u_web, u_tag, u_business, u_count, u_oneway, u_notreg)  values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

		// One transaction for the batch: a duplicate uid throws on its insert,
		// setTransactionSuccessful is skipped and endTransaction rolls back every row inserted so
		// far.
		db.beginTransaction();
		try {
			for (UserInfo userInfo : userInfos) {
				db.execSQL(
						insertSQL,
						new Object[] {userInfo.user_id, userInfo.u_name, userInfo.u_mobile,
								userInfo.ts, userInfo.u_company, userInfo.u_position,
								userInfo.u_email, userInfo.u_address, userInfo.u_avatar,
								userInfo.u_fixline, userInfo.u_fax, userInfo.u_qq,
								userInfo.u_msn, userInfo.u_weibo, userInfo.u_signature,
								userInfo.nickname, userInfo.groupName, userInfo.notes,
								userInfo.isprivate?1:0, userInfo.u_web, userInfo.u_tag, userInfo.u_business,
								userInfo.friend_count, userInfo.u_oneway, userInfo.u_notreg});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Runs only after the transaction ends normally, since it sits outside the finally block.
		db.close();
	}

	/**
	 * uid has text affinity, so the long user_id bound on insert is stored as text and a string
	 * uid here can match it; the primary key allows at most one row, and null is returned when
	 * none matches.
	 */
	public synchronized UserInfo getUserInfo(String uid) {
		SQLiteDatabase db = mContactDataBaseHelp.getReadableDatabase();
		UserInfo userInfo = null;
		String sql = "select * from " + TABLE + " where uid=?";

		Cursor cursor = db.rawQuery(sql, new String[] {uid});
		if (cursor.moveToNext()) {
			userInfo = cursorToUserInfo(cursor);
		}

		cursor.close();
		db.close();
		return userInfo;
	}

	/**
	 * Returns an empty list for an empty table; rows whose uid is not numeric add a null entry.
	 */
	public synchronized Collection<UserInfo> getAllUserInfos() {
		SQLiteDatabase db = mContactDataBaseHelp.getReadableDatabase();
		Collection<UserInfo> userInfos = new ArrayList<UserInfo>();

		String sql = "select * from " + TABLE;
		Cursor cursor = db.rawQuery(sql, null);

		while (cursor.moveToNext()) {
			UserInfo userInfo = cursorToUserInfo(cursor);
			userInfos.add(userInfo);
		}

		cursor.close();
		db.close();
		return userInfos;
	}

	/**
	 * Changes only groupname; a uid with no row updates nothing and raises no error.
	 */
	public synchronized void updateUserGroup(String groupName, String uid) {
		SQLiteDatabase db = mContactDataBaseHelp.getWritableDatabase();
		String updateSQL = "update " + TABLE + " set groupname=?  where uid=? ";
		db.execSQL(updateSQL, new Object[] {groupName, uid});
		
		db.close();
	}

	/**
	 * Changes only nickname; an unknown uid matches no row and nothing changes.
	 */
	public synchronized void updateUserNickName(String nick, String uid) {
		SQLiteDatabase db = mContactDataBaseHelp.getWritableDatabase();
		String updateSQL = "update " + TABLE + " set nickname=?  where uid=? ";
		db.execSQL(updateSQL, new Object[] {nick, uid});
		db.close();
	}

	public synchronized void updateUserNotes(String notes, String uid) {
		SQLiteDatabase db = mContactDataBaseHelp.getWritableDatabase();
		String updateSQL = "update " + TABLE + " set notes=?  where uid=? ";

		db.execSQL(updateSQL, new Object[] {notes, uid});
		
		db.close();
	}

	/**
	 * The boolean is bound as 1 or 0, the same encoding cursorToUserInfo reads back.
	 */
	public synchronized void setUserPrivate(boolean isprivate, String uid) {
		SQLiteDatabase db = mContactDataBaseHelp.getWritableDatabase();
		String updateSQL = "update " + TABLE + " set isprivate=?  where uid=? ";

		db.execSQL(updateSQL, new Object[] {isprivate?1:0, uid});
		
		db.close();
	}

	/**
	 * Overwrites every column except uid and ts, so the stored timestamp is kept; users with no
	 * existing row are skipped silently, since an update never inserts.
	 */
	public synchronized void updateUserInfos(List<UserInfo> userInfos) {
		SQLiteDatabase db = mContactDataBaseHelp.getWritableDatabase();
		String updateSQL = "update "
				+ TABLE
				+ " set "
				+ "  u_name=?, u_mobile=?, u_company=?, u_position=?, u_email=?, u_address=?, u_avatar=?, u_fixline=?, u_fax=?, u_qq=?, u_msn=?, u_weibo=?, u_signature=?,  nickname=?, groupname=?, notes=?, isprivate=?, u_web=?, u_tag=?, u_business=?, u_count=?, u_oneway=?, u_notreg=? where uid=? ";

		db.beginTransaction();
		try {
			for (UserInfo userInfo : userInfos) {
				// user_id is the last bind value because it fills the where clause after the 23
				// SET placeholders.
				db.execSQL(
						updateSQL,
						new Object[] {userInfo.u_name, userInfo.u_mobile, userInfo.u_company,
								userInfo.u_position, userInfo.u_email, userInfo.u_address,
								userInfo.u_avatar, userInfo.u_fixline, userInfo.u_fax,
								userInfo.u_qq, userInfo.u_msn, userInfo.u_weibo,
								userInfo.u_signature, userInfo.nickname, userInfo.groupName,
								userInfo.notes, userInfo.isprivate?1:0,
								userInfo.u_web, userInfo.u_tag, userInfo.u_business,
								userInfo.friend_count, userInfo.u_oneway, userInfo.u_notreg,
								userInfo.user_id});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	public synchronized void updateUserInfo(UserInfo userInfo) {
		SQLiteDatabase db = mContactDataBaseHelp.getWritableDatabase();
		String updateSQL = "update "
				+ TABLE
				+ " set "
				+ "  u_name=?, u_mobile=?, u_company=?, u_position=?, u_email=?, u_address=?, u_avatar=?, u_fixline=?, u_fax=?, u_qq=?, u_msn=?, u_weibo=?, u_signature=?,  nickname=?, groupname=?, notes=?, isprivate=?,  u_web=?, u_tag=?, u_business=?, u_count=?, u_oneway=?, u_notreg=?  where uid=? ";

		// Same SET list as updateUserInfos but without a transaction, so a single statement runs.
		db.execSQL(
				updateSQL,
				new Object[] {userInfo.u_name, userInfo.u_mobile, userInfo.u_company,
						userInfo.u_position, userInfo.u_email, userInfo.u_address,
						userInfo.u_avatar, userInfo.u_fixline, userInfo.u_fax,
						userInfo.u_qq, userInfo.u_msn, userInfo.u_weibo,
						userInfo.u_signature, userInfo.nickname, userInfo.groupName,
						userInfo.notes, userInfo.isprivate?1:0, userInfo.u_web, userInfo.u_tag, userInfo.u_business,
						userInfo.friend_count, userInfo.u_oneway, userInfo.u_notreg, userInfo.user_id});
		db.close();
	}

	public synchronized void deleteUserInfo(UserInfo userInfo) {
		SQLiteDatabase db = mContactDataBaseHelp.getWritableDatabase();
		String sql = "delete from " + TABLE + " where uid=?";
		// Matches on user_id; deleting a user that is not stored removes nothing.
		db.execSQL(sql, new Object[] {userInfo.user_id});
		db.close();
	}

	/**
	 * Drops both tables, but onCreate rebuilds only rm_user, so the group table stays absent after
	 * this call.
	 */
	public synchronized void recreateContactTables() {
		SQLiteDatabase db = mContactDataBaseHelp.getWritableDatabase();
		String sql = "drop table if exists " + TABLE;
		db.execSQL(sql);
		sql = "drop table if exists " + G_TABLE;
		db.execSQL(sql);
		mContactDataBaseHelp.onCreate(db);
		db.close();
	}

	/**
	 * Empties rm_user but keeps its schema, unlike recreateContactTables.
	 */
	public synchronized void deleteAllUserInfos() {
		SQLiteDatabase db = mContactDataBaseHelp.getWritableDatabase();
		String sql = "delete from " + TABLE;

		db.execSQL(sql);
		db.close();
	}

	public synchronized void deleteUserInfos(Collection<UserInfo> userInfos) {
		SQLiteDatabase db = mContactDataBaseHelp.getWritableDatabase();
		String sql = "delete from " + TABLE + " where uid=?";
		// With an empty collection the transaction commits with no change.
		db.beginTransaction();
		try {
			for (UserInfo userInfo : userInfos)
				db.execSQL(sql, new Object[] {userInfo.user_id});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	public synchronized void droptable() {
		// Same effect as recreateContactTables, including the drop of the group table.
		recreateContactTables();
	}

	/**
	 * Owns the user.db file and its schema; UserDataBase asks it for a handle in each call.
	 */
	private class ContactDataBaseHelp extends SQLiteOpenHelper {
		static final String RM_DBNAME = "user.db";

		public ContactDataBaseHelp(Context context) {
			super(context, RM_DBNAME, null, DB_VER);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// uid is the only key, declared through a named PRIMARY KEY constraint; isprivate and
			// u_count are INTEGER and all other columns, ts included, are VARCHAR.
			String tableSQL = "CREATE TABLE "
					+ TABLE
					+ "( uid VARCHAR,  u_name VARCHAR,  u_mobile VARCHAR,  ts VARCHAR,  u_company VARCHAR,  u_position VARCHAR,"
					+ "  u_email VARCHAR,  u_address VARCHAR,  u_avatar VARCHAR,  u_fixline VARCHAR,  u_fax  VARCHAR, "
					+ "   u_qq VARCHAR, "
					+ "   u_msn VARCHAR, "
					+ "   u_weibo VARCHAR, "
					+ "   u_signature VARCHAR, "
					+ "   nickname VARCHAR,"
					+ "   groupname VARCHAR,"
					+ "   notes VARCHAR, " 
					+ "   isprivate INTEGER, "
					+ "   u_web VARCHAR,    "
					+ " u_tag VARCHAR,    "
					+" u_business VARCHAR, "
					+ " u_count INTEGER, u_oneway VARCHAR, u_notreg VARCHAR, "
					+ " CONSTRAINT "
					+ TABLE + "_pkey PRIMARY KEY (uid))";
			
			db.execSQL(tableSQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
			// The helper is always built with DB_VER, so newVer equals it on any upgrade and the
			// drop and timestamp reset always run before onCreate.
			if (newVer == DB_VER) {

				String sql = "DROP TABLE IF EXISTS " + TABLE;
				db.execSQL(sql);
				// Sets the application's stored contacts timestamp back to 0 along with dropping
				// the table's rows.
				RenMaiApplicataion.setContactsBaseTs(0);
			}
			// Recreates rm_user with the current column set; any other tables in user.db are left
			// as they are.
			onCreate(db);

		}
	}
}
