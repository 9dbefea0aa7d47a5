/*
 * Immutable record of one received MQTT message: the paho MqttMessage, the topic it came on (read
 * through getTpoic) and the username of the receiving connection.
 */
package com.evtanix.imsdk.mq.expands;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * 收到的一条MQ消息: 接收连接的用户名, 主题, 消息
 */
public class MQMessage {
    private final String username;
    private final String topic;
    private final MqttMessage message;

    public MQMessage(String username, String topic, MqttMessage message) {
        this.username = username;
        this.topic = topic;
        this.message = message;
    }

    public String getTpoic() {
        return topic;
    }

    public MqttMessage getMessage() {
        return message;
    }
}
