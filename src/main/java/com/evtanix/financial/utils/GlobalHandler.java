/*
 * Wraps one static Handler bound to the main looper, so any thread can post, delay or cancel
 * Runnables that run on the UI thread.
 */
package com.evtanix.financial.utils;

import android.os.Handler;
import android.os.Looper;

public class GlobalHandler {
    private static Handler mGlobalHandler = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable){
        mGlobalHandler.post(runnable);
    }
    public static void postDelay(Runnable runnable, long delayMills){
        mGlobalHandler.postDelayed(runnable, delayMills);
    }
    public static void remove(Runnable runnable){
        mGlobalHandler.removeCallbacks(runnable);
    }
}
