package com.evtanix.performancemonitor;

/**
 * 监控记录：InfoWriter 按类型、目录和文件名写出的内容
 */
public interface MonitorInfo {

    /**
     * Text written before the record's JSON.
     */
    String flushString();

    String getFilename();

    /**
     * Directory relative to CommonInfo.ROOT_PATH.
     */
    String getFilepath();

    int getMonitorType();
}
