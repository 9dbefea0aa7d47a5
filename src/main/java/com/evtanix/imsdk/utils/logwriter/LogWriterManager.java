/*
 * Sends every write to one shared LogWriter, created as a FileLogWriter on first use, so all file
 * logging from the listeners goes through a single writer instance.
 */
package com.evtanix.imsdk.utils.logwriter;

public class LogWriterManager {

    private static LogWriter SLogWriter;

    public static void write(String tag, String msg, Throwable tr) {
        getSFileLogWriter().write(tag, msg, tr);
    }

    private static LogWriter getSFileLogWriter() {
        if (SLogWriter == null) {
            synchronized (LogWriterManager.class) {
                if (SLogWriter == null) {
                    SLogWriter = new FileLogWriter();
                }
            }
        }
        return SLogWriter;
    }
}
