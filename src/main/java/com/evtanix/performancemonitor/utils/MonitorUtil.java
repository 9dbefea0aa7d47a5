package com.evtanix.performancemonitor.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 监控工具类：内存、时间、限定符、堆栈截取
 */
public class MonitorUtil {

    /**
     * Longest stack text kept in a record.
     */
    private static final int STACK_LIMIT = 8 * 1024;

    private static final AtomicInteger sequence = new AtomicInteger();

    /**
     * Device memory in KB (MemTotal of /proc/meminfo), 0 when unreadable.
     */
    public static long getTotleMemory() {
        return readMemInfo("MemTotal:");
    }

    /**
     * Free device memory in KB (MemFree of /proc/meminfo), 0 when unreadable.
     */
    public static long getFreeMemory() {
        return readMemInfo("MemFree:");
    }

    /**
     * This process's total PSS in KB.
     */
    public static long getUsedMemory(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] infos = manager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        if (infos == null || infos.length == 0 || infos[0] == null) {
            return 0;
        }
        return infos[0].getTotalPss();
    }

    private static long readMemInfo(String key) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(key)) {
                    return Long.parseLong(line.substring(key.length()).replace("kB", "").trim());
                }
            }
        } catch (Throwable e) {
            // unreadable: 0
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable e) {
                }
            }
        }
        return 0;
    }

    public static boolean isStringEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static String getTimeString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * Time to the millisecond plus a sequence number: unique per record within a process, and
     * safe in a file name.
     */
    public static String getQualifier() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date())
                + "_" + sequence.incrementAndGet();
    }

    /**
     * Keeps the head and the tail of a long trace (a StackOverflowError repeats its frames).
     */
    public static String takeHeadAndTail(StringBuffer sb) {
        if (sb.length() <= STACK_LIMIT) {
            return sb.toString();
        }
        int half = STACK_LIMIT / 2;
        return sb.substring(0, half) + "\n...\n" + sb.substring(sb.length() - half);
    }

    /**
     * Cuts the text to the first STACK_LIMIT characters.
     */
    public static String sunStringByLimit(StringBuffer sb) {
        if (sb.length() <= STACK_LIMIT) {
            return sb.toString();
        }
        return sb.substring(0, STACK_LIMIT);
    }
}
