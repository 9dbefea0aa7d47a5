/*
 * Turns an ANR reported by the system into an AnrForTraceInfo record, hands it to the app's
 * AnrCatchListener and then saves it through InfoWriter. handleAnrTraceEvent fills the common
 * fields with buildBaseAnrInfo, which samples memory, time, network and the main thread's stack.
 * It also adds this process's section of /data/anr/traces.txt, found by readFileBuffer. The
 * context that supplies the network type and CBAS info is a static field set by the constructor,
 * so an instance must be created before any event is handled.
 */
package com.evtanix.performancemonitor.anr;

import android.app.ActivityManager;
import android.os.Looper;

import com.evtanix.performancemonitor.AnrCatchListener;
import com.evtanix.performancemonitor.CommonInfo;
import com.evtanix.performancemonitor.InfoWriter;
import com.evtanix.performancemonitor.PerformanceMonitor;
import com.evtanix.performancemonitor.PerformanceMonitorContext;
import com.evtanix.performancemonitor.utils.MonitorUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AnrCanaryInternals {

    /**
     * Static, so each new instance replaces it for all instances.
     */
    private static PerformanceMonitorContext sContext;

    public AnrCanaryInternals() {
        sContext = PerformanceMonitor.getPMContext();
    }

    protected void handleAnrTraceEvent(ActivityManager.ProcessErrorStateInfo errorStateInfo) {
        AnrForTraceInfo anrInfo = new AnrForTraceInfo();
        // 构建所有Anr信息
        buildBaseAnrInfo(anrInfo, true);
        anrInfo.setTraceStack(errorStateInfo.processName + ":" + errorStateInfo.longMsg);
        // The listener sees the record before it is written, and any exception it throws stops the
        // save.
        notifyAnrCatchListener(anrInfo);
        // 将anr信息保存到本地
        InfoWriter.saveInfo(anrInfo);
    }

    private void buildBaseAnrInfo(AnrInfo anrInfo, boolean isAnr) {
        anrInfo.setNetworkType(sContext.provideNetworkType());
        anrInfo.setCbasInfo(sContext.provideCBASInfo());
        anrInfo.setFreeMemory(MonitorUtil.getFreeMemory());
        anrInfo.setTotalMemory(CommonInfo.TOTLE_MEMORY);
        anrInfo.setHappenTime(MonitorUtil.getTimeString());
        if (isAnr) {
            StringBuilder sb = new StringBuilder();
            // Read from the thread that runs this method, one frame per CRLF-terminated line, so
            // it shows where the main thread is at the time this runs.
            StackTraceElement[] mainThreadElements = Looper.getMainLooper().getThread()
                    .getStackTrace();
            for (StackTraceElement element : mainThreadElements) {
                sb.append(element.toString()).append("\r\n");
            }
            anrInfo.setMainStack(sb.toString());
        }
        // Any failure while reading traces.txt is swallowed and leaves tracesFileStack unset.
        try {
            File anrFile = new File("/data/anr/traces.txt");
            // 读取/data/anr/traces.txt中当前进程的信息
            if (anrFile.exists()) {
                int pid = android.os.Process.myPid();
                String traceFileString = readFileBuffer(anrFile, pid);
                anrInfo.setTracesFileStack(traceFileString);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * 出现anr事件后将处理情况通知业务方.
     *
     * @param anrInfo 错误信息
     */
    private void notifyAnrCatchListener(AnrInfo anrInfo) {
        // 通知业务层
        AnrCatchListener anrCatchListener = PerformanceMonitor.getAnrCatchListener();
        if (anrCatchListener != null) {
            anrCatchListener.catchAnr(anrInfo);
        }
    }

    /**
     * 从traces文件中读取指定进程从"pid"到"end"之间的内容
     *
     * @param file      traces文件
     * @param processId 进程id
     * @return 读取到的内容
     */
    public static String readFileBuffer(File file, int processId) {
        StringBuilder fileContent = new StringBuilder();
        InputStream fin = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        boolean tag = false;// 是否已找到当前进程的段落
        try {
            fin = new FileInputStream(file);
            // Uses the platform default charset.
            inputStreamReader = new InputStreamReader(fin);
            reader = new BufferedReader(inputStreamReader);
            String line = null;
            // Copies lines from the first one containing "pid <id>" through the first later one
            // containing "end <id>", joined with no separator; if no end line follows, reading
            // goes on to the end of the file.
            while ((line = reader.readLine()) != null) {
                if (tag) {
                    fileContent.append(line);
                    if (line.contains("end " + processId)) {
                        break;
                    }
                } else if (line.contains("pid " + processId)) {
                    fileContent.append(line);
                    tag = true;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Empty when no section for the process exists or the file could not be opened.
        String anrInfoString = fileContent.toString();
        return anrInfoString;
    }

}
