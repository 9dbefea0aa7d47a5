package com.evtanix.imsdk.mq.exceptions;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * MQ层异常, 原因码沿用 paho 的 MqttException (例如 32104: 未连接)
 */
public class MQException extends MqttException {

    public MQException(int reasonCode) {
        super(reasonCode);
    }

    public MQException(Throwable cause) {
        super(cause);
    }

    public MQException(int reasonCode, Throwable cause) {
        super(reasonCode, cause);
    }
}
