/*
 * Drives the speech features as the JS side would. js.call sends module calls and view commands,
 * the main looper is idled so work waiting on it runs, and assertions read the callbacks and
 * events gathered in js.out. Microphone input comes from a PCM file named by the speech.input
 * system property, and the text the recognition should return is written in the same folder.
 * SpeechManager keeps its recognizer in a static field, so state from one test reaches the next
 * unless it is cleared.
 */
package com.evtanix.financial.assistant;

import static com.evtanix.financial.nativeModule.FileManagerModuleTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evtanix.financial.nativeModule.DownloadsAppCase;
import com.evtanix.financial.permission.PermessionUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeechModuleTest extends DownloadsAppCase {
    @After
    public void tearDown() {
        // The property is JVM-wide and would otherwise point a later test at a file in this test's
        // temporary folder; a recording still running on the static recognizer is cancelled for
        // the same reason.
        System.clearProperty("speech.input");
        if (SpeechManager.speechRecognizer != null) {
            SpeechManager.speechRecognizer.cancelRecord();
        }
    }

    /**
     * Moves the main looper's clock forward by the given time and runs what falls due, so delayed
     * callbacks fire without real waiting.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void speechInput(String text, int millis) throws Exception {
        File pcm = tmp.newFile("in.pcm");
        // At 32 bytes per millisecond, 1000 ms gives 32000 bytes; only odd indices are set, to 40
        // when i is a multiple of 64 (i = 0, 64, …) and to -40 otherwise.
        byte[] audio = new byte[32 * millis];
        for (int i = 0; i < audio.length; i += 2) {
            audio[i + 1] = (byte) (i % 64 == 0 ? 40 : -40); // loud enough to be heard
        }
        Files.write(pcm.toPath(), audio);
        Files.write(new File(tmp.getRoot(), "in.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
        System.setProperty("speech.input", pcm.getPath());
    }

    @Test
    public void synthesizeFollowsTheManualStopFlag() throws Exception {
        js.call("HexinSpeech startSynthesize \"一二三\"");
        idleFor(50);
        js.call("HexinSpeech isSpeakPlaying");
        js.call("HexinSpeech stopSynthesize true");
        js.call("HexinSpeech isSpeakPlaying");
        // the first start after a manual stop is dropped, the next plays
        js.call("HexinSpeech startSynthesize \"四\"");
        idleFor(50);
        js.call("HexinSpeech isSpeakPlaying");
        js.call("HexinSpeech startSynthesize \"四\"");
        idleFor(50);
        js.call("HexinSpeech isSpeakPlaying");
        js.call("HexinSpeech stopSynthesize false");
        js.call("HexinSpeech setCanStartSynthesisFlag false");
        js.call("HexinSpeech startSynthesize \"五\"");
        idleFor(50);
        js.call("HexinSpeech isSpeakPlaying");
        // The prefix and brackets are stripped so the five isSpeakPlaying answers read as one
        // list: playing after the first start, not after the manual stop, not after the dropped
        // start, playing after the next start, and not after a start made once the flag is false.
        assertEquals("[true, false, false, true, false]", js.out.toString()
                .replace("HexinSpeech.isSpeakPlaying callback ", "").replace("[[", "[").replace("]]", "]").replace("], [", ", "));
    }

    @Test
    public void recordPermissionThenCheckSpeechEvents() throws Exception {
        js.call("HexinSpeech checkRecordPermission");
        // The request is recorded on the activity rather than shown, and the test answers it as
        // the user would, granting the permission first so later checks find it held.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        assertEquals("event RCTDeviceEventEmitter.emit [\"checkSpeech\",{\"result\":\"success\",\"type\":4}]",
                await(js, "event RCTDeviceEventEmitter.emit [\"checkSpeech\""));
        // a microphone that can't be read
        System.setProperty("speech.input", tmp.getRoot() + "/none.pcm");
        // Old output is cleared so await finds the new checkSpeech event; the permission is
        // already held, so no prompt comes, and the unreadable input gives error with type 0.
        js.out.clear();
        js.call("HexinSpeech checkRecordPermission");
        assertEquals("event RCTDeviceEventEmitter.emit [\"checkSpeech\",{\"result\":\"error\",\"type\":0}]",
                await(js, "event RCTDeviceEventEmitter.emit [\"checkSpeech\""));
    }

    /**
     * Answers the latest permission request with -1, which is PERMISSION_DENIED.
     */
    private void denyAsked() {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
    }

    @Test
    public void deniedRecordPermissionStartsNoRecordingWhateverComesMeanwhile() throws Exception {
        // Starting with no recognizer lets the final assertNull show that none of the steps below
        // made one.
        SpeechManager.speechRecognizer = null;
        // a granted request while the prompt shows: the prompt still reports its own permission
        js.call("HexinSpeech checkRecordPermission");
        denyAsked();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        js.call("UserModule requestPermission [\"camera\"]");
        PermessionUtils.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(200);
        // settings and back without granting; a denied request meanwhile is answered at once
        js.call("HexinSpeech checkRecordPermission");
        denyAsked();
        PermessionUtils.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        js.call("UserModule requestPermission [\"read_phone_state\"]");
        denyAsked();
        // The count is taken while the dialog is still open, so any answer that waits for it is
        // not included.
        assertEquals(2, js.out.size());
        PermessionUtils.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(200);
        assertNull(SpeechManager.speechRecognizer);
    }

    @Test
    public void waveViewCommandsDriveRecognition() throws Exception {
        String text = "the quick brown fox jumps over the lazy dog again";
        // One second of input, so the recording has ended by the time the panel is tapped after
        // the sleep below.
        speechInput(text, 1000);
        // The view is given a width of 300 so layout gives the panel and its wave a real size.
        WaverRelativeLayout panel = (WaverRelativeLayout) js.call("SpeechWaveView create");
        activity.addContentView(panel, new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        SpeechManager manager = (SpeechManager) js.viewManagers.get("SpeechWaveView");
        WaverView wave = panel.findViewById(com.evtanix.financial.R.id.wave_view);
        // Commands go by the ids that the manager's command map gives their names, as React
        // Native's UI manager sends them.
        manager.receiveCommand(panel, manager.getCommandsMap().get("show"), null);
        assertEquals(View.VISIBLE, wave.getVisibility());
        manager.receiveCommand(panel, manager.getCommandsMap().get("start"), null);
        manager.receiveCommand(panel, manager.getCommandsMap().get("speech"), null);
        String grow = await(js, "event RCTEventEmitter.receiveEvent [" + panel.getId() + ",\"onPanelHeightChange\"");
        // The event's arguments are the view id, the event name and the payload; the payload's
        // increaseLength must be positive.
        assertTrue(grow, new JSONArray(grow.substring(grow.indexOf('['))).getJSONObject(2).getInt("increaseLength") > 0);
        // the speaker is done: a tap on the panel submits
        Thread.sleep(1100);
        // The 1.1 s real sleep outlasts the 1 s input, and idling lets the work the recorder left
        // for the main looper run.
        idleFor(50);
        panel.performClick();
        String stop = await(js, "event RCTEventEmitter.receiveEvent [" + panel.getId() + ",\"onStopSpeech\"");
        JSONObject result = new JSONArray(stop.substring(stop.indexOf('['))).getJSONObject(2);
        // A successful result carries the text written beside the PCM file as its content, with
        // type 0.
        assertEquals("success " + text + " 0", result.getString("result") + " " + result.getString("content") + " " + result.getInt("type"));

        // close cancels a recording: no event
        js.out.clear();
        manager.receiveCommand(panel, manager.getCommandsMap().get("speech"), null);
        // Stop and close come while the recording is still running, so nothing it finishes may
        // send onStopSpeech.
        Thread.sleep(300);
        manager.receiveCommand(panel, manager.getCommandsMap().get("stop"), null);
        manager.receiveCommand(panel, manager.getCommandsMap().get("close"), null);
        Thread.sleep(300);
        idleFor(100);
        assertFalse(js.out.toString(), js.out.toString().contains("onStopSpeech"));

        // a new panel, then the old one dropped: the new one's recording still reports to it
        WaverRelativeLayout next = (WaverRelativeLayout) js.call("SpeechWaveView create");
        // A distinct id keeps the new panel's events apart from the old panel's in the awaited
        // prefix.
        next.setId(2);
        activity.addContentView(next, new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        manager.onDropViewInstance(panel);
        manager.receiveCommand(next, manager.getCommandsMap().get("speech"), null);
        next.performClick();
        await(js, "event RCTEventEmitter.receiveEvent [" + next.getId() + ",\"onStopSpeech\",{\"result\":\"success\"");

        // a wave view made in code draws its line and its wave
        WaverView made = new WaverView(activity);
        // The view is in no window, so it is laid out by hand; nothing is asserted, and the test
        // only needs both draws, before and during the animation, to finish without an exception.
        made.layout(0, 0, 300, 80);
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 80, Bitmap.Config.ARGB_8888));
        made.draw(canvas);
        made.startAnimation(SpeechManager.speechRecognizer);
        made.draw(canvas);
    }
}
