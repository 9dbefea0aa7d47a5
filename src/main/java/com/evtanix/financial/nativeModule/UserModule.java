/*
 * Exposes native Android helpers to React Native JavaScript as the module "UserModule": app
 * launching and exit, toasts, WebView cookie access, image picking, encoding, downloading and
 * cropping, runtime permissions, clipboard watching and splash hiding. Several flows start an
 * activity and register a result handler on MainActivity under a fixed request code (100 overlay
 * settings, 102 crop, 103 picker), so the current activity must be a MainActivity and the handler
 * must be registered before its result arrives. Cropping chains cropImage, then startCropImage,
 * jumpToCropActivity and compressImage, ending in one createMap result for the JS callback.
 * Clipboard text reaches JS as a "pasteboardUrl" event. A label stored through FinancialSetting
 * marks clips that recordClipDataItem rewrote, and sendClipDataItem skips those clips.
 */
package com.evtanix.financial.nativeModule;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.dylanvann.fastimage.GlideLoader;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evtanix.financial.MainActivity;
import com.evtanix.financial.MainApplication;
import com.evtanix.financial.clipboard.FrontBackController;
import com.evtanix.financial.permission.PermessionUtils;
import com.evtanix.financial.permission.Permission;
import com.evtanix.financial.permission.PermissionMgr;
import com.evtanix.financial.push.PushTools;
import com.evtanix.financial.splash.SplashDialog;
import com.evtanix.financial.utils.AppExecutor;
import com.evtanix.financial.utils.BuryPointMgr;
import com.evtanix.financial.utils.CommonUtils;
import com.evtanix.financial.utils.Download;
import com.evtanix.financial.utils.FLog;
import com.evtanix.financial.utils.FinancialSetting;
import com.evtanix.financial.utils.GlobalHandler;
import com.evtanix.financial.utils.PictureUtils;
import com.lcw.library.imagepicker.ImagePicker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tech.gaolinfeng.imagecrop.lib.ImageCropActivity;

public class UserModule extends ReactContextBaseJavaModule {
    private static final String TAG = "UserModule";
    /**
     * Event name under which sendClipDataItem emits clipboard text to the JS device event emitter.
     */
    private static final String MSG_PASTEBOARDURL = "pasteboardUrl";
    /**
     * Passed to CommonUtils.cropBitmap when compressing a cropped image: 200 * 1024 = 204800.
     */
    private static final int MAX_IMAGE_SIZE = 200 * 1024;
    private MainApplication mainApplication;

    UserModule(ReactApplicationContext reactContext){
        super(reactContext);
        // The cast throws ClassCastException if the application object is not a MainApplication;
        // the field is later used as the context for crop downloads and clipboard foreground
        // tracking.
        mainApplication = (MainApplication) reactContext.getApplicationContext();
    }

    @Override
    public String getName() {
        // JavaScript reaches these methods through NativeModules under this exact name, so
        // renaming it breaks every JS caller.
        return "UserModule";
    }

    /**
     * System.exit ends the whole process at once, so nothing queued on the bridge after this call
     * runs.
     */
    @ReactMethod
    public void killApp() {
        System.exit(0);
    }

    //跳wx qq
    private static final Map<String, String> pkgMap = new HashMap<>();
    static {
        // Maps the short keys that openThirdApp accepts to Android package names; any other key
        // yields null and goes straight to the not-installed toast.
        pkgMap.put("wx", "com.tencent.mm");
        pkgMap.put("qq", "com.tencent.mobileqq");
    }

    @ReactMethod
    public void openThirdApp(String pkg) {
        String packageName = pkgMap.get(pkg);
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, and the toast branch below covers both that case and an unknown key.
        Intent intent = packageName == null ? null : getReactApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(packageName);
        if (intent != null) {
            getCurrentActivity().startActivity(intent);
        } else {
            Toast.makeText(getReactApplicationContext(), "启动的应用未安装", Toast.LENGTH_SHORT).show();
        }
    }

    @ReactMethod
    public void toast(String msg) {
        // Uses the current activity as the toast context, so the call depends on an activity being
        // attached.
        Toast.makeText(getCurrentActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    //0：拍照或选择图片 1：仅拍照 2：仅选图片
    @ReactMethod
    public void chooseImage(int maxCount, int sizeType, int sourceType, Callback callback) {
        // sourceType 0 hides the camera button, 1 turns on only-take-photo with the camera shown,
        // and 2 shows the camera with normal selection; sizeType is not read. Selection results
        // come back to MainActivity under request code 103.
        ImagePicker.getInstance()
                .setTitle("选择图片")//设置标题
                .setOnlyTakePhoto(sourceType == 1)
                .showCamera(sourceType != 0)  //设置是否显示拍照按钮
                .showImage(true)//设置是否展示图片
                .showVideo(false)//设置是否展示视频
                .setSingleType(true)//设置图片视频不能同时选择
                .setMaxCount(maxCount)//设置最大选择图片数目
                .setImageLoader(new GlideLoader())//设置自定义图片加载器
                .start(getCurrentActivity(), 103);

        ((MainActivity)getCurrentActivity()).registerActivityResultHandler(103, (activity, requestCode, resultCode, data) -> {
            if (requestCode == 103){
                if (resultCode == Activity.RESULT_OK){
                    // On RESULT_OK the picker returns the chosen paths in the "selectItems" extra,
                    // and they are passed to JS as one string array. Any other result invokes the
                    // callback with no arguments.
                    List<String> list = data.getStringArrayListExtra("selectItems");
                    WritableArray nativeArray = new WritableNativeArray();
                    for (String path : list) {
                        nativeArray.pushString(path);
                    }
                    callback.invoke(nativeArray);
                } else {
                    callback.invoke();
                }
            }
        });
    }

    /**
     * Reads an image file, re-encodes it and returns a data URL such as
     * "data:image/png;base64,..." through the callback. If the file does not exist, the call is
     * only logged and the callback is never invoked.
     */
    @ReactMethod
    public void getLocalImgData(String path, Callback callback) {
        File file = new File(path);
        if (file.exists()) {
            String dataBody;
            String srcImg;
            Bitmap originBitmap = BitmapFactory.decodeFile(path);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
            // Only ".png" and ".webp" change the encoder; every other extension encodes as JPEG.
            // srcImg only supplies the MIME subtype in the data URL, e.g. "/a/b.jpg" gives
            // "image/jpeg".
            if (path.endsWith(".png")) {
                compressFormat = Bitmap.CompressFormat.PNG;
                srcImg = "png";
            } else {
                if (path.endsWith(".jpg")) {
                    srcImg = "jpeg";
                } else if (path.endsWith(".gif")) {
                    srcImg = "gif";
                } else if (path.endsWith(".bmp")) {
                    srcImg = "bmp";
                } else if (path.endsWith(".webp")) {
                    srcImg = "webp";
                    compressFormat = Bitmap.CompressFormat.WEBP;
                } else {
                    srcImg = "";
                }
            }
            // 如果图片被旋转了就将图片转回去
            int degree = PictureUtils.readPictureDegree(path);
            // When PictureUtils reports a nonzero rotation, the bitmap is replaced by the rotated
            // copy before encoding, so the returned data is upright.
            if (degree != 0) {
                originBitmap = PictureUtils.rotaingImageView(degree, originBitmap);
            }
            // Quality 80 applies to JPEG and WEBP; Android ignores the quality value for lossless
            // PNG.
            originBitmap.compress(compressFormat, 80, byteArrayOutputStream);

            // NO_WRAP keeps the Base64 text on one line, which a data URL needs.
            dataBody = Base64.encodeToString(byteArrayOutputStream.toByteArray() , Base64.NO_WRAP);
            String imgData = String.format("data:image/%s;base64,", srcImg) + dataBody;
            callback.invoke(imgData);
        } else {
            FLog.d(TAG, "getLocalImgData "+file.exists());
        }
    }

    @ReactMethod
    public void clearWebviewCookies(final Callback success) {
        CookieManager cookieManager = CookieManager.getInstance();
        // removeAllCookies is asynchronous; the JS callback fires only after WebView reports
        // completion and always gets true, whatever Boolean the removal returned.
        cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean aBoolean) {
                success.invoke(true);
            }
        });
    }

    @ReactMethod
    public void logout() {
        // Logging out here only stops push delivery; cookies are cleared separately through
        // clearWebviewCookies.
        PushTools.stopPush(getReactApplicationContext());
    }

    @ReactMethod
    public void cookiesValid(final String url, final Callback cookiesValid) {

        CookieManager cookieManager = CookieManager.getInstance();
        String cookiesString = cookieManager.getCookie(url);

        FLog.d(TAG, "cookiesString " + cookiesString);
        // The check is a plain substring test on the whole cookie header, so "user" anywhere in a
        // name or value counts as valid. A null or empty header gives false.
        if(TextUtils.isEmpty(cookiesString)){
            cookiesValid.invoke(false);
        }else if(cookiesString.contains("user")){
            cookiesValid.invoke(true);
        }else{
            cookiesValid.invoke(false);
        }
    }

    @ReactMethod
    public void setCookies(String url, ReadableArray cookies) {
        if (cookies != null) {
            CookieManager cookieManager = CookieManager.getInstance();
            ArrayList<Object> objectList = cookies.toArrayList();
            for (Object cookie : objectList) {
                // Each array element's toString() is stored as one Set-Cookie style string for the
                // given url.
                cookieManager.setCookie(url, cookie.toString());
            }
        }
    }

    @ReactMethod
    public void syncCookies() {
        // Flushes WebView cookies through the legacy CookieSyncManager so values set above are
        // persisted.
        CookieSyncManager.getInstance().sync();
    }

    /*
        [{"areaid","5634"}]
     */
    @ReactMethod
    public void getCookies(String url, Callback callback) {
        // Parses the WebView cookie header into a name-to-value map. For example "a=1; b=2"
        // becomes {a:"1", b:"2"}, and a null header yields an empty map.
        CookieManager cookieManager = CookieManager.getInstance();
        String cookieStr = cookieManager.getCookie(url);
        if (cookieStr == null) {
            cookieStr = "";
        }
        String[] cookies = cookieStr.split(";");
        WritableMap writableMap = new WritableNativeMap();
        for (String kv : cookies) {
            if (!TextUtils.isEmpty(kv)) {
                String[] splits = kv.split("=");
                // Pairs must split into exactly two non-empty parts, so "t=x=y" (three parts) and
                // "k=" are dropped. Keys and values are trimmed to remove the space after each
                // ';'.
                if (splits.length == 2
                        && !TextUtils.isEmpty(splits[0])
                        && !TextUtils.isEmpty(splits[1])) {
                    writableMap.putString(splits[0].trim(), splits[1].trim());
                }
            }
        }
        callback.invoke(writableMap);
    }

    @ReactMethod
    public void showMaidianWindow () {
        // Overlay windows need the draw-over-apps permission from Android M on. Below M, the
        // window is shown directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getReactApplicationContext())) {
                Activity activity = getCurrentActivity();
                if (activity == null) return;
                ((MainActivity)activity).registerActivityResultHandler(new int[]{100}, (act, requestCode, resultCode, data) -> {
                    if (requestCode == 100){
                        ((MainActivity)act).removeActivityResultHandler(100);
                        if (!Settings.canDrawOverlays(getReactApplicationContext())) {
                            Toast.makeText(act,"权限被拒绝",Toast.LENGTH_SHORT).show();
                        } else{
                            BuryPointMgr.getInstance().showBuryPointWindow(getReactApplicationContext());
                        }
                    }
                });
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                // The "package:" URI opens the overlay settings page for this app specifically.
                intent.setData(Uri.parse("package:" + getCurrentActivity().getPackageName()));
                getCurrentActivity().startActivityForResult(intent, 100);
            } else{
                // When the permission is already held, the window is shown through
                // GlobalHandler.post rather than directly.
                GlobalHandler.post(() -> BuryPointMgr.getInstance().showBuryPointWindow(getReactApplicationContext()));
            }
        } else {
            BuryPointMgr.getInstance().showBuryPointWindow(getReactApplicationContext());
        }
    }

    /**
     * Saves each URL into the system album after storage permission is granted. Downloads run from
     * the IO executor, and nothing is reported back to JS.
     */
    @ReactMethod
    public void downloadImagesToAlbum(ReadableArray urls) {
        Activity activity = getCurrentActivity();
        if (activity == null) return;
        Permission[] needPermission = new Permission[]{
                Permission.EXTERNAL_STORAGE
        };
        PermessionUtils.checkoutPermission(activity, (result) -> {
            if (result.isAllGranted(activity)) {
                AppExecutor.postIOThread(() -> {
                    Context con = getReactApplicationContext();
                    ArrayList<Object> objectArrayList = urls.toArrayList();
                    // Each file is named by Download.getDownloadFile(url) inside the album
                    // directory, and setIfExistDelete(true) lets a repeated download replace an
                    // existing file.
                    File filePath = CommonUtils.getSysAlbumDir(con);
                    for (Object url : objectArrayList) {
                        String sUrl = url.toString();
                        FLog.d(TAG, "url "+sUrl);
                        String fileName = Download.getDownloadFile(sUrl);
                        File destFile = new File(filePath, fileName);
                        Download down = new Download(con, sUrl, destFile.getPath());
                        down.setIfExistDelete(true);
                        down.setDownloadListener(new Download.SimpleDownloadListener(){
                            @Override
                            public void onSuccess(String path) {
                                FLog.d(TAG, "onSuccess "+path);
                                // The media-scanner broadcast makes the new file appear in gallery
                                // apps; without it the image may stay invisible until the next
                                // scan.
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                Uri uri = Uri.fromFile(new File(path));
                                intent.setData(uri);
                                con.sendBroadcast(intent);
                            }

                            @Override
                            public void onFailed(int errorCode, String errorMsg) {
                                FLog.d(TAG, "onFailed "+errorCode+" "+errorMsg);
                            }
                        });
                        down.start();
                    }
                });
            }
        }, needPermission, false);
    }

    /**
     * Crops an image taken from a URL, a local path or a Base64 string, checked in that order so
     * the first non-empty source wins. Results reach JS as a createMap result, or as a bare 21
     * when there is no activity or storage permission is denied.
     */
    @ReactMethod
    public void cropImage(String url, String localPath, String base64, int width, int height, boolean circle, Callback callback) {
        if (callback == null) return;
        Activity activity = getCurrentActivity();
        if (activity == null){
            callback.invoke(21);
            return;
        }
        Permission[] needPermission = new Permission[]{
                Permission.EXTERNAL_STORAGE
        };
        PermessionUtils.checkoutPermission(activity, (result) -> {
            if (result.isAllGranted(activity)) {
                if (!TextUtils.isEmpty(url)) {
                    // Both the URL and Base64 sources go through the same cropimg.jpg file in the
                    // app's Documents directory, so a second crop overwrites the first one's
                    // source.
                    File destFile = CommonUtils.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS, "cropimg.jpg");
                    if (destFile.exists()){
                        destFile.delete();
                    }
                    Download down = new Download(mainApplication, url, destFile.getAbsolutePath());
                    down.setIfExistDelete(true);
                    down.setDownloadListener(new Download.SimpleDownloadListener() {
                        @Override
                        public void onSuccess(String path) {
                            FLog.d(TAG, "onSuccess " + path);
                            startCropImage(path, width, height, circle, callback);
                        }

                        @Override
                        public void onFailed(int errorCode, String errorMsg) {
                            FLog.d(TAG, "onFailed " + errorCode + " " + errorMsg);
                            callback.invoke(createMap(false, "图片下载失败",null, null));
                        }
                    });
                    down.start();
                } else if (!TextUtils.isEmpty(localPath)) {
                    startCropImage(localPath, width, height, circle, callback);
                } else if (!TextUtils.isEmpty(base64)) {
                    String fileBody = "";
                    // Only the part after ";base64," is decoded, e.g. "data:image/png;base64,AAA"
                    // decodes "AAA". Without that marker fileBody stays empty.
                    int index = base64.indexOf(";base64,");
                    if (index != -1) {
                        fileBody = base64.substring(index += ";base64,".length());
                    }
                    byte[] bytes = Base64.decode(fileBody, Base64.NO_WRAP);
                    File destFile = CommonUtils.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS, "cropimg.jpg");
                    // If writing fails, the exception is only printed and cropping still starts on
                    // whatever the file then holds.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(destFile)) {
                        fileOutputStream.write(bytes);
                        fileOutputStream.flush();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    startCropImage(destFile.getPath(), width, height, circle, callback);
                } else {
                    callback.invoke(createMap(false, "图片数据不存在",null, null));
                }
            } else {
                callback.invoke(21);
            }
        }, needPermission, false);
    }

    /**
     * The cropped output always goes to cropdesimg.jpg. The result handler for code 102 is
     * registered before the crop activity starts, and it removes itself after one result.
     */
    private void startCropImage(String path, int width, int height, boolean circle, Callback callback) {
        File srcFile = new File(path);
        File destFile = CommonUtils.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS, "cropdesimg.jpg");
        MainActivity activity = (MainActivity)getCurrentActivity();
        activity.registerActivityResultHandler(102, (act, requestCode, resultCode, data) -> {
            if (requestCode == 102){
                if (resultCode == Activity.RESULT_OK){
                    // RESULT_OK hands the written file to compressImage. Any other code reports
                    // statusCode 1 with a cancel message.
                    compressImage(destFile, callback);
                } else {
                    callback.invoke(createMap(false, "用户取消",null, null));
                }
                activity.removeActivityResultHandler(102);
            }
        });
        Uri uri = Uri.fromFile(srcFile);
        // width and height are passed as the aspect ratio, not as pixel sizes. The flag picks
        // openType "image" when circle is true and "aaa" otherwise.
        jumpToCropActivity(getCurrentActivity(), uri, width, height, destFile.getPath(), circle?"image":"aaa");
    }

    private void compressImage(File file, Callback callback) {
        // Decoding and Base64 work run on the IO executor, so the callback is invoked from that
        // thread.
        AppExecutor.postIOThread(() -> {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            String dataBody;
            String imgData;
            ByteArrayOutputStream byteArrayOutputStream = CommonUtils.cropBitmap(bitmap, MAX_IMAGE_SIZE);
            dataBody = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
            // The prefix is always image/jpeg here, unlike getLocalImgData, which derives it from
            // the file extension.
            imgData = "data:image/jpeg;base64," + dataBody;
            callback.invoke(createMap(true, "成功",imgData, file.getPath()));
        });
    }

    //0 success 1 用户取消或失败 21 权限
    private WritableMap createMap(boolean ok, String msg, String data, String path) {
        // statusCode is 0 on success and 1 otherwise. imageData and imagePath are added only when
        // ok is true, so failure maps carry just the code and message.
        WritableMap map = new WritableNativeMap();
        int state = 1;
        if (ok) {
            state = 0;
        }
        map.putInt("statusCode", state);
        map.putString("statusMsg", msg);
        if (ok){
            map.putString("imageData", data);
            map.putString("imagePath", path);
        }
        return map;
    }

    @ReactMethod
    public void startClipboardListener() {
        // Emits the current clip once right away, then again after each return to the foreground.
        sendClipDataItem();
        FrontBackController.getInstance(mainApplication).register(onAppStatusListener);
    }

    /**
     * onFront waits 500 ms before reading the clipboard, which gives the app time to come fully to
     * the foreground first.
     */
    FrontBackController.OnAppStatusListener onAppStatusListener = new FrontBackController.OnAppStatusListener() {
        @Override
        public void onFront() {
            FLog.d(TAG, "onFront: 前台");
            //延迟500发送
            GlobalHandler.postDelay(() -> sendClipDataItem(), 500);
        }

        @Override
        public void onBack() {
            FLog.d(TAG, "onFront: 后台");
        }
    };

    /**
     * Rewrites the current clip with the same text but a label built from the current time in
     * milliseconds, and saves that label. sendClipDataItem then recognises the clip and does not
     * emit it again.
     */
    @ReactMethod
    public void recordClipDataItem() {
        ClipboardManager clipboardManager = (ClipboardManager)getReactApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) return;
        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData == null) return;
        String text = clipData.getItemAt(0).getText().toString();
        String lable = System.currentTimeMillis() + "";
        FLog.d(TAG, "setlable "+lable);
        FinancialSetting.recordClipDataItem(getReactApplicationContext(), lable);

        clipboardManager.setPrimaryClip(ClipData.newPlainText(lable, text));
    }

    private void sendClipDataItem() {
        // Exceptions are swallowed, so a clip whose first item has no text fails quietly;
        // getText() returns null for non-text items and toString() would throw.
        ClipboardManager clipboard = (ClipboardManager)getReactApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        try {
            ClipData primaryClip = clipboard.getPrimaryClip();
            if (primaryClip == null) return;
            String lable = "-";
            // A clip without a label is compared as "-". Only a label equal to the stored one
            // suppresses the event.
            if (primaryClip.getDescription().getLabel() != null) {
                lable = primaryClip.getDescription().getLabel().toString();
            }
            if (lable.equals(FinancialSetting.getClipDataItem(getReactApplicationContext()))) return;

            ClipData.Item item = primaryClip.getItemAt(0);
            // Only the first item's text is sent, as a plain string payload.
            String clipData = item.getText().toString();
            sendEvent(getReactApplicationContext(), MSG_PASTEBOARDURL, clipData);
        } catch (Exception e) {
        }
    }

    private void sendEvent(ReactContext reactContext, String eventName, String params) {
        // Events go out through RCTDeviceEventEmitter, so JS listens with DeviceEventEmitter under
        // the same event name.
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        } else {
            FLog.d(TAG, "reactContext=null");
        }
    }

    /**
     * @param srcUri   需要裁剪的图片
     * @param aspectX  裁剪比例 X
     * @param aspectY  裁剪比例 Y
     * @param destPath 裁剪之后图片保存路径
     */
    private void jumpToCropActivity(Activity context, Uri srcUri, int aspectX, int aspectY, String destPath, String openType) {
        // Starts ImageCropActivity for request code 102 and returns without starting anything if
        // the activity or URI is missing.
        if (context == null || srcUri == null) {
            return;
        }
        // The source is converted to a file path, and the crop rectangle comes from getCropAreaStr
        // using the screen size.
        Intent intent = ImageCropActivity.createIntent(context
                , getFilePathByUri(context, srcUri)
                , destPath
                , getCropAreaStr(aspectX, aspectY)
                , false
                , openType);
        context.startActivityForResult(intent, 102);
    }

    /**
     * Resolves a Uri to a filesystem path. "content" URIs are looked up in the MediaStore DATA
     * column, "file" URIs use their path, and any other scheme returns null.
     */
    public static String getFilePathByUri(Context context, Uri uri) {
        String path = null;
        String scheme = uri.getScheme();
        FLog.d(TAG, "scheme "+scheme);
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String[] proj = {MediaStore.Images.Media.DATA};
            // managedQuery requires the context to be an Activity, and the cast throws otherwise.
            // Only the first row is read.
            Cursor cursor = ((Activity) context).managedQuery(uri, proj, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            }
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            path = uri.getPath();
        }

        FLog.d(TAG, "path "+path);
        return path;
    }

    /**
     * Builds a centered crop rectangle as "left, top, right, bottom" with a width-to-height ratio
     * of x:y, at most three quarters of the screen width. For example, on 1080x1920 with 1:1 the
     * width is 810, so the result is "135, 555, 945, 1365".
     */
    private String getCropAreaStr(int x, int y) {
        DisplayMetrics dm = getReactApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        int cropWidth;
        int cropHeight;
        if (x >= y) {
            cropWidth = screenWidth * 3 / 4;
            cropHeight = y * cropWidth / x;
        } else {
            cropHeight = screenHeight * 3 / 4;
            cropWidth = x * cropHeight / y;
            if (cropWidth > screenWidth * 3 / 4) {
                cropWidth = screenWidth * 3 / 4;
                cropHeight = y * cropWidth / x;
            }
        }

        int cropX = (screenWidth - cropWidth) / 2;
        int cropY = (screenHeight - cropHeight) / 2;

        StringBuilder builder = new StringBuilder();
        builder.append(cropX).append(", ").append(cropY).append(", ")
                .append((cropWidth + cropX)).append(", ").append((cropHeight + cropY));

        return builder.toString();
    }

    @ReactMethod
    public void requestPermission(ReadableArray options, Callback callback) {
        // If no activity is attached yet, the request is retried once after 500 ms; if there is
        // still none, the callback runs with no arguments.
        if (getCurrentActivity() == null) {
            new Handler().postDelayed(() -> {
                if (getCurrentActivity() != null) {
                    requestPermissions(options, callback);
                } else if (callback != null) {
                    callback.invoke();
                }
            }, 500);
        } else {
            requestPermissions(options, callback);
        }
    }
    private void requestPermissions(ReadableArray options, Callback callback) {
        Activity activity = getCurrentActivity();
        // Names from JS are mapped to Permission values through PermissionMgr.permissionMap. The
        // callback always runs with no arguments, whether or not permission is granted, so JS must
        // check status itself.
        Permission[] needPermission = new Permission[options.size()];
        ArrayList<Object> permissions = options.toArrayList();
        for (int i = 0; i < options.size(); i++) {
            Permission permission = PermissionMgr.permissionMap.get(permissions.get(i));
            if (permission != null) needPermission[i] = permission;
        }

        PermessionUtils.checkoutPermission(activity, (result) -> {
            if (callback != null){
                callback.invoke();
            }
        }, needPermission, false);
    }

    @ReactMethod
    public void hideSplash(){
        // Does nothing when no activity is attached.
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            SplashDialog.hideSplash(currentActivity);
        }
    }
}
