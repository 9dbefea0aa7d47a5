/*
 * Sends each debug or error message to Logcat through the parent class first, and then to
 * LogWriterManager for writing.
 */
package com.evtanix.imsdk.utils.logwriter;

public class FileOnApkLoggerListener extends BaseOnApkLoggerListener {

    @Override
    public void debug(String tag, String msg, Throwable tr) {
        super.debug(tag, msg, tr);
        LogWriterManager.write(tag, msg, tr);
    }

    @Override
    public void error(String tag, String msg, Throwable tr) {
        super.error(tag, msg, tr);
        LogWriterManager.write(tag, msg, tr);
    }

}
