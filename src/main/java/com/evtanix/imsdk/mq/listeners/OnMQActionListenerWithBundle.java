/*
 * Adds a success overload carrying a result Bundle beside the inherited token-only callbacks.
 */
package com.evtanix.imsdk.mq.listeners;

import android.os.Bundle;

import com.evtanix.imsdk.mq.exceptions.MQToken;

/**
 * 成功时可以带回数据的操作回调
 */
public interface OnMQActionListenerWithBundle extends OnMQActionListener {
    void onSuccess(MQToken mqToken, Bundle bundle);
}
