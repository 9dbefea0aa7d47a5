/*
 * Tracks whether the app is in the foreground by counting activity starts and stops through
 * Application.ActivityLifecycleCallbacks, and notifies the registered OnAppStatusListener
 * instances. getInstance builds one shared instance, and its constructor registers the callbacks
 * on the given Application. Listeners added through register are then called from these lifecycle
 * callbacks, which Android delivers on the main thread.
 */
package com.evtanix.financial.clipboard;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FrontBackController {

    private List<OnAppStatusListener> listeners = new ArrayList<>();

    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        // Counter shared by onActivityStarted and onActivityStopped. Listeners receive onFront
        // only on a start that leaves it at 1, and onBack only on a stop that leaves it at 0.
        private int activityStartCount = 1;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            activityStartCount++;
            // 数值从0变到1说明是从后台切到前台
            if (activityStartCount == 1) {
                for (OnAppStatusListener listener : listeners){
                    listener.onFront();
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            activityStartCount--;
            // 数值从1到0说明是从前台切到后台
            if (activityStartCount == 0) {
                for (OnAppStatusListener listener : listeners){
                    listener.onBack();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    private Application application;

    private static FrontBackController instacne;

    private FrontBackController(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    /**
     * Only the first call's Application is used; once the instance exists, later arguments are
     * ignored.
     */
    public static FrontBackController getInstance(Application application) {
        if (instacne == null) {
            instacne = new FrontBackController(application);
        }
        return instacne;
    }

    public void register(OnAppStatusListener listener) {
        // A listener already present by equals is skipped, so each listener is called once per
        // transition.
        if (! listeners.contains(listener)){
            listeners.add(listener);
        }
    }

    public interface OnAppStatusListener {
        void onFront();

        void onBack();
    }

}
