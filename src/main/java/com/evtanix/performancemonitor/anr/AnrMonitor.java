/*
 * Starts ANR monitoring. On the first start call in a process it uploads earlier ANR records from
 * the anr directory, then checks a per-day limit kept in preferences, and if allowed wires an
 * AnrFileObserver to AnrCanaryInternals. start is synchronized and can be called again; the
 * observer is built only once, while the context and the internals instance are replaced on each
 * allowed call.
 */
package com.evtanix.performancemonitor.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.evtanix.performancemonitor.CommonInfo;
import com.evtanix.performancemonitor.PMLog;
import com.evtanix.performancemonitor.PerformanceUtil;
import com.evtanix.performancemonitor.SubmitHistoryInfo;
import com.evtanix.financial.assistant.util.SPUtils;

public class AnrMonitor {
    private static final String DIR_PATH = CommonInfo.ROOT_PATH + "/performancemonitor/anr/";
    private static AnrCanaryInternals anrCanaryInternals;
    private static AnrFileObserver anrFileObserver;
    private static Context mContext;
    private static boolean monitorStarted;
    /**
     * Set before submitting, so history is uploaded at most once per process even if start runs
     * again.
     */
    private static boolean hasSubmitStack;
    //anr监控次数限制
    private static int anrLimitTimes = 5;

    /**
     * 设置anr监控最高次数
     *
     * @param limitTimes ANR采样次数
     */
    public static void setLimitTimes(int limitTimes) {
        // Takes effect only at the next start call, since the limit is checked there.
        anrLimitTimes = limitTimes;
    }

    public static synchronized void start(Context context) {
        if (! hasSubmitStack) {
            hasSubmitStack = true;
            // 提交之前采样记录
            SubmitHistoryInfo.submitStackTraces(context, DIR_PATH);
        }
        int hasTime = 0;
        String date = SPUtils.getStringSPValue(context, "performance_config", "anr_last_date");
        String today = PerformanceUtil.getTodayDate();
        // A new day resets the stored count to zero and skips reading it, so hasTime is 0 on the
        // first start of each day.
        if (! TextUtils.equals(date, today)) {
            SPUtils.saveIntSPValue(context, "performance_config", "anr_limit", 0);
            SPUtils.saveStringSPValue(context, "performance_config", "anr_last_date", today);
        } else {
            hasTime = SPUtils.getIntSPValue(context, "performance_config", "anr_limit", 0);
        }

        // Strictly greater: with a limit of 5, a stored 5 still starts monitoring and only 6 or
        // more stops it.
        if (hasTime > anrLimitTimes) {
            PMLog.e("ANR_MONITOR", "ANR start error because limit time over");
            return;
        }
        mContext = context;
        anrCanaryInternals = new AnrCanaryInternals();
        startAnrTrace();
        monitorStarted = true;
    }

    /**
     * 启动anr traces监控
     */
    private static void startAnrTrace() {
        PMLog.i("ANR_MONITOR", "startAnrTrace");
        if (anrFileObserver == null) {
            anrFileObserver = new AnrFileObserver(mContext);
            anrFileObserver.setAnrListener(new AnrFileObserver.AnrTraceListener() {
                @Override
                public void anrHappened(ActivityManager.ProcessErrorStateInfo stateInfo) {
                    PMLog.i("ANR_MONITOR", "AnrTrace anrHappened");
                    // Reads the static field when the ANR arrives, so the instance created by the
                    // latest start call handles it.
                    anrCanaryInternals.handleAnrTraceEvent(stateInfo);
                }
            }).startAnrListener();
        }
    }

}
