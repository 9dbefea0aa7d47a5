/*
 * Static helpers that read the app's label and version name, the current locale as a
 * language-country string, and device model, OS release and brand from Build.
 */
package com.evtanix.imsdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

public class AppInfoUtils {

    /**
     * Returns null when the label lookup throws.
     */
    public static String getAppName(Context context) {
        String appName;
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo info = context.getApplicationInfo();
            appName = String.valueOf(manager.getApplicationLabel(info));
        } catch (Exception e) {
            appName = null;
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * 返回当前程序版本名
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getApplicationContext()
                    .getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            // A null or empty version name becomes ""; a thrown exception also yields "" because
            // that is the starting value.
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getPhoneLanguage(Context mContext) {
        Locale locale = getLocal(mContext);
        String language = locale.getLanguage();

        String country = locale.getCountry();
        // Gives for example "zh-CN"; a locale with no country gives a trailing dash, such as
        // "en-".
        return language + "-" + country;
    }

    private static Locale getLocal(Context context) {
        // From API 24 the first entry of the locale list is used; earlier versions only have the
        // single locale field.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            return context.getResources().getConfiguration().locale;
        }
    }

    public static String getMobileModel() {
        return android.os.Build.MODEL;
    }

    public static String getSysVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getVendor() {
        return Build.BRAND;
    }
}
