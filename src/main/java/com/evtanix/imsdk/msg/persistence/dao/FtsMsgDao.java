/*
 * Writes and removes rows in the fts_tb_msg search table, kept in the same per-uid MessageHelper
 * database as messages. Only one instance exists at a time, and getDao replaces it whenever
 * another uid is requested. Single rows go through insertData with valueConverter, while
 * insertList binds all rows to one compiled statement inside a single transaction. Deletes select
 * rows by cindex alone or by cindex together with mid.
 */
package com.evtanix.imsdk.msg.persistence.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.evtanix.imsdk.msg.model.FtsMsg;
import com.evtanix.imsdk.msg.persistence.helper.MessageHelper;
import com.evtanix.imsdk.msg.persistence.orm.OrmDAO;
import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteOpenHelper;
import com.tencent.wcdb.database.SQLiteStatement;

import java.util.List;

public class FtsMsgDao extends OrmDAO {
    /**
     * Volatile, so a thread that skips the lock still sees a fully assigned reference.
     */
    private static volatile FtsMsgDao SDao;

    private String uid;

    private FtsMsgDao(String uid) {
        this.uid = uid;
    }

    /**
     * The first call creates the instance under the lock, and later calls reuse it while the uid
     * matches. For example, getDao("a") followed by getDao("b") builds a new DAO for b, and a
     * later getDao("a") builds yet another. References returned earlier keep their old uid.
     */
    public static FtsMsgDao getDao(String uid) {
        if (SDao == null) {
            synchronized (FtsMsgDao.class) {
                if (SDao == null) {
                    SDao = new FtsMsgDao(uid);
                }
            }
        } else if (!uid.equals(SDao.uid)) {
            synchronized (FtsMsgDao.class) {
                SDao = new FtsMsgDao(uid);
            }
        }
        return SDao;
    }

    @Override
    protected SQLiteOpenHelper getHelper(Context context) {
        return MessageHelper.getMessageHelper(context, uid);
    }

    private Converter<FtsMsg, Cursor> cursorConverter = new Converter<FtsMsg, Cursor>() {
        @Override
        public FtsMsg convert(Cursor data) {
            // Reads back exactly the columns valueConverter writes, into a fresh FtsMsg.
            FtsMsg ftsMsg = new FtsMsg();
            ftsMsg.setMid(readString("mid", data));
            ftsMsg.setCindex(readString("cindex", data));
            ftsMsg.setPt(readString("pt", data));

            ftsMsg.setMtype(readString("mtype", data));

            ftsMsg.setSid(readString("sid", data));
            ftsMsg.setSname(readString("sname", data));
            ftsMsg.setStime(readLong("stime", data));

            ftsMsg.setRid(readString("rid", data));
            ftsMsg.setRname(readString("rname", data));
            ftsMsg.setRtype(readString("rtype", data));

            ftsMsg.setContent(readString("content", data));

            return ftsMsg;
        }
    };
    private Converter<ContentValues, FtsMsg> valueConverter = new Converter<ContentValues, FtsMsg>() {
        @Override
        public ContentValues convert(FtsMsg value) {
            ContentValues values = new ContentValues();
            values.put("mid", value.getMid());
            values.put("cindex", value.getCindex());
            values.put("pt", value.getPt());

            values.put("mtype", value.getMtype());

            values.put("sid", value.getSid());
            values.put("sname", value.getSname());
            values.put("stime", value.getStime());

            values.put("rid", value.getRid());
            values.put("rname", value.getRname());
            values.put("rtype", value.getRtype());

            values.put("content", value.getContent());
            return values;
        }
    };

    /**
     * Returns -1 for null input, otherwise what insertData returns for fts_tb_msg.
     */
    public long insert(Context context, FtsMsg ftsMsg) {
        if (ftsMsg == null) {
            return -1;
        }
        return insertData(context, "fts_tb_msg", ftsMsg, valueConverter);
    }


    public int delete(Context context, String cindex, String mid) {
        // Removes one message's search row, and only when both mid and cindex match.
        return deleteData(context, "fts_tb_msg", "mid = " + quote(mid) + " and cindex = " + quote(cindex));
    }

    public int deleteByCindex(Context context, String cindex) {
        return deleteData(context, "fts_tb_msg", "cindex = " + quote(cindex));
    }

    private static String quote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * 批量插入列表
     */
    public boolean insertList(Context context, List<FtsMsg> list) {
        // A null or empty list returns false without opening the database.
        if (list == null || list.size() == 0) return false;
        int count = 0;
        // This column order fixes the 1-based bind indexes below: mid is 1, stime is 7 and the
        // only long, and content is 11.
        String insertSql = "insert into fts_tb_msg (mid,cindex,pt,mtype,sid,sname,stime,rid,rname,rtype,content) " +
                "values(?,?,?,?,?,?,?,?,?,?,?)";
        SQLiteDatabase database = getHelper(context).getWritableDatabase();
        try {
            // All rows share one transaction, so they are committed together or not at all.
            database.beginTransaction();
            SQLiteStatement sqLiteStatement = database.compileStatement(insertSql);
            for (int i = 0, len = list.size(); i < len; i++) {
                FtsMsg ftsMsg = list.get(i);
                sqLiteStatement.bindString(1, ftsMsg.getMid());
                sqLiteStatement.bindString(2, ftsMsg.getCindex());
                sqLiteStatement.bindString(3, ftsMsg.getPt());

                sqLiteStatement.bindString(4, ftsMsg.getMtype());

                sqLiteStatement.bindString(5, ftsMsg.getSid());
                sqLiteStatement.bindString(6, ftsMsg.getSname());
                sqLiteStatement.bindLong(7, ftsMsg.getStime());


                sqLiteStatement.bindString(8, ftsMsg.getRid());
                sqLiteStatement.bindString(9, ftsMsg.getRname());
                sqLiteStatement.bindString(10, ftsMsg.getRtype());

                sqLiteStatement.bindString(11, ftsMsg.getContent());

                sqLiteStatement.executeInsert();
                count++;
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // On any failure setTransactionSuccessful is never reached, so endTransaction rolls
            // back every row inserted so far. count is reset so the method reports false.
            handleException(e);
            count = 0;
        } finally {
            database.endTransaction();
        }
        // True only when every row was inserted and committed; for example, 5 items all inserted
        // gives 5 == 5.
        return count == list.size();
    }

}
