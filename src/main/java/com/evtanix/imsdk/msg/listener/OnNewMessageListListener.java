/*
 * Listener for stored messages: single messages go through onMessageIntercept before onNewMessage,
 * while offline batches arrive together as one list.
 */
package com.evtanix.imsdk.msg.listener;

import com.evtanix.imsdk.msg.model.Message;

import java.util.List;

/**
 * 新消息监听
 */
public interface OnNewMessageListListener {
    /**
     * 一批历史（离线）消息存入后回调
     */
    void onMessageHistoryList(List<Message> messageList);

    void onNewMessage(Message message);

    /**
     * @return true 时该消息不再回调 onNewMessage
     */
    boolean onMessageIntercept(Message message);
}
