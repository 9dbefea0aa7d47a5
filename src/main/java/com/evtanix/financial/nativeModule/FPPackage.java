/*
 * Registers this app's native modules and view managers with React Native. createNativeModules
 * returns seven modules, CaptureModule among them, all built with the same
 * ReactApplicationContext, and createViewManagers returns four view managers. Each call builds new
 * instances.
 */
package com.evtanix.financial.nativeModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.valradex.mobile.MyTextViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FPPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> result = new ArrayList<>();
        result.add(new NativeShareManager(reactContext));
        result.add(new CaptureModule(reactContext));
        result.add(new UserModule(reactContext));
        result.add(new FileManagerModule(reactContext));
        result.add(new HXIMModule(reactContext));
        result.add(new VoiceMemoModule(reactContext));
        result.add(new ZCJSReportModule(reactContext));
        return result;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list, so unlike the ArrayList above, callers cannot
        // add to it.
        return Arrays.<ViewManager>asList(new MyWebViewManager(reactContext),
                new MyTextViewManager(), new MyModalManager(), new ReactSubScaleImageManage());
    }
}
