/*
 * Exposes two React Native methods under the JS name "forbidShot", which set or clear FLAG_SECURE
 * on the current activity's window. Each method checks the activity, posts the window change to
 * the UI thread, and checks the activity again there.
 */
package com.evtanix.financial;

import android.view.WindowManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * 设置window的：WindowManager.LayoutParams.FLAG_SECURE，防止截屏、录屏以及在最近任务列表中脱敏。
 */

public class ForbidShotModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;

    public ForbidShotModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void setFlag() {
        // With no current activity the call does nothing, and JS gets no error back.
        if (getCurrentActivity() == null) {
            return;
        }

        // ReactMethod calls do not arrive on the UI thread, so the window flag change is posted to
        // it.
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity can be detached between posting and running, so it is looked up
                // again before use.
                if (getCurrentActivity() == null) {
                    return;
                }

                getCurrentActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }

    @ReactMethod
    public void clearFlag() {

        if (getCurrentActivity() == null) {
            return;
        }

        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getCurrentActivity() == null) {
                    return;
                }

                getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }

    @Override
    public String getName() {
        return "forbidShot";
    }
}
