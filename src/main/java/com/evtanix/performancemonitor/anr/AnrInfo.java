/*
 * Holds the fields of one ANR record, filled by AnrCanaryInternals, and gives the directory, file
 * name and monitor type for saving it. Records go under /performancemonitor/anr/ in a file named
 * by the qualifier plus "_anr.log", with monitor type 7. AnrForTraceInfo keeps all these fields
 * but changes the type to 8 and the file name.
 */
package com.evtanix.performancemonitor.anr;

import com.evtanix.performancemonitor.CommonInfo;
import com.evtanix.performancemonitor.MonitorInfo;
import com.evtanix.performancemonitor.utils.MonitorUtil;

/**
 * Anr监控需要输出的信息的封装类
 *
 */
public class AnrInfo implements MonitorInfo {

    private String happenTime;
    private long totalMemory;
    private long freeMemory;
    private String cbasInfo;
    private String networkType;
    /**
     * Main thread frames, one per CRLF-terminated line; set only when the builder is called for an
     * ANR.
     */
    private String mainStack;
    /**
     * Only this process's section of traces.txt, with its lines run together; stays null when the
     * file is absent or cannot be read.
     */
    private String tracesFileStack;

    /**
     * Output is the common info, a type 7 line ending in CRLF, then "monitorInfo="; InfoWriter
     * appends the fields set below as JSON after it.
     */
    @Override
    public String flushString() {
        String commonInfo = CommonInfo.getInfoString();
        StringBuilder sb = new StringBuilder(commonInfo);
        sb.append("monitorType").append("=").append(7).append("\r\n");
        sb.append("monitorInfo").append("=");
        return sb.toString();
    }

    @Override
    public String getFilename() {
        return MonitorUtil.getQualifier() + "_anr.log";
    }

    public void setTotalMemory(long totalMemory) {
        this.totalMemory = totalMemory;
    }

    public void setFreeMemory(long freeMemory) {
        this.freeMemory = freeMemory;
    }

    public void setCbasInfo(String cbasInfo) {
        this.cbasInfo = cbasInfo;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setMainStack(String mainStack) {
        this.mainStack = mainStack;
    }

    public void setTracesFileStack(String tracesFileStack) {
        this.tracesFileStack = tracesFileStack;
    }

    public void setHappenTime(String happenTime) {
        this.happenTime = happenTime;
    }

    @Override
    public String getFilepath() {
        return "/performancemonitor/anr/";
    }

    @Override
    public int getMonitorType() {
        return 7;
    }
}
