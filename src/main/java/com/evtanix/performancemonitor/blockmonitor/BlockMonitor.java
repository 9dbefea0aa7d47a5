/*
 * Times each message the main Looper handles and records the slow ones. start submits earlier
 * records from the block directory once per class load, then installs a Printer as the main
 * Looper's message logger. The printer pairs each dispatch line with the following finish line and
 * hands slow messages to handleBlock. handleBlock keeps a per-day count in shared preferences and,
 * below the limit, builds a BlockInfo, shows it to the listener and saves it.
 */
package com.evtanix.performancemonitor.blockmonitor;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Printer;

import com.evtanix.financial.assistant.util.SPUtils;
import com.evtanix.performancemonitor.BlockCatchListener;
import com.evtanix.performancemonitor.CommonInfo;
import com.evtanix.performancemonitor.InfoWriter;
import com.evtanix.performancemonitor.PMLog;
import com.evtanix.performancemonitor.PerformanceMonitor;
import com.evtanix.performancemonitor.PerformanceUtil;
import com.evtanix.performancemonitor.SubmitHistoryInfo;
import com.evtanix.performancemonitor.utils.MonitorUtil;

/**
 * 卡顿监控：主线程 Looper 每条消息的耗时超过 provideBlockThreshold() 即记录，每天最多 blockLimitTimes 次
 */
public class BlockMonitor {
    private static final String DIR_PATH = CommonInfo.ROOT_PATH + "/performancemonitor/block/";
    private static Context mContext;
    private static boolean hasSubmitStack;
    //卡顿记录次数限制
    private static int blockLimitTimes = 10;

    /**
     * Read on each slow message; 0 or less drops every block, since the day's count starts at 0.
     */
    public static void setBlockLimitTimes(int limitTimes) {
        blockLimitTimes = limitTimes;
    }

    /**
     * synchronized so that concurrent first calls submit history only once; each call replaces the
     * main Looper's logger, dropping any timing the previous printer held.
     */
    public static synchronized void start(Context context) {
        if (!hasSubmitStack) {
            hasSubmitStack = true;
            // 提交之前的卡顿记录
            SubmitHistoryInfo.submitStackTraces(context, DIR_PATH);
        }
        mContext = context;
        Looper.getMainLooper().setMessageLogging(new Printer() {
            private long startTime;
            private String message;

            // Looper prints ">>>>> Dispatching to ..." before each message and "<<<<< Finished to ..."
            // after it.
            @Override
            public void println(String x) {
                if (x.startsWith(">>>>>")) {
                    startTime = SystemClock.uptimeMillis();
                    message = x;
                } else if (x.startsWith("<<<<<") && message != null) {
                    long cost = SystemClock.uptimeMillis() - startTime;
                    // Strictly greater: with a 500 ms threshold, a message taking exactly 500 ms
                    // is not recorded.
                    if (cost > PerformanceMonitor.getPMContext().provideBlockThreshold()) {
                        handleBlock(message, cost);
                    }
                    message = null;
                }
            }
        });
    }

    private static void handleBlock(String message, long cost) {
        String today = PerformanceUtil.getTodayDate();
        int times = 0;
        // The count carries over only when the stored date is today's; on a new day, or with no
        // stored date, it restarts at 0.
        if (TextUtils.equals(SPUtils.getStringSPValue(mContext, "performance_config", "block_last_date"), today)) {
            times = SPUtils.getIntSPValue(mContext, "performance_config", "block_limit", 0);
        }
        // With the default of 10, blocks one to ten of a day are recorded and the eleventh is
        // dropped.
        if (times >= blockLimitTimes) {
            PMLog.e("BLOCK_MONITOR", "block limit time over");
            return;
        }
        // Both values are saved before the record is built, so a block counts toward the limit
        // even if building or saving the record throws.
        SPUtils.saveStringSPValue(mContext, "performance_config", "block_last_date", today);
        SPUtils.saveIntSPValue(mContext, "performance_config", "block_limit", times + 1);

        BlockInfo info = new BlockInfo();
        info.setHappenTime(MonitorUtil.getTimeString());
        info.setCostTime(cost);
        info.setMessageInfo(message);
        info.setTotalMemory(CommonInfo.TOTLE_MEMORY);
        info.setFreeMemory(MonitorUtil.getFreeMemory());
        info.setNetworkType(PerformanceMonitor.getPMContext().provideNetworkType());
        info.setCbasInfo(PerformanceMonitor.getPMContext().provideCBASInfo());

        BlockCatchListener listener = PerformanceMonitor.getBlockCatchListener();
        if (listener != null) {
            listener.catchBlock(info);
        }
        InfoWriter.saveInfo(info);
    }
}
