/*
 * Lazily creates one shared cached thread pool; synchronized so that concurrent first calls still
 * create only one pool.
 */
package com.evtanix.android.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务线程池（文件读写等）
 */
public class HexinThreadPool {

	private static ExecutorService sThreadPool;

	public static synchronized ExecutorService getThreadPool() {
		if (sThreadPool == null) {
			sThreadPool = Executors.newCachedThreadPool();
		}
		return sThreadPool;
	}
}
