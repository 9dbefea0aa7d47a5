/*
 * Starts the chosen monitors from an EntryParameter and keeps the shared state they read back
 * through static getters: the monitoring context, the app Context, the trigger intent and class
 * name, and the listener slots. start returns silently if the parameter, its Context or its
 * monitoring context is null. Otherwise it initialises the monitoring context, turns on logging
 * and builds security mode, and then starts the exception, leak, block and ANR monitors in that
 * order, each only if its switch is on.
 */
package com.evtanix.performancemonitor;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;

import com.evtanix.performancemonitor.anr.AnrMonitor;
import com.evtanix.performancemonitor.blockmonitor.BlockMonitor;
import com.evtanix.performancemonitor.exceptionmonitor.ExceptionMonitor;
import com.evtanix.performancemonitor.leakmonitor.LeakMonitor;
import com.evtanix.performancemonitor.securitymode.SecurityMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * a god class
 */
public class PerformanceMonitor {

    private static PerformanceMonitorContext pmcontext;
    private static Context mcontext;

    /**
     * The getter returns this list itself, not a copy, so callers can add or remove listeners on
     * it directly.
     */
    private static List<UncaughtExceptionListener> uncaughtExceptionListenerList = new ArrayList<>();

    private static PendingIntent triggerIntent;
    private static String triggerIntentClassName = "";

    public static void start(EntryParameter entryParameter) {
        if (entryParameter == null) {
            return;
        }
        if (entryParameter.getContext() == null || entryParameter.getMpmContext() == null) {
            return;
        }
        pmcontext = entryParameter.getMpmContext();
        mcontext = entryParameter.getContext();
        // init runs on the caller's instance with that same instance as the argument, so its
        // provide methods supply the CommonInfo values.
        pmcontext.init(mcontext, entryParameter.getMpmContext());

        triggerIntent = entryParameter.getTriggerIntent();
        triggerIntentClassName = entryParameter.getTriggerIntentClassName();


        boolean exceptionSwitch = entryParameter.isExceptionSwitch();
        boolean leakSwitch = entryParameter.isLeakSwitch();
        boolean blockSwitch = entryParameter.isBlockSwitch();
        boolean securityModeSwitch = entryParameter.isSecurityModeSwitch();
        boolean anrSwitch = entryParameter.isAnrSwitch();

        boolean logSwitch = entryParameter.getLogSwitch();

        // Only ever turns logging on; a false switch leaves any earlier PMLog setting as it was.
        if (logSwitch) {
            PMLog.setLogSwitch(logSwitch);
        }

        if (securityModeSwitch) {
            SecurityMonitor.build(mcontext, entryParameter.getSecurityModeConfig());
        }

        if (exceptionSwitch) {
            ExceptionMonitor.start(mcontext);
        }


        if (leakSwitch) {
            // The cast needs the stored Context to be the Application object itself; any other
            // Context throws ClassCastException here.
            LeakMonitor.start((Application) mcontext);
        }


        if (blockSwitch) {
            // The limit is set before start, so the monitor begins with the caller's value, 10 by
            // default.
            BlockMonitor.setBlockLimitTimes(entryParameter.getBlockLimitTimes());
            BlockMonitor.start(mcontext);
        }

        if (anrSwitch) {
            AnrMonitor.setLimitTimes(entryParameter.getAnrLimitTimes());
            AnrMonitor.start(mcontext);
        }
    }


    /**
     * Creates a default context lazily if start has not stored one; a later start replaces it with
     * the caller's instance.
     */
    public static PerformanceMonitorContext getPMContext() {
        if (pmcontext == null) {
            synchronized (PerformanceMonitor.class) {
                if (pmcontext == null) {
                    pmcontext = new PerformanceMonitorContext();
                }
            }

        }
        return pmcontext;
    }


    public static Context getMContext() {
        return mcontext;
    }

    public static PendingIntent getTriggerIntent() {
        return triggerIntent;
    }

    public static String getTriggerIntentClassName() {
        return triggerIntentClassName;
    }

    public static LeakCatchListener getLeakCatchListener() {
        return sLeakCatchListener;
    }

    private static LeakCatchListener sLeakCatchListener;

    public static BlockCatchListener getBlockCatchListener() {
        return sBlockCatchListener;
    }

    private static BlockCatchListener sBlockCatchListener;

    public static List<UncaughtExceptionListener> getUncaughtExceptionListenerList() {
        return uncaughtExceptionListenerList;
    }

    public static AnrCatchListener getAnrCatchListener() {
        return sAnrCatchListener;
    }

    private static AnrCatchListener sAnrCatchListener;
}
