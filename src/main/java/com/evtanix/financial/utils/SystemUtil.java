package com.evtanix.financial.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.WebSettings;

public class SystemUtil {
    private static volatile String sUserAgent;

    /**
     * The User-Agent of the app's HTTP requests: the system WebView's default one with the
     * " licaishi/<versionName>" suffix WebViewActivity adds, so pages and APIs see one agent.
     * Called on OkHttp's threads for every request; WebSettings.getDefaultUserAgent may be called
     * off the UI thread. Built once.
     */
    public static String getUserAgent(Context context) {
        if (sUserAgent == null) {
            String appName = " licaishi/";
            try {
                appName += context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            sUserAgent = WebSettings.getDefaultUserAgent(context) + appName;
        }
        return sUserAgent;
    }
}
