/*
 * Lets a React Native app's JavaScript download PDFs into the app's Documents folder, stop a
 * running download, open a downloaded PDF in a viewer, read one back as Base64, and start an APK
 * download. Each PDF is stored under its URL's hashCode plus .pdf, so downloadPdf, openPdf and
 * getBase64FromPdf find the same file from the same URL. Results go back to the JS callback as
 * numeric codes. File and network work runs on new threads once storage permission is granted.
 * Running downloads sit in a static map keyed by URL, where stopDownloadPdf sets a cancel flag
 * that the download loop polls.
 */
package com.evtanix.financial.nativeModule;

import Decoder.BASE64Encoder;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evtanix.financial.activity.PdfViewerActivity;
import com.evtanix.financial.permission.PermessionUtils;
import com.evtanix.financial.permission.Permission;
import com.evtanix.financial.utils.AppUpgradeService;
import com.evtanix.financial.utils.CommonUtils;
import com.evtanix.financial.utils.FLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FileManagerModule extends ReactContextBaseJavaModule {

    private static final String TAG = "FileManagerModule";

    FileManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * JavaScript reaches this module under the name returned here.
     */
    @Override
    public String getName() {
        return TAG;
    }

    /**
     * filePath is used as a URL: its hashCode names the cached file, and GetFileSizeRunnable opens
     * it when no cached file exists. The callback gets 15 on bad input, denied permission or a
     * read error, 16 with the remote size, or 17 with the Base64 text.
     */
    @ReactMethod
    public void getBase64FromPdf(String filePath, Callback callback) {
        Activity activity = getCurrentActivity();

        if (TextUtils.isEmpty(filePath) || activity == null) {
            callback.invoke(15);
            return;
        }

        Permission[] permissions = new Permission[]{Permission.EXTERNAL_STORAGE};

        PermessionUtils.checkoutPermission(activity, mgr -> {
            if (mgr.isAllGranted(activity)) {
                // URLs with equal hashCodes share one file, and a negative hashCode gives a name
                // such as -123.pdf.
                File file = CommonUtils.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS, filePath.hashCode() + PDF_TYPE);

                if (!file.exists()) {
                    new Thread(new GetFileSizeRunnable(filePath, callback)).start();
                } else {
                    new Thread(new EncodePDFFileRunnable(file, callback)).start();
                }
            } else {
                callback.invoke(15);
            }
        }, permissions, false);
    }

    @ReactMethod
    public void downloadAndInstallApk(String url, Callback callback) {
        Activity activity = getCurrentActivity();
        AppUpgradeService.startDownload(activity, url, false);
    }

    /**
     * Any missing activity, denied permission or absent file gives 21.
     */
    @ReactMethod
    public void openPdf(String filePath, Callback callback) {
        Activity activity = getCurrentActivity();

        if (activity == null) {
            callback.invoke(21);
            return;
        }

        Permission[] permissions = new Permission[]{Permission.EXTERNAL_STORAGE};

        PermessionUtils.checkoutPermission(activity, mgr -> {
            if (mgr.isAllGranted(activity)) {
                File f = CommonUtils.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS, filePath.hashCode() + PDF_TYPE);

                if (!f.exists()) {
                    callback.invoke(21);
                } else {
                    callback.invoke(22);
                    PdfViewerActivity.start(getCurrentActivity(), f.getPath(), "", false);
                }
            } else {
                callback.invoke(21);
            }
        }, permissions, false);
    }

    /**
     * This only flags the runnable. Its thread sees isCanceled at its next check and stops without
     * calling its own callback, which leaves the .tmp file behind.
     */
    @ReactMethod
    public void stopDownloadPdf(String fileUrl, Callback callback) {
        // Using remove rather than get means a second stop for the same URL, or a stop after the
        // download ends, answers 24.
        DownloadPDFRunnable r = mDownloadingMap.remove(fileUrl);
        if (r != null) {
            r.isCanceled = true;
            callback.invoke(23);
        } else {
            callback.invoke(24);
        }
    }

    /**
     * The callback gets 18 for bad input, denied permission or a folder that can't be made, 19 for
     * a network or write error, and 20 on success; a stopped download gets no call. A second call
     * for the same URL replaces the map entry, so only the newer runnable can be stopped.
     */
    @ReactMethod
    public void downloadPdf(String fileUrl, Callback callback) {
        Activity activity = getCurrentActivity();

        if (TextUtils.isEmpty(fileUrl) || activity == null) {
            callback.invoke(18);
            return;
        }

        Permission[] permissions = new Permission[]{Permission.EXTERNAL_STORAGE};

        PermessionUtils.checkoutPermission(activity, mgr -> {
            if (mgr.isAllGranted(activity)) {
                String fileName = fileUrl.hashCode() + PDF_TYPE;
                File f = CommonUtils.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS, fileName);

                DownloadPDFRunnable r = new DownloadPDFRunnable(fileUrl, getReactApplicationContext(), f.getPath(), callback);
                // listed before it runs, so that its end removes it
                mDownloadingMap.put(fileUrl, r);
                new Thread(r).start();
            } else {
                callback.invoke(18);
            }
        }, permissions, false);
    }

    /**
     * Downloads are written to the name plus .tmp and renamed once complete, so the exists()
     * checks in openPdf and getBase64FromPdf never see a partial PDF.
     */
    private static final String TMP = ".tmp";
    private static final String PDF_TYPE = ".pdf";

    // fileUrl -> running download; the bridge thread and the download threads change it
    static Map<String, DownloadPDFRunnable> mDownloadingMap = Collections.synchronizedMap(new HashMap<>());


    // 拿到文件大小后再传递给前端用作展示
    class GetFileSizeRunnable implements Runnable {
        private String mUrl;
        private Callback mCallback;

        GetFileSizeRunnable(String url, Callback callback) {
            mUrl = url;
            mCallback = callback;
        }

        /**
         * getResponseCode sends the request. getContentLength gives -1 when the server names no
         * length, so 16 may carry -1. Any IOException, including a malformed URL, reports 0.
         */
        @Override
        public void run() {
            HttpURLConnection conn;
            try {
                conn = (HttpURLConnection) new URL(mUrl).openConnection();
                conn.setConnectTimeout(10000);
                // a missing file's error page is not the file's size
                int conLen = conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn.getContentLength() : 0;
                conn.disconnect();

                mCallback.invoke(16, null, conLen);
            } catch (IOException e) {
                e.printStackTrace();
                mCallback.invoke(16, null, 0);
            }
        }
    }

    /**
     * The whole file is read into memory and encoded at once, so a 3 MB PDF also needs roughly 4
     * MB of Base64 text.
     */
    class EncodePDFFileRunnable implements Runnable {
        private File mFile;
        private Callback mCallback;

        EncodePDFFileRunnable(File f, Callback callback) {
            mFile = f;
            mCallback = callback;
        }

        @Override
        public void run() {
            FileInputStream fis = null;
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            ByteArrayOutputStream baos = null;

            try {
                BASE64Encoder encoder = new BASE64Encoder();

                fis = new FileInputStream(mFile);
                bis = new BufferedInputStream(fis);
                baos = new ByteArrayOutputStream();
                bos = new BufferedOutputStream(baos);

                byte[] buff = new byte[1024];
                int len = bis.read(buff);
                while (len != -1) {
                    bos.write(buff, 0, len);
                    len = bis.read(buff);
                }
                // Without this flush, the bytes still buffered in bos would be missing from
                // toByteArray, and the result would be a truncated file.
                bos.flush();

                byte[] bytes = baos.toByteArray();
                // trim strips whitespace only at the two ends, so any line breaks inside the
                // encoded text remain.
                String base64String = encoder.encodeBuffer(bytes).trim();

                mCallback.invoke(17, base64String);
            } catch (IOException e) {
                e.printStackTrace();
                mCallback.invoke(15);
            } finally {
                CommonUtils.closeIOStream(fis, bis, bos, baos);
            }
        }
    }

    class DownloadPDFRunnable implements Runnable {
        /**
         * This flag is volatile because stopDownloadPdf sets it on the bridge thread while run and
         * downloadFile read it on the download thread.
         */
        private volatile boolean isCanceled;
        private String mUrl;
        private Callback mCallback;
        private DeviceEventManagerModule.RCTDeviceEventEmitter mModule;
        private String mFilePath;

        DownloadPDFRunnable(String url, ReactApplicationContext c, String path, Callback callback) {
            mUrl = url;
            mFilePath = path;
            mCallback = callback;
            mModule = c.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;

            File tmpFile = new File(mFilePath + TMP);
            if (tmpFile.exists()) {
                tmpFile.delete();
            }

            // This return comes before the try, so the finally block doesn't run and this URL's
            // map entry stays.
            if (tmpFile.getParentFile() != null && !tmpFile.getParentFile().exists()) {
                if (!tmpFile.getParentFile().mkdirs()) {
                    mCallback.invoke(18);
                    return;
                }
            }

            try {
                conn = (HttpURLConnection) new URL(mUrl).openConnection();
                conn.setConnectTimeout(10000);
                is = conn.getInputStream();
                fos = new FileOutputStream(tmpFile);

                // A stop that arrives while the connection opens ends the run here with no
                // callback. The finally still closes the streams and drops the map entry, and the
                // empty .tmp file remains.
                if (isCanceled) {
                    return;
                }

                int conLen = conn.getContentLength();
                FLog.d(TAG, "conLen " + conLen);
                // available() counts only the bytes readable without blocking, so it may be 0,
                // which downloadFile then replaces.
                if (conLen < 0) {
                    conLen = is.available();
                    FLog.d(TAG, "avaLen " + conLen);
                }
                downloadFile(conLen, is, fos);
            } catch (IOException e) {
                e.printStackTrace();

                if (!isCanceled) mCallback.invoke(19);
            } finally {
                CommonUtils.closeIOStream(is, fos);
                // This removes the URL's entry even when a newer download for the same URL has
                // replaced this runnable in the map.
                mDownloadingMap.remove(mUrl);
            }
        }

        /**
         * The stream is copied in 4 KiB chunks. Progress goes out as the text received/total. A
         * total of zero or less becomes 10485760, so with no length a 3 MB file reports
         * 3145728/10485760, and callback 20 gets 3145728 and 10485760.
         */
        private void downloadFile(int totalLen, InputStream is, FileOutputStream fos) throws IOException {
            if (totalLen <= 0) totalLen = 1024 * 1024 * 10;
            String formatLen = "/" + totalLen;

            byte[] buff = new byte[4 * 1024];
            int receiveLen = is.read(buff), accumulateLen = 0;
            long timeStamp = System.currentTimeMillis();

            while (receiveLen > 0) {
                if (isCanceled) break;

                accumulateLen += receiveLen;
                fos.write(buff, 0, receiveLen);
                // The next read comes before the progress check, so each emitted count is the
                // number of bytes already written.
                receiveLen = is.read(buff);

                // 100毫秒回调一次进度
                long now = System.currentTimeMillis();
                // timeStamp is set before the loop, so the first event comes at least 100 ms in,
                // and a quick download may see only the final event.
                if (now - timeStamp >= 100) {
                    mModule.emit("updateProgress", accumulateLen + formatLen);
                    timeStamp = now;
                }
            }

            if (!isCanceled) {
                File oldFile = new File(mFilePath + TMP);
                File newFile = new File(mFilePath);

                oldFile.renameTo(newFile);

                mModule.emit("updateProgress", accumulateLen + formatLen);
                mCallback.invoke(20, accumulateLen, totalLen);
            }
        }
    }
}
