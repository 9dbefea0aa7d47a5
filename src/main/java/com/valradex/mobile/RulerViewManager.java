/*
 * Bridges ScaleRulerView to React Native as the component RCTRulerView. The props defaultValue,
 * steps and boundary are copied into the view. Each ruler reports changes back through a direct
 * event named onValueChange, whose payload holds the converted value under the key "value".
 */
package com.valradex.mobile;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Map;

/**
 * SimpleViewManager管理android里的view,convert to react-native
 **/
public class RulerViewManager extends SimpleViewManager<ScaleRulerView> {

    public static final String TAG = RulerViewManager.class.getSimpleName();

    public static final String EVENT_NAME_VALUE_CHANGE = "onValueChange";

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Registers onValueChange as a direct event, so it goes only to the ruler that sent it and
        // arrives in JavaScript under the same prop name.
        return MapBuilder.of(EVENT_NAME_VALUE_CHANGE, MapBuilder.of("registrationName", EVENT_NAME_VALUE_CHANGE));
    }


    /**
     * 创建view instance
     * @param reactContext
     * @return
     */
    @Override
    protected ScaleRulerView createViewInstance(ThemedReactContext reactContext) {
        // Each ruler gets its own listener, so the de-duplicating state below is per view.
        ScaleRulerView rulerView = new ScaleRulerView(reactContext);
        rulerView.setValueChangeListener(new ScaleRulerView.OnValueChangeListener() {
            /**
             * Last value sent to JS. Each ruler has its own, and an event fires only when a new
             * value differs from it.
             */
            private float mValue = 0f;

            @Override
            public void onValueChange(float value) {
                if (mValue != value) {
                    mValue = value;

                    WritableMap paramsMap = Arguments.createMap();
                    paramsMap.putDouble("value", mValue);
                    // rulerView.getId() is the React tag the framework gave this view, so the
                    // event reaches this ruler's onValueChange prop.
                    reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(rulerView.getId(), EVENT_NAME_VALUE_CHANGE, paramsMap);
                }
            }
        });
        return rulerView;
    }

    /**
     * 使用ReactProp暴露给js
     * @ReactProp(name = "defaultValue") 配置属性的字段值
     * name：属性名称
     *
     * @param rulerView
     * @param value
     */
    @ReactProp(name = "defaultValue")
    public void setDefaultValue(ScaleRulerView rulerView, float value) {
        android.util.Log.d(TAG, "setDefaultValue " + value);
        // Props can arrive in any order. The view holds this value until steps has exactly one
        // entry fewer than boundary, then rebuilds the scale with it.
        rulerView.setValue(value);
    }

    @ReactProp(name = "steps")
    public void setSteps(ScaleRulerView rulerView, ReadableArray value) {
        android.util.Log.d(TAG, "setSteps ");

        // JavaScript numbers arrive as doubles and are narrowed to float; an empty array gives an
        // empty steps array.
        float[] steps = new float[value.size()];
        for (int i = 0; i < steps.length; i++) {
            steps[i] = (float) value.getDouble(i);
        }
        rulerView.setSteps(steps);
    }

    @ReactProp(name = "boundary")
    public void setBoundary(ScaleRulerView rulerView, ReadableArray value) {
        android.util.Log.d(TAG, "setBoundary ");

        // Boundary entries are read as ints; with n steps, the view needs n+1 boundaries before it
        // applies either array.
        int[] boundary = new int[value.size()];
        for (int i = 0; i < boundary.length; i++) {
            boundary[i] = value.getInt(i);
        }
        rulerView.setBoundary(boundary);
    }

    @Override
    public String getName() {
        // Name JavaScript uses to create this native view.
        return "RCTRulerView";
    }
}
