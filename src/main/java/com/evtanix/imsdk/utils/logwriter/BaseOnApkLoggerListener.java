/*
 * Sends the logger's debug and error calls straight to Android's Log, and reports the simple name
 * of HXIMLogger as the default tag; subclasses can add further outputs.
 */
package com.evtanix.imsdk.utils.logwriter;

import android.util.Log;

import com.evtanix.imsdk.utils.HXIMLogger;

public class BaseOnApkLoggerListener implements HXIMLogger.OnApkLoggerListener {

    @Override
    public String getTag() {
        return HXIMLogger.class.getSimpleName();
    }

    @Override
    public void debug(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    @Override
    public void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

}
