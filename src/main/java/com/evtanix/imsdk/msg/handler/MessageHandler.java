/*
 * Routes incoming IM events to listener lists held by a singleton that is created on first use.
 * onNewPayload first gives every payload to all payload listeners, then branches on the
 * destination topic. System-topic payloads go raw to the system listeners, followed by a conflict
 * check. State-change payloads are parsed once and go typed to the listeners that accept them and
 * raw to the rest. Listeners run on the calling thread in list order.
 */
package com.evtanix.imsdk.msg.handler;

import android.content.Context;

import com.evtanix.imsdk.msg.listener.OnNewConversationListener;
import com.evtanix.imsdk.msg.listener.OnPayloadListener;
import com.evtanix.imsdk.msg.listener.OnSystemMessageListener;
import com.evtanix.imsdk.msg.listener.OnSystemStateChangeMessageListener;
import com.evtanix.imsdk.msg.model.Conversation;
import com.evtanix.imsdk.protocol.StateChange.StateChangePayload;
import com.evtanix.imsdk.topic.CreateTopic;
import com.evtanix.imsdk.utils.HXIMLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MessageHandler {
    /**
     * volatile lets the double-checked locking in get() publish a fully built instance; without it
     * another thread could see a non-null but unfinished object.
     */
    private static volatile MessageHandler ourInstance;

    private final List<OnNewConversationListener> conversationListeners = new ArrayList<>();
    private final List<OnPayloadListener> payloadListeners = new ArrayList<>();
    private final List<OnSystemMessageListener> systemMessageListeners = new ArrayList<>();

    public static MessageHandler get() {
        if (null == ourInstance) {
            synchronized (MessageHandler.class) {
                // The second check under the lock stops two threads that both passed the first
                // check from creating two instances.
                if (null == ourInstance) {
                    ourInstance = new MessageHandler();
                }
            }
        }

        return ourInstance;
    }

    private MessageHandler() {
    }

    /**
     * 生成cid
     */
    public String generateConversationId(String remoteId, String rtype) {
        // The type comes first, e.g. remoteId "u2" and rtype "private" give "private_u2". Swapping
        // the order gives a different cid for the same pair.
        return rtype + "_" + remoteId;
    }

    /**
     * Notifies each listener in insertion order; an exception thrown by one listener propagates
     * and skips the listeners after it.
     */
    public void onNewConversation(Conversation conversation) {
        if (conversationListeners.size() > 0) {
            for (int i = 0; i < conversationListeners.size(); i++) {
                conversationListeners.get(i).onNewConversation(conversation);
            }
        }
    }

    /**
     * Payload listeners see every destination, including system and state-change topics. A payload
     * on neither topic reaches only them. The Context is used only by the conflict check.
     */
    public void onNewPayload(Context context, String destination, byte[] payload) {
        if (payloadListeners.size() > 0) {
            for (int i = 0; i < payloadListeners.size(); i++) {
                payloadListeners.get(i).onMessagePayload(destination, payload);
            }
        }

        if (CreateTopic.isHexinSysTopic(destination)) {
            // 处理系统消息
            if (systemMessageListeners.size() > 0) {
                for (int i = 0; i < systemMessageListeners.size(); i++) {
                    OnSystemMessageListener sysMsgListener = systemMessageListeners.get(i);
                    sysMsgListener.onSystemMessage(destination, payload);
                }

                // Runs only when at least one system listener exists, and only after all of them
                // have been notified.
                dealConflictMsg(context, payload);
            }
        } else if (CreateTopic.isStateChangeTopic(destination)) {
            // 解析状态变化主题
            StateChangePayload stateChangePayload = StateChangePayload.parseStateChangeData(destination, payload);
            // A failed parse is only logged and dispatch continues, so every system listener then
            // receives the raw bytes.
            if (null == stateChangePayload) {
                HXIMLogger.get().debug("onNewPayload:state change topic: stateChangePayload is null>error!", null);
            }

            // 发到sys
            if (systemMessageListeners.size() > 0) {
                for (int i = 0; i < systemMessageListeners.size(); i++) {
                    OnSystemMessageListener sysMsgListener = systemMessageListeners.get(i);
                    // Typed delivery needs both the sub-interface and a successful parse; if
                    // either is missing, the listener gets the raw onSystemMessage call.
                    if (sysMsgListener instanceof OnSystemStateChangeMessageListener
                            && null != stateChangePayload) {
                        ((OnSystemStateChangeMessageListener)sysMsgListener).onStateChangeMessage(destination, stateChangePayload);
                    } else {
                        sysMsgListener.onSystemMessage(destination, payload);
                    }
                }
            }
        }
    }

    private void dealConflictMsg(Context context, byte[] payload) {
        try {
            // Decodes with the platform default charset. Non-JSON input or a missing "event" key
            // throws and is caught below, so a bad payload never stops dispatch.
            JSONObject dataObj = new JSONObject(new String(payload));
            String event = dataObj.getString("event");
            // Only the "conflict" event is acted on, and the action is a debug log line.
            if ("conflict".equals(event)) {
                // 被踢
                HXIMLogger.get().debug("MessageHandler.dealConflictMsg:kick off!", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
