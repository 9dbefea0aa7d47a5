/*
 * Process-wide logger singleton that routes debug and error output to a replaceable listener,
 * which by default writes to android Log under the class's simple name. Both levels, error
 * included, print only while the debug flag is true, and it starts true.
 */
package com.evtanix.imsdk.utils;

import android.util.Log;

public class HXIMLogger {
    private static volatile HXIMLogger ourInstance;

    public static HXIMLogger get() {
        // Double-checked locking; the volatile field keeps other threads from seeing a half-built
        // instance.
        if (null == ourInstance){
            synchronized (HXIMLogger.class){
                if (null == ourInstance){
                    ourInstance = new HXIMLogger();
                }
            }
        }
        return ourInstance;
    }
    private HXIMLogger() { }

    private boolean debug = true;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    public static interface OnApkLoggerListener {
        public String getTag();
        public void debug(String tag, String message, Throwable t);
        public void error(String tag, String message, Throwable t);
    }
    private OnApkLoggerListener loggerListener = new OnApkLoggerListener() {
        @Override
        public String getTag() { //默认提供默认tag为类名
            return HXIMLogger.class.getSimpleName();
        }

        @Override
        public void debug(String tag, String message, Throwable t) {
            Log.d(tag, message, t);
        }

        @Override
        public void error(String tag, String message, Throwable t) {
            Log.e(tag, message, t);
        }
    };

    /**
     * Passing null silences all output, since every logging method checks the listener for null.
     */
    public void setLoggerListener(OnApkLoggerListener loggerListener) {
        this.loggerListener = loggerListener;
    }

    public void debug( String message, Throwable t) {
        if (debug && (null!=loggerListener)) {
            loggerListener.debug(loggerListener.getTag(), message, t);
        }
    }

    public void debug( String tag,String message, Throwable t) {
        if (debug && (null!=loggerListener)) {
            // The tag argument is prefixed to the message, not used as the Log tag: debug("A",
            // "b", null) logs "A b" under the listener's own tag.
            loggerListener.debug(loggerListener.getTag(), tag+" "+message, t);
        }
    }

    public void error( String message, Throwable t) {
        if (debug && (null!=loggerListener)) {
            loggerListener.error(loggerListener.getTag(), message, t);
        }
    }

    public void error( String tag,String message, Throwable t) {
        if (debug && (null!=loggerListener)) {
            loggerListener.error(loggerListener.getTag(), tag+" "+message, t);
        }
    }
}
