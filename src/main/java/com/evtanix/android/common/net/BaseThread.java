/*
 * Base thread with two volatile flags, done and running, so that a flag set from another thread is
 * seen by the loop in a subclass's run.
 */
package com.evtanix.android.common.net;

/**
 * 可停止的工作线程：run 循环检查 isDone
 */
public class BaseThread extends Thread {

	private volatile boolean done = false;
	private volatile boolean running = false;

	public BaseThread(String name) {
		super(name);
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public boolean isDone() {
		return done;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
}
