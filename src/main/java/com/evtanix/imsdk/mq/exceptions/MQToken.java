package com.evtanix.imsdk.mq.exceptions;

import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * 一次MQ操作的令牌, 包装 paho 的 IMqttToken; 没有对应的 paho 操作时为 null
 */
public class MQToken {
    private final IMqttToken token;

    public MQToken(IMqttToken token) {
        this.token = token;
    }
}
