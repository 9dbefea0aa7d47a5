package com.valradex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.evtanix.financial.JsSide;
import com.evtanix.financial.nativeModule.DownloadsAppCase;
import com.evtanix.financial.nativeModule.FPPackageViewsTest;
import com.facebook.react.views.text.ReactBaseTextShadowNode;
import com.facebook.react.views.text.ReactTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** RNCommonViewsPackage's image jobs and text, as JS calls them; images come from the stand-in host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RNCommonViewsModuleTest extends DownloadsAppCase {
    @Before
    public void serveImage() throws Exception {
        File image = server.file("img.example", "/a.png");
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** What reached JS so far with the given part, waiting until there are count lines. */
    private List<String> await(String part, int count) throws InterruptedException {
        List<String> lines = null;
        // At most 200 rounds of 50 ms looper time plus 50 ms of sleep, about 20 s; the list is
        // returned even if it is short, so the caller's assertion shows what did arrive.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            lines = js.out.stream().filter(l -> l.contains(part)).collect(Collectors.toList());
            if (lines.size() >= count) {
                break;
            }
            Thread.sleep(50);
        }
        return lines;
    }

    @Test
    public void urlImageSizeGivesWidthAndHeightOrFails() throws Exception {
        js.call("RNCommonViews getUrlImageSize \"http://img.example/a.png\"");
        // Width then height of the served PNG.
        assertEquals("[RNCommonViews.getUrlImageSize callback [30,20]]", await("getUrlImageSize", 1).toString());
        js.call("RNCommonViews getUrlImageSize \"http://img.example/none.png\"");
        // A path without a file gives an empty array; the count is 2 because the first callback is
        // still in js.out.
        assertEquals("RNCommonViews.getUrlImageSize callback []", await("getUrlImageSize", 2).get(1));
    }

    @Test
    public void fastImageLoadsIntoItsView() throws Exception {
        ImageView view = (ImageView) js.call("FastImageView create");
        // Lays the view out first so it has a size to load into.
        view.layout(0, 0, 60, 40);
        // (on a device a source without headers reads as one: the bridge's map throws NoSuchKeyException, JsSide's gives null)
        // a URL of its own: Glide, one per process, keeps what earlier tests loaded
        js.call("FastImageView source {\"uri\": \"http://img.example/a.png?fast\", \"headers\": {\"Accept\": \"image/*\"}}");
        await("onFastImageLoadEnd", 1);
        // the library's Glide module, which the manifest names, reports the download
        List<String> progress = await("onFastImageProgress", 1);
        // Progress must end with loaded and total both equal to the served file's length.
        long size = server.file("img.example", "/a.png").length();
        assertTrue(progress.toString(), !progress.isEmpty() && progress.get(progress.size() - 1)
                .endsWith("[-1,\"onFastImageProgress\",{\"loaded\":" + size + ",\"total\":" + size + "}]"));
        List<String> events = await("receiveEvent", 3);
        // With progress lines removed, index 0 is the load start, 1 the load and 2 the load end.
        events.removeIf(line -> line.contains("onFastImageProgress"));
        assertEquals("[-1,\"onFastImageLoadStart\",{}]", events.get(0).substring(events.get(0).indexOf('[')));
        assertEquals(true, events.get(1).contains("\"onFastImageLoad\",{") && events.get(1).contains("\"width\":30")
                && events.get(1).contains("\"height\":20") && events.get(2).contains("\"onFastImageLoadEnd\""));
        assertEquals("30x20", view.getDrawable().getIntrinsicWidth() + "x" + view.getDrawable().getIntrinsicHeight());

        js.call("FastImageView source {\"uri\": \"http://img.example/none.png\", \"headers\": {}}");
        await("onFastImageLoadEnd", 2);
        events = await("receiveEvent", 6);
        events.removeIf(line -> line.contains("onFastImageProgress"));
        // After the first load's three events and the second load's start, index 4 is the error
        // and 5 its load end.
        assertEquals(true, events.get(4).contains("\"onFastImageError\"") && events.get(5).contains("\"onFastImageLoadEnd\""));
    }

    private String fontFamilyOnBuild(String incremental) throws Exception {
        // The incremental build string is set before the node is created, and the family is read
        // from a fresh node each time.
        ShadowBuild.setVersionIncremental(incremental);
        ReactBaseTextShadowNode node = (ReactBaseTextShadowNode) js.viewManagers.get("RCTText").createShadowNodeInstance();
        // mFontFamily is private, so it is read by reflection.
        return ReflectionHelpers.getField(node, "mFontFamily");
    }

    @Test
    @Config(instrumentedPackages = "com.facebook.yoga",
            shadows = {RNCommonViewsPackageTest.ShadowYogaConfig.class, FPPackageViewsTest.ShadowYogaNode.class})
    public void textTakesItsPropsAndVaniOnItsBuilds() throws Exception {
        // js.call returns the view the call created or updated.
        ReactTextView text = (ReactTextView) js.call("RCTText numberOfLines 1");
        js.call("RCTText ellipsizeMode \"middle\"");
        assertEquals(1, text.getMaxLines());
        assertEquals(TextUtils.TruncateAt.MIDDLE, text.getEllipsize());

        assertEquals("Vani", fontFamilyOnBuild("V12.5.3.0.QFKCNXM"));
        assertEquals("Vani", fontFamilyOnBuild("1.0.2.JOYUI"));
        assertNull(fontFamilyOnBuild("V12.5.3.0.RKHCNXM"));
        assertNull(fontFamilyOnBuild("V11.0.1.0.QFKCNXM"));
    }
}
