/*
 * Keeps the signed-in user's chat messages in a local SQLite table, rm_msg, opened through a
 * private SQLiteOpenHelper on msg.db. Each public method is synchronized on the instance, opens
 * the database from the helper, runs its statements and closes it before returning. The batch
 * writes wrap their per-row statements in one transaction, so a batch commits or rolls back as a
 * whole. Reads turn rows into UserMessage objects through cursorToMessage, and getAllConversation
 * groups them into UserConversation objects bound to the manager passed at construction.
 */
package com.seldera.renmai.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.UmsLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class UserMessageDataBase {

    static final String TABLE = "rm_msg";
    /**
     * Captured once in the constructor: every insert stamps it into uid and most reads filter on
     * it, so this instance keeps serving the same user even if the application's user id changes
     * later.
     */
    String mUserid;
    ContactDataBaseHelp mContactDataBaseHelp;

    /**
     * Used only to build the UserConversation objects returned by getAllConversation.
     */
    UserMessageManager messageManager;

    public UserMessageDataBase(UserMessageManager msgManager) {

        mUserid = RenMaiApplicataion.getUserid();
        mContactDataBaseHelp = new ContactDataBaseHelp(RenMaiApplicataion.getInstance());

        messageManager = msgManager;
    }

    /**
     * Booleans are stored as 1 or 0, which cursorToMessage turns back into true only on 1.
     * createtime is the table's primary key, so inserting a second row with an existing createtime
     * makes execSQL throw.
     */
    public synchronized void saveMessage(UserMessage info) {

        SQLiteDatabase db = mContactDataBaseHelp.getWritableDatabase();

        String sql = "insert into rm_msg(uid, peerid, peernick, issender, msgid, message, peericon, createtime, readtime, bread, bsent) values(?,?,?,?,?,?,?,?,?,?,?)";
        Object[] bindArgs = {mUserid, info.peerid, info.peernick, (info.issender ? 1 : 0), info.msgid, info.message, info.peerIcon, info.createtime, info.readtime,
                (info.bread ? 1 : 0), (info.bsent ? 1 : 0)};

        db.execSQL(sql, bindArgs);
        db.close();
    }

    public synchronized void saveMessages(Collection<UserMessage> infos) {

        SQLiteDatabase db = mContactDataBaseHelp.getWritableDatabase();
        String sql = "insert into rm_msg(uid, peerid, peernick, issender, msgid, message, peericon, createtime, readtime, bread, bsent) values(?,?,?,?,?,?,?,?,?,?,?)";

        // If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // the whole batch. An empty collection commits nothing.
        db.beginTransaction();
        try {
            for (UserMessage info : infos) {

                Object[] bindArgs = {mUserid, info.peerid, info.peernick, (info.issender ? 1 : 0), info.msgid, info.message, info.peerIcon, info.createtime, info.readtime,
                        (info.bread ? 1 : 0), (info.bsent ? 1 : 0)};
                db.execSQL(sql, bindArgs);
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        db.close();
    }

  public synchronized void updateMessage(UserMessage info) {

        SQLiteDatabase db = mContactDataBaseHelp.getWritableDatabase();

        // Rows are matched by msgid and createtime together. peerid, issender and those two keys
        // are never changed here, and a message with no matching row is skipped without error.
        String sql = "update rm_msg set uid=?, peernick=?,  message=?, peericon=?, readtime=?, bread=?, bsent=? where msgid=? and createtime=?";
        Object[] bindArgs = {mUserid, info.peernick, info.message, info.peerIcon, info.readtime, (info.bread ? 1 : 0), (info.bsent ? 1 : 0), info.msgid, info.createtime};

        db.execSQL(sql, bindArgs);
        db.close();
    }

    public synchronized void updateMessages(List<UserMessage> msgList) {

        SQLiteDatabase db = mContactDataBaseHelp.getWritableDatabase();

        String sql = "update rm_msg set uid=?, peernick=?,  message=?, peericon=?, readtime=?, bread=?, bsent=? where msgid=? and createtime=? ";

        db.beginTransaction();
        try {
            for (UserMessage info : msgList) {

                Object[] bindArgs = {mUserid, info.peernick, info.message, info.peerIcon, info.readtime, (info.bread ? 1 : 0), (info.bsent ? 1 : 0), info.msgid, info.createtime};
                db.execSQL(sql, bindArgs);
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        db.close();
    }
    
    /**
     * Finds each row by the creation time it was saved with locally and rewrites its msgid and
     * createtime to the server's values. For example, a row saved with createtime 1000, for a
     * message the server confirmed as msgid 42 at 1500, becomes msgid 42, createtime 1500. The
     * match is on createtime alone, with no uid filter.
     */
    public synchronized void updateTempMessages(List<UserMessage> msgList) {

        SQLiteDatabase db = mContactDataBaseHelp.getWritableDatabase();

        // Replace the locally assigned id/time with the ones confirmed by the server
        String sql = "update rm_msg set  msgid=?, createtime=? where createtime=? ";

        db.beginTransaction();
        try {
            for (UserMessage info : msgList) {

                Object[] bindArgs = {info.msgid, info.createtime, info.localcreatetime};
                db.execSQL(sql, bindArgs);
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        db.close();
    }

    public synchronized void deleteMessage(UserMessage info) {

        SQLiteDatabase db = mContactDataBaseHelp.getWritableDatabase();

        // Matches on msgid only, without the uid filter the reads use.
        String sql = "delete from rm_msg where msgid=?";
        Object[] bindArgs = {info.msgid};

        db.execSQL(sql, bindArgs);
        db.close();

    }

    public synchronized void deleteConversation(String peerid) {

        SQLiteDatabase db = mContactDataBaseHelp.getWritableDatabase();

        // Removes every message exchanged with this peer by the current user, in one statement.
        String sql = "delete from rm_msg where uid=? and peerid=?";
        Object[] bindArgs = {mUserid, peerid};

        db.execSQL(sql, bindArgs);
        db.close();

    }
    
    public synchronized void deleteMessages(Collection<UserMessage> infos) {

        SQLiteDatabase db = mContactDataBaseHelp.getWritableDatabase();

        // Same msgid-only match as deleteMessage, but all deletions share one transaction.
        String sql = "delete from rm_msg where msgid=?";
        db.beginTransaction();
        try {
            for (UserMessage info : infos) {
                Object[] bindArgs = {info.msgid};
                db.execSQL(sql, bindArgs);
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        db.close();

    }

    public synchronized Collection<UserMessage> getAllMessages(String peerid) {

        SQLiteDatabase db = mContactDataBaseHelp.getReadableDatabase();

        Collection<UserMessage> infos = new ArrayList<UserMessage>();
        String sql = "select * from rm_msg where uid=? and peerid=?";
        Cursor cursor = db.rawQuery(sql, new String[]{mUserid, peerid});
        while (cursor.moveToNext()) {
            UserMessage info = cursorToMessage(cursor);
            infos.add(info);
        }
        cursor.close();
        db.close();
        return infos;
    }

    /**
     * Pages through one conversation from a reference time. With isbFromEarly true it returns up
     * to count rows older than time, newest first. With false it returns up to count rows newer
     * than time, oldest first. So with count 20, an earlier page arrives in the reverse order of a
     * later page, and the caller must account for that.
     */
    public synchronized Collection<UserMessage> getMessagesFrom(String peerid, String time, boolean isbFromEarly, int count) {

        SQLiteDatabase db = mContactDataBaseHelp.getReadableDatabase();

        Collection<UserMessage> infos = new ArrayList<UserMessage>();
        String sql = "";
        if (isbFromEarly) {
            sql = "select * from rm_msg where uid=? and peerid=? and createtime<?  order by createtime desc  limit ?";
        }
        else
            sql = "select * from rm_msg where uid=? and peerid=? and createtime>?  order by createtime  limit ?";

        // The limit is bound as a string argument along with the other values.
        Cursor cursor = db.rawQuery(sql, new String[]{mUserid, peerid, time, String.valueOf(count)});
        while (cursor.moveToNext()) {
            UserMessage info = cursorToMessage(cursor);
            infos.add(info);

        }

        cursor.close();
        db.close();

        return infos;

    }

    /**
     * Columns are looked up by name, not position, so this works both on select * and on the
     * grouped query in getAllConversation, which adds an extra max(createtime) column. The cursor
     * must already be on a row.
     */
    private UserMessage cursorToMessage(Cursor cursor) {
        UserMessage info = new UserMessage();

        info.createtime = cursor.getLong(cursor.getColumnIndex("createtime"));
        info.issender = cursor.getInt(cursor.getColumnIndex("issender")) == 1;
        info.peernick = cursor.getString(cursor.getColumnIndex("peernick"));
        info.message = cursor.getString(cursor.getColumnIndex("message"));
        info.peerIcon = cursor.getString(cursor.getColumnIndex("peericon"));
        info.msgid = cursor.getLong(cursor.getColumnIndex("msgid"));
        info.readtime = cursor.getLong(cursor.getColumnIndex("readtime"));
        info.peerid = cursor.getLong(cursor.getColumnIndex("peerid"));
        info.userid = cursor.getLong(cursor.getColumnIndex("uid"));
        info.bread = cursor.getInt(cursor.getColumnIndex("bread")) == 1;
        info.bsent = cursor.getInt(cursor.getColumnIndex("bsent")) == 1;
        return info;
    }

    /**
     * Considers only rows that carry a msgid. If the cursor yields no row, 0 is returned.
     */
    public synchronized long getLastMsgTs() {

        SQLiteDatabase db = mContactDataBaseHelp.getReadableDatabase();
        long ts = 0;
        String sql = "select max(createtime) from rm_msg where uid=? and msgid IS NOT NULL";
        Cursor cursor = db.rawQuery(sql, new String[]{mUserid});
        if (cursor.moveToNext()) {
            ts = cursor.getLong(0);
        }
        cursor.close();
        db.close();
        return ts;
    }
    
    /**
     * Same as getLastMsgTs, but narrowed to one peer.
     */
    public synchronized long getLastMsgTsWithUser(String peerid) {

        SQLiteDatabase db = mContactDataBaseHelp.getReadableDatabase();
        long ts = 0;
        String sql = "select max(createtime) from rm_msg where uid=? and peerid=? and msgid IS NOT NULL";
        Cursor cursor = db.rawQuery(sql, new String[]{mUserid, peerid});
        if (cursor.moveToNext()) {
            ts = cursor.getLong(0);
        }
        cursor.close();
        db.close();
        return ts;
    }

    /**
     * Works in two passes over the same open database. The first builds one conversation per peer,
     * seeded with its latest message. The second streams every message of the user and appends
     * each one to its peer's conversation. Because of the second ordering, each conversation
     * receives its messages in ascending createtime.
     */
    public synchronized Collection<UserConversation> getAllConversation() {

        SQLiteDatabase db = mContactDataBaseHelp.getReadableDatabase();

        Collection<UserConversation> uConversations = new ArrayList<UserConversation>();
        UserMessage info = null;
        // The group by keeps one row per peer, the one max(createtime) picks: its newest message;
        // the order by createtime desc then sorts those peers newest first.
        String sql = "select distinct *, max(createtime) from rm_msg where uid=? group by peerid order by createtime desc";
        Cursor cursor = db.rawQuery(sql, new String[]{mUserid});

        while (cursor.moveToNext()) {
            info = cursorToMessage(cursor);
            // The peer id is turned into a string here, and the second pass compares against the
            // same string form through getPeerID.
            UserConversation conversation = new UserConversation(messageManager, ""+info.peerid, info.peernick);
            UmsLog.info("PeerID", info.peerid+" : "+Function_Utility._getDateTime(info.createtime)+info.createtime);
            conversation.setLatestMsg(info);
            uConversations.add(conversation);
        }

        cursor.close();

        // Rows are ordered by peer, so the matching conversation is looked up only when the peer changes
        sql = "select * from rm_msg where uid=? order by peerid, createtime";
        cursor = db.rawQuery(sql, new String[]{mUserid});
        // Starting at -1 makes the first row always trigger a lookup, provided no peer actually
        // has id -1.
        long peerid = -1;
        UserConversation uConversation = null;
        while (cursor.moveToNext()) {
            info = cursorToMessage(cursor);
            if (peerid != info.peerid) {
                uConversation = null;
                peerid = info.peerid;
                // Linear search over the conversations. It runs once per distinct peer, not once
                // per message.
                for(UserConversation cvs : uConversations) {
                    if (cvs.getPeerID().equals(""+peerid)) {
                        uConversation = cvs;
                        break;
                    }
                }
            }

            // A row whose peer has no conversation from the first pass is dropped.
            if (uConversation != null)  {
                uConversation.addUserMsg(info);
            }
        }
        cursor.close();
        db.close();

        return uConversations;
    }

    public synchronized int getMessageCount(String peerid) {
        SQLiteDatabase db = mContactDataBaseHelp.getReadableDatabase();
        int count = 0;
        // Counts only the current user's rows with this peer. When the cursor yields no row, the
        // count stays 0.
        String sql = "select count(*) from rm_msg where uid=? and peerid=? ";
        Cursor cursor = db.rawQuery(sql, new String[]{mUserid, peerid});
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Synchronized like the other methods, so it waits for a query or insert under way.
     */
    public synchronized void droptable()
    {
        SQLiteDatabase db = mContactDataBaseHelp.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        // Recreates the empty table at once, so calls made after the drop find rm_msg and do not
        // fail.
        mContactDataBaseHelp.onCreate(db);
        db.close();
    }

    private class ContactDataBaseHelp extends SQLiteOpenHelper {

        static final String RM_DBNAME = "msg.db";

        public ContactDataBaseHelp(Context context) {
            // Version 2. Opening a database stored at version 1 runs onUpgrade before any query.
            super(context, RM_DBNAME, null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // createtime is the primary key, so no two rows may share a creation time. The ids and
            // times are declared VARCHAR, while booleans and issender are INTEGER.
            String sql = "CREATE TABLE " + TABLE + "( uid VARCHAR,  peerid VARCHAR,  \tpeernick VARCHAR,  issender INTEGER,  msgid VARCHAR,  message VARCHAR, " +
                    "\tpeericon VARCHAR,  bread INTEGER,   \tbsent INTEGER,  createtime VARCHAR, readtime VARCHAR,  CONSTRAINT rm_msg_pkey PRIMARY KEY (createtime))";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The old table is discarded and messages are fetched again from the start
            if (oldVersion == 1 && newVersion == 2) {
                // Resets the saved fetch timestamp to 0 before dropping the table, so the emptied
                // table is filled again from the beginning. Only the 1 to 2 step is handled; any
                // other version pair leaves the table untouched.
                RenMaiApplicataion.saveGetAllMsgFreshTs(0L);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                onCreate(db);
            }

        }
    }


}
