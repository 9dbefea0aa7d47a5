/*
 * Tests VoiceModule speech recording and recognition, WAV playback and speech synthesis through
 * the shared DownloadsAppCase fixture, which supplies app, activity, js, tmp and server. The
 * speech tests name a PCM file as input through the speech.input property, which tearDown clears.
 * Results are read from js.out, waiting with await for callbacks that come from other threads and
 * advancing the main looper's clock with idleFor for timed playback.
 */
package com.evtanix.financial.nativeModule;

import static com.evtanix.financial.nativeModule.FileManagerModuleTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.evtanix.fileserver.DownloadServer;
import com.evtanix.financial.JsSide;
import com.evtanix.financial.MainActivity;
import com.myhexin.synthesize.library.middleware.SessionProxy;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VoiceMemoModuleTest extends DownloadsAppCase {
    @After
    public void tearDown() {
        System.clearProperty("speech.input");
    }

    /**
     * Advances the paused main looper's clock, running tasks that fall due, such as the end of
     * playback.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void speechAsksPermissionThenGivesTextAndWav() throws Exception {
        File pcm = tmp.newFile("hello.pcm");
        Files.write(pcm.toPath(), new byte[16000 * 2 / 2]); // half a second
        // A text file with the PCM file's base name holds the transcript the test expects back.
        Files.write(new File(tmp.getRoot(), "hello.txt").toPath(), "你好".getBytes(StandardCharsets.UTF_8));
        System.setProperty("speech.input", pcm.getPath());

        // The first startSpeech only requests RECORD_AUDIO; after the grant, callback 36 with "-1"
        // tells the page to record again instead of recording.
        js.call("VoiceModule startSpeech");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        assertEquals("VoiceModule.startSpeech callback [36,\"-1\",\"授权完成,请重新录制\"]", js.out.get(0));

        js.call("VoiceModule startSpeech");
        // Recording runs on real time, so the test sleeps before stopping and then waits for the
        // 35 callback.
        Thread.sleep(900);
        js.call("VoiceModule stopSpeech");
        String line = await(js, "VoiceModule.startSpeech callback [35");
        JSONArray result = new JSONArray(line.substring(line.indexOf('[')));
        assertEquals("你好", result.getString(1));
        File wav = new File(result.getString(2));
        assertEquals(app.getFilesDir(), wav.getParentFile());
        byte[] bytes = Files.readAllBytes(wav.toPath());
        // Header fields are little-endian: the RIFF size is file length minus 8, offset 24 holds
        // the 16000 Hz rate, and the data size at offset 40 is file length minus 44. The data must
        // be at least the 16000 input bytes.
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
        assertEquals(bytes.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(bytes, 8, 8, StandardCharsets.US_ASCII));
        assertEquals(16000, header.getInt(24));
        assertEquals("data", new String(bytes, 36, 4, StandardCharsets.US_ASCII));
        assertEquals(bytes.length - 44, header.getInt(40));
        assertTrue(bytes.length - 44 >= 16000);

        // renamed inside filesDir only
        js.call("VoiceModule renameFile \"" + wav.getName() + "\", \"memo1.wav\"");
        // A target that climbs out of filesDir is refused: memo1.wav stays and no memo2.wav
        // appears in the parent folder.
        js.call("VoiceModule renameFile \"memo1.wav\", \"../memo2.wav\"");
        assertTrue(new File(app.getFilesDir(), "memo1.wav").exists());
        assertFalse(new File(app.getFilesDir().getParentFile(), "memo2.wav").exists());
    }

    @Test
    public void playLocalOrDownloadedWav() throws Exception {
        // Every source reports 300 ms, so idling 400 ms runs playback to its end and gives the
        // done callback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Files.write(new File(app.getFilesDir(), "local.wav").toPath(), new byte[100]);
        File served = server.file("voice.example", "/v/remote.wav");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), new byte[200]);

        // local.wav exists, so its URL is not fetched and playback ends with 37 after 400 ms.
        js.call("VoiceModule startPlay \"local\", \"http://voice.example/v/none.wav\"");
        idleFor(400);
        // The download finishes before the call returns, since the 200-byte file is checked at
        // once, then it plays to 37.
        js.call("VoiceModule startPlay \"remote\", \"http://voice.example/v/remote.wav\"");
        assertEquals(200, new File(app.getFilesDir(), "remote.wav").length());
        idleFor(400);
        // A URL with no served file and a name climbing out of filesDir each give 38; no
        // missing.wav is left behind.
        js.call("VoiceModule startPlay \"missing\", \"http://voice.example/v/missing.wav\"");
        js.call("VoiceModule startPlay \"../x\", \"http://voice.example/v/remote.wav\"");
        // stopped before its end: no done callback
        js.call("VoiceModule startPlay \"local\", \"\"");
        idleFor(100);
        js.call("VoiceModule stopPlay");
        idleFor(400);
        js.call("VoiceModule destroyMediaPlayer");
        // a later screen plays again
        js.call("VoiceModule stopPlay");
        js.call("VoiceModule startPlay \"local\", \"\"");
        idleFor(400);
        assertEquals("[VoiceModule.startPlay callback [37], VoiceModule.startPlay callback [37], "
                + "VoiceModule.startPlay callback [38], VoiceModule.startPlay callback [38], "
                + "VoiceModule.startPlay callback [37]]", js.out.toString());
        assertFalse(new File(app.getFilesDir(), "missing.wav").exists());
    }

    @Test
    public void synthesisControlAndListener() throws Exception {
        // Registering the listener makes synthesis status changes arrive as events in js.out.
        js.call("VoiceModule setSpeechListener \"reg\"");
        js.call("VoiceModule speechSynthesisControl \"start\", \"一二\", \"\"");
        idleFor(100);
        assertTrue(SessionProxy.isSpeakPlaying());
        js.call("VoiceModule speechSynthesisControl \"pause\", \"\", \"\"");
        assertTrue(SessionProxy.isSpeakPaused());
        // A full second while paused yields no completion; only after resume and 400 ms more does
        // the single finished event arrive.
        idleFor(1000);
        js.call("VoiceModule speechSynthesisControl \"resume\", \"\", \"\"");
        assertFalse(SessionProxy.isSpeakPaused());
        assertTrue(js.out.isEmpty());
        idleFor(400);
        assertEquals(1, js.out.size());
        JSONArray event = new JSONArray(js.out.get(0).substring(js.out.get(0).indexOf('[')));
        assertEquals("speech_status_change 0 播放完成", event.getString(0) + " "
                + event.getJSONObject(1).getInt("statusCode") + " " + event.getJSONObject(1).getString("statusMsg"));

        js.call("VoiceModule speechSynthesisControl \"start\", \"三\", \"\"");
        idleFor(50);
        // Stopping before the end sends no event, and after unReg even a finished synthesis adds
        // nothing, so js.out keeps one line.
        js.call("VoiceModule speechSynthesisControl \"stop\", \"\", \"\"");
        assertFalse(SessionProxy.isSpeakPlaying());
        js.call("VoiceModule setSpeechListener \"unReg\"");
        js.call("VoiceModule speechSynthesisControl \"start\", \"四\", \"\"");
        idleFor(400);
        assertEquals(1, js.out.size());
    }
}
