package com.evtanix.imsdk.http.module.callback;

/**
 * token 过期（服务端 code 401）
 */
public interface TokenErrorCallback {
    void onTokenError();
}
