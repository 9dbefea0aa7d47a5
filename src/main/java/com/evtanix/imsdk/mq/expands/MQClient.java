/*
 * Thin wrapper over paho's MqttAsyncClient that keeps unfinished message state in memory only.
 * Connect, subscribe, unsubscribe and publish pass straight through: each returns paho's token at
 * once and reports completion to the given IMqttActionListener along with the userContext.
 * Connection and message events go to the MQCallback set through setCallback. disconnect is the
 * one blocking call, and close belongs after it, since paho refuses to close a client that is
 * still connected.
 */
package com.evtanix.imsdk.mq.expands;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * MQTT 异步客户端 (paho MqttAsyncClient), 未完成的消息保存在内存中
 */
public class MQClient {

    /**
     * Upper bound in milliseconds on how long disconnect() blocks while paho finishes
     * disconnecting.
     */
    private static final long DISCONNECT_WAIT = 5000;

    private final MqttAsyncClient client;

    /**
     * @throws IllegalArgumentException serverUri 或 clientId 不合法
     */
    public MQClient(Context context, String serverUri, String clientId) {
        try {
            // MemoryPersistence holds in-flight QoS 1 and 2 state in RAM, so none of it outlives
            // the process.
            client = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            // paho reports a malformed serverUri or clientId as MqttException; rethrowing it
            // unchecked keeps a throws clause off the constructor.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * null 表示不再接收此客户端的事件
     */
    public void setCallback(MQCallback callback) {
        client.setCallback(callback);
    }

    public IMqttToken connect(MQOptions options, Object userContext, IMqttActionListener callback)
            throws MqttException {
        return client.connect(options, userContext, callback);
    }

    public IMqttToken subscribe(String topic, int qos, Object userContext, IMqttActionListener callback)
            throws MqttException {
        return client.subscribe(topic, qos, userContext, callback);
    }

    public IMqttToken unsubscribe(String topic, Object userContext, IMqttActionListener callback)
            throws MqttException {
        return client.unsubscribe(topic, userContext, callback);
    }

    public IMqttDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained,
                                      Object userContext, IMqttActionListener callback) throws MqttException {
        return client.publish(topic, payload, qos, retained, userContext, callback);
    }

    /**
     * 等断开完成后才返回: 之后可以立即 close(), 同一 clientId 的新连接也不会把这个连接顶掉
     */
    public void disconnect() throws MqttException {
        client.disconnect().waitForCompletion(DISCONNECT_WAIT);
    }

    public void close() throws MqttException {
        client.close();
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public String getClientId() {
        return client.getClientId();
    }
}
