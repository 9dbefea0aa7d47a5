/*
 * Message listener template: the public onMessageReceived entry point simply forwards each message
 * to the subclass's onMessage.
 */
package com.evtanix.imsdk.mq.listeners;

import com.evtanix.imsdk.mq.expands.MQMessage;

/**
 * MQ消息到达回调
 */
public abstract class OnMQMessageListener {

    public void onMessageReceived(MQMessage mqMessage) {
        onMessage(mqMessage);
    }

    protected abstract void onMessage(MQMessage mqMessage);
}
