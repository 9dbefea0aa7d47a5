/*
 * Failure callbacks shared by request callbacks: network errors and server error codes.
 */
package com.evtanix.imsdk.http.module.callback;

/**
 * 请求失败回调：网络出错或服务端返回非 0 的 code
 */
public interface BaseRequestCallback {
    void onNetError(int errorCode, Exception e);

    void onServerError(int errorCode, String errorMsg);
}
