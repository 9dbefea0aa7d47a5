package com.evtanix.imsdk.mq.exceptions;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * MQ层异常, 原因码沿用 paho 的 MqttException (例如 32104: 未连接)
 */
public class MQException extends MqttException {

    public MQException(int reasonCode) {
        super(reasonCode);
    }

    /**
     * 原因为 paho 的 MqttException 时沿用它的原因码 (例如 4: 用户名或密码错误)
     */
    public MQException(Throwable cause) {
        super(cause instanceof MqttException ? ((MqttException) cause).getReasonCode() : REASON_CODE_CLIENT_EXCEPTION,
                cause);
    }

    public MQException(int reasonCode, Throwable cause) {
        super(reasonCode, cause);
    }
}
