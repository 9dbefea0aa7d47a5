package com.evtanix.financial.nativeModule;

import com.evtanix.financial.utils.SystemUtil;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.views.webview.ReactWebViewManager;

/**
 * React Native's WebView ("RCTWebView") whose pages see the app's User-Agent (the WebView's own
 * with " licaishi/<versionName>", as in WebViewActivity and the app's HTTP requests). A
 * userAgent prop set from JS still replaces it.
 */
public class MyWebViewManager extends ReactWebViewManager {

    public MyWebViewManager(ReactApplicationContext reactContext) {
        super(webView -> webView.getSettings().setUserAgentString(SystemUtil.getUserAgent(reactContext)));
    }
}
