/*
 * One-method sink for log output: tag, message and an optional Throwable.
 */
package com.evtanix.imsdk.utils.logwriter;

/**
 * 日志输出目标
 */
public interface LogWriter {
    void write(String tag, String msg, Throwable tr);
}
