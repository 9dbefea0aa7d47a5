package com.evtanix.performancemonitor;

/**
 * Told of an uncaught exception before it is recorded and passed to the previous handler.
 */
public interface UncaughtExceptionListener {
    void uncaughtException(Thread thread, Throwable ex);
}
