/*
 * Registers LeakActivityLifecycleCallback on the Application, and does nothing on devices below
 * API level 14.
 */
package com.evtanix.performancemonitor.leakmonitor;

import android.app.Application;
import android.os.Build;

public class ActivityWatch {

    public static void startWatchActivty(Application application) {

        if (Build.VERSION.SDK_INT < 14) { // 4.0以下设备不检测activity泄漏
            return;
        }

        application.registerActivityLifecycleCallbacks(new LeakActivityLifecycleCallback());
    }
}
