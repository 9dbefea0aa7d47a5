/*
 * Stand-in for the speech SDK's recognition callbacks (a cloud speech service, not served here).
 * SpeechRecognizer calls them on the main thread in this order: onStartOfSpeech when recording
 * starts, onCurrentResult while it runs, then onEndOfSpeech and onResult, or onError.
 */
package com.myhexin.recognize.library;

import com.myhexin.recognize.library.bean.RecognizeResult;

public interface RecognitionListener {
    void onStartOfSpeech();

    void onEndOfSpeech(int reason);

    void onCurrentResult(String result);

    void onResult(RecognizeResult result);

    void onError(int code, String message);
}
