/*
 * Calls the NativeShareManager module from JS and checks what reaches WeChat. Callbacks are read
 * back from JsSide output, and each request is rebuilt from the intent the SDK starts. js, app,
 * activity and the file server keyed by host and path come from DownloadsAppCase. The first test
 * runs with no WeChat package installed. The second installs one signed as the SDK checks, then
 * covers text, web pages with thumbnails, local pictures and base64 pictures.
 */
package com.evtanix.financial.nativeModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.evtanix.financial.utils.CommonUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** WeChat shares from JS, through the WeChat SDK the app creates (MainApplication.getWXAPI()). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeShareManagerTest extends DownloadsAppCase {
    /** The callback of the n-th share (counting from 1), waiting for shares run off the UI thread. */
    private String result(int n) throws Exception {
        // Polls up to 200 times at 50 ms, about ten seconds. Under js.out's monitor it counts the
        // callback lines and takes the n-th, so n=3 skips two. The JSON after " callback " (10
        // characters) holds one object, reported as "shareType shareResultCode", for example "1
        // 4". A timeout returns "no callback", so the assertion shows it.
        for (int i = 0; i < 200; i++) {
            synchronized (js.out) {
                long count = js.out.stream().filter(l -> l.contains(" callback ")).count();
                if (count >= n) {
                    String line = js.out.stream().filter(l -> l.contains(" callback ")).skip(n - 1).findFirst().get();
                    JSONObject result = new JSONArray(line.substring(line.indexOf(" callback ") + 10)).getJSONObject(0);
                    return result.getInt("shareType") + " " + result.getInt("shareResultCode");
                }
            }
            Thread.sleep(50);
        }
        return "no callback";
    }

    /** What the SDK handed to WeChat's entry activity, read back as the SDK reads it. */
    private SendMessageToWX.Req sent() {
        // The next started activity is consumed, so each call to sent reads the following share.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm/com.tencent.mm.plugin.base.stub.WXEntryActivity",
                intent.getComponent().flattenToString());
        // Req's Bundle constructor reads the fields back the way the receiving side does.
        return new SendMessageToWX.Req(intent.getExtras());
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** JPEG keeps colours within a few steps. */
    private static void assertClose(int expected, int actual) {
        // Compares the four bytes one at a time, from blue up to alpha; each may differ by at most
        // 7.
        for (int shift = 0; shift < 32; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >>> shift & 0xff) - (actual >>> shift & 0xff)) < 8);
        }
    }

    @Test
    public void sharesWithoutWeChatReportNotInstalledAndUnsupportedTypes() throws Exception {
        // With no WeChat package, the shareUrl and sharePic calls answer their type with code 1,
        // type 5 answers code 0, and no activity starts.
        js.call("NativeShareManager shareUrl 0, \"http://news.example/a\", \"\", \"t\", \"d\"");
        assertEquals("0 1", result(1));
        js.call("NativeShareManager sharePic 1, \"x\", \"/none.png\", 1");
        assertEquals("1 1", result(2));
        js.call("NativeShareManager sharePic 5, \"x\", \"/none.png\", 1");
        assertEquals("5 0", result(3));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sharesReachWeChatWithTheirMessage() throws Exception {
        // WeChat installed, signed as the SDK checks
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // The signature is the SDK's own WX_APP_SIGNATURE, read by reflection, so the SDK's
        // install check passes.
        weChat.signatures = new Signature[]{new Signature(ReflectionHelpers.<String>getStaticField(
                Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        shadowOf(app.getPackageManager()).installPackage(weChat);

        js.call("NativeShareManager shareText 1, \"hello\"");
        // Every handoff in this test answers code 4, and the request's scene equals the first
        // argument: 1 here, 0 for the shareUrl calls.
        assertEquals("1 4", result(1));
        SendMessageToWX.Req req = sent();
        assertEquals(1, req.scene);
        assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
        // A text share puts the same string in the text object and in the description.
        assertEquals("hello", req.message.description);

        // the thumbnail comes from the image host, scaled to 150 x 150
        File image = server.file("img.example", "/t.png");
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(png(solid(300, 200, Color.RED)));
        }
        // A 300 x 200 red PNG comes back as thumbnail data of 150 x 150; its centre pixel (75, 75)
        // must stay close to red.
        js.call("NativeShareManager shareUrl 0, \"http://news.example/a\", \"http://img.example/t.png\", \"T\", \"D\"");
        assertEquals("0 4", result(2));
        req = sent();
        assertEquals(0, req.scene);
        WXMediaMessage msg = req.message;
        assertEquals("http://news.example/a", ((WXWebpageObject) msg.mediaObject).webpageUrl);
        assertEquals("T D", msg.title + " " + msg.description);
        Bitmap thumb = BitmapFactory.decodeByteArray(msg.thumbData, 0, msg.thumbData.length);
        assertEquals("150x150", thumb.getWidth() + "x" + thumb.getHeight());
        assertClose(Color.RED, thumb.getPixel(75, 75));
        // one already 150 x 150 goes as it is
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(png(solid(150, 150, Color.RED)));
        }
        js.call("NativeShareManager shareUrl 0, \"http://news.example/a\", \"http://img.example/t.png\", \"T\", \"D\"");
        assertEquals("0 4", result(3));
        msg = sent().message;
        assertEquals(150, BitmapFactory.decodeByteArray(msg.thumbData, 0, msg.thumbData.length).getWidth());

        // a local picture goes as a content URI of the app's FileProvider
        File local = new File(CommonUtils.getShareDir(activity), "p.png");
        try (FileOutputStream out = new FileOutputStream(local)) {
            out.write(png(solid(40, 30, Color.BLUE)));
        }
        js.call("NativeShareManager sharePic 1, \"pic\", \"" + local.getPath() + "\", 1");
        assertEquals("1 4", result(4));
        req = sent();
        assertEquals("pic", req.message.description);
        // The pattern allows any word characters after "share" in the provider's directory name.
        assertTrue(((WXImageObject) req.message.mediaObject).imagePath,
                ((WXImageObject) req.message.mediaObject).imagePath.matches("content://com\\.evtanix\\.financial\\.fileProvider/share\\w*/p\\.png"));

        // a base64 picture goes as its image data
        String base64 = Base64.encodeToString(png(solid(20, 10, Color.GREEN)), Base64.NO_WRAP);
        // With a data URI, the picture goes as bytes in imageData, and the decoded image keeps its
        // 20 x 10 size.
        js.call("NativeShareManager sharePic 0, \"b64\", \"data:image/png;base64," + base64 + "\", 2");
        assertEquals("0 4", result(5));
        byte[] data = ((WXImageObject) sent().message.mediaObject).imageData;
        Bitmap sentImage = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertEquals("20x10", sentImage.getWidth() + "x" + sentImage.getHeight());
        assertClose(Color.GREEN, sentImage.getPixel(5, 5));
        // A JPEG data URI is accepted too, and its width of 20 is kept.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        solid(20, 10, Color.GREEN).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        js.call("NativeShareManager sharePic 0, \"jpg\", \"data:image/jpeg;base64,"
                + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP) + "\", 2");
        assertEquals("0 4", result(6));
        data = ((WXImageObject) sent().message.mediaObject).imageData;
        assertEquals(20, BitmapFactory.decodeByteArray(data, 0, data.length).getWidth());
    }
}
