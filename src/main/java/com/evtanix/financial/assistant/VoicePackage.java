/*
 * Hands React Native this app's native modules and view managers: createNativeModules builds new
 * DetailModule, AutoGrowTextInputModule, SpeechModule and UtilsModule instances on the given
 * context, and createViewManagers returns a SpeechManager and a ReactWebViewManager.
 */
package com.evtanix.financial.assistant;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.webview.ReactWebViewManager;
import com.wix.autogrowtextinput.AutoGrowTextInputModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VoicePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new DetailModule(reactContext));
        modules.add(new AutoGrowTextInputModule(reactContext));
        modules.add(new SpeechModule(reactContext));
        modules.add(new UtilsModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The explicit type argument makes asList produce a List<ViewManager>; the list is
        // fixed-size, so adding to it later throws.
        return Arrays.<ViewManager>asList(
                new SpeechManager(),
                new ReactWebViewManager()
        );
    }
}
