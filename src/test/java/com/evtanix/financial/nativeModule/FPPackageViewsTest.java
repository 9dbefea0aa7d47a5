/*
 * Creates the views that FPPackage's view managers provide through JsSide's string calls, where
 * each call names the JS view and a prop with its JSON value and returns the view it acts on, then
 * checks what the Android views do. The WebView starts with the app's user agent and follows the
 * source and userAgent props; the modal shows its dialog and sizes its content to the screen; the
 * scale image view decodes a local file and one downloaded through the server that
 * DownloadsAppCase sets as the HTTP proxy. ShadowYogaNode stands in for Yoga's native calls so the
 * modal's shadow node can be sized on the JVM, and await polls the main looper until a view has
 * loaded.
 */
package com.evtanix.financial.nativeModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.evtanix.financial.JsSide;
import com.evtanix.financial.MainActivity;
import com.evtanix.financial.utils.SystemUtil;
import com.evtanix.fileserver.DownloadServer;
import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.modal.ReactModalHostView;
import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaUnit;
import com.facebook.yoga.YogaValue;
import com.valradex.mobile.RNCommonViewsPackageTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The view managers FPPackage registers, as JS creates them and sets their props. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FPPackageViewsTest extends DownloadsAppCase {
    /**
     * At most 200 rounds of 50 ms of looper time and 50 ms of real sleep, about 10 s; on timeout
     * it returns quietly and the assertion after it fails.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /**
     * Writes a blank ARGB PNG of the given size, creating parent directories; only the dimensions
     * matter to the tests.
     */
    private static void png(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void webViewHasTheAppsUserAgentAndTakesItsProps() throws Exception {
        // The user agent is set when the view is created, before any prop arrives.
        WebView web = (WebView) js.call("RCTWebView create");
        assertEquals(SystemUtil.getUserAgent(app), web.getSettings().getUserAgentString());
        js.call("RCTWebView source {\"uri\": \"http://news.example/a\"}");
        assertEquals("http://news.example/a", shadowOf(web).getLastLoadedUrl());
        // A userAgent prop then replaces the app's agent.
        js.call("RCTWebView userAgent \"js agent\"");
        assertEquals("js agent", web.getSettings().getUserAgentString());
    }

    /** Yoga's native node, as far as the modal's shadow node uses it: a style width and height. */
    @Implements(value = YogaNode.class, isInAndroidSdk = false)
    public static class ShadowYogaNode {
        /**
         * NaN until set, the value Yoga uses for an undefined dimension; each shadowed node
         * instance keeps its own pair.
         */
        private float width = Float.NaN;
        private float height = Float.NaN;

        @Implementation
        protected long jni_YGNodeNewWithConfig(long config) {
            // A nonzero handle shared by every node; style state lives in the shadow instance, not
            // behind the handle.
            return 1;
        }

        @Implementation
        protected void jni_YGNodeStyleSetWidth(long node, float value) {
            width = value;
        }

        @Implementation
        protected void jni_YGNodeStyleSetHeight(long node, float value) {
            height = value;
        }

        @Implementation
        protected Object jni_YGNodeStyleGetWidth(long node) {
            // Widths and heights are always reported in points.
            return new YogaValue(width, YogaUnit.POINT);
        }

        @Implementation
        protected Object jni_YGNodeStyleGetHeight(long node) {
            return new YogaValue(height, YogaUnit.POINT);
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi", instrumentedPackages = "com.facebook.yoga",
            shadows = {RNCommonViewsPackageTest.ShadowYogaConfig.class, ShadowYogaNode.class})
    public void modalShowsItsDialogAndSizesItsContentToTheHost() throws Exception {
        // JS's Modal always sends its animationType
        ReactModalHostView modal = (ReactModalHostView) js.call("RCTModalHostView animationType \"fade\"");
        // The dialog is shown and dims what is behind it until transparent is set.
        Dialog dialog = modal.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        js.call("RCTModalHostView transparent true");
        // transparent true must clear the dim flag on the same dialog's window.
        assertEquals(0, modal.getDialog().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // The host's shadow node needs a themed context to read the screen size before a child is
        // added.
        LayoutShadowNode host = (LayoutShadowNode) js.viewManagers.get("RCTModalHostView").createShadowNodeInstance();
        host.setThemedContext(new ThemedReactContext(js.context, activity));
        LayoutShadowNode content = new LayoutShadowNode();
        host.addChildAt(content, 0);
        // The qualifiers give 360 x 640 dp at xhdpi, twice the density of mdpi, so the content's
        // style size is 720 x 1280 pixels.
        assertEquals("720.0 x 1280.0", content.getStyleWidth().value + " x " + content.getStyleHeight().value);
    }

    @Test
    public void scaleImageShowsLocalAndDownloadedPictures() throws Exception {
        File local = new File(activity.getCacheDir(), "local.png");
        png(local, 300, 200);
        SubsamplingScaleImageView view = (SubsamplingScaleImageView) js.call("ReactSubScaleImage src \"" + local + "\"");
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, 400, 400);
        // The source width stays 0 until decoding finishes.
        await(() -> view.getSWidth() > 0);
        assertEquals("300 x 200", view.getSWidth() + " x " + view.getSHeight());

        // server.file maps a host and path to a file under tmp, which the proxy serves for that
        // URL.
        png(server.file("img.example", "/long.png"), 100, 900);
        js.call("ReactSubScaleImage src \"http://img.example/long.png\"");
        // Waits for width 100 specifically, since the local picture already left a width above 0.
        await(() -> view.getSWidth() == 100);
        assertEquals("100 x 900", view.getSWidth() + " x " + view.getSHeight());
    }
}
