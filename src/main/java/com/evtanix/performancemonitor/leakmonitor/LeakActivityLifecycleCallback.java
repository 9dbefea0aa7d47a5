/*
 * Only onActivityDestroyed has a body; every other lifecycle event is ignored, so activities reach
 * the watcher only after they are destroyed.
 */
package com.evtanix.performancemonitor.leakmonitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Hands each destroyed Activity to LeakMonitor's watcher.
 */
public class LeakActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The watcher is fetched on each destroy, so whichever one LeakMonitor returns at that
        // moment receives the activity.
        LeakMonitor.getRefWatcher().watch(activity);
    }
}
