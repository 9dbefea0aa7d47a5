/*
 * Persists two things as small files: a device id and a push statistics log of comma-terminated
 * JSON records. The id is kept in the app cache directory and also, when external storage is
 * mounted, under a fixed sdcard path. Id writes and statistics writes run on a shared thread pool,
 * while reads run on the caller's thread. The statistics writer and the deletion that follows each
 * statistics read both hold the static lock, so a delete never runs in the middle of an append.
 * Reading the statistics returns them as a JSON array and then clears both copies of the file.
 */
package com.evtanix.android.pushservice.util;

import android.content.Context;
import android.os.Environment;

import com.evtanix.android.common.logging.Logcat;
import com.evtanix.android.common.util.HexinThreadPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class PushFileManager {

    /**
     * Guards the statistics file only; the id file is written without it.
     */
    private static Object lock = new Object();

    /**
     * Returns at once; the id is written later on a pool thread. The cache copy is written first
     * and the sdcard copy second, each only if its directory exists or can be created.
     */
    public static void writeUUIDInfoToFile(final Context context, final String uuid) {

        HexinThreadPool.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

                String directory = context.getCacheDir() + File.separator + "push";
                if (checkCacheFileAvailable(new File(directory))) {
                    writeFile(context.getCacheDir() + File.separator + "push", "pushuuid.txt", uuid);
                }

                String sddirectory = "/mnt/sdcard/hexin/push";
                if (checkSDFileAvailable(new File(sddirectory))) {

                    writeFile("/mnt/sdcard/hexin/push", "pushuuid.txt", uuid);
                }
            }
        });
    }

    /**
     * Checks the cache copy first and falls back to the sdcard copy only when the cache read
     * returns null, for example because the file is absent. An empty cache file yields an empty
     * string rather than null, so no fallback happens.
     */
    public static String readUUIDInfoFromFile(Context context) {
        String config = null;
        String directory = context.getCacheDir() + File.separator + "push";
        if (checkCacheFileAvailable(new File(directory))) {
            config = readSringFromFile(directory, "pushuuid.txt");
        }
        if (config == null) {
            String sddirectory = "/mnt/sdcard/hexin/push";
            if (checkSDFileAvailable(new File(sddirectory))) {
                config = readSringFromFile(sddirectory, "pushuuid.txt");
            }
        }
        return config;
    }

    /**
     * Reads the whole file as UTF-8, sizing the buffer from available(). Returns null if the path
     * is not an existing regular file or an IOException occurs.
     */
    private static String readSringFromFile(String dictionaryPath, String fileName) {
        String result = null;
        try {
            String path = dictionaryPath + File.separator + fileName;
            if (checkFileExist(path)) {
                FileInputStream fin = new FileInputStream(path);
                int length = fin.available();
                byte[] buffer = new byte[length];
                fin.read(buffer);
                result = new String(buffer, "utf-8");
                fin.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes any existing file first so the append-mode stream starts from an empty file and
     * leaves only the new value. A null value writes an empty file, and failures are printed and
     * swallowed.
     */
    private static void writeFile(String dictionaryPath, String fileName, String fileValue) {
        try {
            String path = dictionaryPath + File.separator + fileName;
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream fos = new FileOutputStream(path, true);
            String value = fileValue;
            if (value == null) {
                value = "";
            }
            fos.write(value.getBytes());
            if (fos != null) {
                fos.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True if the directory already exists or mkdirs created it; false for null or when creation
     * fails.
     */
    private static boolean checkCacheFileAvailable(File file) {
        boolean result = false;
        if (file != null) {
            try {
                if (!file.exists()) {
                    result = file.mkdirs();
                } else {
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Works like checkCacheFileAvailable but first requires the external storage state to be
     * MEDIA_MOUNTED. Otherwise it returns false without touching the file system.
     */
    private static boolean checkSDFileAvailable(File file) {
        boolean result = false;
        if (file != null) {
            try {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    if (!file.exists()) {
                        result = file.mkdirs();
                    } else {
                        result = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * True only for an existing regular file; a directory at the path gives false.
     */
    private static boolean checkFileExist(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return false;
        }
        if (!file.exists()) {
            return false;
        }

        return true;
    }

    // push 统计
    public static void wirtePushCount(final Context context, final String countjson) {

        // A null record is dropped before any work is queued.
        if (countjson == null) {
            return;
        }

        // On a pool thread, appends the record plus a trailing comma to pushcount.txt. It prefers
        // the sdcard directory and uses the cache directory only when external storage is
        // unavailable; if neither opens, the record is not written. Two records {"a":1} and
        // {"b":2} leave the file as {"a":1},{"b":2},.
        HexinThreadPool.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Shares the lock with the post-read deletion in readerPushCount, so an append and
                // a delete never overlap.
                synchronized (lock) {

                    FileWriter fr = null;
                    try {
                        String sddirectory = "/mnt/sdcard/hexin/push";
                        if (checkSDFileAvailable(new File(sddirectory))) {

                            fr = new FileWriter("/mnt/sdcard/hexin/push" + File.separator + "pushcount.txt", true);

                        } else {
                            String directory = context.getCacheDir() + File.separator + "push";
                            if (checkCacheFileAvailable(new File(directory))) {
                                fr = new FileWriter(context.getCacheDir() + File.separator + "push" + File.separator + "pushcount.txt", true);

                            }
                        }
                    } catch (IOException e) {
                        Logcat.d("PushFileManager", "写入统计文件失败IOException  A");
                    }
                    // fr stays null when no directory was usable or opening failed, and then
                    // nothing is appended.
                    if (null != fr) {
                        try {
                            fr.append(countjson);
                            fr.append(",");

                        } catch (IOException e) {
                            Logcat.d("PushFileManager", "写入统计文件失败IOException  B");
                            e.printStackTrace();
                        } finally {
                            try {
                                fr.flush();
                                fr.close();
                                Logcat.d("PushFileManager", "写入统计文件");
                            } catch (IOException e) {
                                Logcat.d("PushFileManager", "写入统计文件失败IOException  C");
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Reads the statistics file from the same place the writer chooses (sdcard when mounted, else
     * cache). Only the first line is used: the trailing comma is dropped and brackets are added,
     * so {"a":1},{"b":2}, becomes [{"a":1},{"b":2}]. Returns null when no file exists, the line is
     * null or at most two characters long, or reading fails.
     */
    public static String readerPushCount(final Context context) {
        String result = null;
        FileReader fr = null;
        try {
            String sddirectory = "/mnt/sdcard/hexin/push";
            if (checkSDFileAvailable(new File(sddirectory))) {
                String path = "/mnt/sdcard/hexin/push" + File.separator + "pushcount.txt";
                if (checkFileExist(path)) {
                    fr = new FileReader(path);
                } else {
                    fr = null;
                }
            } else {
                String directory = context.getCacheDir() + File.separator + "push";
                if (checkCacheFileAvailable(new File(directory))) {
                    String path = context.getCacheDir() + File.separator + "push" + File.separator + "pushcount.txt";
                    if (checkFileExist(path)) {
                        fr = new FileReader(path);
                    } else {
                        fr = null;
                    }
                } else {
                    fr = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        BufferedReader br = null;
        if (null != fr) {
            br = new BufferedReader(fr);
        }
        if (null != br) {
            try {
                String line = br.readLine();
                if (null != line && line.length() > 2) {
                    result = line.substring(0, line.length() - 1);
                    result = "[" + result + "]";
                    Logcat.d("PushFileManager", "读取统计文件" + result);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != br) {
                    try {
                        br.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        // After the read, both copies of the file are deleted on a pool thread under the lock,
        // whether or not anything was returned, so records already returned are not read again.
        HexinThreadPool.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // 读取完删除统计文件
                    if (context != null) {
                        String directory = context.getCacheDir() + File.separator + "push" + File.separator + "pushcount.txt";
                        File file = new File(directory);
                        if (file.exists()) {
                            Logcat.d("PushFileManager", "读取统计文件后删除统计文件 系统缓存");
                            file.delete();
                        }
                    }

                    String sddirectory = "/mnt/sdcard/hexin/push" + File.separator + "pushcount.txt";
                    File sdfile = new File(sddirectory);
                    if (sdfile.exists()) {
                        Logcat.d("PushFileManager", "读取统计文件后删除统计文件 SDCard缓存");
                        sdfile.delete();
                    }

                }
            }
        });

        return result;
    }

}
