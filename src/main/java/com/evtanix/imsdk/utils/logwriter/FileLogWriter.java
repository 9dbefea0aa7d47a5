/*
 * Each call appends one timestamped line, plus the stack trace when one is given, to imsdk.log in
 * the files directory of the context from IpcService.getmContext(), reopening the file for each
 * entry.
 */
package com.evtanix.imsdk.utils.logwriter;

import android.content.Context;
import android.util.Log;

import com.evtanix.imsdk.ipc.service.IpcService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 把日志追加写入服务所在应用的文件目录下的 imsdk.log; 服务未绑定 (没有 context) 时不写
 */
public class FileLogWriter implements LogWriter {

    private static final String FILE_NAME = "imsdk.log";
    /**
     * SimpleDateFormat is not thread-safe; because write is synchronized, calls never use it at
     * the same time.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    @Override
    public synchronized void write(String tag, String msg, Throwable tr) {
        Context context = IpcService.getmContext();
        if (context == null) {
            return;
        }
        File file = new File(context.getFilesDir(), FILE_NAME);
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(timeFormat.format(new Date()) + " " + tag + " " + msg + "\n");
            if (tr != null) {
                writer.write(Log.getStackTraceString(tr) + "\n");
            }
        } catch (IOException e) {
            // Write errors are printed, not thrown, so logging never fails the caller.
            e.printStackTrace();
        }
    }
}
