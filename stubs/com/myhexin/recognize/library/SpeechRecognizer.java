/*
 * Stand-in for the speech SDK's recognizer (a cloud speech service and the device microphone,
 * neither of which exists here). In place of the microphone it reads raw 16 kHz mono 16-bit PCM
 * from the file named by the system property "speech.input", and in place of the cloud it takes
 * the text of that recording from the file beside it with the extension ".txt" (no property:
 * silence and an empty result). The audio is fed at the pace of real time, 100 ms at a time, into
 * the recording file filesDir/ivr_<time>.wav (raw PCM, as the SDK leaves it); the text heard so
 * far is the share of the transcript that matches the share of the audio fed.
 *
 * A recording ends: with VAD on, "vad_eos" seconds after the audio ends (or after "vad_bos"
 * seconds of silence when there is none), reason END_OF_SPEECH; on stopRecord, reason STOPPED;
 * after "key_speech_timeout" seconds, reason TIMEOUT. Then onEndOfSpeech and onResult follow.
 * An input that can't be read, or a recording file that can't be written, gives onError
 * ERROR_RECORDER. cancelRecord ends it with no more callbacks. With setDeleteFile(true) the
 * recording file is removed once onResult has run.
 */
package com.myhexin.recognize.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.myhexin.recognize.library.bean.RecognizeResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SpeechRecognizer {
    private static final String TAG = "RecognizeSdk";
    public static final String INPUT_PROPERTY = "speech.input";
    public static final int END_OF_SPEECH = 0;
    public static final int STOPPED = 1;
    public static final int TIMEOUT = 2;
    public static final int ERROR_RECORDER = -2005;
    private static final int BYTES_PER_SECOND = 16000 * 2;
    private static final int CHUNK_MILLIS = 100;
    private static final int CHUNK_BYTES = BYTES_PER_SECOND * CHUNK_MILLIS / 1000;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile RecognitionListener listener;
    private Recording recording;
    private volatile double decibel;

    private SpeechRecognizer(Context context) {
        this.context = context;
    }

    public static SpeechRecognizer createSpeechRecognizer(Context context) {
        return new SpeechRecognizer(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public void setRecognitionListener(RecognitionListener listener) {
        this.listener = listener;
    }

    /**
     * The microphone serves one recording at a time: one still running is cancelled.
     */
    public synchronized void startRecord() {
        cancelRecord();
        recording = new Recording();
        recording.start();
    }

    public synchronized void stopRecord() {
        if (recording != null) {
            recording.stopped = true;
            recording.interrupt();
            recording = null;
        }
    }

    public synchronized void cancelRecord() {
        if (recording != null) {
            recording.cancelled = true;
            recording.interrupt();
            recording = null;
        }
    }

    /**
     * The level of the last 100 ms recorded, 10·log10 of its RMS amplitude (speech gives about
     * 15 to 35), 0 when not recording.
     */
    public double getDecibel() {
        return decibel;
    }

    private static double level(byte[] pcm, int offset, int length) {
        double sum = 0;
        int samples = length / 2;
        for (int i = offset; i + 1 < offset + length; i += 2) {
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += (double) sample * sample;
        }
        double rms = samples > 0 ? Math.sqrt(sum / samples) : 0;
        return rms > 1 ? 10 * Math.log10(rms) : 0;
    }

    private class Recording extends Thread {
        volatile boolean stopped;
        volatile boolean cancelled;

        private void post(final Runnable callback) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled && listener != null) {
                        callback.run();
                    }
                }
            });
        }

        private void log(String message) {
            if (RecognizeSdk.logOn) {
                Log.d(TAG, message);
            }
        }

        @Override
        public void run() {
            SpeechEvaluator settings = SpeechEvaluator.createEvaluator();
            boolean vad = settings.vadEnable;
            long bos = (long) settings.getParameter("vad_bos") * BYTES_PER_SECOND;
            long eos = (long) settings.getParameter("vad_eos") * BYTES_PER_SECOND;
            long limit = (long) settings.getParameter("key_speech_timeout") * BYTES_PER_SECOND;
            byte[] audio = new byte[0];
            String transcript = "";
            File file = new File(context.getFilesDir(), "ivr_" + System.currentTimeMillis() + ".wav");
            OutputStream out;
            try {
                String input = System.getProperty(INPUT_PROPERTY);
                if (input != null && !input.isEmpty()) {
                    File pcm = new File(input);
                    audio = Files.readAllBytes(pcm.toPath());
                    String name = pcm.getName();
                    int dot = name.lastIndexOf('.');
                    File text = new File(pcm.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".txt");
                    transcript = new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8).trim();
                }
                out = new FileOutputStream(file);
            } catch (final IOException e) {
                log("recorder failed: " + e);
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(ERROR_RECORDER, "recorder failed: " + e.getMessage());
                    }
                });
                return;
            }
            log("recording to " + file);
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onStartOfSpeech();
                }
            });
            byte[] silence = new byte[CHUNK_BYTES];
            long fed = 0;
            int heard = 0;
            int reason;
            try {
                while (true) {
                    if (cancelled) {
                        out.close();
                        decibel = 0;
                        return;
                    }
                    if (stopped) {
                        reason = STOPPED;
                        break;
                    }
                    if (fed >= limit) {
                        reason = TIMEOUT;
                        break;
                    }
                    if (vad && fed >= (audio.length > 0 ? audio.length + eos : bos)) {
                        reason = END_OF_SPEECH;
                        break;
                    }
                    int length;
                    if (fed < audio.length) {
                        length = (int) Math.min(CHUNK_BYTES, audio.length - fed);
                        out.write(audio, (int) fed, length);
                        decibel = level(audio, (int) fed, length);
                    } else {
                        length = CHUNK_BYTES;
                        out.write(silence);
                        decibel = 0;
                    }
                    fed += length;
                    final String partial = heard(transcript, fed, audio.length);
                    if (partial.length() > heard) {
                        heard = partial.length();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onCurrentResult(partial);
                            }
                        });
                    }
                    try {
                        Thread.sleep(CHUNK_MILLIS);
                    } catch (InterruptedException e) {
                        // stopRecord or cancelRecord: seen at the top of the loop
                    }
                }
                out.close();
            } catch (final IOException e) {
                decibel = 0;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(ERROR_RECORDER, "recorder failed: " + e.getMessage());
                    }
                });
                return;
            }
            decibel = 0;
            final int endReason = reason;
            final RecognizeResult result = new RecognizeResult(heard(transcript, fed, audio.length));
            log("recording ended (" + reason + "), " + fed + " bytes: " + result.getResult());
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onEndOfSpeech(endReason);
                }
            });
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(result);
                }
            });
            if (settings.deleteFile) {
                final File recorded = file;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        recorded.delete();
                    }
                });
            }
        }

        private String heard(String transcript, long fed, int total) {
            if (total == 0) {
                return "";
            }
            return transcript.substring(0, (int) (transcript.length() * Math.min(fed, total) / total));
        }
    }
}
