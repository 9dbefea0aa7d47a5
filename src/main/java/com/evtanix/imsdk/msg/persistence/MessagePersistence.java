/*
 * Keeps one instance per uid in a process-wide map and sends each stored message down one path.
 * prepare stamps the conversation id and the received and unread flags on it, the message DAO
 * inserts it, and saveConversation creates or updates the conversation row and its unread count.
 * Listeners are told only after that. An insert that stores nothing ends the path, so a duplicate
 * changes neither the conversation nor the listeners. The storing methods are synchronized on the
 * instance, so the steps for two messages never interleave.
 */
package com.evtanix.imsdk.msg.persistence;

import android.content.Context;

import com.evtanix.imsdk.msg.handler.MessageHandler;
import com.evtanix.imsdk.msg.listener.BatchCommitMessageCallback;
import com.evtanix.imsdk.msg.listener.OnNewMessageListListener;
import com.evtanix.imsdk.msg.listener.OnStatusListener;
import com.evtanix.imsdk.msg.model.Conversation;
import com.evtanix.imsdk.msg.model.Message;
import com.evtanix.imsdk.msg.model.Status;
import com.evtanix.imsdk.msg.persistence.dao.ConversationDAO;
import com.evtanix.imsdk.msg.persistence.dao.MessageDAO;
import com.evtanix.imsdk.topic.CreateTopic;
import com.evtanix.imsdk.utils.HXIMLogger;
import com.evtanix.imsdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 一个用户的消息存储：收发的消息存入所在会话的消息表并更新会话，再通知监听者。
 * 会话 id（cid）由会话类型和对方 id 生成（MessageHandler.generateConversationId）。
 */
public class MessagePersistence {

    /**
     * Filled only by the synchronized get(), and this class never removes an entry, so each uid's
     * instance lives as long as the process.
     */
    private static final Map<String, MessagePersistence> PERSISTENCES = new HashMap<>();

    private final String uid;
    /**
     * Copy-on-write lists let the notify loops run while other threads register or unregister
     * listeners, and a listener may remove itself from inside a callback.
     */
    private final List<OnNewMessageListListener> messageListeners = new CopyOnWriteArrayList<>();
    private final List<OnStatusListener> statusListeners = new CopyOnWriteArrayList<>();
    /**
     * 正在查看的会话，其新消息不计未读
     */
    private volatile String currentCid;

    public static synchronized MessagePersistence get(String uid) {
        MessagePersistence persistence = PERSISTENCES.get(uid);
        if (persistence == null) {
            persistence = new MessagePersistence(uid);
            PERSISTENCES.put(uid, persistence);
        }
        return persistence;
    }

    private MessagePersistence(String uid) {
        this.uid = uid;
    }

    public MessageDAO getMessageDao() {
        return MessageDAO.get(uid);
    }

    private ConversationDAO getConversationDao() {
        return ConversationDAO.get(uid);
    }

    public void addMessageListener(OnNewMessageListListener listener) {
        if (listener != null && !messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    public void removeMessageListener(OnNewMessageListListener listener) {
        messageListeners.remove(listener);
    }

    public void addStatusListener(OnStatusListener listener) {
        if (listener != null && !statusListeners.contains(listener)) {
            statusListeners.add(listener);
        }
    }

    public void removeStatusListener(OnStatusListener listener) {
        statusListeners.remove(listener);
    }

    /**
     * 本端发出的消息（发送前）
     */
    public void onMessageTransmit(Context context, Message msg, boolean serverNeedAck, boolean isSend) {
        onMessageTransmit(context, msg, null, serverNeedAck, isSend);
    }

    /**
     * 存入一条收到或发出的消息，已存过的（同会话同 mid）不再存也不再通知；
     * 系统通知和上下线通知不是聊天消息（由 onPayloadTransmit 处理），不存
     *
     * @param isSend 本端发出的消息
     */
    public synchronized void onMessageTransmit(Context context, Message msg, String topic, boolean serverNeedAck,
                                               boolean isSend) {
        // The topic check runs before prepare, so system and state-change messages are never
        // stamped with a conversation id or flags.
        if (msg == null || CreateTopic.isHexinSysTopic(topic) || CreateTopic.isStateChangeTopic(topic)) {
            return;
        }
        String remoteId = prepare(msg, isSend);
        // Zero or less means nothing was stored, e.g. the same mid is already in this
        // conversation; stopping here keeps the unread count and listeners from counting it twice.
        if (getMessageDao().insertMessage(context, msg) <= 0) {
            HXIMLogger.get().debug("MessagePersistence onMessageTransmit:not stored mid=" + msg.getMid(), null);
            return;
        }
        // The conversation is saved before listeners run, so a listener that reloads the
        // conversation list already sees the new time and unread count.
        saveConversation(context, remoteId, Collections.singletonList(msg));
        notifyNewMessage(msg);
    }

    /**
     * 发出消息的发送状态变化：已存的消息更新状态，未存的（发送前没有存）存入并通知
     */
    public synchronized void onUpdateMessageReceivedState(Context context, Message msg, boolean serverNeedAck) {
        if (msg == null) {
            return;
        }
        // isSend is false here, so received depends only on sid differing from uid; for a message
        // this user sent, received and unread stay false.
        String remoteId = prepare(msg, false);
        MessageDAO dao = getMessageDao();
        if (dao.hasMessage(context, msg.getCindex(), msg.getMid())) {
            dao.updateMessageSendState(context, msg.getMid(), msg.getCindex(), msg.getStatus());
            return;
        }
        if (dao.insertMessage(context, msg) > 0) {
            saveConversation(context, remoteId, Collections.singletonList(msg));
            notifyNewMessage(msg);
        }
    }

    /**
     * Stores nothing: each status listener is called on the calling thread, in registration order.
     */
    public void onStatusTransmit(Context context, Status status) {
        for (OnStatusListener listener : statusListeners) {
            listener.onStatusChange(status);
        }
    }

    public void onPayloadTransmit(Context context, String topic, byte[] payload) {
        MessageHandler.get().onNewPayload(context, topic, payload);
    }

    /**
     * 批量存入离线消息
     *
     * @param messageMap 对方 id → 该会话的消息（按时间升序）
     */
    public synchronized void batchCommitMessage(Context context, Map<String, List<Message>> messageMap,
                                                BatchCommitMessageCallback callback) {
        if (messageMap == null) {
            return;
        }
        MessageDAO dao = getMessageDao();
        for (Map.Entry<String, List<Message>> entry : messageMap.entrySet()) {
            List<Message> newList = new ArrayList<>();
            // Every message is prepared, duplicates too, so all of them get cindex and flags set
            // in the caller's map; only new ones enter newList.
            for (Message msg : entry.getValue()) {
                prepare(msg, false);
                if (!dao.hasMessage(context, msg.getCindex(), msg.getMid())) {
                    newList.add(msg);
                }
            }
            // A peer with nothing new, or whose batch insert fails, is skipped; the whole list
            // goes in under the first new message's cindex.
            if (newList.isEmpty() || !dao.batchInsertMessage(context, newList.get(0).getCindex(), newList)) {
                continue;
            }
            // The key is the peer id; saveConversation treats the last element as the latest,
            // which is why each list must be in ascending time order.
            saveConversation(context, entry.getKey(), newList);
            if (callback != null) {
                callback.onBatchCommitMessage(entry.getKey(), newList);
            }
            // Batches reach listeners only through onMessageHistoryList; onMessageIntercept and
            // onNewMessage are not called for them.
            for (OnNewMessageListListener listener : messageListeners) {
                listener.onMessageHistoryList(newList);
            }
        }
    }

    public List<Conversation> getConversationList(Context context) {
        return getConversationDao().getConversationList(context);
    }

    public int updateConversation(Context context, Conversation conversation) {
        return getConversationDao().updateConversation(context, conversation);
    }

    /**
     * 设置正在查看的会话，null 表示没有
     */
    public void setCurrentConversation(Conversation conversation) {
        currentCid = conversation == null ? null : conversation.getCid();
    }

    /**
     * @param rid    会话对方 id
     * @param stime  取此时间之前的消息，0 为最新
     * @param length 条数，0 为全部
     * @return 按时间从新到旧
     */
    public List<Message> getMessageList(Context context, String rid, long stime, int length) {
        return getMessageDao().getMessageList(context, getCid(context, rid), stime, length);
    }

    public Message getLastMessage(Context context, String cid) {
        return getMessageDao().getLastMessage(context, cid);
    }

    /**
     * 清空与 rid 的会话中的消息
     */
    public int clearMessage(Context context, String rid) {
        return getMessageDao().clearMessage(context, getCid(context, rid));
    }

    /**
     * 删除与 rid 的会话
     */
    public int deleteConversation(Context context, String rid) {
        return getConversationDao().deleteConversation(context, getCid(context, rid));
    }

    /**
     * 对方 id 对应的会话 id；没有会话时按单聊生成
     */
    private String getCid(Context context, String rid) {
        for (Conversation conversation : getConversationList(context)) {
            if (conversation.getRid().equals(rid)) {
                return conversation.getCid();
            }
        }
        return MessageHandler.get().generateConversationId(rid, "private");
    }

    /**
     * 填好消息的会话 id、收发和未读标记
     *
     * @return 会话对方 id
     */
    private String prepare(Message msg, boolean isSend) {
        String remoteId = getRemoteId(msg);
        if (StringUtils.isEmpty(msg.getCindex())) {
            msg.setCindex(MessageHandler.get().generateConversationId(remoteId, msg.getRtype()));
        }
        // A message counts as received only if it was not sent through this call and uid did not
        // author it; a message whose sid equals uid stays not received even when isSend is false.
        boolean received = !isSend && !uid.equals(msg.getSid());
        msg.setReceived(received);
        // Unread applies only to received messages outside the open conversation; with currentCid
        // null, every received message counts as unread.
        msg.setUnread(received && !msg.getCindex().equals(currentCid));
        return remoteId;
    }

    /**
     * 单聊的对方是收发双方中不是自己的一方，其余类型为接收方
     */
    private String getRemoteId(Message msg) {
        // Example with uid A: a private message with sid A and rid B gives B, and one with sid B
        // and rid A also gives B. Any other rtype gives rid, whoever sent it.
        if ("private".equals(msg.getRtype())) {
            return uid.equals(msg.getSid()) ? msg.getRid() : msg.getSid();
        }
        return msg.getRid();
    }

    /**
     * 新建或更新消息所在会话：对方 id、类型、名称、最后时间，未读数加上其中未读的条数
     *
     * @param messages 同一会话的新消息，按时间升序
     */
    private void saveConversation(Context context, String remoteId, List<Message> messages) {
        // Callers always pass a non-empty list, oldest first; its last element supplies cindex,
        // type, name and time.
        Message last = messages.get(messages.size() - 1);
        // Counts the messages prepare flagged unread; e.g. three new messages, two of them
        // received outside the open conversation, add 2.
        int unread = 0;
        for (Message msg : messages) {
            if (msg.isUnread()) {
                unread++;
            }
        }
        ConversationDAO dao = getConversationDao();
        Conversation conversation = dao.getConversation(context, last.getCindex());
        boolean isNew = conversation == null;
        if (isNew) {
            conversation = new Conversation();
            conversation.setUid(uid);
            conversation.setCid(last.getCindex());
        }
        conversation.setRid(remoteId);
        conversation.setRtype(last.getRtype());
        // A received private message names the conversation after the sender; otherwise the name
        // comes from the recipient, and an empty name keeps the stored one.
        String rname = last.isReceived() && "private".equals(last.getRtype()) ? last.getSname() : last.getRname();
        if (!StringUtils.isEmpty(rname)) {
            conversation.setRname(rname);
        }
        // Unread accumulates, and lasttime never goes back: a stored 200 stays 200 when a late
        // message at 150 arrives.
        conversation.setUnread(conversation.getUnread() + unread);
        conversation.setLasttime(Math.max(conversation.getLasttime(), last.getStime()));
        if (isNew) {
            dao.insertConversation(context, conversation);
            MessageHandler.get().onNewConversation(conversation);
        } else {
            dao.updateConversation(context, conversation);
        }
    }

    private void notifyNewMessage(Message msg) {
        for (OnNewMessageListListener listener : messageListeners) {
            // Interception is per listener: one returning true skips only its own onNewMessage,
            // and the others are still called.
            if (!listener.onMessageIntercept(msg)) {
                listener.onNewMessage(msg);
            }
        }
    }
}
