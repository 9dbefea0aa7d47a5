/*
 * Record of one overlong main-thread message: setters fill its fields, and through MonitorInfo it
 * supplies the writer with the header text, the file name and directory, and its type.
 */
package com.evtanix.performancemonitor.blockmonitor;

import com.evtanix.performancemonitor.CommonInfo;
import com.evtanix.performancemonitor.MonitorInfo;
import com.evtanix.performancemonitor.utils.MonitorUtil;

/**
 * Record of one main-thread message that ran longer than the block threshold.
 */
public class BlockInfo implements MonitorInfo {

    /**
     * The time is kept as a preformatted string, not as a timestamp.
     */
    private String happenTime;
    private long costTime; // 消息耗时，毫秒
    private String messageInfo; // Looper 打印的消息描述
    private long totalMemory;
    private long freeMemory;
    private String networkType;
    private String cbasInfo;

    @Override
    public String flushString() {
        // Starts from the shared CommonInfo text, adds a CRLF-terminated monitorType line, and
        // ends on an open monitorInfo= so the record's JSON follows on that line.
        StringBuilder sb = new StringBuilder(CommonInfo.getInfoString());
        sb.append("monitorType").append("=").append(getMonitorType()).append("\r\n");
        sb.append("monitorInfo").append("=");
        return sb.toString();
    }

    @Override
    public String getFilename() {
        // The MonitorUtil.getQualifier() value followed by the _block.log suffix.
        return MonitorUtil.getQualifier() + "_block.log";
    }

    @Override
    public String getFilepath() {
        // Relative to CommonInfo.ROOT_PATH, with slashes at both ends.
        return "/performancemonitor/block/";
    }

    /**
     * Type 6: InfoWriter does not queue it; BlockMonitor.start submits the directory.
     */
    @Override
    public int getMonitorType() {
        return 6;
    }

    public void setHappenTime(String happenTime) {
        this.happenTime = happenTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    public void setMessageInfo(String messageInfo) {
        this.messageInfo = messageInfo;
    }

    public void setTotalMemory(long totalMemory) {
        this.totalMemory = totalMemory;
    }

    public void setFreeMemory(long freeMemory) {
        this.freeMemory = freeMemory;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setCbasInfo(String cbasInfo) {
        this.cbasInfo = cbasInfo;
    }
}
