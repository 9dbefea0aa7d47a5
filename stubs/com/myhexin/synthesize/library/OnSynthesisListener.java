/*
 * Stand-in for the speech SDK's synthesis callbacks (a cloud speech service, not served here).
 * SessionProxy calls them on the main thread.
 */
package com.myhexin.synthesize.library;

public interface OnSynthesisListener {
    void onSpeakStart();

    void onSpeakFinish();

    void onSpeakStop();

    void onSpeakPause();

    void onSpeakResume();

    void onError(int code, String message);
}
