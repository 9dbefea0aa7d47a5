/*
 * Holds one process-wide settings object whose stored Context feeds the device-id lookup, plus a
 * static reader for the app's manifest meta-data. Call setContext before getDevid, because with a
 * null context each getDevid call returns a new random id.
 */
package com.evtanix.android.pushservice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.evtanix.android.pushservice.util.PushUtils;

public class PushSetting {

    private static PushSetting instance;
    private Context mContext = null;

    private PushSetting() {

    }

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls cannot
     * create two.
     */
    public static synchronized PushSetting getInstance() {
        if (instance == null) {
            instance = new PushSetting();
        }
        return instance;
    }

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    public Context getContext() {
        return mContext;
    }

    public String getDevid() {
        return PushUtils.getDevid(mContext);
    }

    /**
     * Matches the "v1" method_version that PushUtils puts on method intents.
     */
    public String getSdkv() {
        return "v1";
    }

    public String getExtr() {
        return null;
    }

    /**
     * Reads the "TOCKEN" string from the application's manifest meta-data. It yields null when
     * context is null, no meta-data exists, the key is absent, or the package lookup fails.
     */
    public static String getCert(Context context) {
        if (context == null) return null;
        String tocken = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (bundle != null) {
                tocken = bundle.getString("TOCKEN");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return tocken;
    }
}
