/*
 * Tests the app upgrade download end to end under Robolectric. A DownloadServer serves files from
 * a temporary folder and is set as the HTTP proxy through the JVM's proxy system properties. The
 * test starts two downloads, one for a file the server lacks and one for a file it has. It then
 * idles the main looper until an install intent is recorded. Finally it checks that intent, the
 * entry count of the shared APK copy, the channel written into that copy, and that no second
 * install follows.
 */
package com.evtanix.financial.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.evtanix.fileserver.DownloadServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppUpgradeServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DownloadServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed and the real port is read back with getPort, so the proxy setting below
        // points at wherever the server actually listens.
        server = new DownloadServer(tmp.getRoot(), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void tearDown() {
        // Proxy properties are JVM-wide, so they are cleared here or the next test's HTTP traffic
        // would still go to this stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    @Test
    public void downloadedApkGetsTheAppsChannelAndGoesToTheInstaller() throws Exception {
        // Host and path match the second download URL below, which adds only a query string.
        File apk = server.file("download.example", "/app/new.apk");
        apk.getParentFile().mkdirs();
        // The zip has one 70000-byte entry and an existing comment; the assertion on the shared
        // copy expects it to still hold exactly one entry after the channel is added.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.setComment("old comment");
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[70000]);
        }
        Application app = RuntimeEnvironment.getApplication();
        // Nothing is served at this path; the assertions below show it leads to no install intent,
        // only the second download does.
        AppUpgradeService.startDownload(app, "http://download.example/app/missing.apk", true);
        AppUpgradeService.startDownload(app, "http://download.example/app/new.apk?v=2", true);

        Intent install = null;
        // At most 200 rounds of 50 ms, about 10 s, each idling the main looper so posted callbacks
        // run, stopping at the first recorded activity start.
        for (int i = 0; i < 200 && install == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(app).getNextStartedActivity();
        }
        // only the file that exists is installed, through the app's FileProvider
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.evtanix.financial.fileProvider/share_internal/new.apk", install.getDataString());
        File got = CommonUtils.getShareFile(app, "new.apk");
        assertEquals(1, new ZipFile(got).size());
        // the installed app has no channel, so the default one is written into the new APK
        String channel = MCPTool.getChannelId(new ContextWrapper(app) {
            @Override
            public String getPackageCodePath() {
                return got.getPath();
            }
        }, "MCPTOOL_PASSWORD", "none");
        assertEquals("ths_68546c2ef6d62d48b329c1f20be1b8b6", channel);
        // The running app itself still carries no channel and yields the "none" default.
        assertEquals("none", MCPTool.getChannelId(app, "MCPTOOL_PASSWORD", "none"));
        // A further wait and idle show that no second install intent arrives later, for example
        // from the failed first download.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
