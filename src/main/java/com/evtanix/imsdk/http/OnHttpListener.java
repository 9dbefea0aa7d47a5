package com.evtanix.imsdk.http;

/**
 * http 请求结果，在请求线程回调
 */
public interface OnHttpListener {
    /**
     * 2xx 应答
     *
     * @param responseBody 应答内容
     * @param url          请求的 url
     * @param headerMsg    应答头
     */
    void success(byte[] responseBody, String url, String headerMsg);

    /**
     * 网络出错或非 2xx 应答
     */
    void error(HttpError error);
}
