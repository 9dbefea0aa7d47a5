/*
 * Builds and migrates the messaging module's per-user SQLite schema on WCDB's SQLiteOpenHelper,
 * keeping one shared helper for the current uid. getMessageHelper replaces the shared helper
 * whenever the uid changes. Opening the database then runs onCreate for a new file or onUpgrade
 * for an older version. Both route through small create or alter methods, and each of those logs
 * and swallows its own errors. Message tables are not made in onCreate; callers create each one by
 * name through createMessageTable, which also adds its indexes.
 */
package com.evtanix.imsdk.msg.persistence.helper;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteOpenHelper;

/**
 *
 * Function:消息模块数据库帮助类
 */

public class MessageHelper extends SQLiteOpenHelper {

    /**
     * Shared helper for sUid; both fields are read and written only inside getMessageHelper's
     * locks.
     */
    private static MessageHelper sMessageHelper;

    /**
     * Uid the current sMessageHelper was built for; comparing against it decides whether to
     * rebuild.
     */
    private static String sUid;

    /**
     * 获取messageHelper对象，uid变化时关闭旧实例并重新创建
     * @param context context
     * @param uid     uid
     * @return MessageHelper
     */
    public static synchronized MessageHelper getMessageHelper(Context context, String uid) {
        // Both null and "" are rejected here, so the file name built in the constructor always
        // contains a real uid.
        if (TextUtils.isEmpty(uid)) {
            throw new NullPointerException("uid is null");
        }
        // Rebuilds only on first use or on a uid switch; a repeat call with the same uid returns
        // the existing helper untouched.
        if (sMessageHelper == null || !uid.equals(sUid)) {
            synchronized (MessageHelper.class) {
                if (sMessageHelper == null || !uid.equals(sUid)) {
                    try {
                        // The old helper is closed before it is dropped so its database is not
                        // left open; a failing close is only logged, and the new helper is still
                        // created.
                        if (sMessageHelper != null) {
                            sMessageHelper.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    sMessageHelper = new MessageHelper(context, uid);
                    // Recorded after construction, so if the constructor throws, sUid still names
                    // the old uid and the next call tries again.
                    sUid = uid;
                }
            }
        }
        return sMessageHelper;
    }


    /**
     * Each uid gets its own file, e.g. uid "42" opens "hxim__42_message.db"; version 6 is what
     * onUpgrade compares oldVersion against.
     */
    public MessageHelper(Context context, String uid) {
        super(context, "hxim__" + uid + "_message.db", null, 6);
    }

    /**
     * Every statement uses IF NOT EXISTS and sits in its own try, so one failing statement does
     * not stop the later tables from being created.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            String sql = "CREATE TABLE IF NOT EXISTS property (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "key TEXT NOT NULL," +
                    "property TEXT, " +
                    "timestamp INTEGER);";
            db.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            String sql = "CREATE INDEX IF NOT EXISTS PROPERTY_CINDEX ON property(key);";
            db.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Also creates tb_group and tb_group_member, because createConversationTable calls both.
        createConversationTable(db);

        try {
            String sql = "CREATE TABLE IF NOT EXISTS receiver (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "rid INTEGER NOT NULL," +
                    "payload BLOB NOT NULL," +
                    "time INTEGER NOT NULL," +
                    "timestamp INTEGER);";
            db.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            String sql = "CREATE INDEX IF NOT EXISTS RECEIVER_CINDEX ON receiver(rid);";
            db.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        createContactTable(db);

        // A fresh database already has every column that onUpgrade adds, so new installs never
        // need the ALTER steps.
        createFtsVirtualMsgTable(db);

    }

    /**
     * 创建会话表
     * @param db db
     */
    private void createConversationTable(SQLiteDatabase db) {
        try {
            String sql = "CREATE TABLE IF NOT EXISTS conversation (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "uid TEXT NOT NULL," +
                    "cid TEXT NOT NULL," +
                    "rid TEXT NOT NULL," +
                    "rtype TEXT NOT NULL," +
                    "rname TEXT NOT NULL," +
                    "ravatar TEXT NOT NULL," +
                    "rdevice TEXT NOT NULL," +
                    "draft TEXT NOT NULL," +
                    "extras TEXT NOT NULL," +
                    "top INTEGER NOT NULL," +
                    "unremind INTEGER NOT NULL," +
                    "unread INTEGER NOT NULL," +
                    "lasttime INTEGER NOT NULL," +
                    "status INTEGER NOT NULL," +
                    "mentionedCount INTEGER," +
                    "timestamp INTEGER);";
            db.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            String sql = "CREATE INDEX IF NOT EXISTS CONVERSATION_CINDEX ON conversation(cid);";
            db.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        createGroupTable(db);
        createGroupMemberTable(db);
    }

    /**
     * 创建联系人表
     * @param db db
     */
    private void createContactTable(SQLiteDatabase db) {
        try {
            String sql = "CREATE TABLE IF NOT EXISTS tb_contact (" +
                    "userId TEXT PRIMARY KEY NOT NULL," +
                    "name TEXT ," +
                    "avatar TEXT ," +
                    "sectionId TEXT ," +
                    "sectionName TEXT ," +
                    "phone TEXT ," +
                    "email TEXT ," +
                    "nickName TEXT ," +
                    "isfriend INTEGER NOT NULL," +
                    "job_no TEXT ," +

                    "ext TEXT);";
            db.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 创建消息表
     * @param db   db
     * @param tb   tb
     * @return boolean
     */
    public boolean createMessageTable(SQLiteDatabase db, String tb) {
        // Is true only when the CREATE TABLE statement did not throw; index failures are logged
        // but do not change it.
        boolean tableCreateResult = false;
        try {
            // tb is spliced into the SQL unquoted, so it must be a valid SQLite table name.
            String sql = "CREATE TABLE IF NOT EXISTS " + tb + " (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "uid TEXT NOT NULL," +
                    "mid TEXT NOT NULL," +
                    "mtype TEXT NOT NULL," +
                    "sid TEXT NOT NULL," +
                    "sname TEXT NOT NULL," +
                    "stime TEXT NOT NULL," +
                    "rid TEXT NOT NULL," +
                    "rtype TEXT NOT NULL," +
                    "rtime TEXT NOT NULL," +
                    "content TEXT NOT NULL," +
                    "ext TEXT NOT NULL," +
                    "cindex TEXT NOT NULL," +
                    "unread INTEGER NOT NULL," +
                    "received INTEGER NOT NULL," +
                    "status INTEGER NOT NULL," +
                    "flag INTEGER," +
                    "extra TEXT," +
                    "rname TEXT," +
                    "ua  INTEGER," +
                    "at TEXT," +
                    "pt TEXT," +
                    "level INTEGER," +
                    "readlist TEXT," +
                    "timestamp INTEGER);";

            db.execSQL(sql);
            tableCreateResult = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Indexes are attempted even when table creation failed; on an existing table, IF NOT
        // EXISTS makes a repeat call harmless.
        createIndexOfCindexInMessage(db, tb);
        createStimeIndexInMessage(db, tb);
        return tableCreateResult;
    }

    /**
     * 创建群组表
     * @param db db
     */
    private void createGroupTable(SQLiteDatabase db) {
        try {
            String sql = "CREATE TABLE IF NOT EXISTS tb_group (" +
                    "group_id TEXT PRIMARY KEY NOT NULL," +
                    "group_name TEXT ," +
                    "group_avatar TEXT ," +
                    "message_mode INTEGER ," +
                    "member_count INTEGER ," +
                    "ext TEXT," +
                    "gtype INTEGER ," +
                    "admin_level INTEGER NOT NULL);";
            db.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 创建群成员表
     * @param db db
     */
    private void createGroupMemberTable(SQLiteDatabase db) {
        try {
            String sql = "CREATE TABLE IF NOT EXISTS tb_group_member (" +
                    "group_id TEXT ," +
                    "user_id TEXT ," +
                    "user_name TEXT ," +
                    "user_avatar TEXT ," +
                    "is_delete INTEGER ," +
                    "admin_level INTEGER NOT NULL, PRIMARY KEY (group_id,user_id));";
            db.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 创建索引
     * @param db db
     * @param tb tb
     */
    private void createIndexOfCindexInMessage(SQLiteDatabase db, String tb) {
        try {
            // Speeds up lookups by the cindex column of the given message table.
            String sql = "CREATE INDEX IF NOT EXISTS MESSAGE_CINDEX ON " + tb + "(cindex);";
            db.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 创建时间索引
     * @param db db
     * @param tb tb
     */
    private void createStimeIndexInMessage(SQLiteDatabase db, String tb) {
        try {
            // Index on stime, the column message queries would sort or filter by time on.
            String sql = "CREATE INDEX IF NOT EXISTS message_time_index  on " + tb + "(stime)";
            db.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 创建消息全文检索虚拟表
     * @param db db
     */
    private void createFtsVirtualMsgTable(SQLiteDatabase db) {
        try {
            // FTS4 table holding a searchable copy of selected message columns (mid through
            // content); it is filled only by code outside this class.
            String creatSql = "CREATE VIRTUAL TABLE IF NOT EXISTS fts_tb_msg"
                    + " using fts4 (" +
                    "mid,cindex,pt,mtype,sid,sname,stime,rid,rname,rtype,content,tokenize=mmicu" +
                    ")";
            db.execSQL(creatSql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The checks are cumulative, not else-if: upgrading from 3 runs all three steps, from 4
        // the last two, and from 5 only the contact change.
        if (oldVersion < 4) {
            updateConversationTable(db);
        }
        // The FTS table is created here as well, because databases below version 5 were built
        // without it.
        if (oldVersion < 5) {
            updateGroupMemberTable(db);
            createFtsVirtualMsgTable(db);
        }
        // Adds job_no, which onCreate already includes for new databases.
        if (oldVersion < 6) {
            updateContactTable(db);
        }
    }

    /**
     * 更新群成员表
     * @param db db
     */
    private void updateGroupMemberTable(SQLiteDatabase db) {
        try {
            // If the column already exists, SQLite throws; the catch logs it so the upgrade can
            // continue.
            String sql = "alter table tb_group_member add is_delete INTEGER ";
            db.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 更新联系人表
     * @param db db
     */
    private void updateContactTable(SQLiteDatabase db) {
        try {
            String sql = "alter table tb_contact add job_no TEXT ";
            db.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 更新会话表
     * @param db db
     */
    private void updateConversationTable(SQLiteDatabase db) {
        try {
            // mentionedCount is added without NOT NULL, so existing rows read it as NULL.
            String sql = "alter table conversation add mentionedCount INTEGER ";
            db.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
