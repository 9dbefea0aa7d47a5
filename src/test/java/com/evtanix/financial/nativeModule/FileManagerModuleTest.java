/*
 * Drives FileManagerModule's PDF and APK methods through JsSide on the running app, with files
 * served by the DownloadServer that DownloadsAppCase sets as the HTTP proxy. Each test checks the
 * exact callback and event lines the module writes to js.out, the files it leaves in external
 * storage and the activities it starts. Storage permission is granted before each test, and the
 * last part of failedDownloadsAndStop denies it to cover the prompt. await polls js.out while
 * idling the main looper and is shared with CaptureModuleTest; pdf writes small multi-page
 * documents for the viewer.
 */
package com.evtanix.financial.nativeModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.evtanix.fileserver.DownloadServer;
import com.evtanix.financial.JsSide;
import com.evtanix.financial.MainActivity;
import com.evtanix.financial.R;
import com.evtanix.financial.activity.PdfViewerActivity;
import com.evtanix.financial.permission.PermessionUtils;
import com.evtanix.financial.utils.CommonUtils;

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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class FileManagerModuleTest extends DownloadsAppCase {
    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Waits for a line holding the given text. */
    public static String await(JsSide js, String start) throws Exception {
        // Up to 300 rounds, each with 20 ms of real sleep and 20 ms of main looper time, before
        // failing.
        for (int i = 0; i < 300; i++) {
            // Scans a copy taken with toArray, so lines appended during the scan are picked up in
            // the next round.
            for (String line : js.out.toArray(new String[0])) {
                // Matches anywhere in the line, not only at its start, so a method name or a whole
                // callback text both work.
                if (line.contains(start)) {
                    return line;
                }
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The failure message lists every line seen.
        throw new AssertionError("no " + start + " in " + js.out);
    }

    static File pdf(File file, int pages) throws Exception {
        // A header and a Pages object whose Count is the page number; with pages 3 this loop adds
        // Page objects 2, 3 and 4, each pointing back to object 1.
        StringBuilder body = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Pages /Count " + pages + " >> endobj\n");
        for (int i = 0; i < pages; i++) {
            body.append(i + 2).append(" 0 obj << /Type /Page /Parent 1 0 R >> endobj\n");
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.toString().getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    @Test
    public void downloadPdfThenBase64AndOpenIt() throws Exception {
        String url = "http://files.example/doc/a.pdf";
        // The host and path map to a file under tmp that the proxy serves for this URL.
        File served = pdf(server.file("files.example", "/doc/a.pdf"), 3);
        js.call("FileManagerModule getBase64FromPdf \"" + url + "\"");
        // Before any download, the callback carries 16, null and the served file's length.
        assertEquals("FileManagerModule.getBase64FromPdf callback [16,null," + served.length() + "]",
                await(js, "FileManagerModule.getBase64FromPdf"));

        js.call("FileManagerModule downloadPdf \"" + url + "\"");
        String done = await(js, "FileManagerModule.downloadPdf");
        assertEquals("FileManagerModule.downloadPdf callback [20," + served.length() + "," + served.length() + "]", done);
        // The line right before the final callback is a progress event of downloaded over total
        // bytes; "\\/" is JSON's escaped slash.
        assertEquals("event RCTDeviceEventEmitter.emit [\"updateProgress\",\"" + served.length() + "\\/" + served.length() + "\"]",
                js.out.get(js.out.indexOf(done) - 1));
        // The local copy is named after url.hashCode() in the external Documents directory, so the
        // same URL always maps to the same file.
        File local = CommonUtils.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS, url.hashCode() + ".pdf");
        assertTrue(Files.readAllBytes(local.toPath()).length == served.length());
        // Stopping an already finished download must not remove the local copy, which the next
        // call reads.
        js.call("FileManagerModule stopDownloadPdf \"" + url + "\"");

        js.out.clear();
        js.call("FileManagerModule getBase64FromPdf \"" + url + "\"");
        String base64 = await(js, "FileManagerModule.getBase64FromPdf");
        String encoded = new org.json.JSONArray(base64.substring(base64.indexOf('['))).getString(1);
        // Code 17 now that the local copy exists, with the Base64 text as the second element.
        assertTrue(encoded, base64.startsWith("FileManagerModule.getBase64FromPdf callback [17,"));
        // The MIME decoder skips any line breaks in the encoded text, and the decoded bytes must
        // equal the served file.
        assertEquals(new String(Files.readAllBytes(served.toPath()), StandardCharsets.US_ASCII),
                new String(Base64.getMimeDecoder().decode(encoded), StandardCharsets.US_ASCII));

        js.call("FileManagerModule openPdf \"" + url + "\"");
        // openPdf answers synchronously, so its callback is already the last line.
        assertEquals("FileManagerModule.openPdf callback [22]", js.out.get(js.out.size() - 1));
        Intent open = shadowOf(activity).getNextStartedActivity();
        // Builds the viewer with the intent the module started, as the system would.
        PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The page label counts the three Page objects written by pdf.
        assertEquals("1/3", ((TextView) viewer.findViewById(R.id.page_tv)).getText().toString());
    }

    @Test
    public void failedDownloadsAndStop() throws Exception {
        String missing = "http://files.example/doc/missing.pdf";
        js.call("FileManagerModule downloadPdf \"" + missing + "\"");
        // The server has no file at this path, so the download ends with code 19.
        await(js, "FileManagerModule.downloadPdf callback [19]");
        js.call("FileManagerModule getBase64FromPdf \"" + missing + "\"");
        await(js, "FileManagerModule.getBase64FromPdf callback [16,null,0]");
        js.call("FileManagerModule getBase64FromPdf \"\"");
        js.call("FileManagerModule downloadPdf \"\"");
        js.call("FileManagerModule openPdf \"" + missing + "\"");
        js.call("FileManagerModule stopDownloadPdf \"" + missing + "\"");
        // Codes for a missing remote file, an empty URL and stopping a URL with nothing running;
        // the lines stay in call order because the first two were awaited and the rest are
        // synchronous.
        assertEquals("[FileManagerModule.downloadPdf callback [19], FileManagerModule.getBase64FromPdf callback [16,null,0], "
                + "FileManagerModule.getBase64FromPdf callback [15], FileManagerModule.downloadPdf callback [18], "
                + "FileManagerModule.openPdf callback [21], FileManagerModule.stopDownloadPdf callback [24]]", js.out.toString());

        // a large file stopped at once: no result and no file
        String big = "http://files.example/doc/big.pdf";
        File served = server.file("files.example", "/doc/big.pdf");
        served.getParentFile().mkdirs();
        // 20 MB of zeros, so the download is still running when the stop arrives.
        Files.write(served.toPath(), new byte[20 * 1024 * 1024]);
        js.out.clear();
        js.call("FileManagerModule downloadPdf \"" + big + "\"");
        js.call("FileManagerModule stopDownloadPdf \"" + big + "\"");
        // Real time for the download thread to see the stop before checking that nothing more
        // arrived.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Code 23 when a running download is stopped, against 24 above when nothing was running.
        assertEquals("FileManagerModule.stopDownloadPdf callback [23]", js.out.get(js.out.size() - 1));
        assertFalse(js.out.toString().contains("downloadPdf callback"));
        // No partial file is left under the URL's name.
        assertFalse(CommonUtils.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS, big.hashCode() + ".pdf").exists());

        // storage denied: the prompt's cancel button reports
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        js.out.clear();
        js.call("FileManagerModule getBase64FromPdf \"" + missing + "\"");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED, delivered with the code the module asked with.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        // PermessionUtils.dialog holds the prompt shown after the denial; its negative button is
        // pressed.
        PermessionUtils.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Only code 15 is reported once the prompt is cancelled.
        assertEquals("[FileManagerModule.getBase64FromPdf callback [15]]", js.out.toString());
    }

    @Test
    public void apkDownloadNotifiesProgressThenInstalls() throws Exception {
        File apk = server.file("files.example", "/app/new.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[300000]);
        js.call("FileManagerModule downloadAndInstallApk \"http://files.example/app/new.apk\"");
        Intent install = null;
        // Polls up to 200 times, 50 ms each, for the install activity to start after the download.
        for (int i = 0; i < 200 && install == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            install = shadowOf(app).getNextStartedActivity();
        }
        // The APK MIME type, which makes the intent an install.
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The shared file holds all 300000 bytes that were served.
        assertEquals(300000, CommonUtils.getShareFile(app, "new.apk").length());
    }
}
