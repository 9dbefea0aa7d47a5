/*
 * Uploads one monitor file on a worker thread and deletes it once the post succeeds. run reads the
 * file into one string with readFile, picks the leak or monitor endpoint by the file name, posts
 * through HttpUtil and then calls deleteFile. For files under an "exception/" path it reports back
 * to SubmitHistoryInfo's shared static counters. It adds one to the send count for each successful
 * post and one to the finished count for each run, which is how the daily exception quota is
 * tallied.
 */
package com.evtanix.performancemonitor;

import android.text.TextUtils;

import com.evtanix.performancemonitor.utils.HttpUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 线程类，异步发送内容并删除文件
 */
public class SendRunnable implements Runnable {
    /**
     * Also decides routing: a path ending in "all_leak.log" goes to the leak endpoint, and one
     * containing "exception/" is counted against the daily quota.
     */
    private String filePath;

    /**
     * 构造方法，传入需要发送的文件路径
     * @param filePath
     */
    public SendRunnable(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void run() {
        boolean isException = false;
        if (!TextUtils.isEmpty(filePath) && filePath.contains("exception/")) {
            isException = true;
        }
        // A missing or empty file returns here, so nothing is sent and the file is kept; it still
        // counts as finished, so the round's quota is saved.
        String content = readFile(filePath);
        if (TextUtils.isEmpty(content)) {
            if (isException) {
                increaseFinishThreadCount();
            }
            return;
        }
        // Leak files are posted to their own endpoint with a "data=" prefix; every other file is
        // posted as read, with its lines already joined by "&".
        String url = null;
        //判断是否是内存泄露文件
        if (filePath.endsWith("all_leak.log")) {
            url = "http://monitor.example/interface/LeakInfoReceive.php";
            content = "data=" + content;
        } else {
            url = "http://monitor.example/interface/MonitorInfoReceive.php";
        }

        if (HttpUtil.postInfo(content, url)) {
            PMLog.i("NETWORK", "Monitor Info Send Successful");
            if (deleteFile(filePath)) {
                PMLog.i("NETWORK", "Monitor Info File Delete Successful");
            } else {
                PMLog.e("NETWORK", "Monitor Info File Delete Failed");
            }
            if (isException) {
                increaseSendCount();
            }
        } else {
            PMLog.e("NETWORK", "Monitor Info Send Failed");
        }
        // The finished count rises whether or not the post succeeded, so the round can still close
        // when posts fail; only successful posts were added to the send count that later gets
        // stored.
        if (isException) {
            increaseFinishThreadCount();
        }
    }

    private void increaseSendCount() {
        SubmitHistoryInfo.sendCountIncrement();
    }

    private void increaseFinishThreadCount() {
        SubmitHistoryInfo.finishedThreadCountIncrement();
    }

    /***
     * 删除文件
     * @param path
     * @return 是否删除成功
     */
    public boolean deleteFile(String path) {
        // Returns false both for a missing file and for a failed delete, so the log line after a
        // send cannot tell the two apart.
        File file = new File(path);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * 描述：读取文件.
     *
     * @param filePath 文件路径
     * @return the string
     */
    public String readFile(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            // A missing file gives null, while an existing empty file gives an empty string; run
            // treats both as nothing to send.
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Each line is followed by the separator, so lines "a" and "b" become "a&b&", or
        // "a^^^b^^^" for a leak file; whenever the file has a line, the result ends with a
        // separator.
        String split = "&";
        //判断是否是内存泄露文件
        if (filePath.endsWith("all_leak.log")) {
            split = "^^^";
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                sb.append(tempString);
                sb.append(split);
            }
            reader.close();
        } catch (Throwable e) {
            PMLog.e("NETWORK", "Read Monito Info File Error: ", e);
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    PMLog.e("NETWORK", "Close Reader IOException: ", e);
                }
            }
        }
        return sb.toString();
    }

}
