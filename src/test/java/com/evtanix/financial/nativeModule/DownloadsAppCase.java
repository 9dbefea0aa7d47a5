package com.evtanix.financial.nativeModule;

import android.app.Application;

import com.evtanix.fileserver.DownloadServer;
import com.evtanix.financial.JsSide;
import com.evtanix.financial.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The running app for module tests: MainActivity up, the JS side bound to it through the host's
 * packages, and the download stand-in serving files from tmp as the JVM's HTTP proxy.
 */
public abstract class DownloadsAppCase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected DownloadServer server;
    protected Application app;
    protected MainActivity activity;
    protected JsSide js;

    @Before
    public void startApp() throws Exception {
        server = new DownloadServer(tmp.getRoot(), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        js = new JsSide(app, activity, JsSide.packagesOf(app));
    }

    @After
    public void stopDownloads() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }
}
