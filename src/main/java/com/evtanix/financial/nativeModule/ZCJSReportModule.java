/*
 * Stores report files that JavaScript sends in chunks, and lets it query, share and delete them.
 * Paths are built under a per-user root keyed by the saved userId, or "unknown" if none is saved,
 * with one subdirectory per type. Canonical-path checks reject a type or file name that resolves
 * outside the root. transferReportData appends chunks to fileName.tmp and turns it into the real
 * file on the last chunk. Most callbacks send 0 for success and 1 for failure.
 */
package com.evtanix.financial.nativeModule;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.evtanix.financial.utils.CommonUtils;
import com.evtanix.financial.utils.FinancialSetting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ZCJSReportModule extends ReactContextBaseJavaModule {

    public static final String TAG = ZCJSReportModule.class.getSimpleName();
    public static final String FILE_START_END = "01";
    public static final String FILE_START = "0";
    public static final String FILE_END = "1";

    public ZCJSReportModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * The JavaScript module name is the simple class name, ZCJSReportModule.
     */
    @Override
    public
    String getName() {
        return TAG;
    }

    public static File getReporRootDir(Context context) {
        File reportDir = CommonUtils.getShareFile(context, FinancialSetting.getStringValue(context, "userId", "unknown"));
        if (!reportDir.exists()) {
            reportDir.mkdirs();
        }
        return reportDir;
    }

    public static File getReporDir(Context context, String type) {
        File reportDir = getReporRootDir(context);

        File file = new File(reportDir, type);
        // The check runs before mkdirs, so no directory is created outside the root. An empty type
        // or one like a/.. resolves to the root itself and passes, because equality is allowed;
        // ../x is rejected.
        if (!isSameOrInside(reportDir, file)) {
            throw new IllegalArgumentException("Invalid report type: " + type);
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getReporFile(Context context, String type, String fileName) {
        File parent = getReporDir(context, type);
        File file = new File(parent, fileName);
        // The name is checked against the type directory the same way, but the file itself is not
        // created.
        if (!isSameOrInside(parent, file)) {
            throw new IllegalArgumentException("Invalid report file name: " + fileName);
        }
        return file;
    }

    private static boolean isSameOrInside(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(dirPath)
                    || filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @ReactMethod
    public void transferReportData(String data, String fileName, String type, String flag, boolean isBase64, String relativePath, final Callback callback) {
        ReactApplicationContext context = getReactApplicationContext();
        File cacheFile;
        File realFile;
        try {
            cacheFile = getReporFile(context, type, fileName + ".tmp");//缓存文件
            realFile = getReporFile(context, type, fileName);//真实文件
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            //接收失败 code 为1
            callback.invoke(1);
            return;
        }
        //以包含标识说明是首帧,做初始化操作,删除临时缓存文件和真实文件
        if (flag.contains(FILE_START)) {
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            if (realFile.exists()) {
                realFile.delete();
            }
            if (isBase64) {
                // The prefix up to and including "base64," (7 characters) is cut off on the first
                // chunk only; for example, data:application/pdf;base64,JVBE becomes JVBE.
                int base64Index = data.indexOf("base64,");
                if (base64Index != -1) {
                    data = data.substring(base64Index + 7);
                }
            }
        }
        FileOutputStream fos = null;
        try {
            //以追加方式写入缓存文件
            fos = new FileOutputStream(cacheFile, true);
            // Chunks are appended in call order, so they must arrive sequentially.
            fos.write(data.getBytes());
            fos.flush();
            fos.close();

            //包含文件末尾标识说明是尾帧,开始执行转换或者文件保存操作
            if (flag.contains(FILE_END)) {
                //将缓存文件转成结果文件
                if (isBase64) {
                    //Base64 转成二进制文件
                    CommonUtils.base64FileToBinaryFile(cacheFile, realFile, true);
                } else {
                    cacheFile.renameTo(realFile);
                }
            }
            //接收成功 code 为0
            callback.invoke(0);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            //接收失败 code 为1
            callback.invoke(1);
        } catch (IOException e) {
            e.printStackTrace();
            //接收失败 code 为1
            callback.invoke(1);
        } finally {
            // This closes the stream when the write throws before the explicit close.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @ReactMethod
    public void shareReportFile(String fileName, String type, String relativePath) {
        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND);//设置分享行为
        File file;
        try {
            file = getReporFile(getReactApplicationContext(), type, fileName);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }
        // The file is shared through the app's FileProvider URI, and read access is granted to one
        // fixed package. The chooser opens only while an activity is current.
        Uri uri = getFileUri(getReactApplicationContext(), file);
        share_intent.putExtra(Intent.EXTRA_STREAM, uri);
        share_intent.setType("*/*");//分享文件
        share_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chooserIntent = Intent.createChooser(share_intent, "分享到微信"); //自定义选择框的标题

        if (getCurrentActivity() != null) {
            getCurrentActivity().startActivity(chooserIntent);
        }

    }

    private static Uri getFileUri(Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context, "com.evtanix.financial.fileProvider", file);
        context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri;
    }

    @ReactMethod
    public void reportFileLength(String fileName, String type, String relativePath, final Callback callback) {
        File realFile;
        try {
            realFile = getReporFile(getReactApplicationContext(), type, fileName);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            callback.invoke(0);
            return;
        }
        // The size is sent as a string, while a missing file or rejected name sends the number 0.
        if (realFile.exists()) {
            callback.invoke(String.valueOf(realFile.length()));
        } else {
            callback.invoke(0);
        }
    }

    @ReactMethod
    public void reportFileExist(String fileName, String type, String relativePath, final Callback callback) {
        File realFile;
        try {
            realFile = getReporFile(getReactApplicationContext(), type, fileName);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.invoke(1);
            }
            return;
        }

        if (callback != null) {
            // 0 means the file exists; 1 means it is absent or its name was rejected.
            callback.invoke(realFile.exists() ? 0 : 1);
        }
    }

    /**
     * 删除报告目录
     */
    @ReactMethod
    public void deleteReportDir(String type, String relativePath, final Callback callback) {
        File reportDir;
        try {
            // getReporDir creates the directory if it is absent, just before it is deleted. An
            // empty type resolves to the root, so the whole per-user store would be removed.
            reportDir = getReporDir(getReactApplicationContext(), type);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            if (callback != null) callback.invoke(1);
            return;
        }
        CommonUtils.deleteFile(reportDir);
        if (callback != null) callback.invoke(0);
    }

    @ReactMethod
    public void deleteAllReport(String type, final Callback callback) {
        // The whole per-user root is deleted, whatever type is given; getReporRootDir recreates it
        // on next use.
        File reportDir = getReporRootDir(getReactApplicationContext());
        CommonUtils.deleteFile(reportDir);
        if (callback != null) callback.invoke(0);
    }
}
