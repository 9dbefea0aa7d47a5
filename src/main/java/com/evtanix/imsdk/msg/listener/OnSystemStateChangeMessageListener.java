/*
 * Adds a typed callback taking the parsed StateChangePayload, next to the inherited raw-bytes one.
 */
package com.evtanix.imsdk.msg.listener;

import com.evtanix.imsdk.protocol.StateChange.StateChangePayload;

/**
 * 系统消息监听，状态变化主题的消息解析后回调 onStateChangeMessage
 */
public interface OnSystemStateChangeMessageListener extends OnSystemMessageListener {
    void onStateChangeMessage(String destination, StateChangePayload payload);
}
