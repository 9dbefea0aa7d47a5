/*
 * Reports each MQ state change together with its connection and a Throwable cause.
 */
package com.evtanix.imsdk.mq.listeners;

import com.evtanix.imsdk.mq.MQConnection;
import com.evtanix.imsdk.mq.expands.MQStatus;

/**
 * MQ连接状态变化回调
 */
public interface OnMQStatusListener {
    void onStatusChange(MQConnection connection, MQStatus status, Throwable error);
}
