/*
 * Message-sending variant of the IPC callback: adds success and failure overloads tagged with the
 * message id, plus a hook that receives the committed message data.
 */
package com.evtanix.imsdk.ipc.listener;

import android.os.Bundle;

import com.evtanix.imsdk.ipc.exception.IpcExcption;
import com.evtanix.imsdk.msg.model.SendMsgCallBackData;

/**
 * 发送消息的回调: 结果带上消息id, 发送前先回调一次已提交的消息
 */
public interface OnIpcActionListener2 extends OnIpcActionListener {
    void commitMsgBackImmediately(String mid, SendMsgCallBackData data);

    void onSuccess(String mid, Bundle data);

    void onFailure(String mid, IpcExcption e);
}
