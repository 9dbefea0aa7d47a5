/*
 * Tests start PerformanceMonitor as the main activity does and check the files its monitors write
 * under root/performancemonitor and the requests they send. setUp points the JVM's HTTP proxy
 * properties at a local MonitorUploadServer, so uploads land there, and the server's failing mode
 * lets a test check that logs are kept when an upload fails. setUp also installs a default
 * uncaught-exception handler that writes to calls, so a test can see whether the monitor chains to
 * the handler it replaced. Background work is waited for with await(), which polls for up to 10 s;
 * tearDown puts back the proxy settings, the handler and the static listener list.
 */
package com.evtanix.performancemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.evtanix.performancemonitor.exceptionmonitor.ExceptionMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The monitor as MainActivity starts it. The monitors fix their directories when their classes
 * load, as in one app process, so the app here keeps one storage root for the whole run; the leak
 * watcher's package is instrumented so its clock is Robolectric's (the 30 s wait is driven, not
 * slept).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PerformanceMonitorTest.App.class,
        instrumentedPackages = "com.evtanix.performancemonitor.leakmonitor")
public class PerformanceMonitorTest {

    /**
     * Static and set once, because the monitors fix their directories when their classes load; a
     * second root would leave them writing to the first.
     */
    private static File root;

    /**
     * Returns root as the external cache dir, which is where the monitor files end up.
     */
    public static class App extends Application {
        @Override
        public File getExternalCacheDir() {
            return root;
        }
    }

    /**
     * Supplies the fixed uid "user42", which reaches uploads and leak records only in encoded
     * form.
     */
    static class TestPMC extends PerformanceMonitorContext {
        @Override
        public String provideUid() {
            return "user42";
        }
    }

    /**
     * Two activity types so the leak log can show which instance was reported.
     */
    public static class KeptActivity extends Activity {
    }

    public static class GoneActivity extends Activity {
    }

    private MonitorUploadServer server;
    private String oldHost, oldPort;
    private Thread.UncaughtExceptionHandler oldHandler;
    private final List<String> calls = new ArrayList<>();
    /**
     * Read by startAsMainActivity; only the ANR test sets it before starting.
     */
    private boolean anrSwitch;

    @Before
    public void setUp() throws Exception {
        // Guarded so root is set once per run even if setUp runs on more than one thread.
        synchronized (PerformanceMonitorTest.class) {
            if (root == null) {
                root = new File("target/perfmon-root").getAbsoluteFile();
            }
        }
        // Clears the previous test's logs so counts in each test start at zero.
        delete(new File(root, "performancemonitor"));
        // Port 0 takes any free port; getPort() then gives the port the proxy must use.
        server = new MonitorUploadServer(0);
        oldHost = System.getProperty("http.proxyHost");
        oldPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before start so the monitor's handler has a previous one to chain to; the
        // crash test expects it to run after the listeners.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> calls.add("previous " + e.getMessage()));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(oldHandler);
        restore("http.proxyHost", oldHost);
        restore("http.proxyPort", oldPort);
        server.stop();
        // The listener list is static, so listeners added in one test would otherwise be called in
        // the next.
        PerformanceMonitor.getUncaughtExceptionListenerList().clear();
    }

    /** MainActivity.onCreate's start of the monitor (release mode), ANR monitor on if anrSwitch. */
    private void startAsMainActivity(boolean blockSwitch) {
        Context app = RuntimeEnvironment.getApplication();
        PerformanceMonitorContext performanceMonitorContext = new TestPMC();
        performanceMonitorContext.init(app, performanceMonitorContext);
        performanceMonitorContext.initUserInfo();
        EntryParameter entryParameter = new EntryParameter();
        entryParameter.setExceptionSwitch(true);
        entryParameter.setBlockSwitch(blockSwitch);
        entryParameter.setLeakSwitch(true);
        // Battery and data monitors stay off so their files and uploads don't enter the counts the
        // tests check.
        entryParameter.setBatterySwitch(false);
        entryParameter.setDataSwitch(false);
        entryParameter.setAnrSwitch(anrSwitch);
        entryParameter.setMpmContext(performanceMonitorContext);
        entryParameter.setContext(app);
        // Called again within a test to act as the next app start, which is when stored logs are
        // uploaded.
        PerformanceMonitor.start(entryParameter);
    }

    @Test
    public void crashIsLoggedThenUploadedOnNextStartAndKeptWhileUploadFails() throws Exception {
        startAsMainActivity(false);
        PerformanceMonitor.getUncaughtExceptionListenerList().add((t, e) -> calls.add("listener " + e.getMessage()));
        // Throwing on a thread of its own makes the default handler run without the exception
        // reaching JUnit.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
        // The registered listener runs first, then the handler that was installed before start.
        assertEquals("[listener boom, previous boom]", calls.toString());
        File dir = new File(root, "performancemonitor/exception");
        String[] logs = dir.list();
        assertEquals(1, logs.length);
        assertTrue(logs[0].endsWith("_exception.log"));

        // The failing server answers with an error: the upload is attempted but the log must stay.
        server.setFailing(true);
        startAsMainActivity(false);
        await(() -> server.getUploads().size() == 1);
        // Gives the monitor time to act on the failed response before the file is counted.
        Thread.sleep(300);
        assertEquals(1, dir.list().length);

        server.setFailing(false);
        startAsMainActivity(false);
        await(() -> dir.list().length == 0);
        List<MonitorUploadServer.Upload> uploads = server.getUploads();
        assertEquals(2, uploads.size());
        MonitorUploadServer.Upload upload = uploads.get(1);
        assertEquals(MonitorUploadServer.MONITOR_PATH, upload.path);
        // Same body as the failed attempt, so the kept log was not changed by the failure.
        assertEquals(uploads.get(0).body, upload.body);
        // the user id arrives Caesar-encoded
        assertTrue(upload.body.startsWith("userName=uname&userID=xvhu75&systemType=ANDROID&"));
        // Exception reports carry monitorType=1, where the ANR and block records in other tests
        // carry 8 and 6.
        assertTrue(upload.body.contains("&monitorType=1&monitorInfo={"));
        assertTrue(upload.body.contains("IllegalStateException: boom"));
    }

    @Test
    public void dailyLimitStopsTheEleventhUpload() throws Exception {
        startAsMainActivity(false);
        for (int i = 0; i < 11; i++) {
            // Calling the handler directly writes one log per call without a thread dying: 11
            // logs.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("e" + i));
        }
        File dir = new File(root, "performancemonitor/exception");
        assertEquals(11, dir.list().length);

        startAsMainActivity(false);
        // Waits on the day's upload counter in shared preferences, which stops at 10 and leaves
        // the eleventh log unsent.
        await(() -> RuntimeEnvironment.getApplication().getSharedPreferences("exception_upload", 0)
                .getInt("upload_count_key_count", 0) == 10);
        assertEquals(10, server.getUploads().size());
        assertEquals(1, dir.list().length);

        // the same day: the leftover is dropped, not sent
        startAsMainActivity(false);
        // On a later start the same day the leftover log is deleted at once, without an upload.
        assertEquals(0, dir.list().length);
        // Leaves time for any late upload before checking that none was made.
        Thread.sleep(300);
        assertEquals(10, server.getUploads().size());
    }

    /**
     * Replaces the native registration, recording the version it is passed so the test can check
     * it.
     */
    @Implements(ExceptionMonitor.class)
    public static class NativeCrashHandler {
        static int sysVersion;

        @Implementation
        protected static void nativeRegisterHandler(int sysVersion) {
            NativeCrashHandler.sysVersion = sysVersion;
        }
    }

    @Test
    @Config(shadows = NativeCrashHandler.class)
    public void nativeCrashHandlerGetsTheMajorReleaseAndABrokenLibraryIsNoCrash() throws Exception {
        // A release of "10" is expected to reach the handler as the int 10.
        ShadowBuild.setVersionRelease("10");
        // a copy of the library for another ABI in the app's lib folder: it fails to load
        File lib = new File(RuntimeEnvironment.getApplication().getDir("lib", 0), "libcrash-handler.so");
        // A one-byte file can't load as a library; the start must still finish and register the
        // handler.
        Files.write(lib.toPath(), new byte[] {1});
        startAsMainActivity(false);
        assertEquals(10, NativeCrashHandler.sysVersion);
    }

    @Test
    public void anrMonitorSwitchedOnUploadsTheRecordsOfEarlierRuns() throws Exception {
        // An ANR record left by an earlier run: two CRLF-terminated lines under the anr directory.
        File log = new File(root, "performancemonitor/anr/1_anr_traces.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "monitorType=8\r\nmonitorInfo={\"traceStack\":\"app:ANR\"}\r\n".getBytes("UTF-8"));
        anrSwitch = true;
        startAsMainActivity(false);
        await(() -> !log.exists());
        // The upload joins the record's lines with '&', including a trailing one, and the file is
        // deleted afterwards.
        assertEquals("monitorType=8&monitorInfo={\"traceStack\":\"app:ANR\"}&", server.getUploads().get(0).body);
    }

    @Test
    public void destroyedActivityStillReachableIsReportedAsLeak() throws Exception {
        startAsMainActivity(false);
        // kept stays referenced by the test; the GoneActivity instance is not held anywhere.
        Activity kept = destroyedActivity(KeptActivity.class);
        destroyedActivity(GoneActivity.class);
        Looper leakLooper = null;
        // Finds the looper of the thread named "leak", whose queue is only run when the test idles
        // it.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("leak".equals(looper.getThread().getName())) {
                leakLooper = looper;
            }
        }
        // Five rounds of 10 s main-looper time make 50 s, past the 30 s wait; idling the leak
        // looper after each round runs the checks that time made due.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            shadowOf(leakLooper).idle();
        }
        File log = new File(root, "performancemonitor/leak/all_leak.log");
        await(() -> read(log).contains(KeptActivity.class.getName()));
        Thread.sleep(300);
        String text = read(log);
        // A record starts with a dashed separator line, then the user fields joined by ^^^.
        assertTrue(text.startsWith("----------\r\nuname^^^xvhu75^^^ANDROID^^^"));
        assertFalse(text.contains(GoneActivity.class.getName()));
        assertTrue(kept.isDestroyed());

        // a log past 10 KB (leaks of earlier runs) is uploaded at start
        StringBuilder big = new StringBuilder();
        // Repeats the record until the text is over 10240 characters, the size at which a start
        // uploads the log.
        while (big.length() <= 10240) {
            big.append(text);
        }
        Files.write(log.toPath(), big.toString().getBytes("UTF-8"));
        startAsMainActivity(false);
        await(() -> !log.exists());
        MonitorUploadServer.Upload upload = server.getUploads().get(0);
        assertEquals(MonitorUploadServer.LEAK_PATH, upload.path);
        // The upload sends the log after "data=", with its line breaks turned into ^^^.
        assertTrue(upload.body.startsWith("data=----------^^^uname^^^xvhu75^^^ANDROID^^^"));
    }

    private static Activity destroyedActivity(Class<? extends Activity> type) {
        // The full lifecycle up to destroy, so the leak watcher sees the activity destroyed.
        return Robolectric.buildActivity(type).setup().pause().stop().destroy().get();
    }

    @Test
    @LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
    public void slowMainThreadMessageIsReportedByBlockMonitor() throws Exception {
        // In this looper mode the main looper runs on its own thread, so the posted sleeps really
        // block it and the block monitor can measure them.
        startAsMainActivity(true);
        Handler main = new Handler(Looper.getMainLooper());
        // A 200 ms task: every record checked below has a cost of 1500, so this one is never
        // reported.
        main.post(() -> SystemClock.sleep(200));
        // Eleven slow tasks, one more than the daily limit, so the count must stop at 10.
        for (int i = 0; i < 11; i++) {
            main.post(() -> SystemClock.sleep(1500));
        }
        shadowOf(Looper.getMainLooper()).idle();
        File dir = new File(root, "performancemonitor/block");
        // at most getBlockLimitTimes() (10) a day
        await(() -> dir.list() != null && dir.list().length == 10);
        Thread.sleep(300);
        String[] logs = dir.list();
        assertEquals(10, logs.length);
        for (String name : logs) {
            String text = read(new File(dir, name));
            assertTrue(text.contains("monitorType=6\r\nmonitorInfo={"));
            assertTrue(text.contains("\"costTime\":1500"));
        }
    }

    /**
     * Polls every 20 ms and fails with "timed out" once 10 s have passed.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * An absent or unreadable file reads as "", so conditions can be polled before the file
     * exists.
     */
    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Children go first, since File.delete fails on a directory that isn't empty.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * A null saved value means the property was unset, so it is cleared rather than set.
     */
    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
