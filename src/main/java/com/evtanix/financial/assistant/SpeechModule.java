/*
 * Exposes a React Native module that lets JS speak text through a synthesis SDK, stop or gate that
 * playback, ask whether it is playing, and start speech recording after a permission check. A
 * static flag shared by startSynthesize, stopSynthesize and setCanStartSynthesisFlag decides
 * whether the next synthesis request plays or only stops the current speech. Recording reuses
 * SpeechManager's static recognizer and rebinds its listener, which reports the start of speech
 * and errors through the checkSpeech device event. Audio focus is requested transiently before
 * playback or recording and released on finish, stop, error or a permanent focus loss, all through
 * one static listener.
 */
package com.evtanix.financial.assistant;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evtanix.financial.MainApplication;
import com.evtanix.financial.permission.PermessionUtils;
import com.evtanix.financial.permission.Permission;
import com.evtanix.financial.permission.PermissionMgr;
import com.myhexin.recognize.library.RecognitionListener;
import com.myhexin.recognize.library.SpeechRecognizer;
import com.myhexin.recognize.library.bean.RecognizeResult;
import com.myhexin.synthesize.library.OnSynthesisListener;
import com.myhexin.synthesize.library.bean.VoiceBean;
import com.myhexin.synthesize.library.middleware.SessionProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * 语音合成语音识别
 */

public class SpeechModule extends ReactContextBaseJavaModule {

    private static final String MODULE_NAME = "HexinSpeech";
    private static final String PARAM_KEY_RESULT = "result";
    private static final String PARAM_KEY_TYPE = "type";
    private static final String PARAM_VALUE_SUCCESS = "success";
    private static final String PARAM_VALUE_ERROR = "error";
    private static final String TAG = "SpeechModule";


    /**
     * Sent through the global device emitter, not tied to any view, and carries the start of
     * speech and recording errors.
     */
    private static final String EVENT_NAME_CHECK_SPEECH = "checkSpeech";

    /**
     * When false, the next startSynthesize does not play. It stops current speech and resets the
     * flag to true, so exactly one request is skipped.
     */
    private static boolean canStartSynthesizeFlag = true;

    private Dialog mDialog;
    /**
     * Set lazily by startSynthesize or startRecord. requestAudioFocus depends on it being set;
     * abandonAudioFocus checks for null.
     */
    private static AudioManager mAudioManager;

    public SpeechModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        return constants;
    }

    /**
     * 发送Event事件
     */
    private void sendEvent(ReactContext reactContext, String eventName, WritableMap param) {
        // JS listens for these events by name on the device emitter.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, param);
    }

    /**
     * JS调用 —— startSynthesize
     * 对文字内容进行合成，将合成好的音频进行播放
     */
    @ReactMethod
    public void startSynthesize(String content) {
        // A blocked request is consumed: speech is stopped, the flag is re-enabled and nothing is
        // played.
        if (!canStartSynthesizeFlag) {
            Log.d(TAG, "**不能播放**");
            SessionProxy.stopSpeaking();
            canStartSynthesizeFlag = true;
            return;
        }
        canStartSynthesizeFlag = true;
        // Stored statically so the static focus methods and the focus listener can reach it.
        mAudioManager = (AudioManager) getReactApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // The listener is replaced on each request. onSpeakStart stops playback if JS cleared the
        // flag between the request and the start of speech.
        SessionProxy.setSynthesisListener(new OnSynthesisListener() {
            @Override
            public void onSpeakStart() {
                if (!canStartSynthesizeFlag) {
                    SessionProxy.stopSpeaking();
                }
            }

            @Override
            public void onSpeakFinish() {
                // Focus is released on finish, stop and error, but kept while paused.
                SpeechModule.abandonAudioFocus();
            }

            @Override
            public void onSpeakStop() {
                SpeechModule.abandonAudioFocus();
            }

            @Override
            public void onSpeakPause() {

            }

            @Override
            public void onSpeakResume() {

            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                SpeechModule.abandonAudioFocus();
            }
        });
        // Focus is taken before synthesis starts so other audio yields first.
        requestAudioFocus();
        VoiceBean bean = new VoiceBean();
        bean.setVoiceType(1);
        bean.setVolume(50); // 音量
        bean.setSpeedRate(100); // 语速
        bean.setPitchRate(0); // 音高
        bean.setSampleRate(0); // 采样率
        Log.d(TAG, "**可以播放**:" + content);
        SessionProxy.startSynthesis(MainApplication.getHxApplication(), content, bean);
    }

    /**
     * JS调用 —— stopSynthesize
     * 停止播报
     *
     * @param isHeand 是否是手动停止
     */
    @ReactMethod
    public void stopSynthesize(boolean isHeand) {
        // A manual stop (true) blocks the next startSynthesize once; an automatic stop leaves
        // playback allowed. Either way, current speech is stopped.
        if (isHeand) {
            canStartSynthesizeFlag = false;
        } else {
            canStartSynthesizeFlag = true;
        }
        SessionProxy.stopSpeaking();
    }

    /**
     * JS调用 —— setCanStartSynthesisFlag
     * 设置播报的布尔值
     *
     * @param canStartSynthesisFlag
     */
    @ReactMethod
    public void setCanStartSynthesisFlag(boolean canStartSynthesisFlag) {
        SpeechModule.canStartSynthesizeFlag = canStartSynthesisFlag;
    }

    /**
     * JS调用 —— isSpeakPlaying
     * 查询当前是否处于播放状态
     *
     * @param callback 回调值
     */
    @ReactMethod
    public void isSpeakPlaying(Callback callback) {
        // The callback is invoked once with the SDK's playing state.
        callback.invoke(SessionProxy.isSpeakPlaying());
    }

    /**
     * JS调用 —— checkRecordPermission
     * 检测录音权限
     */
    @ReactMethod
    public void checkRecordPermission() {
        // Only RECORD_AUDIO is checked. Recording starts only when it is granted, and no
        // checkSpeech event is sent from here otherwise.
        Permission[] permissions = {Permission.RECORD_AUDIO};
        PermessionUtils.checkoutPermission(getCurrentActivity(), new PermissionMgr.Callback() {
            @Override
            public void onResult(PermissionMgr.PermissionList failed) {

                if (failed.isAllGranted(getReactApplicationContext())) {  // 已经有录音权限
                    startRecord();
                }
            }
        }, permissions, false);
    }

    /**
     * 开始录音
     */
    private void startRecord() {
        // Creates the shared recognizer if SpeechManager has not created it or has discarded it.
        if (SpeechManager.speechRecognizer == null) {
            SpeechManager.speechRecognizer = SpeechRecognizer.createSpeechRecognizer(MainApplication.getHxApplication());
        }
        // Makes sure requestAudioFocus below has an AudioManager to use.
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getReactApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }
        // Any running record is cancelled before the listener is rebound and recording restarts.
        SpeechManager.speechRecognizer.cancelRecord();

        // Replaces SpeechManager's listener. Only the start of speech (type 4) and errors are
        // reported; partial and final results are not forwarded.
        SpeechManager.speechRecognizer.setRecognitionListener(new RecognitionListener() {

            @Override
            public void onStartOfSpeech() {
                WritableMap params = Arguments.createMap();
                params.putString(PARAM_KEY_RESULT, PARAM_VALUE_SUCCESS);
                params.putInt(PARAM_KEY_TYPE, 4);
                sendEvent(getReactApplicationContext(), EVENT_NAME_CHECK_SPEECH, params);
            }

            @Override
            public void onEndOfSpeech(int i) {

            }

            @Override
            public void onCurrentResult(String s) {

            }

            @Override
            public void onResult(RecognizeResult recognizeResult) {

            }

            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "onError: " + code + ",msg: " + message);
                SpeechModule.abandonAudioFocus();
                WritableMap params = Arguments.createMap();
                params.putString(PARAM_KEY_RESULT, PARAM_VALUE_ERROR);
                // Code -2001 maps to type 1, -2003 to 5, -2005 to 0, -2006 to 3 and any other code
                // to -1. Focus was already released above.
                switch (code) {
                    case -2001:
                        params.putInt(PARAM_KEY_TYPE, 1);
                        break;
                    case -2003:
                        params.putInt(PARAM_KEY_TYPE, 5);
                        break;
                    case -2005:
                        params.putInt(PARAM_KEY_TYPE, 0);
                        break;
                    case -2006:
                        params.putInt(PARAM_KEY_TYPE, 3);
                        break;
                    default:
                        params.putInt(PARAM_KEY_TYPE, -1);
                        break;
                }
                sendEvent(getReactApplicationContext(), EVENT_NAME_CHECK_SPEECH, params);
            }
        });

        WritableMap params = Arguments.createMap();
        // Audio focus is requested before recording starts. If any of these steps throws, focus is
        // released and JS gets type 0.
        try {
            SpeechModule.requestAudioFocus();
            SpeechManager.initSpeechEvaluator();
            SpeechManager.speechRecognizer.startRecord();
        } catch (Exception e1) {
            SpeechModule.abandonAudioFocus();
            params.putString(PARAM_KEY_RESULT, PARAM_VALUE_ERROR);
            params.putInt(PARAM_KEY_TYPE, 0);
            sendEvent(getReactApplicationContext(), EVENT_NAME_CHECK_SPEECH, params);
        }
    }

    /**
     * One static instance, so abandonAudioFocus releases the same registration that
     * requestAudioFocus made.
     */
    private static AudioManager.OnAudioFocusChangeListener mAudioFocusChange = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

            switch (focusChange) {
                // On gain, focus is requested again and paused speech resumes. A permanent loss
                // stops speech and releases focus, and a transient loss pauses it. Other focus
                // changes are ignored.
                case AudioManager.AUDIOFOCUS_GAIN:
                    requestAudioFocus();
                    SessionProxy.resumeSpeaking();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    SessionProxy.stopSpeaking();
                    SpeechModule.abandonAudioFocus();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    SessionProxy.pauseSpeaking();
                    break;
            }
        }
    };

    public static void requestAudioFocus() {
        // Precondition: mAudioManager is non-null. Requests transient focus on the music stream.
        mAudioManager.requestAudioFocus(mAudioFocusChange, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public static void abandonAudioFocus() {
        // Does nothing when no AudioManager has been obtained yet.
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(mAudioFocusChange);
        }
    }
}
