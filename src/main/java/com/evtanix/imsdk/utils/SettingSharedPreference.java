/*
 * Writes the login timestamp as a long into a private preferences file under a fixed key.
 */
package com.evtanix.imsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingSharedPreference {

    public static void saveLoginTimeStamp(Context context, long loginTimeStamp) {
        setLongValue(context, "login_time_stamp", loginTimeStamp);
    }

    private static void setLongValue(Context context,String key, long value) {
        // commit writes synchronously and blocks the calling thread until the value is stored.
        getEdit(context).putLong(key, value).commit();
    }

    private static SharedPreferences.Editor getEdit(Context context){
        return getEventSp(context).edit();
    }

    private static SharedPreferences getEventSp(Context context){
        return context.getSharedPreferences("hexin_imsdk_setting", Context.MODE_PRIVATE);
    }
}
