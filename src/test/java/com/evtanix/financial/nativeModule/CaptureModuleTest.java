/*
 * Runs CaptureModule's methods through JsSide's string calls on the running app that
 * DownloadsAppCase starts, and reads each outcome from the callback lines in js.out, whose first
 * JSON array element holds the result. The tests capture a WebView and a React root view, compose
 * two pictures, save one to external storage and delete one, checking reported sizes and codes
 * against the image files actually written. Pictures come from UserModuleTest.picture, and
 * asynchronous results are waited for with FileManagerModuleTest.await.
 */
package com.evtanix.financial.nativeModule;

import static com.evtanix.financial.nativeModule.FileManagerModuleTest.await;
import static com.evtanix.financial.nativeModule.UserModuleTest.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.react.ReactRootView;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.UIViewOperationQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureModuleTest extends DownloadsAppCase {
    /**
     * Parses from the first '[' onward, so a prefix such as "CaptureModule.savePic callback " is
     * skipped.
     */
    private static JSONObject result(String line) throws Exception {
        return new JSONArray(line.substring(line.indexOf('['))).getJSONObject(0);
    }

    private static Bitmap decoded(JSONObject result) throws Exception {
        // Reads back the file at the result's path, so checks on it cover what was written and not
        // only the reported numbers.
        return BitmapFactory.decodeFile(result.getString("path"));
    }

    @Test
    public void captureWebViewAndReactView() throws Exception {
        js.call("CaptureModule captureWebView");
        // Before any WebView is added the result is read at once from the first line and carries
        // code 5.
        assertEquals(5, result(js.out.get(0)).getInt("code"));

        WebView web = new WebView(activity);
        web.setMinimumWidth(120); // the page's size, which a phone's WebView measures
        web.setMinimumHeight(500);
        activity.addContentView(web, new ViewGroup.LayoutParams(120, 200));
        js.call("CaptureModule captureWebView");
        // With a WebView on screen the capture reports code 6 asynchronously, so the test waits
        // for that line.
        JSONObject web6 = result(await(js, "\"code\":6"));
        assertEquals(120, web6.getInt("width"));
        // 500, not the 200 of the layout params: the capture follows the WebView's minimum page
        // size, and the decoded file has that height as well.
        assertEquals(500, web6.getInt("height"));
        assertEquals(500, decoded(web6).getHeight());

        ReactRootView root = new ReactRootView(activity);
        root.setBackgroundColor(Color.BLUE);
        activity.addContentView(root, new ViewGroup.LayoutParams(40, 30));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); // a frame lays it out
        UIManagerModule uiManager = (UIManagerModule) js.modules.get("UIManager");
        // registered as UIManager.addRootView does, without the layout engine (a native library)
        int tag = 11;
        // The root view is registered under tag 11 in the UI manager's operations queue through
        // reflection, so captureView can find it by tag.
        ReflectionHelpers.<UIViewOperationQueue>getField(uiManager.getUIImplementation(), "mOperationsQueue")
                .addRootView(tag, root, new ThemedReactContext(js.context, activity));
        // Cleared so the awaits below only see the lines of these two captures.
        js.out.clear();
        js.call("CaptureModule captureView " + tag);
        // A tag that was never registered, which must report -1.
        js.call("CaptureModule captureView 99999");
        // Completes the UI manager's batch after both requests, as the bridge does at the end of a
        // JS batch; the results are only awaited afterwards.
        uiManager.onBatchComplete();
        JSONObject view = result(await(js, "\"code\":0"));
        int pixel = decoded(view).getPixel(20, 15); // a JPEG: blue, give or take
        // Wide margins because JPEG compression shifts the pure blue background slightly.
        assertTrue(Color.blue(pixel) > 240 && Color.red(pixel) < 16);
        assertEquals(-1, result(await(js, "\"code\":-1")).getInt("code"));
    }

    @Test
    public void composeSaveAndDelete() throws Exception {
        // a is 100 x 200 and b is 50 x 50, both PNG.
        File a = picture(tmp.newFile("a.png"), 100, 200, Bitmap.CompressFormat.PNG);
        File b = picture(tmp.newFile("b.png"), 50, 50, Bitmap.CompressFormat.PNG);
        // b is placed at x 80, y 190 over a, so the canvas must reach max(100, 80 + 50) = 130 wide
        // and max(200, 190 + 50) = 240 high.
        js.call("CaptureModule composeImg \"" + a + "\", \"" + b + "\", 0, 0, 80, 190");
        // An empty first path and, next, a second path with no file must both report -1; all three
        // results are already in js.out in call order.
        js.call("CaptureModule composeImg \"\", \"" + b + "\", 0, 0, 0, 0");
        js.call("CaptureModule composeImg \"" + a + "\", \"" + tmp.getRoot() + "/c.png\", 0, 0, 0, 0");
        JSONObject composed = result(js.out.get(0));
        assertEquals(130, composed.getInt("width"));
        assertEquals(240, composed.getInt("height"));
        assertEquals(240, decoded(composed).getHeight());
        assertEquals(-1, result(js.out.get(1)).getInt("code"));
        assertEquals(-1, result(js.out.get(2)).getInt("code"));

        // Storage permission is granted before saving, so the save codes below don't depend on a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        js.out.clear();
        js.call("CaptureModule savePic \"" + a + "\"");
        js.call("CaptureModule savePic \"" + tmp.getRoot() + "/none.png\"");
        // Code 8 for the existing picture and 7 for the missing one, both reported synchronously.
        assertEquals("[CaptureModule.savePic callback [8], CaptureModule.savePic callback [7]]", js.out.toString());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "HXFinancial").listFiles();
        // Only the first save succeeded, so the directory's first entry is its copy, with the same
        // length as a.
        assertEquals(a.length(), saved[0].length());
        // The last broadcast asks the media scanner to scan the saved file's path.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(saved[0].getPath(), scan.getData().getPath());

        js.call("CaptureModule deletePic \"" + composed.getString("path") + "\"");
        // Deleting removes the composed file and leaves its source picture a in place.
        assertFalse(new File(composed.getString("path")).exists());
        assertTrue(a.exists());
    }
}
