/*
 * Maps the recognizer's decibel reading to a volume level from 0 to 1, and forwards native view
 * events to JavaScript through RCTEventEmitter.
 */
package com.evtanix.financial.assistant.util;

import android.view.View;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.myhexin.recognize.library.SpeechRecognizer;

public class SpeechUtils {

    public static float getVolume(SpeechRecognizer recognizer) {
        final int maxVal = 35, minVal = 15;
        double db = recognizer.getDecibel();
        if (db < minVal || Double.isNaN(db)) {
            db = minVal;
        }
        if (db > maxVal) {
            db = maxVal;
        }
        // The reading is clamped to 15..35, with NaN treated as 15, then scaled linearly: 25 dB
        // gives (25-15)/20 = 0.5.
        return (float) (Math.abs(db - minVal) / (maxVal - minVal));
    }

    public static void dispatchEvent(ReactContext reactContext, View parent, String eventName, WritableMap param){
        // The event is addressed by the parent view's id, so JS receives it on the component that
        // renders that view.
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(parent.getId(), eventName, param);
    }

}
