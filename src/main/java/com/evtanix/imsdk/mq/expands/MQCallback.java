package com.evtanix.imsdk.mq.expands;

import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;

/**
 * MQClient 的回调: 连接完成(含自动重连), 连接断开, 消息到达, 发送完成
 */
public interface MQCallback extends MqttCallbackExtended {
}
