package com.evtanix.financial.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL to a file. start() runs on the calling thread and returns when the file is
 * written (or the download failed or was cancelled), so callers run it on a worker thread. The
 * body goes to destPath + ".tmp" first and is renamed at the end, so destPath never holds half a
 * file.
 */
public class Download {
    private static final String TAG = "Download";

    public interface DownloadListener {
        void onSuccess(String path);

        /**
         * @param progress 0..100, only when the server sends a Content-Length
         */
        void onProgress(int progress);

        /**
         * @param errorCode the HTTP status, or -1 when the request or the file failed
         */
        void onFailed(int errorCode, String errorMsg);

        void onCancel();
    }

    public static class SimpleDownloadListener implements DownloadListener {
        @Override
        public void onSuccess(String path) {
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onFailed(int errorCode, String errorMsg) {
        }

        @Override
        public void onCancel() {
        }
    }

    private final String mUrl;
    private final String mDestPath;
    private boolean mIfExistDelete;
    private DownloadListener mListener;
    private volatile boolean mCanceled;

    public Download(Context context, String url, String destPath) {
        mUrl = url;
        mDestPath = destPath;
    }

    /**
     * true downloads again over an existing file; false (the default) reports the existing file.
     */
    public void setIfExistDelete(boolean ifExistDelete) {
        mIfExistDelete = ifExistDelete;
    }

    public void setDownloadListener(DownloadListener listener) {
        mListener = listener;
    }

    public void doCancel() {
        mCanceled = true;
    }

    public void start() {
        File destFile = new File(mDestPath);
        if (destFile.exists()) {
            if (!mIfExistDelete) {
                onSuccess(mDestPath);
                return;
            }
            destFile.delete();
        }
        File parent = destFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        File tmpFile = new File(mDestPath + ".tmp");
        HttpURLConnection connection = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                onFailed(code, connection.getResponseMessage());
                return;
            }
            long total = connection.getContentLength();
            is = connection.getInputStream();
            fos = new FileOutputStream(tmpFile);
            byte[] buf = new byte[8192];
            long done = 0;
            int lastProgress = -1;
            int len;
            while ((len = is.read(buf)) != -1) {
                if (mCanceled) {
                    break;
                }
                fos.write(buf, 0, len);
                done += len;
                if (total > 0) {
                    int progress = (int) (done * 100 / total);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        if (mListener != null) {
                            mListener.onProgress(progress);
                        }
                    }
                }
            }
            fos.close();
            if (mCanceled) {
                tmpFile.delete();
                if (mListener != null) {
                    mListener.onCancel();
                }
                return;
            }
            if (!tmpFile.renameTo(destFile)) {
                tmpFile.delete();
                onFailed(-1, "rename failed: " + mDestPath);
                return;
            }
            onSuccess(mDestPath);
        } catch (IOException e) {
            FLog.d(TAG, "download " + mUrl + " failed: " + e);
            tmpFile.delete();
            onFailed(-1, String.valueOf(e.getMessage()));
        } finally {
            CommonUtils.closeIOStream(is, fos);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void onSuccess(String path) {
        if (mListener != null) {
            mListener.onSuccess(path);
        }
    }

    private void onFailed(int code, String msg) {
        if (mListener != null) {
            mListener.onFailed(code, msg);
        }
    }

    /**
     * The file name of a URL: its last path segment without query or fragment, for example
     * "http://host/a/b.pdf?x=1" gives "b.pdf". A URL with no path segment gives its hash code.
     */
    public static String getDownloadFile(String url) {
        String name = TextUtils.isEmpty(url) ? null : Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            return String.valueOf(String.valueOf(url).hashCode());
        }
        return name;
    }
}
