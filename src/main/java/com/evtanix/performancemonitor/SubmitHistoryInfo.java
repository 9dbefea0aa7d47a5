/*
 * Queues the files of a monitor directory for upload through InfoSender, and for directories under
 * "exception/" caps uploads at ten per day. The daily count lives in SharedPreferences as a date
 * and a count. Each round reads that count, limits how many files are queued, and resets the
 * static counters that SendRunnable then raises. When the finished count reaches the number of
 * files started, the stored count becomes the old count plus the round's successful sends. All of
 * this state is static, so one round's totals are shared by every SendRunnable of that round.
 */
package com.evtanix.performancemonitor;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 监控记录错误堆栈信息提交类
 */
public class SubmitHistoryInfo {

    /**
     * Number of files queued in the current exception round; finishedThreadCountIncrement stores
     * the quota only when the finished count equals this exactly.
     */
    private static int startThreadCount;// 用于监控的线程数
    /**
     * Count read from preferences at the start of the round; the total that gets stored is this
     * plus sendCount.
     */
    private static int historySentException;// 历史已发送的异常数
    private static AtomicInteger sendCount = new AtomicInteger();// 本次异常成功发送的异常数
    private static AtomicInteger finishedThreadCount = new AtomicInteger();// 已完成线程数
    /**
     * Formatted as yyyyMMdd by initDate and compared with the stored date, so it must be set
     * before any preference read or write.
     */
    private static String todayDate = "";// 今天日期

    /**
     * 提交历史的堆栈信息
     *
     * @param context 上下文
     */
    public static void submitStackTraces(Context context, String path) {
        PMLog.i("SUBMITHOSTORYINFO", "Send History");
        if (! PerformanceUtil.checkoutIfMainApplication())
            return;
        // 定义异常的文件夹
        final String[] stackTraces = searchForStackTraces(path);
        // This check covers both a missing directory, which gives null, and a directory with no
        // entries.
        if (stackTraces == null || stackTraces.length == 0)
            return;

        //判断是否为异常信息的目录
        int canSend = - 1;
        // Other directories skip the quota entirely: canSend stays -1, nothing is nulled and every
        // listed name is queued.
        if (path.contains("exception/")) {
            // 获取日期和可发送异常数
            initDate();
            canSend = getCanSendCount(path);
            // Once ten or more have been sent today, for example a stored count of 10 giving
            // canSend 0, the directory's files are deleted without being sent.
            if (canSend <= 0) {
                deleteAllFiles(path);
                return;
            }
            // Example: a stored count of 7 and five files gives canSend 3, so three files start,
            // and entries 3 and 4 are nulled and left on disk for a later round.
            startThreadCount = stackTraces.length > canSend ? canSend : stackTraces.length;
            // Counts are per round: start() runs again in the same process (recordErrorMessage).
            sendCount.set(0);
            finishedThreadCount.set(0);
            for (int i = canSend; i < stackTraces.length; i++) {
                stackTraces[i] = null;
            }
        }
        for (int i = 0; i < stackTraces.length; i++) {
            if (stackTraces[i] != null) {
                // Names are joined to path with no separator added, so path must end in "/".
                InfoSender.addList(path + stackTraces[i]);
            }
        }
        InfoSender.postAndDeleteInfoList();
    }

    private static void initDate() {
        todayDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /**
     * Loads today's stored count into historySentException as a side effect and returns what
     * remains of the ten; the result is negative if the stored count is above ten.
     */
    private static int getCanSendCount(String path) {
        int canSend = 0;
        if (path.contains("exception/")) {
            historySentException = getSPSentCount();
            // 每日最多发送10个异常
            canSend = 10 - historySentException;
        }
        return canSend;

    }

    /**
     * Removes only plain files directly inside path; subdirectories and their contents are kept.
     */
    private static void deleteAllFiles(String path) {
        File dir_file = new File(path);
        if (!dir_file.exists() || !dir_file.isDirectory())
            return;
        // 读出所有文件
        String[] files = dir_file.list();
        if (files == null || files.length == 0)
            return;
        for (int i = 0; i < files.length; i++) {
            File temp = new File(path + files[i]);
            if (temp.exists() && temp.isFile()) {
                temp.delete();
            }
        }
    }

    /**
     * 搜索所有异常文件夹中所有的堆栈信息
     *
     * @param path 指定路径
     * @return 返回所有文件的名字列表
     */
    private static String[] searchForStackTraces(String path) {
        File dir_file = new File(path);
        if (!dir_file.exists())
            return null;
        // 读出所有文件
        String[] files = dir_file.list();
        return files;
    }

    /**
     * 获取当日已发送异常数
     *
     * @return
     */
    private static int getSPSentCount() {
        int result = 0;
        Context mContext = PerformanceMonitor.getMContext();
        if (mContext != null) {
            final SharedPreferences preferences = mContext.getSharedPreferences(
                    "exception_upload", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences.edit();
            String keyDate = preferences.getString("upload_count_key_date", "");
            PMLog.i("SUBMITHOSTORYINFO", "key " + keyDate + " now: " + todayDate);
            // When the stored date is not today, the count is reset to zero in storage and zero is
            // returned; without a context the count is taken as zero.
            if (keyDate.equals(todayDate)) {
                result = preferences.getInt("upload_count_key_count", 0);
            } else {
                editor.putString("upload_count_key_date", todayDate);
                editor.putInt("upload_count_key_count", 0);
                editor.commit();
            }
        }
        return result;
    }

    /**
     * 保存发送数量
     *
     * @param count
     */
    private static void setSPSentCount(int count) {
        Context mContext = PerformanceMonitor.getMContext();
        if (mContext != null) {
            final SharedPreferences preferences = mContext.getSharedPreferences(
                    "exception_upload", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences.edit();
            String keyDate = preferences.getString("upload_count_key_date", "");
            // The date is rewritten only when it changed, then the count is saved with a
            // synchronous commit.
            if (!keyDate.equals(todayDate)) {
                editor.putString("upload_count_key_date", todayDate);
            }
            editor.putInt("upload_count_key_count", count);
            editor.commit();
        }
    }

    public static void sendCountIncrement() {
        sendCount.incrementAndGet();
    }

    public static void finishedThreadCountIncrement() {
        // Only the call that brings the count to exactly startThreadCount saves the total; for
        // example, three started, two sent and a history of 7 store 9.
        if (finishedThreadCount.incrementAndGet() == startThreadCount) {
            setSPSentCount(historySentException + sendCount.get());
        }
    }
}
