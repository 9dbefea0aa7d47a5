package com.evtanix.financial.nativeModule;

import android.net.Uri;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.GuardedAsyncTask;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.network.OkHttpCallUtil;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.modules.network.CookieJarContainer;
import com.facebook.react.modules.network.ForwardingCookieHandler;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.modules.network.ResponseUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.ByteString;

/**
 * The app's "Networking" module, in place of React Native's (MyMainReactPackage drops that one
 * and BlobModule): the XMLHttpRequest/fetch side of JS. Requests go through the client from
 * OkHttpClientProvider (the app's factory: User-Agent and its interceptors); results reach JS as
 * the didReceiveNetworkResponse / didReceiveNetworkData / didCompleteNetworkResponse events. The
 * body is sent in one piece (no Blob handlers, no incremental or progress events).
 */
public class NetworkingModule extends ReactContextBaseJavaModule {

    /**
     * The HTTP methods the app's requests may use, lowercase (PUT is not one).
     * NetworkErrorReportInterceptor reports requests with any other method.
     */
    public static final List<String> supportMethods = Arrays.asList("get", "head", "post", "delete", "patch");

    private static final String CONTENT_TYPE_HEADER_NAME = "content-type";

    private final OkHttpClient mClient;
    private final ForwardingCookieHandler mCookieHandler;
    private final CookieJarContainer mCookieJarContainer;
    private final Set<Integer> mRequestIds = new HashSet<>();
    private boolean mShuttingDown;

    public NetworkingModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mClient = OkHttpClientProvider.createClient();
        mCookieHandler = new ForwardingCookieHandler(reactContext);
        mCookieJarContainer = (CookieJarContainer) mClient.cookieJar();
    }

    @Override
    public String getName() {
        return "Networking";
    }

    @Override
    public void initialize() {
        mCookieJarContainer.setCookieJar(new JavaNetCookieJar(mCookieHandler));
    }

    @Override
    public void onCatalystInstanceDestroy() {
        mShuttingDown = true;
        cancelAllRequests();
        mCookieHandler.destroy();
        mCookieJarContainer.removeCookieJar();
    }

    /**
     * @param data    null, or one of {string}, {base64}, {uri} (a file or content URI) or
     *                {formData: [{headers, string | uri}]}
     * @param timeout read timeout in ms, 0 for none
     */
    @ReactMethod
    public void sendRequest(String method, String url, final int requestId, ReadableArray headers,
                            ReadableMap data, final String responseType, boolean useIncrementalUpdates,
                            int timeout, boolean withCredentials) {
        final RCTDeviceEventEmitter eventEmitter = getEventEmitter();
        Request.Builder requestBuilder;
        try {
            requestBuilder = new Request.Builder().url(url);
        } catch (Exception e) {
            ResponseUtil.onRequestError(eventEmitter, requestId, e.getMessage(), null);
            return;
        }
        if (requestId != 0) {
            requestBuilder.tag(requestId);
        }

        OkHttpClient.Builder clientBuilder = mClient.newBuilder();
        if (!withCredentials) {
            clientBuilder.cookieJar(CookieJar.NO_COOKIES);
        }
        if (timeout != mClient.connectTimeoutMillis()) {
            clientBuilder.readTimeout(timeout, TimeUnit.MILLISECONDS);
        }
        OkHttpClient client = clientBuilder.build();

        Headers requestHeaders = extractHeaders(headers);
        if (requestHeaders == null) {
            ResponseUtil.onRequestError(eventEmitter, requestId, "Unrecognized headers format", null);
            return;
        }
        // bodies are sent as given, so a content-encoding from JS would mislabel them
        requestBuilder.headers(requestHeaders.newBuilder().removeAll("content-encoding").build());
        String contentType = requestHeaders.get(CONTENT_TYPE_HEADER_NAME);

        RequestBody requestBody;
        String lowerMethod = method.toLowerCase();
        if (data == null || lowerMethod.equals("get") || lowerMethod.equals("head")) {
            requestBody = emptyBody(lowerMethod);
        } else if (data.hasKey("formData")) {
            MultipartBody.Builder multipart = new MultipartBody.Builder()
                    .setType(MediaType.parse(contentType == null ? "multipart/form-data" : contentType));
            String error = addParts(multipart, data.getArray("formData"));
            if (error != null) {
                ResponseUtil.onRequestError(eventEmitter, requestId, error, null);
                return;
            }
            requestBody = multipart.build();
        } else if (data.hasKey("string") || data.hasKey("base64") || data.hasKey("uri")) {
            if (contentType == null) {
                ResponseUtil.onRequestError(eventEmitter, requestId,
                        "Payload is set but no content-type header specified", null);
                return;
            }
            MediaType mediaType = MediaType.parse(contentType);
            if (data.hasKey("string")) {
                requestBody = RequestBody.create(mediaType, data.getString("string"));
            } else if (data.hasKey("base64")) {
                requestBody = RequestBody.create(mediaType, ByteString.decodeBase64(data.getString("base64")));
            } else {
                byte[] bytes = readUri(data.getString("uri"));
                if (bytes == null) {
                    ResponseUtil.onRequestError(eventEmitter, requestId,
                            "Could not retrieve file for uri " + data.getString("uri"), null);
                    return;
                }
                requestBody = RequestBody.create(mediaType, bytes);
            }
        } else {
            requestBody = emptyBody(lowerMethod);
        }
        requestBuilder.method(method, requestBody);

        addRequest(requestId);
        client.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (mShuttingDown) {
                    return;
                }
                removeRequest(requestId);
                String errorMessage = e.getMessage() != null ? e.getMessage()
                        : "Error while executing request: " + e.getClass().getSimpleName();
                ResponseUtil.onRequestError(eventEmitter, requestId, errorMessage, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (mShuttingDown) {
                    return;
                }
                removeRequest(requestId);
                ResponseUtil.onResponseReceived(eventEmitter, requestId, response.code(),
                        translateHeaders(response.headers()), response.request().url().toString());
                try {
                    String responseString = "";
                    if (responseType.equals("text")) {
                        // a HEAD response has no body to read
                        if (!response.request().method().equalsIgnoreCase("HEAD")) {
                            responseString = response.body().string();
                        }
                    } else if (responseType.equals("base64")) {
                        responseString = Base64.encodeToString(response.body().bytes(), Base64.NO_WRAP);
                    }
                    ResponseUtil.onDataReceived(eventEmitter, requestId, responseString);
                    ResponseUtil.onRequestSuccess(eventEmitter, requestId);
                } catch (IOException e) {
                    ResponseUtil.onRequestError(eventEmitter, requestId, e.getMessage(), e);
                } finally {
                    response.close();
                }
            }
        });
    }

    @ReactMethod
    public void abortRequest(final int requestId) {
        cancelRequest(requestId);
        removeRequest(requestId);
    }

    @ReactMethod
    public void clearCookies(com.facebook.react.bridge.Callback callback) {
        mCookieHandler.clearCookies(callback);
    }

    /**
     * POST, PUT and PATCH need a body, so they get an empty one; other methods none.
     */
    private static RequestBody emptyBody(String lowerMethod) {
        if (lowerMethod.equals("post") || lowerMethod.equals("put") || lowerMethod.equals("patch")) {
            return RequestBody.create(null, ByteString.EMPTY);
        }
        return null;
    }

    /**
     * Adds each FormData part; returns the error for JS, or null.
     */
    private String addParts(MultipartBody.Builder multipart, ReadableArray parts) {
        for (int i = 0; i < parts.size(); i++) {
            ReadableMap part = parts.getMap(i);
            Headers headers = extractHeaders(part.getArray("headers"));
            if (headers == null) {
                return "Missing or invalid header format for FormData part.";
            }
            String partType = headers.get(CONTENT_TYPE_HEADER_NAME);
            MediaType mediaType = partType == null ? null : MediaType.parse(partType);
            // MultipartBody takes the part's content type apart from its headers
            headers = headers.newBuilder().removeAll(CONTENT_TYPE_HEADER_NAME).build();
            if (part.hasKey("string")) {
                multipart.addPart(headers, RequestBody.create(mediaType, part.getString("string")));
            } else if (part.hasKey("uri")) {
                if (mediaType == null) {
                    return "Binary FormData part needs a content-type header.";
                }
                byte[] bytes = readUri(part.getString("uri"));
                if (bytes == null) {
                    return "Could not retrieve file for uri " + part.getString("uri");
                }
                multipart.addPart(headers, RequestBody.create(mediaType, bytes));
            } else {
                return "Unrecognized FormData part.";
            }
        }
        return null;
    }

    /**
     * The bytes of a file or content URI, or null when it can't be read.
     */
    private byte[] readUri(String uri) {
        try (InputStream is = getReactApplicationContext().getContentResolver().openInputStream(Uri.parse(uri))) {
            if (is == null) {
                return null;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            return bos.toByteArray();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * [[name, value], ...] to Headers; null when the array is missing or malformed.
     */
    private static Headers extractHeaders(ReadableArray headersArray) {
        if (headersArray == null) {
            return null;
        }
        Headers.Builder builder = new Headers.Builder();
        for (int i = 0; i < headersArray.size(); i++) {
            ReadableArray header = headersArray.getArray(i);
            if (header == null || header.size() != 2 || header.getString(0) == null || header.getString(1) == null) {
                return null;
            }
            builder.add(header.getString(0), header.getString(1));
        }
        return builder.build();
    }

    /**
     * Repeated headers are joined with ", ".
     */
    private static WritableMap translateHeaders(Headers headers) {
        WritableMap map = Arguments.createMap();
        for (int i = 0; i < headers.size(); i++) {
            String name = headers.name(i);
            map.putString(name, map.hasKey(name) ? map.getString(name) + ", " + headers.value(i) : headers.value(i));
        }
        return map;
    }

    private synchronized void addRequest(int requestId) {
        mRequestIds.add(requestId);
    }

    private synchronized void removeRequest(int requestId) {
        mRequestIds.remove(requestId);
    }

    private synchronized void cancelAllRequests() {
        for (Integer requestId : mRequestIds) {
            cancelRequest(requestId);
        }
        mRequestIds.clear();
    }

    /**
     * Cancelling may touch the network, so it runs off the calling thread.
     */
    private void cancelRequest(final int requestId) {
        new GuardedAsyncTask<Void, Void>(getReactApplicationContext()) {
            @Override
            protected void doInBackgroundGuarded(Void... params) {
                OkHttpCallUtil.cancelTag(mClient, requestId);
            }
        }.execute();
    }

    private RCTDeviceEventEmitter getEventEmitter() {
        return getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class);
    }
}
