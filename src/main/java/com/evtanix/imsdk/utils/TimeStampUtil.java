/*
 * Estimates server time by keeping the offset between a server timestamp and elapsedRealtime in
 * static state. Until an offset is saved, callers get the device clock, and one server-time
 * request is sent through the client.
 */
package com.evtanix.imsdk.utils;

import android.content.Context;
import android.os.SystemClock;

import com.evtanix.imsdk.HXIMClient;

public class TimeStampUtil {
    private static long device_start_time_to_server_time = 0;
    private static boolean isRequesting = false;

    /***
     * 保存服务器时间戳
     */
    public static void saveServerTimeStamp(Context context, long timeStamp) {
        // Example: server time 1,000,000 ms at elapsed 200,000 stores 800,000; at elapsed 260,000
        // the estimate is 1,060,000. Elapsed time ignores wall-clock changes.
        device_start_time_to_server_time = timeStamp - SystemClock.elapsedRealtime();
    }

    /**
     * 获取服务器时间
     * @param context
     * @return
     */
    public static long getCurrentTimeStamp(Context context) {
        // An offset of 0 or less counts as not yet known.
        if (device_start_time_to_server_time>0) {
            return device_start_time_to_server_time + SystemClock.elapsedRealtime();
        }else{
            // The flag lets only one request go out until resetRequestStatus clears it.
            if (!isRequesting) {
                HXIMClient.get().getServerTimeStamp(context);
                isRequesting = true;
            }
            return System.currentTimeMillis();
        }
    }

    /**
     * 保存登录成功时间
     * @param context
     */
    public static void setLoginTimeStamp(Context context) {
        // Stores the server-time estimate, or the device clock if no offset is known yet.
        SettingSharedPreference.saveLoginTimeStamp(context, getCurrentTimeStamp(context));
    }

    public static void resetRequestStatus() {
        isRequesting = false;
    }
}
