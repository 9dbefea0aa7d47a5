package com.evtanix.performancemonitor.anr;

import com.evtanix.performancemonitor.CommonInfo;
import com.evtanix.performancemonitor.utils.MonitorUtil;

/**
 * Anr监控需要输出的信息的封装类
 *
 */
public class AnrForTraceInfo extends AnrInfo {

    private String traceStack;

    /**
     * Writes the common info, a type 8 line ending in CRLF, then "monitorInfo="; InfoWriter
     * appends traceStack and the base fields as JSON after it.
     */
    @Override
    public String flushString() {
        String commonInfo = CommonInfo.getInfoString();
        StringBuilder sb = new StringBuilder(commonInfo);
        sb.append("monitorType").append("=").append(8).append("\r\n");
        sb.append("monitorInfo").append("=");
        return sb.toString();
    }

    @Override
    public String getFilename() {
        // Same directory as AnrInfo, but a separate "_anr_traces.log" name.
        return MonitorUtil.getQualifier() + "_anr_traces.log";
    }

    public void setTraceStack(String traceStack) {
        this.traceStack = traceStack;
    }

    @Override
    public String getFilepath() {
        return "/performancemonitor/anr/";
    }

    @Override
    public int getMonitorType() {
        return 8;
    }
}
