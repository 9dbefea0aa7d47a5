/*
 * Drives the app's start under Robolectric. It covers SplashActivity with its privacy dialog and
 * two policy links, the WebViewActivity a link opens, MainActivity launched with a push payload
 * read back through JsSide, and an application whose React Native storage selects the test
 * environment. launchSplash runs the splash plus two seconds of the main looper and returns the
 * dialog only if it is showing. The first test depends on consent being remembered between
 * launches within the test.
 */
package com.evtanix.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.evtanix.financial.splash.SplashActivity;
import com.evtanix.financial.splash.SplashDialog;
import com.evtanix.performancemonitor.exceptionmonitor.ExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The app's start, as Android's launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Dialog launchSplash() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Two seconds covers the splash's delay, so anything the splash starts after it has
        // already run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown and then dismissed counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void consentIsAskedOnceThenMainOpens() {
        Dialog privacy = launchSplash();
        assertTrue(((TextView) privacy.findViewById(R.id.tv_privacy_content)).getText().toString().contains("《隐私政策》"));
        // Nothing is started before consent is given.
        assertNull(shadowOf(app).getNextStartedActivity());
        privacy.findViewById(R.id.btn_agree).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Without the reset, getLatestDialog would still return the first launch's dialog.
        ShadowDialog.reset();
        // Consent given above is remembered, so no dialog shows and MainActivity opens directly.
        assertNull(launchSplash());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // a splash left within its 2 s opens nothing
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aLinkOpensItsPageAndBackClosesIt() {
        TextView content = launchSplash().findViewById(R.id.tv_privacy_content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // The second span in the text opens the page titled 用户协议.
        links[1].onClick(content);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("用户协议", page.getStringExtra("title"));

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        assertEquals("用户协议", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
        WebView view = web.findViewById(R.id.web_view);
        assertEquals("https://site.example/static/user_policy.html", shadowOf(view).getLastLoadedUrl());
        // Only the suffix is checked, so the WebView's own part of the user agent may vary.
        assertTrue(view.getSettings().getUserAgentString().endsWith(" licaishi/1.0.0"));
        // an https page loads no http scripts or frames
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        web.findViewById(R.id.btn_back).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void pushExtrasReachGetPushDataAndThePackagesJoinTheBridge() throws Exception {
        Intent launch = new Intent(app, MainActivity.class)
                .putExtra("protocol", "{\"APPMSG\": {\"url\": \"https://site.example/n/1\", \"action\": \"open\"}}");
        // Cleared so the assertion below only passes if MainActivity installs the handler during
        // this run.
        Thread.setDefaultUncaughtExceptionHandler(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Release (the default): the splash dialog and the monitor's crash handler are up.
        assertTrue(SplashDialog.mSplashDialog.isShowing());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);

        // Every package of the host's list: a second module under one name would throw here.
        JsSide js = new JsSide(app, main, JsSide.packagesOf(app));
        // The callback carries the APPMSG object from the launch's protocol extra.
        js.call("HXIMModule getPushData");
        assertEquals("HXIMModule.getPushData callback [{\"action\":\"open\",\"url\":\"https:\\/\\/site.example\\/n\\/1\"}]",
                js.out.get(0));
        js.call("HXIMModule getPushData");
        // The second call adds no line: the push data is handed out only once.
        assertEquals(1, js.out.size());
    }

    /** configServer 1 in React Native's storage: the test environment. */
    public static class TestEnvApplication extends TestMainApplication {
        @Override
        protected Map<String, String> settings() {
            // Starts from the parent's settings and changes only configServer.
            Map<String, String> settings = super.settings();
            settings.put("configServer", "1");
            return settings;
        }
    }

    @Test
    @Config(application = TestEnvApplication.class)
    public void configServerOneMeansTheTestEnvironment() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        // The field is static, so a dialog left by an earlier test in the same process would
        // defeat the null check.
        SplashDialog.mSplashDialog = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        // With configServer 1, buildEnv is 1, logging is on, and neither the splash dialog nor the
        // monitor's crash handler is set up.
        assertEquals(1, MainApplication.buildEnv);
        assertTrue(MainApplication.openLog);
        assertNull(SplashDialog.mSplashDialog);
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
    }
}
