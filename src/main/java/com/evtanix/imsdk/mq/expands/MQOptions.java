package com.evtanix.imsdk.mq.expands;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/**
 * 连接参数. 断线后自动重连 (MQStatus 的 RECONNECT_ING / RECONNECT_SUCCESS)
 */
public class MQOptions extends MqttConnectOptions {

    public MQOptions() {
        setAutomaticReconnect(true);
    }
}
