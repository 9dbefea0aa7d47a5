/*
 * Starts crash monitoring in a set order. A static block loads the crash-handler native library.
 * start registers a native handler with the Android major version, submits logs left in the
 * exception directory, and installs ExceptionHandler as the default uncaught handler, chained to
 * the previous one.
 */
package com.evtanix.performancemonitor.exceptionmonitor;

import android.content.Context;
import android.os.Build;

import com.getkeepsafe.relinker.ReLinker;
import com.evtanix.performancemonitor.CommonInfo;
import com.evtanix.performancemonitor.PMLog;
import com.evtanix.performancemonitor.PerformanceMonitor;
import com.evtanix.performancemonitor.SubmitHistoryInfo;

public class ExceptionMonitor {

    private static final String DIR_PATH = CommonInfo.ROOT_PATH + "/performancemonitor/exception/";

    static {
        // A failed load is only logged. start still calls nativeRegisterHandler, and that call
        // catches UnsatisfiedLinkError as well.
        try {
                ReLinker.loadLibrary(PerformanceMonitor.getMContext(), "crash-handler");
            } catch(Exception | UnsatisfiedLinkError e) {
                PMLog.i("EXCEPTION_MONITOR", "load libcrash-handler defeat!");
            }
    }

    public static void start(Context context) {
        int sysVersion = 5;
        try {
            // Reads the major version before the first dot, e.g. "8.1" gives 8 and "10" gives 10. If
            // parsing fails, 5 is passed.
            sysVersion = Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]);
        }catch (Exception e) {

        }
        try {
            nativeRegisterHandler(sysVersion);
        } catch (Exception | UnsatisfiedLinkError e) {
            PMLog.e("EXCEPTION_MONITOR", "register native crash handler defeat!");
        }
        // Runs before the Java handler is installed, so logs from earlier crashes are submitted
        // before new ones can be written.
        SubmitHistoryInfo.submitStackTraces(context, DIR_PATH);

        Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Repeated start calls find an ExceptionHandler already installed and do not wrap it
        // again, so listeners are not called twice per crash.
        if (!(crashHandler instanceof ExceptionHandler)) {
            crashHandler = new ExceptionHandler(context, crashHandler);
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
            PMLog.i("EXCEPTION_MONITOR", "register java exception handler");
        }

    }
    /**
     * Provided by the crash-handler library; it receives the major version parsed above, or 5.
     */
    public static native void nativeRegisterHandler(int sysVersion);
}
