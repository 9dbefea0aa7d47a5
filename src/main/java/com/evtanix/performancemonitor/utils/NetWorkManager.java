package com.evtanix.performancemonitor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络类型
 */
public class NetWorkManager {

    /**
     * "WIFI", "MOBILE", ... for the active network, "NONE" without one, "UNKNOWN" without a
     * context.
     */
    public static String getNetWorkType(Context context) {
        if (context == null) {
            return "UNKNOWN";
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        return info.getTypeName();
    }
}
