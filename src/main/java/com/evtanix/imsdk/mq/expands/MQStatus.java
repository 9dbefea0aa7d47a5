/*
 * Connection states with grouping helpers: first connect and auto-reconnect count alike as
 * connecting or as connected, and only CONNECT_CLOSED counts as closed, not DISCONNECTED.
 */
package com.evtanix.imsdk.mq.expands;

/**
 * MQ连接状态
 */
public enum MQStatus {
    NONE,
    CONNECT_ING,
    CONNECT_SUCCESS,
    CONNECT_ERROR,
    CONNECT_CLOSED,
    RECONNECT_ING,
    RECONNECT_SUCCESS,
    DISCONNECTED;

    public boolean isConnecting() {
        return this == CONNECT_ING || this == RECONNECT_ING;
    }

    public boolean isConnected() {
        return this == CONNECT_SUCCESS || this == RECONNECT_SUCCESS;
    }

    /**
     * 由客户端主动关闭
     */
    public boolean isClosed() {
        return this == CONNECT_CLOSED;
    }
}
