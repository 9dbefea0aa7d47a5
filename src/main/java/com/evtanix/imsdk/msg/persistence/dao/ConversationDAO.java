/*
 * Stores Conversation records for one user in the "conversation" table of that user's
 * MessageHelper database, keeping one DAO per uid in a static map. Two converters turn cursor rows
 * into Conversation objects and Conversation objects into column values. Every write and lookup is
 * keyed by cid, escaped through quote. Insert and update both call hasConversation first, so
 * insert only adds a cid that has no row yet and update only touches one that does.
 */
package com.evtanix.imsdk.msg.persistence.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.evtanix.imsdk.msg.model.Conversation;
import com.evtanix.imsdk.msg.persistence.helper.MessageHelper;
import com.evtanix.imsdk.msg.persistence.orm.OrmDAO;
import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.database.SQLiteOpenHelper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConversationDAO extends OrmDAO {
    private String uid;
    /**
     * Instances keyed by uid. ConcurrentHashMap rejects null keys, so get(null) throws
     * NullPointerException.
     */
    private final static Map<String, ConversationDAO> DAOS = new ConcurrentHashMap<>();

    private Converter<Conversation, Cursor> cursorConverter = new Converter<Conversation, Cursor>() {
        @Override
        public Conversation convert(Cursor data) {
            // Builds a Conversation from the current row. top and unremind are stored as integers
            // and become true only for exactly 1, and the mentionedCount column feeds
            // mentionCount.
            Conversation conversation = Conversation.obtain();
            conversation.setId(readLong("_id", data));
            conversation.setUid(readString("uid", data));
            conversation.setCid(readString("cid", data));
            conversation.setRid(readString("rid", data));
            conversation.setRtype(readString("rtype", data));
            conversation.setRname(readString("rname", data));
            conversation.setRavatar(readString("ravatar", data));
            conversation.setRdevice(readString("rdevice", data));
            conversation.setDraft(readString("draft", data));
            conversation.setExtras(readString("extras", data));
            conversation.setTop(readInt("top", data) == 1);
            conversation.setUnremind(readInt("unremind", data) == 1);
            conversation.setUnread(readInt("unread", data));
            conversation.setLasttime(readLong("lasttime", data));
            conversation.setStatus(readInt("status", data));
            conversation.setMentionCount(readInt("mentionedCount", data));
            return conversation;
        }
    };

    private Converter<ContentValues, Conversation> conversationConverter = new Converter<ContentValues, Conversation>() {
        @Override
        public ContentValues convert(Conversation value) {
            // Maps a Conversation to columns for both insert and update. _id is not written,
            // booleans become 1 or 0, and timestamp is set to the current time on every write even
            // though the cursor converter never reads it back.
            ContentValues values = new ContentValues();
            values.put("cid", value.getCid());
            values.put("uid", value.getUid());
            values.put("rid", value.getRid());
            values.put("rtype", value.getRtype());
            values.put("rname", value.getRname());
            values.put("ravatar", value.getRavatar());
            values.put("rdevice", value.getRdevice());
            values.put("draft", value.getDraft());
            values.put("extras", value.getExtras());
            values.put("top", value.isTop() ? 1 : 0);
            values.put("unremind", value.isUnremind() ? 1 : 0);
            values.put("unread", value.getUnread());
            values.put("lasttime", value.getLasttime());
            values.put("status", value.getStatus());
            values.put("mentionedCount", value.getMentionCount());
            values.put("timestamp", System.currentTimeMillis());
            return values;
        }
    };
    /**
     * Creates the DAO for a uid at most once. The unlocked check serves the usual case, and the
     * second check inside the class lock stops two threads that both missed from each storing
     * their own instance.
     */
    public static ConversationDAO get(String uid) {
        if (DAOS.containsKey(uid)) {
            return DAOS.get(uid);
        }
        synchronized (ConversationDAO.class) {
            if (DAOS.containsKey(uid)) {
                return DAOS.get(uid);
            }
            ConversationDAO dao = new ConversationDAO(uid);
            DAOS.put(uid, dao);
            return dao;
        }
    }

    private ConversationDAO(String uid) {
        this.uid = uid;
    }

    @Override
    protected SQLiteOpenHelper getHelper(Context context) {
        return MessageHelper.getMessageHelper(context, uid);
    }

    /**
     * Returns 0 for null input or a cid that already has a row. Otherwise it returns insertData's
     * id and also writes that id into the conversation.
     */
    public long insertConversation(Context context, Conversation conversation) {
        if (conversation == null) {
            return 0;
        }
        if (hasConversation(context, conversation.getCid())) {
            return 0;
        }
        long id = insertData(context, "conversation", conversation, conversationConverter);
        conversation.setId(id);
        return id;
    }

    public int updateConversation(Context context, Conversation conversation) {
        if (conversation == null) {
            return 0;
        }
        if (!hasConversation(context, conversation.getCid())) {
            return 0;
        }
        return updateData(context, "conversation", conversation, conversationConverter, "cid = " + quote(conversation.getCid()));
    }

    public List<Conversation> getConversationList(Context context) {
        // Pinned rows (top = 1) come first, newest lasttime first within each group; for example,
        // an unpinned row at lasttime 200 still sorts after a pinned one at 100.
        return getDataList(context, "conversation", null, "top DESC,lasttime DESC", null, cursorConverter);
    }

    public Conversation getConversation(Context context, String cid) {
        return getData(context, "conversation", "cid = " + quote(cid), null, cursorConverter);
    }

    public int deleteConversation(Context context, String cid) {
        return deleteData(context, "conversation", "cid = " + quote(cid));
    }

    public boolean hasConversation(Context context, String cid) {
        return hasData(context, "conversation", "cid = " + quote(cid));
    }

    /**
     * Produces a single-quoted SQL literal with inner quotes doubled, so O'Neil becomes 'O''Neil'.
     * A null value turns into the text 'null' through String.valueOf, not SQL NULL.
     */
    private static String quote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
}
