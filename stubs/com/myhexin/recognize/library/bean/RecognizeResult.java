/*
 * Stand-in for the speech SDK's recognition result (a cloud speech service, not served here):
 * the text recognized from one recording.
 */
package com.myhexin.recognize.library.bean;

public class RecognizeResult {
    private final String result;

    public RecognizeResult(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
