/*
 * IPC request result callback: reply Bundle on success, IpcExcption with its reason code on
 * failure.
 */
package com.evtanix.imsdk.ipc.listener;

import android.os.Bundle;

import com.evtanix.imsdk.ipc.exception.IpcExcption;

/**
 * IPC请求的结果回调, 在主线程调用
 */
public interface OnIpcActionListener {
    void onSuccess(Bundle data);

    void onFailure(IpcExcption e);
}
