/*
 * Downloads messages that arrived while the user was offline, stores them grouped by conversation,
 * and tells a listener about each conversation it stores. requestOfflineMsg sends one page
 * request, guarded by a volatile flag so that one page is handled at a time. Each page is parsed
 * and committed on a background thread, and the sequence time and key from the response are saved.
 * Another page is requested whenever the server reports more messages than it returned.
 * parseMessageList groups messages by the other party's id and sorts each group by stime, oldest
 * first, before batchCommitMessage stores them.
 */
package com.evtanix.imsdk.http.module;

import android.content.Context;
import android.text.TextUtils;

import bolts.Task;

import com.evtanix.imsdk.HXIMClient;
import com.evtanix.imsdk.cache.ImMemoryManager;
import com.evtanix.imsdk.cache.ImUserLocalCache;
import com.evtanix.imsdk.http.HttpError;
import com.evtanix.imsdk.http.business.BusinessOnHttpListener;
import com.evtanix.imsdk.http.business.BusinessRequest;
import com.evtanix.imsdk.http.parse.MessageParser;
import com.evtanix.imsdk.msg.listener.BatchCommitMessageCallback;
import com.evtanix.imsdk.msg.model.Message;
import com.evtanix.imsdk.utils.HXIMLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineMsgModule {

    /**
     * True from the moment a page request is sent until its response has been handled. It is
     * cleared on the success, network-error and server-error paths.
     */
    private static volatile boolean requestOfflineMsging = false;

    /**
     * One listener is held at a time; setting a new one replaces the old, and null stops the
     * notifications.
     */
    private static OnOfflineMsgCallback SOnOfflineMsgCallback;

    /**
     * 设置离线消息回调，每个会话存入离线消息后通知
     */
    public static void setOnOfflineMsgCallback(OnOfflineMsgCallback onOfflineMsgCallback) {
        SOnOfflineMsgCallback = onOfflineMsgCallback;
    }

    //请求离线消息
    public static void requestOfflineMsg(final Context context) {
        String selfCode = ImMemoryManager.getInstance().getSelfCode();
        // With no self code, no request is made. The self code is needed to find the other party
        // of each message and to key the cached sequence values.
        if (TextUtils.isEmpty(selfCode)) {
            HXIMLogger.get().error("OfflineMsgModule requestOfflineMsg:self is null>error!", null);
            return;
        }
        // A call made while a page is still being handled is dropped with an error log, not
        // queued.
        if (requestOfflineMsging) {
            HXIMLogger.get().error("OfflineMsgModule requestOfflineMsg:requestOfflineMsging is true!>error!", null);
            return;
        }
        requestOfflineMsging = true;
        BusinessRequest.getOfflineMsg(context, new BusinessOnHttpListener() {
            @Override
            public void onPayloadSuccess(Object payload) {
                final JSONObject jsonObject = (JSONObject) payload;
                Task.call(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        // dealOfflineMsg catches its own exceptions and returns false, so a page
                        // that fails to parse ends the paging without a retry.
                        boolean hasMore = dealOfflineMsg(context, selfCode, jsonObject);
                        // The flag must be cleared before the recursive call; otherwise that call
                        // would see it set and return at once.
                        requestOfflineMsging = false;
                        if (hasMore) {
                            HXIMLogger.get().debug("OfflineMsgModule requestOfflineMsg:has more!!!", null);
                            requestOfflineMsg(context);
                        }
                        return null;
                    }
                }, Task.BACKGROUND_EXECUTOR);
            }

            @Override
            public void onNetError(HttpError httpError) {
                httpError.getException().printStackTrace();
                // Both failure callbacks clear the flag so that a later call can try again. No
                // automatic retry happens here.
                requestOfflineMsging = false;
            }

            @Override
            public void onServerError(int errorCode, String errorMsg) {
                requestOfflineMsging = false;
                HXIMLogger.get().error("OfflineMsgModule requestOfflineMsg:onServerError:code=" + errorCode + " message=" + errorMsg, null);
            }
        });
    }

    /**
     * 处理离线消息，返回服务端是否还有更多消息
     *
     * @param context
     * @param selfCode
     * @param jsonObject
     */
    private static boolean dealOfflineMsg(Context context, String selfCode, JSONObject jsonObject) {
        boolean hasMore = false;
        try {
            // All four fields are required. If one is missing, the exception is caught below and
            // false is returned, with nothing stored and no sequence values saved.
            long sequenceTime = jsonObject.getLong("sequenceTime");
            int sequenceKey = jsonObject.getInt("sequenceKey");
            int msgSum = jsonObject.getInt("msgSum");
            JSONArray jsonArray = jsonObject.getJSONArray("msgList");
            // An empty page stops the paging and leaves the cached sequence time and key
            // unchanged.
            if (jsonArray == null || jsonArray.length() == 0) {
                HXIMLogger.get().error("OfflineMsgModule dealOfflineMsg:msgList is null>error!", null);
                return false;
            }
            Map<String, List<Message>> messageMap = parseMessageList(selfCode, jsonArray);
            int count = jsonArray.length();
            HXIMLogger.get().debug("OfflineMsgModule dealOfflineMsg:msgInServerNum=" + msgSum + " count=" + count, null);
            // For each conversation the commit callback receives, the remote id and its message
            // list are passed on to the offline listener.
            HXIMClient.get().getPersistence().batchCommitMessage(context, messageMap, new BatchCommitMessageCallback() {
                @Override
                public void onBatchCommitMessage(String remoteId, List<Message> messageList) {
                    HXIMLogger.get().error("OfflineMsgModule dealOfflineMsg:remoteId="+remoteId,null);
                    if (SOnOfflineMsgCallback != null) {
                        SOnOfflineMsgCallback.onGetOfflineMsg(remoteId, messageList);
                    }
                }
            });
            // The sequence time and key are saved after batchCommitMessage returns. They are
            // stored per self code.
            ImUserLocalCache.setSequenceTime(context, selfCode, sequenceTime);//缓存时间标记
            ImUserLocalCache.setSequence(context, selfCode, sequenceKey);//缓存顺序
            // For example, msgSum 120 with 50 entries in this page sets hasMore and another page
            // is requested, while msgSum 50 with 50 entries stops. The count includes entries the
            // parser skipped.
            if (msgSum > count) {
                hasMore = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasMore;
    }


    /**
     * 解析messageList
     *
     * @param mainCid
     * @param jsonArray
     * @throws Exception
     */
    private static Map<String, List<Message>> parseMessageList(String mainCid, JSONArray jsonArray) throws Exception {
        if (jsonArray == null ||jsonArray.length() == 0) {
            HXIMLogger.get().error("OfflineMsgModule parseMessageList:msgList is null>error!", null);
            return null;
        }
        // Example: a self code "A" and entries from "B", "C", "B" give a map with two keys. "B"
        // holds two messages and "C" holds one.
        int loop = jsonArray.length();
        Map<String, List<Message>> messageListMap = new HashMap<>();
        MessageParser messageParser = new MessageParser(mainCid);
        Message message;
        List<Message> messageList;
        for (int i = 0; i < loop; i++) {
            // An entry the parser returns as null is logged and skipped, so one bad message does
            // not drop the rest of the page.
            message = messageParser.parse(jsonArray.getJSONObject(i));
            if(message == null){
                HXIMLogger.get().error("OfflineMsgModule parseMessageList:message is null>error! i="+i, null);
                continue;
            }
            // Every parsed message is given status 1 before it is grouped and stored.
            message.setStatus(1);
            String remoteCid = getRemoteId(message, mainCid);
            // The list for a conversation is made on first use and then added to in page order,
            // until the sort below reorders it.
            messageList = messageListMap.get(remoteCid);
            if (messageList == null) {
                messageList = new ArrayList<>();
                messageListMap.put(remoteCid, messageList);
            }
            messageList.add(message);
        }

        Iterator<Map.Entry<String, List<Message>>> iterator = messageListMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Message>> entry = iterator.next();
            messageList = entry.getValue();
            // Each conversation is sorted on its own; messages from different conversations are
            // never compared.
            orderMsgByTimeAsc(messageList);
        }

        return messageListMap;
    }

    /**
     * message 按时间远古到现在的顺序排列
     *
     * @param list
     */
    private static void orderMsgByTimeAsc(List<Message> list) {
        Collections.sort(list, new Comparator<Message>() {
            public int compare(Message object1, Message object2) {
                // Long.compare orders by stime with no risk of overflow. Collections.sort is
                // stable, so messages with equal stime keep their page order.
                return Long.compare(object1.getStime(), object2.getStime());
            }
        });
    }

    /**
     * 获取会话对方id
     *
     * @return
     */
    private static String getRemoteId(Message message, String mainCid) {
        // For "private" messages, the other party is the receiver when self sent the message, and
        // the sender otherwise. Example: with self "A", sid "A" and rid "B" give "B", and sid "B"
        // with rid "A" also gives "B". For any other rtype, rid is used as the conversation id.
        if (message.getRtype().equals("private")) {
            if (mainCid.equals(message.getSid()))
                return message.getRid();
            else
                return message.getSid();
        } else {
            return message.getRid();
        }
    }

    /**
     * Receives one call for each conversation as it is committed, with that conversation's
     * messages sorted by stime, oldest first.
     */
    public interface OnOfflineMsgCallback {
        void onGetOfflineMsg(String remoteId, List<Message> messages);
    }
}
