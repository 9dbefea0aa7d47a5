/*
 * React Native module, registered under the name CaptureModule, that renders views to JPEG files,
 * overlays two image files, copies an image into a public folder and deletes files. Results go
 * back through the JS Callback. captureWebView, captureView and composeImg send a map built by
 * createCaptureReulst with code, msg, path and optional width and height, while savePic sends a
 * bare integer: 8 for success and 7 for failure. CommonUtils.getShareFile names the files and
 * saveBitmap writes them. captureWebView works in stages: it finds the WebView and posts a
 * CaptureWebViewRunnable that draws the full page, and that runnable starts a thread to save the
 * bitmap and invoke the callback.
 */
package com.evtanix.financial.nativeModule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.evtanix.financial.MainApplication;
import com.evtanix.financial.permission.PermessionUtils;
import com.evtanix.financial.permission.Permission;
import com.evtanix.financial.utils.CommonUtils;
import com.evtanix.financial.utils.FLog;
import com.evtanix.financial.utils.GlobalHandler;

import java.io.File;
import java.io.IOException;

/**
 * Description: 截屏 分享
 */

public class CaptureModule extends ReactContextBaseJavaModule {

    private final static String TAG = "CaptureModule";
    /**
     * Folder name that buildDestFile creates under the external storage root.
     */
    private final static String SAVE_PATH = "HXFinancial";


    CaptureModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "CaptureModule";
    }

    @ReactMethod
    public void captureWebView(Callback callback) {
        // With a null callback there is nothing to report to, so no capture is attempted.
        if (callback == null) {
            return;
        }
        //查找webview
        Activity ac = getCurrentActivity();
        if (ac != null) {
            // Searches the whole window from the decor view, and the first match from findWebView
            // is captured.
            WebView wv = findWebView(ac.getWindow().getDecorView());

            if (wv != null) {
                MainApplication.mHander.post(() -> {
                            FLog.d(TAG, "url " + wv.getUrl());
                        }
                );
                //不能在UI线程下进行保存图片，容易出现ANR
                GlobalHandler.post(new CaptureWebViewRunnable(wv, callback));
                return;
            }
        }

        // Code 5 with no path and -1 sizes, so width and height are left out, covers both a
        // missing activity and a window with no WebView.
        callback.invoke(createCaptureReulst(5, "", "", -1, -1));
    }

    @ReactMethod
    public void captureView(int componentId, Callback callback) {
        UIManagerModule uiManager = getReactApplicationContext().getNativeModule(UIManagerModule.class);
        // The UIBlock runs on the UI thread after the pending view operations, so componentId, a
        // React tag, resolves against the current native hierarchy.
        uiManager.addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    View view = nativeViewHierarchyManager.resolveView(componentId);
                    if (view != null) {
                        // ARGB_8888 keeps transparency. createBitmap throws if the view has zero
                        // width or height, and the catch below turns that into a -1 result.
                        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        view.draw(canvas);

                        //存储文件
                        File file = CommonUtils.getShareFile(view.getContext(), System.currentTimeMillis() + ".jpg");
                        boolean res = CommonUtils.saveBitmap(file, bitmap);
                        if (res) {
                            callback.invoke(createCaptureReulst(0, "succ",
                                    file.getPath(), bitmap.getWidth(), bitmap.getHeight()));
                            // Recycled after invoke, because the callback carries only the path
                            // and sizes, not the bitmap.
                            bitmap.recycle();
                            return;
                        }
                    }

                    // Reached both when the view cannot be resolved and when saveBitmap returns
                    // false; either way the code is -1.
                    callback.invoke(createCaptureReulst(-1, "view is null", "", -1, -1));
                } catch (Exception e) {
                    callback.invoke(createCaptureReulst(-1, e.getMessage(), "", -1, -1));
                }
            }
        });
    }

    @ReactMethod
    public void composeImg(String path1, String path2, int originX, int originY, int addOriginX, int addOriginY, Callback callback) {
        if (TextUtils.isEmpty(path1) || TextUtils.isEmpty(path2)) {
            callback.invoke(createCaptureReulst(-1, "", "", -1, -1));
            return;
        }

        Bitmap bitmap1 = BitmapFactory.decodeFile(path1);
        Bitmap bitmap2 = BitmapFactory.decodeFile(path2);
        // decodeFile returns null for a file that is missing or cannot be decoded.
        if (bitmap1 == null || bitmap2 == null) {
            callback.invoke(createCaptureReulst(-1, "", "", -1, -1));
            return;
        }
        int bitmap1Width = bitmap1.getWidth();
        int bitmap1Height = bitmap1.getHeight();
        int bitmap2Width = bitmap2.getWidth();
        int bitmap2Height = bitmap2.getHeight();
        // The canvas is sized to the larger extent of both placed images: bitmap1 at 100x200
        // placed at (0,0) and bitmap2 at 50x50 placed at (80,180) give 130x230.
        int w = Math.max(bitmap1Width + originX, bitmap2Width + addOriginX);
        int h = Math.max(bitmap1Height + originY, bitmap2Height + addOriginY);
        Bitmap newBitmap = Bitmap.createBitmap(w, h, bitmap1.getConfig());
        Canvas cv = new Canvas(newBitmap);
        // The output uses bitmap1's config; bitmap2 is drawn second, so it covers bitmap1 where
        // they overlap.
        cv.drawBitmap(bitmap1, originX, originY, null);
        cv.drawBitmap(bitmap2, addOriginX, addOriginY, null);

        //存储文件
        File file = CommonUtils.getShareFile(getReactApplicationContext(), System.currentTimeMillis() + "compose.jpg");
        boolean res = CommonUtils.saveBitmap(file, newBitmap);
        // All three bitmaps are recycled before the callback, since only the file path, w and h
        // are reported.
        newBitmap.recycle();
        bitmap1.recycle();
        bitmap2.recycle();

        if (res) {
            callback.invoke(createCaptureReulst(0, "", file.getPath(), w, h));
        } else {
            callback.invoke(createCaptureReulst(-1, "", "", -1, -1));
        }
    }

    /**
     * Draws the page first, then hands the bitmap to a new thread that writes the file and invokes
     * the callback, so the JS callback fires from that thread.
     */
    class CaptureWebViewRunnable implements Runnable {
        private WebView mWebView;
        private Callback mCallback;

        CaptureWebViewRunnable(WebView wv, Callback c) {
            mWebView = wv;
            mCallback = c;
        }

        @Override
        public void run() {
            Bitmap bitmap = captureLongWebviewLollipop(mWebView);
            SaveBitmapRunnable saveTask = new SaveBitmapRunnable(bitmap);
            new Thread(saveTask).start();
        }

        private class SaveBitmapRunnable implements Runnable {
            Bitmap mBitmap;

            SaveBitmapRunnable(Bitmap bitmap) {
                mBitmap = bitmap;
            }

            @Override
            public void run() {
                File file = CommonUtils.getShareFile(mWebView.getContext(), System.currentTimeMillis() + "capture.jpg");
                boolean res = CommonUtils.saveBitmap(file, mBitmap);
                WritableMap writableMap;
                if (res) {
                    // Code 6 with the absolute path marks a WebView capture; code 5 is shared with
                    // the no-WebView case in captureWebView.
                    writableMap = createCaptureReulst(6, "", file.getAbsolutePath(), mBitmap.getWidth(), mBitmap.getHeight());
                } else {
                    writableMap = createCaptureReulst(5, "", "", -1, -1);
                }
                // A React Native callback may be invoked only once, and each path in this runnable
                // calls it exactly once.
                mCallback.invoke(writableMap);
            }
        }
    }

    /**
     * Width and height are added only when not negative, so failure results built with -1 carry
     * only code, msg and path.
     */
    private WritableMap createCaptureReulst(int code, String msg, String path, int w, int h) {
        WritableMap writableNativeMap = new WritableNativeMap();
        writableNativeMap.putInt("code", code);
        writableNativeMap.putString("msg", msg);
        writableNativeMap.putString("path", path);
        FLog.d(TAG, "density " + getReactApplicationContext().getResources().getDisplayMetrics().density);
        if (w >= 0) {
            writableNativeMap.putInt("width", w);
        }
        if (h >= 0) {
            writableNativeMap.putInt("height", h);
        }
        return writableNativeMap;
    }

    /**
     * 删除图片文件
     *
     * @param path 文件路径
     */
    @ReactMethod
    public void deletePic(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }


    /**
     * 保存图片到sd卡
     *
     * @param path     源文件路径
     */
    @ReactMethod
    public void savePic(String path, final Callback callback) {
        Activity currentActivity = getCurrentActivity();
        // 当前activity为空也run java回调
        if (currentActivity == null) {
            // Failure code 7 is sent without a permission request when there is no activity to
            // show one.
            callback.invoke(7);
            return;
        }
        // 保存图片需要权限
        PermessionUtils.checkoutPermission(currentActivity, result -> {
            if (result.isAllGranted(currentActivity)) {
                File srcFile = buildSrcFile(path);
                // no empty file is left in the folder when there is nothing to copy
                File destFile = srcFile == null ? null : buildDestFile();
                if (srcFile == null || destFile == null) {
                    callback.invoke(7);
                    return;
                }
                boolean res = CommonUtils.copyFile(srcFile, destFile);
                if (res) {
                    // 通知图库更新
                    sendBroadcast(destFile);
                    callback.invoke(8);
                } else {
                    callback.invoke(7);
                }
            } else {
                callback.invoke(7);
            }
        }, new Permission[]{Permission.EXTERNAL_STORAGE}, false);
    }

    /**
     * 通知图库更新
     */
    private void sendBroadcast(File destFile) {
        Activity mActivity = getCurrentActivity();
        if (mActivity == null) {
            return;
        }
        Uri uri = Uri.fromFile(destFile);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        mActivity.sendBroadcast(intent);
    }

    /**
     * 获取要保持文件
     *
     * @param path 文件路径
     */
    private File buildSrcFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        File file = new File(path);
        if (file.exists()) {
            return file;
        }
        return null;
    }

    /**
     * 创建存储文件
     */
    private File buildDestFile() {
        // mkdir creates only the last level of the path, so it fails if the external storage root
        // itself is unavailable.
        File dir = new File(Environment.getExternalStorageDirectory(), SAVE_PATH);
        if (!dir.exists()) {
            boolean dirRes = dir.mkdir();
            if (!dirRes) {
                return null;
            }
        }

        // The name is the current time in milliseconds; a name already taken, or a false result
        // from createNewFile, yields null.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        if (!file.exists()) {
            try {
                boolean res = file.createNewFile();
                if (res) {
                    return file;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @SuppressWarnings("all")
    private WebView findWebView(View view) {
        if (view == null) {
            return null;
        }

        if (view instanceof WebView) {
            return (WebView) view;
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                WebView res = findWebView(child);
                if (res == null) {
                    continue;
                }
                return res;
            }
        }

        return null;
    }

    /**
     * Renders the whole page, not just the visible part. Measuring with UNSPECIFIED lets the
     * WebView size itself to its content; it is laid out at that size and drawn into one ARGB_8888
     * bitmap, then measured EXACTLY and laid out back at the saved width and height. A 1080x10000
     * page needs about 43 MB at 4 bytes per pixel.
     */
    public static Bitmap captureLongWebviewLollipop(WebView webView) {

        //重置Y轴滚动到Top
        webView.scrollTo(webView.getScrollX(), 0);

        int width = webView.getMeasuredWidth();
        int height = webView.getMeasuredHeight();
        int originHeight = webView.getMeasuredHeight();

        int top = webView.getTop();

        // 重新计算webView总高度
        webView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        webView.layout(0, top, webView.getMeasuredWidth(), webView.getMeasuredHeight() + top);

        Bitmap bitmap = Bitmap.createBitmap(webView.getMeasuredWidth(), webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        webView.draw(new Canvas(bitmap));

        //还原原尺寸
        webView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        webView.layout(0, top, width, originHeight + top);
        return bitmap;
    }

    /**
     * Expands the WebView the same way as captureLongWebviewLollipop, but draws in bands and does
     * not restore the original size afterwards. RGB_565 uses 2 bytes per pixel, half the memory,
     * and drops alpha.
     */
    public static Bitmap captureLongWebviewLollipop2(WebView webView) {

        //重置Y轴滚动到Top
        webView.scrollTo(webView.getScrollX(), 0);

        int top = webView.getTop();
        // 重新计算webView总高度
        webView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        webView.layout(0, top, webView.getMeasuredWidth(), webView.getMeasuredHeight() + top);

        Bitmap bitmap = Bitmap.createBitmap(webView.getMeasuredWidth(), webView.getMeasuredHeight(), Bitmap.Config.RGB_565);

        int yTotal = webView.getMeasuredHeight();
        int widgetWidth = webView.getWidth();
        int widgetHeight = webView.getHeight();

        Canvas canvas = new Canvas(bitmap);
        int scrollTop = yTotal;
        // Bands run from the bottom up: each pass lowers scrollTop by widgetHeight and clamps it
        // at 0, so a 2500-pixel total with 1000-pixel bands draws at 1500, 500 and 0. Each pass
        // clips to its band before it scrolls and draws.
        while (scrollTop > 0) {
            if (scrollTop < widgetHeight) {
                scrollTop = 0;
            } else {
                scrollTop = scrollTop - widgetHeight;
            }
            canvas.save();
            Rect rect = new Rect(0, scrollTop, widgetWidth, scrollTop + widgetHeight);
            canvas.clipRect(rect);
            webView.scrollTo(0, scrollTop);
            webView.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }
}
