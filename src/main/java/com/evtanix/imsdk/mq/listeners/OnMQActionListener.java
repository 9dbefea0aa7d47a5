package com.evtanix.imsdk.mq.listeners;

import com.evtanix.imsdk.mq.exceptions.MQException;
import com.evtanix.imsdk.mq.exceptions.MQToken;

/**
 * MQ操作 (连接, 订阅, 发布, 断开) 的结果回调
 */
public interface OnMQActionListener {
    void onSuccess(MQToken mqToken);

    void onFailure(MQToken mqToken, MQException e);
}
