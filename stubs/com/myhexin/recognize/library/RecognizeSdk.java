/*
 * Stand-in for the speech SDK's recognizer entry point (a cloud speech service, not served by any
 * registry here). init signs in to the cloud, which is not there: nothing to do. openLog switches
 * SpeechRecognizer's log.
 */
package com.myhexin.recognize.library;

import android.content.Context;

public class RecognizeSdk {
    static boolean logOn;

    public static void init(Context context, String appId, String appKey) {
    }

    public static void openLog(boolean open) {
        logOn = open;
    }
}
