/*
 * Drives the UserModule bridge under Robolectric by passing command strings to a JsSide built on a
 * freshly set-up MainActivity, then checking what comes back: lines recorded in js.out, toasts,
 * started activities and services, broadcasts, windows and files. setUp gives each test its own
 * activity and JsSide. Tests that fetch remote images call serve(), which starts a DownloadServer
 * over the temporary folder and points the JVM HTTP proxy properties at it; tearDown clears those
 * properties and stops the server. Asynchronous work is driven by idling the main looper,
 * advancing its clock, or polling.
 */
package com.evtanix.financial.nativeModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;

import com.evtanix.fileserver.DownloadServer;
import com.evtanix.financial.JsSide;
import com.evtanix.financial.MainActivity;
import com.evtanix.financial.push.PushTools;
import com.evtanix.financial.splash.SplashDialog;
import com.evtanix.android.pushservice.PushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;

import com.evtanix.financial.utils.BuryPointMgr;
import com.evtanix.financial.utils.BuryPointWindow;
import com.evtanix.financial.utils.CommonUtils;
import com.lcw.library.imagepicker.ImagePickerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import tech.gaolinfeng.imagecrop.lib.ImageCropActivity;

/**
 * Native graphics mode makes Bitmap encoding and decoding produce real pixels, which picture() and
 * the pixel and size assertions rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserModuleTest {
    /**
     * The temporary folder's root holds generated pictures and is also the DownloadServer's root,
     * so served files live under it too.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * The controller is kept so the clipboard test can pause, stop, restart and resume the same
     * activity.
     */
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MainActivity activity;
    private JsSide js;
    /**
     * Stays null unless serve() ran; tearDown uses that to tell which tests changed the proxy
     * properties.
     */
    private DownloadServer server;

    @After
    public void tearDown() {
        // Clearing the proxy properties stops later tests in the same JVM from routing HTTP
        // through a server that is already stopped.
        if (server != null) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop();
        }
    }

    private void serve() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Port 0 leaves the choice of a free port to the system; getPort() then gives the port
        // actually bound, which the proxy property needs.
        server = new DownloadServer(tmp.getRoot(), 0);
        // With the proxy aimed at the local server, URLs on made-up hosts such as img.example
        // reach files placed with server.file(host, path).
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // A new JsSide per test means each test's js.out starts with only its own output.
        js = new JsSide(app, activity, JsSide.packagesOf(app));
    }

    /**
     * Runs the tasks already due on the paused main looper without moving its clock; timed work
     * needs idleFor instead.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a solid red w×h bitmap in the given format. Quality 90 affects only JPEG, since PNG
     * is lossless. Parent folders are created because server.file paths may not exist yet.
     */
    static File picture(File file, int w, int h, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    @Test
    public void toastOpenThirdAppLogoutAndHideSplash() throws Exception {
        js.call("UserModule toast \"hello\"");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // Registering a launcher activity for com.tencent.mm makes "wx" resolvable. "qq" has no
        // such entry, so nothing starts and the not-installed toast appears. "weibo" also starts
        // nothing.
        ComponentName wx = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(wx);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(wx, launcher);
        js.call("UserModule openThirdApp \"wx\"");
        assertEquals(wx, shadowOf(activity).getNextStartedActivity().getComponent());
        js.call("UserModule openThirdApp \"qq\"");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("启动的应用未安装", ShadowToast.getTextOfLatestToast());
        js.call("UserModule openThirdApp \"weibo\"");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // logout unbinds the signed-in user from the push service
        PushTools.startPush(app, "u1");
        while (shadowOf(app).getNextStartedService() != null) ;
        // The loop above drains every service queued by startPush, so the next started service
        // read below is the one sent by logout.
        js.call("UserModule logout");
        assertEquals(PushManager.METHOD_UNBIND, shadowOf(app).getNextStartedService().getStringExtra(PushManager.EXTRA_METHOD));

        // Idling after showSplash and after hideSplash lets posted work run before isShowing is
        // checked.
        SplashDialog.showSplash(activity);
        idle();
        assertTrue(SplashDialog.mSplashDialog.isShowing());
        js.call("UserModule hideSplash");
        idle();
        assertFalse(SplashDialog.mSplashDialog.isShowing());
    }

    @Test
    public void cookiesOnCookieManager() throws Exception {
        String url = "https://m.example.com/";
        android.webkit.CookieSyncManager.createInstance(app); // done by the WebView on a phone
        // Three cookies are set, but the first getCookies callback holds only a and user; "c=x=y"
        // does not appear in the map.
        js.call("UserModule setCookies \"" + url + "\", [\"a=1\", \"user=u1\", \"c=x=y\"]");
        js.call("UserModule syncCookies");
        js.call("UserModule getCookies \"" + url + "\"");
        js.call("UserModule cookiesValid \"" + url + "\"");
        // Idling after the clear lets the removal finish, so the following cookiesValid and
        // getCookies calls see an empty store.
        js.call("UserModule clearWebviewCookies");
        idle();
        js.call("UserModule cookiesValid \"" + url + "\"");
        js.call("UserModule getCookies \"" + url + "\"");
        // Only getCookies, cookiesValid and clearWebviewCookies write lines; setCookies and
        // syncCookies add nothing to js.out.
        assertEquals("[UserModule.getCookies callback [{\"a\":\"1\",\"user\":\"u1\"}], "
                + "UserModule.cookiesValid callback [true], UserModule.clearWebviewCookies callback [true], "
                + "UserModule.cookiesValid callback [false], UserModule.getCookies callback [{}]]", js.out.toString());
        assertNull(CookieManager.getInstance().getCookie(url));
    }

    @Test
    public void clipboardSentNowAndOnEachReturnUnlessRecorded() throws Exception {
        // Starting the listener sends the current clip at once as a pasteboardUrl event.
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "clip one"));
        js.call("UserModule startClipboardListener");
        assertEquals("event RCTDeviceEventEmitter.emit [\"pasteboardUrl\",\"clip one\"]", js.out.get(0));
        // back to the foreground: sent again after 500 ms
        controller.pause().stop();
        // The clip changes while the activity is stopped; idling 600 ms after resume passes the
        // 500 ms delay, so "clip two" is sent.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "clip two"));
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertEquals("event RCTDeviceEventEmitter.emit [\"pasteboardUrl\",\"clip two\"]", js.out.get(1));
        // a recorded clip is not sent back
        js.call("UserModule recordClipDataItem");
        assertEquals("clip two", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        controller.pause().stop();
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertEquals(2, js.out.size());
    }

    @Test
    public void localImageAsDataUrl() throws Exception {
        // A 4×3 PNG and a path that does not exist; the missing file produces no output, so only
        // one line is expected.
        File png = picture(tmp.newFile("a.png"), 4, 3, Bitmap.CompressFormat.PNG);
        js.call("UserModule getLocalImgData \"" + png + "\"");
        js.call("UserModule getLocalImgData \"" + tmp.getRoot() + "/missing.jpg\"");
        assertEquals(1, js.out.size());
        // The callback's argument list starts at the first '['; its first element is the data URL.
        String url = new org.json.JSONArray(js.out.get(0).substring(js.out.get(0).indexOf('['))).getString(0);
        String prefix = "data:image/png;base64,";
        assertTrue(url, url.startsWith(prefix));
        // Decoding the base64 payload back into a bitmap checks width 4 and a red pixel, proving
        // the file's bytes were sent whole.
        byte[] data = Base64.decode(url.substring(prefix.length()), Base64.DEFAULT);
        Bitmap back = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertEquals(4, back.getWidth());
        assertEquals(Color.RED, back.getPixel(1, 1));
    }

    @Test
    public void requestPermissionAsksForNamedOnesAndReportsAfterDenial() throws Exception {
        // With camera already granted, asking for camera alone calls back at once with an empty
        // array and shows no prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        js.call("UserModule requestPermission [\"camera\"]");
        assertEquals("[UserModule.requestPermission callback []]", js.out.toString());
        // Asking for camera and record_audio requests only RECORD_AUDIO, the one not granted, and
        // gives no callback yet.
        js.call("UserModule requestPermission [\"camera\", \"record_audio\"]");
        assertEquals(1, js.out.size());
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals("[android.permission.RECORD_AUDIO]", java.util.Arrays.toString(asked.requestedPermissions));
        // Result -1 is PERMISSION_DENIED; the denial opens the prompt held in
        // PermessionUtils.dialog.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        // denied: the prompt's cancel button reports
        android.app.AlertDialog prompt = com.evtanix.financial.permission.PermessionUtils.dialog;
        prompt.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // The callback arrives only after the cancel click and 200 ms of looper time, making two
        // lines in js.out.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals(2, js.out.size());
    }

    @Test
    public void chooseImageReturnsPickedPaths() throws Exception {
        File dir = tmp.newFolder("pics");
        File p1 = picture(new File(dir, "p1.jpg"), 8, 8, Bitmap.CompressFormat.JPEG);
        File p2 = picture(new File(dir, "p2.jpg"), 8, 8, Bitmap.CompressFormat.JPEG);
        // Points the picker at the folder holding p1 and p2; cleared in finally so no other test
        // sees the property.
        System.setProperty("imagepicker.dir", dir.getPath());
        try {
            js.call("UserModule chooseImage 9, 0, 0");
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            // The picker is built from the intent the module started, so it gets the same extras.
            Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, started.intent).setup().get();
            // Walks the picker layout by position: the grid is the second child and the confirm
            // control the third. A change to that layout order breaks these casts and clicks.
            ViewGroup screen = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
            GridView grid = (GridView) screen.getChildAt(1);
            grid.performItemClick(null, 0, 0);
            grid.performItemClick(null, 1, 1);
            screen.getChildAt(2).performClick();
            // The picker's own result is fed back first; the cancelled result that follows yields
            // an empty chooseImage callback.
            shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        } finally {
            System.clearProperty("imagepicker.dir");
        }
        // The two paths are compared as a set because the test does not fix their order.
        JSONArray paths = new JSONArray(js.out.get(0).substring(js.out.get(0).indexOf('['))).getJSONArray(0);
        assertEquals(new HashSet<>(Arrays.asList(p1.getPath(), p2.getPath())),
                new HashSet<>(Arrays.asList(paths.getString(0), paths.getString(1))));
        assertEquals("UserModule.chooseImage callback []", js.out.get(1));
    }

    /** Crops through the cropper the module started; returns the callback's map. */
    private JSONObject crop(String args) throws Exception {
        // Clearing js.out lets the await below match only this call's callback.
        js.out.clear();
        js.call("UserModule cropImage " + args);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // No cropper is started when the module fails before cropping, as in the missing-download
        // and no-data cases below.
        if (started != null) {
            // The cropper is only created, not resumed; its result code is passed back with no
            // data intent.
            Activity cropper = Robolectric.buildActivity(ImageCropActivity.class, started.intent).create().get();
            shadowOf(activity).receiveResult(started.intent, shadowOf(cropper).getResultCode(), null);
        }
        String line = FileManagerModuleTest.await(js, "UserModule.cropImage callback");
        // The callback's first argument is the result map with statusCode, imageData, imagePath or
        // statusMsg.
        return new JSONArray(line.substring(line.indexOf('['))).getJSONObject(0);
    }

    @Test
    public void cropImageFromPathBase64AndUrl() throws Exception {
        serve();
        File png = picture(tmp.newFile("c.png"), 90, 60, Bitmap.CompressFormat.PNG);
        picture(server.file("img.example", "/c.jpg"), 90, 60, Bitmap.CompressFormat.JPEG);
        String base64 = "data:image/png;base64," + Base64.encodeToString(Files.readAllBytes(png.toPath()), Base64.NO_WRAP);
        // Each argument list gives url, path, base64 data, then 3, 4 and a flag. The image comes
        // in turn from a local path, a base64 data URL and a served URL.
        for (String args : new String[]{"\"\", \"" + png + "\", \"\", 3, 4, false",
                "\"\", \"\", \"" + base64 + "\", 3, 4, true",
                "\"http://img.example/c.jpg\", \"\", \"\", 3, 4, false"}) {
            JSONObject result = crop(args);
            assertEquals(args, 0, result.getInt("statusCode"));
            String data = result.getString("imageData");
            byte[] jpeg = Base64.decode(data.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
            Bitmap cropped = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // With 3 and 4 as the last two numbers, the cropped JPEG's width over height must be
            // 0.75 within 0.02, whichever 90×60 source was used.
            assertEquals(0.75, cropped.getWidth() / (double) cropped.getHeight(), 0.02);
            int pixel = cropped.getPixel(cropped.getWidth() / 2, cropped.getHeight() / 2);
            // The centre pixel must still read red after JPEG encoding, which shows the crop kept
            // the picture's content.
            assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50);
            assertTrue(new File(result.getString("imagePath")).exists());
        }
        assertEquals("图片下载失败", crop("\"http://img.example/none.jpg\", \"\", \"\", 3, 4, false").getString("statusMsg"));
        assertEquals("图片数据不存在", crop("\"\", \"\", \"\", 3, 4, false").getString("statusMsg"));
    }

    @Test
    public void downloadImagesToAlbumSavesAndScans() throws Exception {
        serve();
        File served = picture(server.file("img.example", "/a/one.jpg"), 10, 10, Bitmap.CompressFormat.JPEG);
        // One URL has no file on the server and one does; only the second should land in the
        // album.
        js.call("UserModule downloadImagesToAlbum [\"http://img.example/a/none.jpg\", \"http://img.example/a/one.jpg\"]");
        File album = CommonUtils.getSysAlbumDir(app);
        Intent scan = null;
        // Downloads finish off the main thread, so the test polls up to 200 times every 20 ms,
        // about 4 s, idling each round so posted broadcasts are delivered.
        for (int i = 0; i < 200 && scan == null; i++) {
            Thread.sleep(20);
            idle();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) scan = intent;
            }
        }
        // The scan broadcast points at the saved file, whose size must equal the served file; the
        // missing URL leaves no file.
        assertEquals(new File(album, "one.jpg").getPath(), scan.getData().getPath());
        assertEquals(served.length(), new File(album, "one.jpg").length());
        assertFalse(new File(album, "none.jpg").exists());
    }

    @Test
    public void maidianWindowAfterOverlayPermission() throws Exception {
        // Without overlay permission, the module opens the overlay-permission settings screen; a
        // cancelled result with the permission still off shows the denial toast.
        ShadowSettings.setCanDrawOverlays(false);
        js.call("UserModule showMaidianWindow");
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("权限被拒绝", ShadowToast.getTextOfLatestToast());
        ShadowSettings.setCanDrawOverlays(true);
        js.call("UserModule showMaidianWindow");
        idle();
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        BuryPointWindow window = null;
        // The added BuryPointWindow is found among the views the shadow window manager holds.
        for (android.view.View view : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews()) {
            if (view instanceof BuryPointWindow) window = (BuryPointWindow) view;
        }
        // tracked items show in it
        BuryPointMgr.getInstance().addItemData(1, "page1");
        // The newest entry in the list shows the added item's page name after the H5 label.
        android.widget.ListView items = window.findViewById(com.evtanix.financial.R.id.listview_bury_content);
        assertEquals("H5：page1", items.getAdapter().getItem(items.getAdapter().getCount() - 1).toString());
        // dragging the scale icon widens the window from its own width
        android.view.View scale = window.findViewById(com.evtanix.imsdk.R.id.image_bury_scale);
        // The drag goes from (0,0) down to (30,30), so the width must grow from this value by
        // exactly 30.
        int width = window.getLayoutParams().width;
        scale.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        scale.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 30, 30, 0));
        assertEquals(width + 30, window.getLayoutParams().width);
    }
}
