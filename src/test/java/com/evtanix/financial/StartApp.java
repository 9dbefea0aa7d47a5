package com.evtanix.financial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtanix.android.pushserver.PushServer;
import com.evtanix.android.pushserver.RegisterServer;
import com.evtanix.fileserver.DownloadServer;
import com.evtanix.financial.splash.SplashActivity;
import com.evtanix.imserver.ImHttpServer;
import com.evtanix.imserver.ImMqttServer;
import com.evtanix.performancemonitor.MonitorUploadServer;
import com.evtanix.standins.HostRouter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric as Android's launcher does, with the stand-in servers of stubs/
 * running on this machine (the app's settings and the JVM's HTTP proxy point at them), prints what
 * the screens show, then makes the JS side's calls of a call file through {@link JsSide}:
 * <pre>mvn -q test -Dtest=StartApp [-Dcalls=examples/calls.txt] [-Dprivacy=agree|disagree] [-Dextras='{"k": "v"}']</pre>
 * A call line is {@code Name method [json arguments]}; {@code wait <ms>} lets background work finish;
 * {@code #} starts a comment. After each call the permissions the app asked for are allowed and the
 * screens it started come up, as the user and Android would have it. Its name is outside the test
 * patterns, so it runs only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadServer downloads = new DownloadServer(new File(System.getProperty("files", "examples/files")), 0);
        ImHttpServer im = new ImHttpServer(0);
        im.start();
        new ImMqttServer(Collections.singletonMap("YOUR_IM_APP_ID", "YOUR_IM_APP_SECRET"),
                (user, payload) -> im.addOfflineMessage(user, new String(payload, StandardCharsets.UTF_8))).start(1883);
        PushServer push = new PushServer(8887, "PUSH_TOCKEN_PLACEHOLDER");
        push.addApp("RELEASE_PUSH_APP_ID_PLACEHOLDER", "RELEASE_PUSH_CERT_PLACEHOLDER");
        RegisterServer register = new RegisterServer(0);
        MonitorUploadServer monitor = new MonitorUploadServer(0);
        HostRouter router = new HostRouter(0, downloads.getPort()).route("127.0.0.1", im.getPort())
                .route("register.example", register.getPort()).route("monitor.example", monitor.getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(router.getPort()));
        System.setProperty("http.nonProxyHosts", "");

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        JSONObject extras = new JSONObject(System.getProperty("extras", "{}"));
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            launch.putExtra(key, extras.getString(key));
        }
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        print("screen", splash);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Dialog privacy = ShadowDialog.getLatestDialog();
        if (privacy != null && privacy.isShowing()) {
            print("dialog", privacy.getWindow().getDecorView());
            boolean agree = !"disagree".equals(System.getProperty("privacy"));
            System.out.println("[app] privacy dialog: " + (agree ? "agree" : "disagree (the app ends its process)"));
            privacy.findViewById(agree ? R.id.btn_agree : R.id.btn_dis_agree).performClick();
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("[app] started " + next.getComponent().getClassName() + " " + next.getExtras());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        print("screen", main);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog != privacy) {
                print("dialog", dialog.getWindow().getDecorView());
            }
        }

        JsSide js = new JsSide(app, main, JsSide.packagesOf(app));
        String calls = System.getProperty("calls");
        for (String line : calls == null ? new ArrayList<String>() : Files.readAllLines(new File(calls).toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("[call] " + line);
            try {
                if (line.startsWith("wait ")) {
                    for (long end = System.currentTimeMillis() + Long.parseLong(line.substring(5).trim());
                         System.currentTimeMillis() < end; ) {
                        Thread.sleep(50);
                        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                        ((TestMainApplication) app).runServices();
                    }
                } else {
                    js.call(line);
                }
                // The user's part: the permission prompt the app just started is allowed, and the answer goes back
                // through Android's result path, which also ends the activity's pending request.
                for (ShadowActivity.IntentForResult asked; (asked = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
                    String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    if (names != null) {
                        System.out.println("[app] permission prompt: " + Arrays.toString(names) + " allowed");
                        shadowOf(app).grantPermissions(names);
                        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
                    }
                }
                // Android's part: a screen of the app's that it starts comes up.
                for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                    System.out.println("[app] started " + started);
                    if (started.getComponent() != null
                            && app.getPackageName().equals(started.getComponent().getPackageName())) {
                        Activity shown = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                                .asSubclass(Activity.class), started).setup().get();
                        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
                        print("screen", shown);
                    }
                }
                ((TestMainApplication) app).runServices();
                // Bounded: React Native's event dispatcher asks for every next frame once it runs.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                System.out.println("[call] failed: " + (e.getCause() != null ? e.getCause() : e));
            }
        }
    }

    /** The texts a screen shows. */
    private static void print(String what, Activity activity) {
        print(what + " " + activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
    }

    private static void print(String what, View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("[app] " + what + ": " + texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
