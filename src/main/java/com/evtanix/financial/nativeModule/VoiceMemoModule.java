/*
 * Bridges voice features to React Native JavaScript: speech synthesis through SessionProxy,
 * recording with SpeechRecognizer, and playback of .wav files kept in the app's files directory.
 * Recognition and playback outcomes go back through JavaScript callbacks as numeric codes: 35 or
 * 36 for recognition, 37 or 38 for playback. Synthesis progress is pushed as speech_status_change
 * events instead. startSpeech stores a one-shot callback in mCallback, which the recognizer
 * listener answers once stopSpeech ends the recording. play, stopPlay and destroyMediaPlayer share
 * one MediaPlayer, and play recreates it after destroyMediaPlayer has released it.
 */
package com.evtanix.financial.nativeModule;

import android.content.Context;
import android.media.MediaPlayer;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evtanix.financial.permission.PermessionUtils;
import com.evtanix.financial.permission.Permission;
import com.evtanix.financial.utils.CommonUtils;
import com.evtanix.financial.utils.Download;
import com.evtanix.financial.utils.FLog;
import com.myhexin.recognize.library.RecognitionListener;
import com.myhexin.recognize.library.SpeechEvaluator;
import com.myhexin.recognize.library.SpeechRecognizer;
import com.myhexin.recognize.library.bean.RecognizeResult;
import com.myhexin.synthesize.library.OnSynthesisListener;
import com.myhexin.synthesize.library.bean.VoiceBean;
import com.myhexin.synthesize.library.middleware.SessionProxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class VoiceMemoModule extends ReactContextBaseJavaModule {

    public static final String TAG = VoiceMemoModule.class.getSimpleName();

    public static final String EVENT_SPEECH_STATUS_CHANGE = "speech_status_change";
    private static final String MODULE_NAME = "VoiceModule";
    /**
     * Several paths can answer this callback: the permission check, onResult and onError. Each
     * path invokes it and sets it to null, so only the first answer is sent. A second startSpeech
     * before an answer replaces it, and the first callback is then never invoked.
     */
    private Callback mCallback;
    /**
     * This field is null only after destroyMediaPlayer, until the next play creates a new player.
     */
    private MediaPlayer mediaPlayer;
    private SpeechRecognizer speechRecognizer;

    public VoiceMemoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mediaPlayer = new MediaPlayer();
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getReactApplicationContext());

        //保存vad检测前的原始录音文件
        SpeechEvaluator.createEvaluator().setDeleteFile(false);

        //录音最大时长
        SpeechEvaluator.createEvaluator().setParameter("key_speech_timeout", 60);
    }

    private DeviceEventManagerModule.RCTDeviceEventEmitter getJsModule() {
        return getReactApplicationContext().getJSModule(
                DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    }

    /**
     * JavaScript receives this map with statusCode and statusMsg through the device event emitter.
     */
    private void sendSpeechCodeAndMsg(int code, String msg) {
        WritableMap event = new WritableNativeMap();
        event.putInt("statusCode", code);
        event.putString("statusMsg", msg);
        getJsModule().emit(EVENT_SPEECH_STATUS_CHANGE, event);
    }

    /**
     * "reg" installs a synthesis listener that logs start, pause, resume and stop. It emits code 0
     * on finish and -1 with the message on error. "unReg" removes the listener, and any other mode
     * changes nothing.
     */
    @ReactMethod
    public void setSpeechListener(String mode) {
        if ("reg".equals(mode)) {
            SessionProxy.setSynthesisListener(new OnSynthesisListener() {
                @Override
                public void onSpeakStart() {
                    FLog.d(TAG, "onSpeakStart");
                }

                @Override
                public void onSpeakPause() {
                    FLog.d(TAG, "onSpeakPause");
                }

                @Override
                public void onSpeakResume() {
                    FLog.d(TAG, "onSpeakResume");
                }

                @Override
                public void onSpeakFinish() {
                    FLog.d(TAG, "onSpeakFinish");
                    sendSpeechCodeAndMsg(0, "播放完成");
                }

                @Override
                public void onSpeakStop() {
                    FLog.d(TAG, "onSpeakStop");
                }

                @Override
                public void onError(int code, String s) {
                    FLog.d(TAG, "onError code " + code + " msg " + s);
                    sendSpeechCodeAndMsg(-1, s);
                }
            });
        } else if ("unReg".equals(mode)) {
            SessionProxy.setSynthesisListener(null);
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // The synthesis listener calls into this module's event emitter, so it is cleared when the
        // bridge instance is destroyed.
        super.onCatalystInstanceDestroy();
        // 解绑
        SessionProxy.setSynthesisListener(null);
    }

    /**
     * 语音合成控制
     *
     * @param operation 操作类型
     * @param content   待合成文本
     * @param extra     扩展参数
     */
    @ReactMethod
    public void speechSynthesisControl(String operation, String content, String extra) {
        // A null operation makes this String switch throw NullPointerException. An unknown
        // operation matches no case and does nothing.
        switch (operation) {
            case "start":
                if (SessionProxy.isSpeakPlaying()) {
                    SessionProxy.stopSpeaking();
                }

                VoiceBean voiceBean = new VoiceBean();
                voiceBean.setVoiceType(0);

                SessionProxy.startSynthesis(getReactApplicationContext(), content, voiceBean);
                break;
            case "stop":
                if (SessionProxy.isSpeakPlaying()) {
                    SessionProxy.stopSpeaking();
                }
                break;
            // Pause acts only on playing speech and resume only on paused speech, so repeated or
            // out-of-order calls are ignored.
            case "pause":
                if (SessionProxy.isSpeakPlaying()) {
                    SessionProxy.pauseSpeaking();
                }
                break;
            case "resume":
                if (SessionProxy.isSpeakPaused()) {
                    SessionProxy.resumeSpeaking();
                }
                break;
        }
    }


    @ReactMethod
    public void startSpeech(final Callback callback) {
        mCallback = callback;

        Permission[] permissions = new Permission[]{Permission.RECORD_AUDIO};
        // This value is read before the request, so the lambda can tell a permission granted just
        // now from one already held.
        boolean hasGranted = permissions[0].checkGranted(getCurrentActivity());
        PermessionUtils.checkoutPermission(getCurrentActivity(), permissionResults -> {
            // If the permission is denied, nothing is sent and mCallback stays set until the next
            // startSpeech.
            if (permissionResults.isAllGranted(getReactApplicationContext())) {
                //授权完成
                if (!hasGranted) {
                    // The permission was granted just now by the prompt, so recording is not
                    // started and the caller gets code 36 asking to record again.
                    if (mCallback != null) {
                        mCallback.invoke(36, "-1", "授权完成,请重新录制");
                        mCallback = null;
                    }
                } else {
                    startRecord();
                }
            }
        }, permissions, false);
    }

    /**
     * VAD is disabled before each recording. The listener reads mCallback when an event fires, not
     * when the listener is installed.
     */
    private void startRecord() {
        SpeechEvaluator.createEvaluator().setVadEnable(false);
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onEndOfSpeech(int reason) {
                FLog.d(TAG, "结束 -> " + reason);
            }

            @Override
            public void onStartOfSpeech() {
                FLog.d(TAG, "开始");
            }

            @Override
            public void onCurrentResult(String result) {
                FLog.d(TAG, "onCurrentResult " + result);
            }

            @Override
            public void onResult(RecognizeResult result) {
                onResult(result.getResult());
            }

            public void onResult(String result) {
                // The recording is found by name: files-directory entries starting with ivr and
                // ending with .wav. If there are none, the reported path is an empty string.
                File[] files = getReactApplicationContext().getFilesDir().listFiles((dir, name) ->
                        name.startsWith("ivr") && name.endsWith(".wav"));
                String cachedFilePath = "";
                if (files != null && files.length != 0) {

                    // The last entry of the listing is converted in place by pcm2Wav before its
                    // path goes to the caller with code 35.
                    cachedFilePath = files[files.length - 1].getPath();
                    boolean converted = pcm2Wav(files[files.length - 1]);
                    FLog.d(TAG, "onResult pcm2wav " + converted);
                }
                FLog.d(TAG, "onResult " + result + " filePath " + cachedFilePath);
                if (mCallback != null) {
                    mCallback.invoke(35, result, cachedFilePath);
                    mCallback = null;
                }
            }

            @Override
            public void onError(int errcode, String errMsg) {
                FLog.d(TAG, "onError " + errcode + " msg " + errMsg);
                if (mCallback != null) {
                    mCallback.invoke(36, errcode, errMsg);
                    mCallback = null;
                }
            }
        });
        speechRecognizer.startRecord();
    }

    @ReactMethod
    public void stopSpeech() {
        speechRecognizer.stopRecord();
    }

    /**
     * src is resolved against the files directory, and dest is placed in the same parent
     * directory. The rename runs only when both paths resolve inside the files directory.
     */
    @ReactMethod
    public void renameFile(String src, String dest) {
        FLog.d(TAG, "srcFilePath " + src + " desFileName " + dest);
        File filesDir = getReactApplicationContext().getFilesDir();
        File srcFile = new File(filesDir, src);
        File difFile = new File(srcFile.getParent(), dest);
        if (!isInsideDir(filesDir, srcFile) || !isInsideDir(filesDir, difFile)) {
            FLog.d(TAG, "renameFile path not in files dir");
            return;
        }
        srcFile.renameTo(difFile);
    }

    /**
     * Canonical paths are compared, so .. and symbolic links are resolved first. A trailing
     * separator is required, which makes the directory itself fail: with dir /a/files, /a/files/x
     * passes but /a/files and /a/files2/x fail. An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Plays fileName.wav.temp if it exists, else fileName.wav, else downloads url to fileName.wav
     * and plays that. Code 38 reports a path outside the files directory, a failed download or a
     * player IOException.
     */
    @ReactMethod
    public void startPlay(String fileName, String url, final Callback callback) {
        FLog.d(TAG, "fileName " + fileName);
        final ReactApplicationContext context = getReactApplicationContext();
        File cacheFile = new File(context.getFilesDir(), fileName + ".wav.temp");
        File localFile = new File(context.getFilesDir(), fileName + ".wav");
        if (!isInsideDir(context.getFilesDir(), cacheFile) || !isInsideDir(context.getFilesDir(), localFile)) {
            callback.invoke(38);
            return;
        }
        if (cacheFile.exists()) {
            play(cacheFile.getPath(), callback);
        } else if (localFile.exists()) {
            play(localFile.getPath(), callback);
        } else {
            download(context, url, localFile.getPath(), callback);
        }
    }

    private void download(Context context, String url, String outFilePath, final Callback callback) {
        Download download = new Download(context, url, outFilePath);
        download.setIfExistDelete(true);
        download.setDownloadListener(new Download.SimpleDownloadListener() {
            @Override
            public void onSuccess(String downloadFilePath) {
                FLog.d(TAG, "onSuccess " + downloadFilePath);
                play(downloadFilePath, callback);
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                FLog.d(TAG, "onFailed " + errCode + " " + errMsg);
                callback.invoke(38);
            }
        });
        download.start();
    }

    /**
     * Turns raw 16-bit mono 16000 Hz PCM into WAV in place. A 44-byte header goes into a .tmp
     * sibling, the input bytes are appended, and the result is renamed over the input. Returns
     * false if the input is missing or a step throws.
     */
    public static boolean pcm2Wav(File filePath) {
        if (!filePath.exists()) {
            return false;
        }
        final int mLen = (int) filePath.length();
        WaveHeader wh = new WaveHeader();
        // The RIFF size counts the 36 header bytes after the first 8 plus the data, so 32000 data
        // bytes give 32036.
        wh.fileLength = mLen + 36;
        wh.FmtHdrLeth = 16;
        wh.BitsPerSample = 16;
        wh.Channels = 1;
        wh.FormatTag = 0x0001;
        wh.SamplesPerSec = 16000;
        // One 16-bit channel gives 2 bytes per frame, and 2 * 16000 gives 32000 bytes per second,
        // so 32000 data bytes play for one second.
        wh.BlockAlign = (short) (wh.Channels * wh.BitsPerSample / 8);
        wh.AvgBytesPerSec = wh.BlockAlign * wh.SamplesPerSec;
        wh.DataHdrLeth = mLen;

        byte[] h = null;
        try {
            h = wh.getHeader();
        } catch (IOException e) {
            FLog.e("PcmToWav", e.getMessage());
            return false;
        }

        // A PCM WAV header is 44 bytes, so any other length is refused before any file is written.
        if (h.length != 44) {
            return false;
        }

        File wavFile = new File(filePath + ".tmp");
        if (wavFile.exists()) {
            wavFile.delete();
        }

        OutputStream os = null;
        BufferedInputStream bis = null;
        try {
            byte[] buf = new byte[4096];
            os = new BufferedOutputStream(new FileOutputStream(wavFile));
            os.write(h, 0, h.length);
            bis = new BufferedInputStream(new FileInputStream(filePath));
            int bread = bis.read(buf);
            while (bread != -1) {
                os.write(buf, 0, bread);
                bread = bis.read(buf);
            }
            bis.close();
            os.close();
            wavFile.renameTo(filePath);
            return true;
        } catch (FileNotFoundException e) {
            FLog.e("PcmToWav", e.getMessage());
            return false;
        } catch (IOException e) {
            FLog.e("PcmToWav", e.getMessage());
            return false;
        } finally {
            CommonUtils.closeIOStream(bis, os);
            // renamed on success; a partial one is dropped
            wavFile.delete();
        }

    }

    /**
     * reset returns the player to the idle state, which setDataSource requires. prepare is
     * synchronous, so start follows directly. A player released by destroyMediaPlayer is made anew.
     */
    private void play(String path, final Callback callback) {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            // Each call replaces the completion listener, so only the latest callback receives
            // code 37.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    callback.invoke(37);
                }
            });
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            callback.invoke(38);
        }
    }

    /**
     * Stops playback without resetting the player. The next play resets it before reuse.
     */
    @ReactMethod
    public void stopPlay() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }


    @ReactMethod
    public void destroyMediaPlayer() {
        if (mediaPlayer != null) {
            // stop throws in the idle state, as when nothing was played yet
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
