/*
 * Reads and writes String and int values in named SharedPreferences files opened in MODE_PRIVATE.
 * The methods that take a Context do the work. The overloads without one pass
 * VACommonContext.getApplicationContext(), so VACommonContext.init must run before them; otherwise
 * every save is skipped and every read returns its default, which is null for strings.
 */
package com.evtanix.financial.assistant.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evtanix.financial.assistant.vacommonlibrary.VACommonContext;

public class SPUtils {

    /**
     * 存储String值到共享参数
     */
    public static void saveStringSPValue(Context context, String name, String key, String value) {
        if (context == null)
            return;

        SharedPreferences spInfo = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = spInfo.edit();
        spEditor.putString(key, value);
        // commit writes synchronously on the calling thread, and its boolean result is dropped, so
        // a failed write is not reported to the caller.
        spEditor.commit();
    }

    public static void saveIntSPValue(Context context, String name, String key, int value) {
        if (context == null)
            return;
        SharedPreferences spInfo = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = spInfo.edit();
        spEditor.putInt(key, value);
        spEditor.commit();
    }


    public static String getStringSPValue(Context context, String name, String key) {
        // Passes null as the default, so a missing key or a null context yields null.
        return getStringSPValue(context, name, key, null);
    }

    public static String getStringSPValue(Context context, String name, String key, String defValue) {
        if (context == null)
            return defValue;

        // Starts as null rather than defValue, so a null key returns null even when a default was
        // given.
        String strValue = null;
        SharedPreferences spInfo = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (spInfo != null && key != null) {
            strValue = spInfo.getString(key, defValue);
        }
        return strValue;
    }

    public static int getIntSPValue(Context context, String name, String key, int defValue) {
        if (context == null)
            return defValue;

        int nValue = defValue;
        SharedPreferences spInfo = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (spInfo != null) {
            // getInt throws ClassCastException if the key holds a value of another type, such as
            // one saved through saveStringSPValue.
            nValue = spInfo.getInt(key, defValue);
        }

        return nValue;
    }


    public static void saveStringSPValue(String name, String key, String value) {
        saveStringSPValue(VACommonContext.getApplicationContext(), name, key, value);
    }

    public static void saveIntSPValue(String name, String key, int value) {
        saveIntSPValue(VACommonContext.getApplicationContext(), name, key, value);
    }

    public static String getStringSPValue(String name, String key) {
        return getStringSPValue(VACommonContext.getApplicationContext(), name, key);
    }

    public static int getIntSPValue(String name, String key, int defValue) {
        return getIntSPValue(VACommonContext.getApplicationContext(), name, key, defValue);
    }

}
