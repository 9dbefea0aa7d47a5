/*
 * Stand-in for the speech SDK's synthesis session (a cloud speech service and the speaker, neither
 * of which exists here). It plays no sound: a text "plays" for MILLIS_PER_CHAR per character,
 * reporting onSpeakStart, then onSpeakFinish when that time is up; pauseSpeaking holds the time
 * until resumeSpeaking; stopSpeaking ends it with onSpeakStop. A new startSynthesis replaces the
 * text playing. The listener is one for all, read when each callback runs on the main thread.
 */
package com.myhexin.synthesize.library.middleware;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.myhexin.synthesize.library.OnSynthesisListener;
import com.myhexin.synthesize.library.bean.VoiceBean;

public class SessionProxy {
    public static final long MILLIS_PER_CHAR = 200;

    private static OnSynthesisListener listener;
    private static Handler handler;
    private static boolean playing;
    private static boolean paused;
    private static long remaining;
    private static long resumedAt;

    private static final Runnable START = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onSpeakStart();
            }
        }
    };

    private static final Runnable FINISH = new Runnable() {
        @Override
        public void run() {
            playing = false;
            if (listener != null) {
                listener.onSpeakFinish();
            }
        }
    };

    public static void setSynthesisListener(OnSynthesisListener synthesisListener) {
        listener = synthesisListener;
    }

    public static void startSynthesis(Context context, String text, VoiceBean voiceBean) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.removeCallbacks(START);
        handler.removeCallbacks(FINISH);
        playing = true;
        paused = false;
        remaining = (text != null ? text.length() : 0) * MILLIS_PER_CHAR;
        resumedAt = SystemClock.uptimeMillis();
        handler.post(START);
        handler.postDelayed(FINISH, remaining);
    }

    public static void stopSpeaking() {
        if (!playing && !paused) {
            return;
        }
        handler.removeCallbacks(START);
        handler.removeCallbacks(FINISH);
        playing = false;
        paused = false;
        if (listener != null) {
            listener.onSpeakStop();
        }
    }

    public static void pauseSpeaking() {
        if (!playing) {
            return;
        }
        handler.removeCallbacks(FINISH);
        remaining = Math.max(0, remaining - (SystemClock.uptimeMillis() - resumedAt));
        playing = false;
        paused = true;
        if (listener != null) {
            listener.onSpeakPause();
        }
    }

    public static void resumeSpeaking() {
        if (!paused) {
            return;
        }
        paused = false;
        playing = true;
        resumedAt = SystemClock.uptimeMillis();
        handler.postDelayed(FINISH, remaining);
        if (listener != null) {
            listener.onSpeakResume();
        }
    }

    public static boolean isSpeakPlaying() {
        return playing;
    }

    public static boolean isSpeakPaused() {
        return paused;
    }
}
