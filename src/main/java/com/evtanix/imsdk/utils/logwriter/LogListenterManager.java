/*
 * Installs one lazily created file-writing listener into HXIMLogger, but only while the logger
 * reports debug mode; when it does not, the logger's current listener is left as it is.
 */
package com.evtanix.imsdk.utils.logwriter;

import com.evtanix.imsdk.utils.HXIMLogger;

public class LogListenterManager {

    private static BaseOnApkLoggerListener SBaseOnApkLoggerListener;

    private static BaseOnApkLoggerListener getSBaseOnApkLoggerListener() {
        if (SBaseOnApkLoggerListener == null) {
            synchronized (LogListenterManager.class) {
                if (SBaseOnApkLoggerListener == null) {
                    SBaseOnApkLoggerListener = new FileOnApkLoggerListener();
                }
            }
        }
        return SBaseOnApkLoggerListener;
    }

    /**
     * 把文件输出加入到log工具类中
     */
    public static void addFileWriterListenerToLogUtil() {
        // A second call in debug mode sets the same shared instance again, because the getter
        // returns the cached listener.
        if (HXIMLogger.get().isDebug()) {
            HXIMLogger.get().setLoggerListener(getSBaseOnApkLoggerListener());
        }
    }
}
