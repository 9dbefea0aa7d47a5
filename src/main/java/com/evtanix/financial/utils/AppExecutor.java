/*
 * Runs background work on one thread pool shared by the whole process: postIOThread hands each
 * Runnable to a static executor, which queues it and returns at once, so the task runs later on a
 * pool thread.
 */
package com.evtanix.financial.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppExecutor {

    private static final IOThreadExector IO_THREAD_EXECTOR = new IOThreadExector();

    public static void postIOThread(Runnable runnable) {
        IO_THREAD_EXECTOR.execute(runnable);
    }

    private static class IOThreadExector implements Executor {
        // Number of seconds to keep redundant thread
        final int KEEP_ALIVE_TIME = 1;
        // 获取CPU个数，作为核心线程池数量
        final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
        final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
        final BlockingQueue<Runnable> taskQueue = new LinkedBlockingDeque<>();
        /**
         * Core size equals the CPU count and the maximum is twice that; idle threads above the
         * core size end after one second, and waiting tasks sit in the unbounded deque.
         */
        final ExecutorService SERVICE = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES * 2,
                KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, taskQueue);


        @Override
        public void execute(Runnable runnable) {
            SERVICE.execute(runnable);
        }

    }

}
