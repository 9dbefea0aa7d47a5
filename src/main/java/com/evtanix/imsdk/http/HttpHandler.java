/*
 * Offers a shared pool of five threads for background work, plus two POST entry points that log
 * the url at debug level before handing the request to HttpPost.
 */
package com.evtanix.imsdk.http;

import com.evtanix.imsdk.utils.HXIMLogger;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpHandler {

    /**
     * Created once when the class loads and returned as is by executorService().
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(5);

    /**
     * 异步线程
     *
     * @return ExecutorService
     */
    public static ExecutorService executorService() {
        return executorService;
    }

    /**
     * post
     *
     * @param url      url
     * @param headers  headers
     * @param params   params
     * @param files    files
     * @param listener listener
     */
    public static void post(final String url, final Map<String, String> headers,
                            final Map<String, String> params,
                            final Map<String, HttpFile> files,
                            final OnHttpListener listener) {
        HXIMLogger.get().debug("HTTP", "POST:" + url, null);
        // HttpPost.post takes files before params, the reverse of this method's parameter order.
        HttpPost.post(url, headers, files, params, listener);
    }

    /**
     * http post 请求
     * @param url 网络请求的url-
     */
    public static void postWithBodyFormat(String url, String bodyData, final Map<String, HttpFile> files, final Map<String, String> headers,
                                          final OnHttpListener listener) {
        HXIMLogger.get().debug("HTTP", "POST:" + url, null);
        // Here files comes before headers, again differing from this method's order.
        HttpPost.postWithBodyFormat(url, bodyData, files, headers, listener);
    }
}
