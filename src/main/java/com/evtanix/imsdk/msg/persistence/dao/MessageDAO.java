/*
 * Stores one user's chat messages, one table per conversation named cindex + "_message", in the
 * uid's MessageHelper database, with one DAO per uid kept in a static map. Before writing or
 * updating a message, checkTableIsExist creates that table once and remembers the name. Single
 * inserts skip a message whose cindex and mid already exist, while batch inserts bind all rows in
 * one transaction. When the static search flag is on, inserts, qualifying updates and clears are
 * mirrored into the search table through FtsMsgDao. The deprecated methods read or migrate the
 * older shared "message" table.
 */
package com.evtanix.imsdk.msg.persistence.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.evtanix.imsdk.msg.model.FtsMsg;
import com.evtanix.imsdk.msg.model.Message;
import com.evtanix.imsdk.msg.persistence.helper.MessageHelper;
import com.evtanix.imsdk.msg.persistence.orm.OrmDAO;
import com.evtanix.imsdk.utils.HXIMLogger;
import com.evtanix.imsdk.utils.StringUtils;
import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageDAO extends OrmDAO {

    /**
     * The older single table that held every conversation's messages. Only the deprecated methods
     * use it.
     */
    private final static String TABLE_NAME = "message";
    // 用户uid
    private String uid;

    /**
     * Static, so one setting covers every uid's DAO. It defaults to false, and while it is false
     * nothing here writes to or deletes from the search table.
     */
    private static boolean SisWriteVirtualMsgTable; //写虚拟表到fts搜索表开关

    private final static Map<String, MessageDAO> DAOS = new ConcurrentHashMap<>();

    /**
     * Per-conversation table names this DAO has already created. A name is added only after
     * createMessageTable reports success, so a failed creation is tried again on the next write.
     */
    private List<String> checkedMsgTableList = new ArrayList<>();

    // 游标->消息 转化器
    private Converter<Message, Cursor> cursorConverter = new Converter<Message, Cursor>() {
        @Override
        public Message convert(Cursor data) {
            // Rebuilds a Message from a row, putting content and ext into a fresh Body. unread and
            // received are read as true only for 1.
            Message message = new Message();
            message.setId(readLong("_id", data));
            message.setUid(readString("uid", data));
            message.setMid(readString("mid", data));
            message.setMtype(readString("mtype", data));
            message.setSid(readString("sid", data));
            message.setSname(readString("sname", data));
            message.setStime(readLong("stime", data));
            message.setRid(readString("rid", data));
            message.setRtype(readString("rtype", data));
            message.setRtime(readLong("rtime", data));

            Message.Body body = new Message.Body();
            body.setContent(readString("content", data));
            body.setExt(readString("ext", data));
            message.setBody(body);

            message.setCindex(readString("cindex", data));
            message.setUnread(readInt("unread", data) == 1);
            message.setReceived(readInt("received", data) == 1);
            message.setStatus(readInt("status", data));
            message.setFlag(readInt("flag", data));
            message.setExtra(readString("extra", data));
            message.setRname(readString("rname", data));
            message.setUa(readInt("ua", data));
            message.setAt(readString("at", data));
            message.setPt(readString("pt", data));
            message.setLevel(readInt("level", data));
            message.setReadlist(readString("readlist", data));
            return message;
        }
    };

    // 消息生成值
    private Converter<ContentValues, Message> messageConverter = new Converter<ContentValues, Message>() {
        @Override
        public ContentValues convert(Message value) {
            // A missing body gives empty content and ext, and rname and readlist are forced
            // non-null by StringUtils.getNotNullStr. timestamp is the current time on each write,
            // and _id is not written.
            ContentValues values = new ContentValues();
            values.put("uid", value.getUid());
            values.put("mid", value.getMid());
            values.put("mtype", value.getMtype());
            values.put("sid", value.getSid());
            values.put("sname", value.getSname());
            values.put("stime", value.getStime());
            values.put("rid", value.getRid());
            values.put("rtype", value.getRtype());
            values.put("rtime", value.getRtime());
            values.put("content", value.getBody() != null ? StringUtils.getNotNullStr(value.getBody().getContent()) : "");
            values.put("ext", value.getBody() != null ? StringUtils.getNotNullStr(value.getBody().getExt()) : "");
            values.put("cindex", value.getCindex());
            values.put("unread", value.isUnread() ? 1 : 0); // 未读状态
            values.put("received", value.isReceived() ? 1 : 0);
            values.put("status", value.getStatus());
            values.put("timestamp", System.currentTimeMillis());
            values.put("flag", value.getFlag());
            values.put("extra", value.getExtra());
            values.put("rname", StringUtils.getNotNullStr(value.getRname()));
            values.put("at", value.getAt());
            values.put("ua", value.getUa());
            values.put("pt", value.getPt());
            values.put("level", value.getLevel());
            values.put("readlist", StringUtils.getNotNullStr(value.getReadlist()));
            return values;
        }
    };

    /**
     * The re-check inside the class lock prevents two instances for one uid when threads race on
     * the first request. A null uid throws from the ConcurrentHashMap.
     */
    public static MessageDAO get(String uid) {
        if (DAOS.containsKey(uid)) {
            return DAOS.get(uid);
        }
        synchronized (MessageDAO.class) {
            if (DAOS.containsKey(uid)) {
                return DAOS.get(uid);
            }
            MessageDAO dao = new MessageDAO(uid);
            DAOS.put(uid, dao);
            return dao;
        }
    }

    private MessageDAO(String uid) {
        this.uid = uid;
    }

    /**
     * Narrowed to MessageHelper so createMessageTable can be called on the result.
     */
    @Override
    protected MessageHelper getHelper(Context context) {
        return MessageHelper.getMessageHelper(context, uid);
    }


    private String getMsgTableName(String cindex) {
        // For example, cindex "g100" maps to table "g100_message". The cindex is not escaped, so
        // it goes into table names and SQL as it is.
        return cindex + "_message";
    }

    private static String quote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    private void checkTableIsExist(Context context, String consulationTableName) {
        // The unlocked check keeps the usual path lock-free, and the repeat inside the lock stops
        // two threads from creating the same table. Locking on the interned name gives equal names
        // one shared monitor, so different tables do not block each other.
        if (checkedMsgTableList.contains(consulationTableName)) return;
        synchronized (consulationTableName.intern()) {
            if (checkedMsgTableList.contains(consulationTableName)) return;

            final boolean success = getHelper(context).createMessageTable(getHelper(context).getWritableDatabase(), consulationTableName);
            if (success) {
                checkedMsgTableList.add(consulationTableName);
            }
        }
    }

    public long insertMessage(Context context, Message message) {
        if (message == null) {
            return 0;
        }
        // Null input and a message already stored under the same cindex and mid both return 0
        // without inserting.
        if (hasMessage(context, message.getCindex(), message.getMid())) {
            return 0;
        }

        String consulationName = getMsgTableName(message.getCindex());
        // Creates the conversation's table before insertData, so a conversation's first message
        // has a table to go into.
        checkTableIsExist(context, consulationName);

        long id = insertData(context, consulationName, message, messageConverter);
        message.setId(id);

        // Only messages accepted by isMessageSaveToFtsTable get a search row. The FtsMsg is
        // recycled once insert has returned.
        if (SisWriteVirtualMsgTable && FtsMsg.isMessageSaveToFtsTable(message)) {
            FtsMsg ftsObj = FtsMsg.obtainAndFillData(message);
            //写到虚拟表里
            FtsMsgDao.getDao(uid).insert(context, ftsObj);

            FtsMsg.recyclerRObj(ftsObj);
        }
        return id;
    }

    /**
     * 批量插入消息
     *
     * @param context 上下文
     * @return 是否全部插入成功
     */
    public boolean batchInsertMessage(Context context, String cindex, List<Message> messageList) {
        // Null or empty lists return false before any table is touched.
        if (messageList == null || messageList.size() == 0) return false;

        int count = 0;
        // The table comes from the cindex argument, while each row's cindex column is bound from
        // its own message. Unlike insertMessage, rows are not checked for duplicates and ids are
        // not set back on the messages.
        String tableName = getMsgTableName(cindex);
        checkTableIsExist(context, tableName);

        // 24 columns and 24 placeholders, and the bind indexes below follow this order, with
        // timestamp last at 24.
        String insertSql = "insert into " + tableName
                + " (uid,mid,mtype,sid,sname,stime,rid,rtype,rtime,content,ext,cindex,unread,received,status" +
                ",flag,extra,rname,at,ua,pt,level,readlist,timestamp) "
                + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        SQLiteDatabase db = getHelper(context).getWritableDatabase();
        try {
            db.beginTransaction();
            SQLiteStatement sqLiteStatement = db.compileStatement(insertSql);
            for (int i = 0, len = messageList.size(); i < len; i++) {
                Message message = messageList.get(i);
                sqLiteStatement.bindString(1, message.getUid());
                sqLiteStatement.bindString(2, message.getMid());
                sqLiteStatement.bindString(3, message.getMtype());

                sqLiteStatement.bindString(4, message.getSid());
                sqLiteStatement.bindString(5, message.getSname());
                sqLiteStatement.bindLong(6, message.getStime());

                sqLiteStatement.bindString(7, message.getRid());
                sqLiteStatement.bindString(8, message.getRtype());
                sqLiteStatement.bindLong(9, message.getRtime());

                sqLiteStatement.bindString(10, message.getBody() != null ? StringUtils.getNotNullStr(message.getBody().getContent()) : "");
                sqLiteStatement.bindString(11, message.getBody() != null ? StringUtils.getNotNullStr(message.getBody().getExt()) : "");

                sqLiteStatement.bindString(12, message.getCindex());
                sqLiteStatement.bindLong(13, message.isUnread() ? 1 : 0);
                sqLiteStatement.bindLong(14, message.isReceived() ? 1 : 0);

                sqLiteStatement.bindLong(15, message.getStatus());
                sqLiteStatement.bindLong(16, message.getFlag());
                sqLiteStatement.bindString(17, StringUtils.getNotNullStr(message.getExtra()));
                sqLiteStatement.bindString(18, StringUtils.getNotNullStr(message.getRname()));
                sqLiteStatement.bindString(19, StringUtils.getNotNullStr(message.getAt()));
                sqLiteStatement.bindLong(20, message.getUa());
                sqLiteStatement.bindString(21, message.getPt());
                sqLiteStatement.bindLong(22, message.getLevel());
                sqLiteStatement.bindString(23, StringUtils.getNotNullStr(message.getReadlist()));
                // Each row gets its own current time, so timestamps within one batch can differ.
                sqLiteStatement.bindLong(24, System.currentTimeMillis());
                sqLiteStatement.executeInsert();
                count++;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            handleException(e);
            // A failure leaves the transaction unmarked, so endTransaction rolls back the whole
            // batch and count drops to 0.
            count = 0;
        } finally {
            db.endTransaction();
        }
        // The search table is fed only after every message has committed, for example 10 of 10, so
        // a rolled-back batch adds no search rows. Messages rejected by isMessageSaveToFtsTable
        // are left out, and the collected FtsMsg objects are recycled after insertList.
        if (SisWriteVirtualMsgTable && count == messageList.size()) {
            List<FtsMsg> ftsList = new ArrayList<>();
            FtsMsg ftsMsg = null;
            for (Message msg : messageList) {
                if (FtsMsg.isMessageSaveToFtsTable(msg)) {
                    ftsMsg = FtsMsg.obtainAndFillData(msg);
                    ftsList.add(ftsMsg);
                }
            }
            FtsMsgDao.getDao(uid).insertList(context, ftsList);
            FtsMsg.recyclerAllRObj(ftsList);
        }
        return count == messageList.size();
    }

    public int updateMessage(Context context, Message message) {
        if (message == null) {
            return 0;
        }
        if (!hasMessage(context, message.getCindex(), message.getMid())) {
            return 0;
        }

        String consulationName = getMsgTableName(message.getCindex());
        checkTableIsExist(context, consulationName);


        // Only the row with this mid is rewritten. The cindex is already fixed by the table name.
        int updateCount = updateData(context, consulationName, message, messageConverter, "mid = " + quote(message.getMid()));

        // Messages that isMessageNeedDelete flags after the update lose their search row.
        if (SisWriteVirtualMsgTable && FtsMsg.isMessageNeedDelete(message)) {
            //从虚拟表里删除
            FtsMsgDao.getDao(uid).delete(context, message.getCindex(), message.getMid());
        }

        return updateCount;
    }


    /**
     * 更新消息发送状态
     *
     * @param state 消息发送状态
     */
    public int updateMessageSendState(Context context, String messageId, String conversationId, int state) {
        // Returns 0 when the message is not found. Otherwise only the status column changes, and
        // timestamp keeps its old value.
        if (!hasMessage(context, conversationId, messageId)) {
            return 0;
        }
        String consulationName = getMsgTableName(conversationId);
        checkTableIsExist(context, consulationName);

        ContentValues values = new ContentValues();
        values.put("status", state);
        return updateData(context, consulationName, values, "mid = " + quote(messageId));
    }

    public Message getLastMessage(Context context, String cindex) {
        // Ordered by stime descending, so the newest send time comes first.
        return getData(context, getMsgTableName(cindex), "cindex = " + quote(cindex), "stime DESC", cursorConverter);
    }

    /**
     * 获取指定会话下的消息
     *
     * @param stime  起始时间
     * @param length 获取的长度, {@code length}为0获取全部
     * @return {@code List<Message>}
     */
    public List<Message> getMessageList(Context context, String cindex, long stime, int length) {
        // An stime of 0 means no upper bound and becomes "stime < Long.MAX_VALUE". For example,
        // paging with stime 1700 returns only messages sent before 1700.
        return getMessageList(context, cindex, "stime < " + (stime == 0 ? Long.MAX_VALUE : stime), length);
    }

    /**
     * 获取指定会话下的消息
     *
     * @param condition 查询条件
     * @param length    获取的长度
     * @return {@code List<Message>}
     */
    public List<Message> getMessageList(Context context, String cindex, String condition, int length) {
        // A length of 0 gives no limit, while a length of 20 gives "0,20": offset 0, at most 20
        // rows, newest first.
        String limit = length == 0 ? null : "0," + length;
        // The condition is appended as raw SQL after the cindex filter, so it must already be
        // valid and escaped. A null condition adds nothing.
        condition = condition == null ? "" : " and " + condition;
        return getDataList(context, getMsgTableName(cindex), "cindex = " + quote(cindex) + condition, "stime DESC", limit, cursorConverter);
    }

    public int clearMessage(Context context, String cindex) {
        // Deletes the rows but keeps the table and its entry in checkedMsgTableList.
        int deleteCount = deleteData(context, getMsgTableName(cindex), "cindex = " + quote(cindex));

        if (SisWriteVirtualMsgTable) {
            //同时清除搜索虚拟表
            FtsMsgDao.getDao(uid).deleteByCindex(context, cindex);
        }

        return deleteCount;
    }

    public boolean hasMessage(Context context, String cindex, String mid) {
        // Matches both cindex and mid within the conversation's own table.
        return hasData(context, getMsgTableName(cindex), "cindex = " + quote(cindex) + " and mid = " + quote(mid));
    }

    /**
     * 获取所有会话id
     */
    @Deprecated
    public List<String> getCidList(Context context) {
        // Reads the legacy shared table and returns null when no cursor comes back.
        Cursor cursor = queryOneDistinctColumn(context, TABLE_NAME, "cindex");
        if (cursor == null) return null;

        List<String> list = new ArrayList<>();
        try {

            while (cursor.moveToNext()) {
                String cindex = readString("cindex", cursor);
                // Null values are skipped and list.contains drops repeats, so each cid appears
                // once, in first-seen order.
                if (cindex != null && !list.contains(cindex)) {
                    list.add(cindex);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed even if reading throws, and a read error returns whatever was
            // gathered so far.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * 获取所有消息数量
     */
    @Deprecated
    public int getMessageCount(Context context) {
        // Counts rows in the legacy table only, not in the per-conversation tables.
        return getCount(context, TABLE_NAME, null);
    }

    /**
     * Copies one conversation's rows from the legacy table into its per-conversation table with a
     * single insert-select. Only 17 columns are copied; rname, at, ua, pt, level, readlist and
     * timestamp are not. Returns true when executeSql does not throw, false otherwise.
     */
    @Deprecated
    public boolean migrationMsgFromOldTableToNew(Context context, String cindex) {
        try {
            String tableName = getMsgTableName(cindex);
            checkTableIsExist(context, tableName);
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append(tableName);
            sb.append("(uid, mid, mtype, sid, sname, stime, rid, rtype, rtime, content, ext, cindex, unread, received, status, flag, extra)");
            sb.append(" select uid, mid, mtype, sid, sname, stime, rid, rtype, rtime, content, ext, cindex, unread, received, status, flag, extra from ").append(TABLE_NAME);
            sb.append(" where ").append("cindex").append("=").append(quote(cindex));
            HXIMLogger.get().debug(" migrationMsgFromOldTableToNew sql=" + sb.toString(), null);
            executeSql(context, sb.toString());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
