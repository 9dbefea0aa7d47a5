/*
 * Sends POST requests with OkHttp. post builds a multipart form from params and files,
 * postWithBodyFormat wraps a JSON string, and both pass the body to execute. execute runs the call
 * on HttpHandler's executor, adds the headers and reads the whole response, then reports to the
 * listener on that worker thread. client() chooses, on every call, between the shared default
 * client and a client that accepts self-signed certificates, based on the current configuration.
 */
package com.evtanix.imsdk.http;

import com.evtanix.imsdk.config.HXIMConfigure;
import com.evtanix.imsdk.mq.expands.MQSocketFactory;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * http post（okhttp），在 HttpHandler 的线程池中执行
 */
public class HttpPost {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType STREAM = MediaType.parse("application/octet-stream");

    /**
     * The self-signed client is derived from this one with newBuilder, so the two share OkHttp's
     * connection pool and dispatcher.
     */
    private static final OkHttpClient sClient = new OkHttpClient();
    /**
     * Built on first use inside the synchronized client() and reused after that; it is left null
     * while self-signed mode is off.
     */
    private static OkHttpClient sSelfSignClient;

    /**
     * HXIMConfigure.useSelfSign 为 true 时接受服务器的自签名证书 (同 MQSocketFactory), 否则按系统证书校验
     */
    private static synchronized OkHttpClient client() throws GeneralSecurityException {
        if (!HXIMConfigure.get().isUseSelfSign()) {
            return sClient;
        }
        if (sSelfSignClient == null) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{MQSocketFactory.TRUST_SELF_SIGNED}, null);
            sSelfSignClient = sClient.newBuilder()
                    .sslSocketFactory(context.getSocketFactory(), MQSocketFactory.TRUST_SELF_SIGNED).build();
        }
        return sSelfSignClient;
    }

    /**
     * multipart/form-data：params 为表单字段，files 为文件（字段名为 map 的 key）
     */
    public static void post(final String url, final Map<String, String> headers,
                            final Map<String, HttpFile> files, final Map<String, String> params,
                            final OnHttpListener listener) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A null value is sent as an empty field rather than passed to OkHttp.
                builder.addFormDataPart(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        if (files != null) {
            for (Map.Entry<String, HttpFile> entry : files.entrySet()) {
                HttpFile file = entry.getValue();
                // The map key becomes the field name and HttpFile's name becomes the filename,
                // with octet-stream type; OkHttp reads the file when the request is written, not
                // at this point.
                builder.addFormDataPart(entry.getKey(), file.getFileName(),
                        RequestBody.create(STREAM, new File(file.getFilePath())));
            }
        }
        execute(url, headers, builder.build(), listener);
    }

    /**
     * body 为 json 文本
     */
    public static void postWithBodyFormat(final String url, String body, final Map<String, HttpFile> files,
                                          final Map<String, String> headers, final OnHttpListener listener) {
        // A null body is sent as an empty JSON string.
        execute(url, headers, RequestBody.create(JSON, body == null ? "" : body), listener);
    }

    private static void execute(final String url, final Map<String, String> headers, final RequestBody body,
                                final OnHttpListener listener) {
        HttpHandler.executorService().execute(new Runnable() {
            @Override
            public void run() {
                byte[] bytes;
                Response response;
                try {
                    Request.Builder request = new Request.Builder().url(url).post(body);
                    if (headers != null) {
                        for (Map.Entry<String, String> entry : headers.entrySet()) {
                            request.header(entry.getKey(), entry.getValue());
                        }
                    }
                    // The body is read fully and the response is closed before any callback runs,
                    // so listeners get bytes and not an open stream.
                    response = client().newCall(request.build()).execute();
                    bytes = response.body().bytes();
                    response.close();
                } catch (Exception e) {
                    if (listener != null) {
                        listener.error(new HttpError(-1, String.valueOf(e.getMessage()), e));
                    }
                    return;
                }
                if (listener == null) {
                    return;
                }
                // isSuccessful means a status from 200 to 299; for any other status the listener
                // gets the status code and the body decoded as text.
                if (response.isSuccessful()) {
                    listener.success(bytes, url, response.headers().toString());
                } else {
                    // The null cause makes HttpError build an Exception whose message is the
                    // response text.
                    listener.error(new HttpError(response.code(), new String(bytes), null));
                }
            }
        });
    }
}
