/*
 * React Native package with one native module and no view managers; JS can reach the module only
 * once the package is in the app's package list.
 */
package com.evtanix.financial;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers ForbidShotModule ("forbidShot"), which sets or clears FLAG_SECURE on the current
 * activity's window.
 */
public class MyForbidPaket implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module instance is made each time React Native builds the modules for a context.
        return Arrays.<NativeModule>asList(new ForbidShotModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Empty because the package adds no native views.
        return Collections.emptyList();
    }
}
