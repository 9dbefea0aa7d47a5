/*
 * Static entry point for leak monitoring. start stores the Application, creates the LeakWatcher
 * and sets the started flag. It then registers the activity callbacks and submits the leak log if
 * it has grown too large.
 */
package com.evtanix.performancemonitor.leakmonitor;

import android.app.Application;
import android.content.Context;

import com.evtanix.performancemonitor.CommonInfo;
import com.evtanix.performancemonitor.SubmitHistoryInfo;

import java.io.File;

public class LeakMonitor {
    /**
     * Read by LeakWatcher; while false, watch and startCheck do nothing and the check loop stops
     * rescheduling.
     */
    private static boolean IS_LEAKMONITOR_START = false;
    private static LeakWatcher refWatcher;
    private static Application application;
    private static final String DIR_PATH = CommonInfo.ROOT_PATH + "/performancemonitor/leak/";

    public static void start(Application app) {
        application = app;
        refWatcher = LeakWatcher.getInstance();
        IS_LEAKMONITOR_START = true;
        ActivityWatch.startWatchActivty(app);

        //泄漏日志超过10KB时提交历史记录
        File file = new File(DIR_PATH + "all_leak.log");
        if (file.exists() && file.isFile() && (file.length() > 10240L)) {
            SubmitHistoryInfo.submitStackTraces(application, DIR_PATH);
        }
    }

    public static Context getContext() {
        // Null until start runs; LeakWatcher uses it for the used-memory lookup.
        return application;
    }

    public static LeakWatcher getRefWatcher() {
        // Creates the watcher under the LeakWatcher class lock, once, for callers that arrive
        // before start.
        if (refWatcher == null) {
            synchronized(LeakWatcher.class) {
                if (refWatcher == null) {
                    refWatcher = LeakWatcher.getInstance();
                }
            }
        }
        return refWatcher;
    }

    public static boolean getLeakStatus() {
        return IS_LEAKMONITOR_START;
    }

}
