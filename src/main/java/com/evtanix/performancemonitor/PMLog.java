/*
 * Wraps android.util.Log so that each call is dropped unless the static logSwitch is on. The
 * switch starts false, only setLogSwitch changes it, and PerformanceMonitor.start calls
 * setLogSwitch only when the entry parameter's log switch is true.
 */
package com.evtanix.performancemonitor;

/**
 * log工具类
 */

public final class PMLog {

    /**
     * 日志打印开关
     */
    private static boolean logSwitch;

    public static void setLogSwitch(boolean logSwitch) {
        PMLog.logSwitch = logSwitch;
    }

    public static void d(String tag, String msg) {
        if (logSwitch) {
            android.util.Log.d(tag, msg);
        }

    }

    public static void v(String tag, String msg) {
        if (logSwitch) {
            android.util.Log.v(tag, msg);
        }

    }

    public static void w(String tag, String msg) {
        if (logSwitch) {
            android.util.Log.w(tag, msg);
        }

    }

    public static void i(String tag, String msg) {
        if (logSwitch) {
            android.util.Log.i(tag, msg);
        }

    }

    public static void e(String tag, String msg) {
        if (logSwitch) {
            android.util.Log.e(tag, msg);
        }

    }

    /**
     * The only overload that passes a Throwable along; InfoWriter uses it when a save fails.
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (logSwitch) {
            android.util.Log.e(tag, msg, tr);
        }

    }

}
