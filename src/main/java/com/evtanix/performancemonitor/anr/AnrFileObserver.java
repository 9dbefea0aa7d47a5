/*
 * Watches /data/anr for files closed after writing and, when a trace file appears, asks
 * ActivityManager for a process in the not-responding state. filiterAnr allows one report per ten
 * seconds and passes the error state on only when it belongs to this process. The listener is read
 * as each event arrives, so with no listener set, matching ANRs are dropped.
 */
package com.evtanix.performancemonitor.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.os.FileObserver;

import com.evtanix.performancemonitor.PMLog;

import java.util.List;

/**
 * Anr 文件监控：通过系统文件的监控，获取进程的ProcessErrorStateInfo信息
 */
public class AnrFileObserver {

	private Context mContext;
	/**
	 * Time of the last ANR reported for this process; it is left unchanged when no match is found,
	 * so the next event is not throttled.
	 */
	private long lastTimes = 0;
	private FileObserver fileObserver;
	private AnrTraceListener listener;
	/**
	 * Static, so checks from all instances run one at a time.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Anr监听
	 */
	public interface AnrTraceListener {
		void anrHappened(ActivityManager.ProcessErrorStateInfo stateInfo);
	}

	public AnrFileObserver(Context context) {
		mContext = context;
	}

	/**
	 * 面向外部的监听类接口，通过回调返回ProcessErrorStateInfo对象
	 *
	 * @param anrListener 监听
	 * @return 当前对象
	 */
	public AnrFileObserver setAnrListener(AnrTraceListener anrListener) {
		listener = anrListener;
		return this;
	}

	/**
	 * the watch of anr
	 */
	public void startAnrListener() {
		PMLog.i("ANR_MONITOR", "AnrFileObserver startAnrListener");
		// Kept in a field so the observer stays reachable; a garbage-collected FileObserver stops
		// delivering events.
		fileObserver = new FileObserver("/data/anr", FileObserver.CLOSE_WRITE) {
			@Override
			public void onEvent(int event, final String path) {
				// path is the name relative to the watched directory, so any file whose name
				// contains "trace" triggers a check.
				if (path != null && ("data/anr/" + path).contains("trace")) {
					filiterAnr();
				}
			}
		};
		try {
			fileObserver.startWatching();
		} catch (Throwable throwable) {
			PMLog.w("ANR_MONITOR", "AnrFileObserver startAnrListener happen throwable = " + throwable.getMessage());
			// On failure the field is cleared and nothing is watched until startAnrListener is
			// called again.
			fileObserver = null;
		}
	}

	/**
	 * 过滤出针对当前应用进程的ANR 回调出去（只“发生Anr”，不做其他处理）
	 */
	private void filiterAnr() {
		synchronized (LOCK) {
			try {
				PMLog.i("ANR_MONITOR", "AnrFileObserver filiterAnr");
				long curTimes = System.currentTimeMillis();
				if ((curTimes - lastTimes) >= 10 * 1000) {
					// Polls up to 100001 times with no wait between queries, so this call blocks
					// the observer thread while no process is marked as not responding.
					ActivityManager.ProcessErrorStateInfo errorState = findError(mContext, 100 * 1000);
					if (errorState == null) {
						PMLog.e("ANR_MONITOR", "AnrFileObserver AnrFileObserver.filiterAnr errorStateInfo is null");
						return;
					}
					if (errorState.pid == android.os.Process.myPid()) {
						lastTimes = curTimes;
						if (listener != null) {
							listener.anrHappened(errorState);
						}
					}
				}
			} catch (Throwable e) {
				PMLog.w("ANR_MONITOR", "AnrFileObserver filiterAnr happen throwable = " + e.getMessage());
			}
		}
	}

	/**
	 * 从系统的进程中获取错误进程，返回debug需要使用的信息 <br>
	 * pid / 错误信息 / 错误名称 / 错误系统堆栈 / 错误堆栈
	 *
	 * @param context      上下文
	 * @param timeoutMills 最大重试次数
	 * @return ProcessErrorStateInfo 错误进程信息
	 */
	private ActivityManager.ProcessErrorStateInfo findError(Context context, long timeoutMills) {
		if (context == null) {
			return null;
		}
		if (timeoutMills < 0) {
			timeoutMills = 0;
		}
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// 当timeoutMills为0时只查询一次
		for (int i = 0; i <= timeoutMills; i++) {
			List<ActivityManager.ProcessErrorStateInfo> procs = activityManager.getProcessesInErrorState();
			if (procs != null) {
				for (ActivityManager.ProcessErrorStateInfo errorStateInfo : procs) {
					// Returns the first not-responding entry in the list, whichever process it is;
					// the pid check in filiterAnr discards other processes.
					if (errorStateInfo.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
						// 获取错误的anr的进程，然后返回这个错误信息
						return errorStateInfo;
					}
				}
			}
		}
		return null;
	}
}
