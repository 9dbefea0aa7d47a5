/*
 * Stand-in for the speech SDK's recognition settings (a cloud speech service, not served here):
 * one shared instance that every SpeechRecognizer reads when a recording starts. The times given
 * with setParameter are in seconds: "vad_bos" (how long silence may last before speech begins),
 * "vad_eos" (the silence after speech that ends it) and "key_speech_timeout" (the longest
 * recording). The partial result period and the recognize timeout, which pace the cloud's
 * answers, are kept only.
 */
package com.myhexin.recognize.library;

import java.util.HashMap;
import java.util.Map;

public class SpeechEvaluator {
    private static final SpeechEvaluator INSTANCE = new SpeechEvaluator();

    private final Map<String, Integer> parameters = new HashMap<>();
    boolean vadEnable = true;
    boolean deleteFile = true;
    int curResultPeriod;
    int recognizeTimeout;

    private SpeechEvaluator() {
        parameters.put("vad_bos", 5);
        parameters.put("vad_eos", 2);
        parameters.put("key_speech_timeout", 60);
    }

    public static SpeechEvaluator createEvaluator() {
        return INSTANCE;
    }

    public synchronized void setParameter(String key, int value) {
        parameters.put(key, value);
    }

    synchronized int getParameter(String key) {
        Integer value = parameters.get(key);
        return value != null ? value : 0;
    }

    public void setCurResultPeriod(int period) {
        curResultPeriod = period;
    }

    public void setVadEnable(boolean enable) {
        vadEnable = enable;
    }

    public void setRecognizeTimeout(int seconds) {
        recognizeTimeout = seconds;
    }

    public void setDeleteFile(boolean delete) {
        deleteFile = delete;
    }
}
