package com.evtanix.financial.nativeModule;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.Arrays;
import java.util.List;

/**
 * The app's "Networking" module, in place of React Native's (MyMainReactPackage drops that one
 * and BlobModule). React Native's own module does the work: its client comes from
 * OkHttpClientProvider (the app's factory: User-Agent and its interceptors).
 */
public class NetworkingModule extends ReactContextBaseJavaModule {

    /**
     * The HTTP methods the app's requests may use, lowercase (PUT is not one).
     * NetworkErrorReportInterceptor reports requests with any other method.
     */
    public static final List<String> supportMethods = Arrays.asList("get", "head", "post", "delete", "patch");

    private final com.facebook.react.modules.network.NetworkingModule mNetworking;

    public NetworkingModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mNetworking = new com.facebook.react.modules.network.NetworkingModule(reactContext);
    }

    @Override
    public String getName() {
        return "Networking";
    }

    @Override
    public void initialize() {
        mNetworking.initialize();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        mNetworking.onCatalystInstanceDestroy();
    }

    @ReactMethod
    public void sendRequest(String method, String url, int requestId, ReadableArray headers, ReadableMap data,
                            String responseType, boolean useIncrementalUpdates, int timeout, boolean withCredentials) {
        mNetworking.sendRequest(method, url, requestId, headers, data, responseType, useIncrementalUpdates, timeout,
                withCredentials);
    }

    @ReactMethod
    public void abortRequest(int requestId) {
        mNetworking.abortRequest(requestId);
    }

    @ReactMethod
    public void clearCookies(Callback callback) {
        mNetworking.clearCookies(callback);
    }
}
