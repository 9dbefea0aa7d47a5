/*
 * Registers this library with React Native. It supplies the image-measuring module and the
 * FastImage module, plus the view managers that let JavaScript create the date picker, shadow
 * group, fast image, ruler, edit text, scroll views and text view.
 */
package com.valradex.mobile;

import com.dylanvann.fastimage.FastImageViewManager;
import com.dylanvann.fastimage.FastImageViewModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public class RNCommonViewsPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call makes fresh module instances bound to the given React context.
        return Arrays.<NativeModule>asList(new RNCommonViewsModule(reactContext), new FastImageViewModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // JavaScript can only create components whose manager is in this list.
        return Arrays.<ViewManager>asList(
            new DatePickerManager(),
            new CustomGroupShadowManager(),
            new FastImageViewManager(),
            new RulerViewManager(),
            new MyEditTextManager(),
            new MyScrollViewManager(),
            new MyHorizontalScrollViewManager(),
            new MyTextViewManager()
        );
    }
}
