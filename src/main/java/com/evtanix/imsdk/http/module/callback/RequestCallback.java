/*
 * Adds the success callback, which carries a result of type T.
 */
package com.evtanix.imsdk.http.module.callback;

public interface RequestCallback<T> extends BaseRequestCallback {
    void onSuccessCallback(T data);
}
