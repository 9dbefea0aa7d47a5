/*
 * Reads Conversation rows from the imsdk message database through OrmDAO, with one DAO per user
 * id. get caches instances in a static map keyed by uid, and getHelper supplies MessageHelper's
 * SQLiteOpenHelper for that uid. getConversationByRid builds a selection on the conversation table
 * and passes cursorConverter to OrmDAO.getData.
 */
package com.evtanix.financial.nativeModule;

import android.content.Context;

import com.evtanix.imsdk.msg.model.Conversation;
import com.evtanix.imsdk.msg.persistence.helper.MessageHelper;
import com.evtanix.imsdk.msg.persistence.orm.OrmDAO;
import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.database.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Description: 获取com.hexin.imsdk中的conversation信息
 */

@SuppressWarnings("all")
public class ConversationDAO2 extends OrmDAO {
    /**
     * No code in this class removes entries, so each distinct uid keeps its DAO for the life of
     * the process.
     */
    private static final Map<String, ConversationDAO2> DAOS = new HashMap<>();
    private String uid;
    private ConversationDAO2(String uid) {
        this.uid = uid;
    }

    public static ConversationDAO2 get(String uid) {
        // Returns the cached DAO for a known uid; a null uid is also a valid HashMap key.
        if (ConversationDAO2.DAOS.containsKey(uid)) {
            return ConversationDAO2.DAOS.get(uid);
        }
        ConversationDAO2 dao = new ConversationDAO2(uid);
        DAOS.put(uid, dao);
        return dao;
    }

    private OrmDAO.Converter<Conversation,Cursor> cursorConverter = new OrmDAO.Converter<Conversation, Cursor>() {

        @Override
        public Conversation convert(Cursor source) {
            Conversation result = new Conversation();
            result.setId(readLong("_id", source));
            result.setUid(readString("uid", source));
            result.setCid(readString("cid", source));

            result.setRid(readString("rid", source));
            result.setRtype(readString("rtype", source));
            result.setRname(readString("rname", source));
            result.setRavatar(readString("ravatar", source));
            result.setRdevice(readString("rdevice", source));
            result.setDraft(readString("draft", source));
            result.setExtras(readString("extras", source));
            // Flags are stored as integers; only 1 maps to true, and any other value maps to
            // false.
            result.setTop(readInt("top", source) == 1);
            result.setUnremind(readInt("unremind", source) == 1);
            result.setUnread(readInt("unread", source));
            result.setLasttime(readLong("lasttime", source));
            result.setStatus(readInt("status", source));

            return result;
        }
    };

    public Conversation getConversationByRid(Context context, String rid){
        // 单引号转义，防止拼接SQL注入
        String selection = "rid = '" + (rid == null ? null : rid.replace("'", "''")) + "'";

        return getData(context, "conversation",
                selection, null,
                cursorConverter);
    }

    @Override
    protected SQLiteOpenHelper getHelper(Context context) {
        // Uses this DAO's uid, so queries go to the helper for that user.
        return MessageHelper.getMessageHelper(context,uid);
    }
}
