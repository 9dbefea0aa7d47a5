/*
 * Receives each Status that MessagePersistence.onStatusTransmit passes to registered listeners.
 */
package com.evtanix.imsdk.msg.listener;

import com.evtanix.imsdk.msg.model.Status;

/**
 * 连接状态监听
 */
public interface OnStatusListener {
    void onStatusChange(Status status);
}
