/*
 * Reads and writes boolean values in the private preferences file named at construction; each call
 * looks the file up again by that name through the stored context.
 */
package com.evtanix.imsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtil {
    private Context mCon;
    private String mSpName;

    public SpUtil(Context context, String spName) {
        this.mSpName = spName;
        this.mCon = context;
    }

    /**
     * 传入boolean 值
     *
     * @param key
     * @param value
     */
    public void setBooleanValue(String key, boolean value) {
        // commit writes synchronously, so the value is on disk when this returns.
        getEdit(mCon).putBoolean(key, value).commit();
    }

    /**
     * Returns defaultValue when the key has never been written.
     */
    public boolean getBooleanValue(String key, boolean defaultValue) {
        return getEventSp(mCon).getBoolean(key, defaultValue);
    }


    private SharedPreferences.Editor getEdit(Context context) {
        return getEventSp(context).edit();
    }

    private SharedPreferences getEventSp(Context context) {
        return context.getSharedPreferences(mSpName, Context.MODE_PRIVATE);
    }
}
