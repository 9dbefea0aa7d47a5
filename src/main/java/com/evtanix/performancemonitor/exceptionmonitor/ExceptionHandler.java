/*
 * Installed as the default handler for uncaught Java throwables. On a crash it first calls every
 * registered UncaughtExceptionListener. If the throwable has a stack trace, it then builds an
 * ExceptionInfo record and saves it through InfoWriter. The record holds the qualifier, the time,
 * the trimmed stack text, the simple class name, the network type and the extra info. Every path
 * ends by passing the thread and throwable to the handler that was the default before this one.
 */
package com.evtanix.performancemonitor.exceptionmonitor;

import android.content.Context;
import android.text.TextUtils;

import com.evtanix.performancemonitor.InfoWriter;
import com.evtanix.performancemonitor.PMLog;
import com.evtanix.performancemonitor.PerformanceMonitor;
import com.evtanix.performancemonitor.UncaughtExceptionListener;
import com.evtanix.performancemonitor.utils.MonitorUtil;
import com.evtanix.performancemonitor.utils.NetWorkManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {


    private Context mContext;
    /**
     * 默认 系统异常处理
     */
    private Thread.UncaughtExceptionHandler mdefaultExceptionHandler;

    /**
     * 初始化
     *
     * @param context 上下文
     */
    public ExceptionHandler(Context context, Thread.UncaughtExceptionHandler defaultExceptionHandler) {
        this.mContext = context;
        this.mdefaultExceptionHandler = defaultExceptionHandler;
    }

    /*
    * 1.导致崩溃时使用
    * 2.先通知监听者，再记录异常信息，最后交给默认处理
    */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Listeners run before anything is recorded, in list order, so a listener that throws
        // stops the record and the forwarding below.
        List<UncaughtExceptionListener> list = PerformanceMonitor.getUncaughtExceptionListenerList();
        if (!list.isEmpty()) {
            for (UncaughtExceptionListener listener:list) {
                listener.uncaughtException(thread, ex);
            }
        }

        // A null throwable or one without a stack trace skips createExceptionInfo, which calls
        // printStackTrace on it, and goes straight to the previous handler.
        if (ex != null && ex.getStackTrace() != null) {
            createExceptionInfo(ex);
            PMLog.i("EXCEPTION_MONITOR", "Main process exit");
            mdefaultExceptionHandler.uncaughtException(thread, ex);
        } else {
            mdefaultExceptionHandler.uncaughtException(thread, ex);
        }
    }

    /*
     * 1.生成Exception的信息
     * 2.保存到本地日志文件
     */
    public void createExceptionInfo(Throwable ex) {
        ExceptionInfo exceptionInfo = new ExceptionInfo();

        exceptionInfo.setExceptionQualifier(MonitorUtil.getQualifier());
        exceptionInfo.setExceptionTime(MonitorUtil.getTimeString());
        //获取出错原因
        StringWriter mWriter = new StringWriter();
        PrintWriter pw = new PrintWriter(mWriter);
        ex.printStackTrace(pw);
        StringBuffer sb = new StringBuffer(1000);
        sb.append(mWriter.toString());
        String stackTraceInfo;
        //StackOverFlow会导致堆栈信息太多而出现截断，所以只保留头尾
        if (sb.indexOf("StackOverflowError") >=0 ) {
            stackTraceInfo = MonitorUtil.takeHeadAndTail(sb);
        } else {
            // Traces without a stack overflow are cut by MonitorUtil.sunStringByLimit, which sets
            // its own limit.
            stackTraceInfo = MonitorUtil.sunStringByLimit(sb);
        }

        exceptionInfo.setExceptionStack(stackTraceInfo);
        String type = ex.getClass().getName();
        // getName gives the full name, e.g. java.lang.NullPointerException, so only
        // NullPointerException is kept; a name without a dot leaves the type unset.
        if (type!=null && type.contains(".")) {
            exceptionInfo.setExceptionType(type.substring(type.lastIndexOf(".")+1));
        }
        // mContext from the constructor is only needed here, for the network type lookup.
        exceptionInfo.setNetworkType(NetWorkManager.getNetWorkType(mContext));
        exceptionInfo.setCbasInfo(PerformanceMonitor.getPMContext().provideCBASInfo());
        InfoWriter.save(exceptionInfo);

        //进入二次启动，需要判断堆栈有继续出现，如果没有再进入二次启动
        if (PerformanceMonitor.getTriggerIntent() != null && !TextUtils.isEmpty(PerformanceMonitor.getTriggerIntentClassName())) {
            // The message is logged only when both trigger values are set and the saved trace is
            // empty or does not mention the trigger class name.
            if (TextUtils.isEmpty(stackTraceInfo) || !stackTraceInfo.contains(PerformanceMonitor.getTriggerIntentClassName())) {
                PMLog.i("EXCEPTION_MONITOR", "start service");
            }
        }
    }

}
