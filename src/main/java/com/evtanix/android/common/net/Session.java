/*
 * Base for a client network session: it holds the target address, port and address type, the
 * session and data status codes, two listeners, traffic counters and a one-shot connection
 * timeout. Subclasses implement openSession, closeSession and send, and report progress through
 * setSessionStatus and setDataStatus, which pass each code to whichever listener is registered. A
 * connection attempt calls startConnTimer first and stopConnTimer once it succeeds or fails; the
 * timeout task reports a failure code only if it fires before that stop.
 */
package com.evtanix.android.common.net;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 网络连接抽象类
 * 
 */
public abstract class Session {
	/**
	 * Static, so all instances share one counter: each constructor call raises it, and every
	 * session sees the same latest value.
	 */
	protected static int sessionId = 0x00;// 会话的标识
	protected SessionDataHandler sessionDataListener; // 数据通信事件
	protected SessionStatusListener sessionStatusListener; // 连接事件接口
	protected boolean forceClose = false; // 是否停止连接
	protected int dataStatus; // 连接状态
	protected int sessionStatus;// 会话的状态
	protected Timer connTimer; // 连接放弃时间的计时器
	protected int sendTotalDataUsage = 0x00; // 会话发送的数据流量
	protected int receiveTotalDataUsage = 0x00;// 会话接收数据流量
	protected int allSendTrafficKB = 0x00;
	protected TimerTask connTask; // 连接的定时器

	private String usedIP; // 当前用户连接的IP
	private String connectedIP; // 最终成功保持连接的IP
	private int port; // 当前连接的端口
	/**
	 * Subclasses compare this with 1 to decide whether the address must first be resolved as a
	 * host name.
	 */
	private int serverAddressType; // 当前连接是使用IP或域名标志
													// 1:域名连接

	public Session() {
		sessionId++;
		// 7: 未连接
		sessionStatus = 7;
		// stopConnTimer cancels this timer and sets it to null, so startConnTimer works only until
		// the first stop on this instance.
		connTimer = new Timer("timer_Session");
	}

	/**
	 * 设置当前的连接IP
	 * 
	 */
	public void setConnectedIP(String usedIp) {
		connectedIP = usedIp;
	}

	/**
	 * 获取当前会话使用的服务器IP
	 * 
	 */
	public String getUsedIP() {
		return usedIP;
	}

	/**
	 * 设置当前服务器IP
	 * 
	 * @param usedIP
	 */
	public void setUsedIP(String usedIP) {
		this.usedIP = usedIP;
	}

	/**
	 * 获取连接端口
	 * 
	 * @return port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * 设置连接端口
	 * 
	 * @param port
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * 获取当前会话的状态
	 * 
	 */
	public int getSessionStatus() {
		return sessionStatus;
	}

	/**
	 * 设置当前会话的状态
	 * 
	 * @param sessionStatus
	 */
	public void setSessionStatus(int sessionStatus) {
		this.sessionStatus = sessionStatus;
		// The field is stored before the callback, so a listener that reads getSessionStatus sees
		// the new code.
		if (sessionStatusListener != null) {
			sessionStatusListener.sessionStatusChanged(this, sessionStatus);
		}
	}

	/** 通知当前的连接状态的变化 */
	public synchronized void setDataStatus(int status) {
		if (sessionDataListener != null) {
			sessionDataListener.dataStatusChange(status);
		}
		dataStatus = status;
	}

	/**
	 * 设置数据给回调
	 * 
	 */
	public void setSessionDataListener(SessionDataHandler listener) {
		sessionDataListener = listener;
	}

	/**
	 * 设置会话连接的状态监听器
	 * 
	 * @param listener
	 */
	public void setSessionStatusListener(SessionStatusListener listener) {
		sessionStatusListener = listener;
	}

	/**
	 * 建立连接
	 * 
	 */
	public abstract void openSession(boolean ttl);

	/**
	 * 关闭连接
	 * 
	 */
	public abstract void closeSession();

	/**
	 * 开启计时器，5秒后超时
	 * 
	 */
	public void startConnTimer() {
		connTask = new ConnTask();
		// Runs once after 5000 ms unless stopConnTimer cancels it first.
		connTimer.schedule(connTask, 5000L);
	}

	/**
	 * 停止计时器
	 * 
	 */
	public void stopConnTimer() {
		// Setting connTask to null signals that the timeout has already run or been stopped; the
		// connecting code checks this before reporting its own error.
		if (connTask != null) {
			connTask.cancel();
			connTask = null;
		}
		if (connTimer != null) {
			connTimer.cancel();
			connTimer = null;
		}
	}

	/**
	 * 连接超时任务：正在解析域名(2)时通知13，否则通知10
	 * 
	 */
	class ConnTask extends TimerTask {
		public void run() {
			if (sessionStatusListener != null) {
				if (sessionStatus == 2) {
					sessionStatusListener.sessionStatusChanged(Session.this,
							13);
				} else {
					sessionStatusListener.sessionStatusChanged(Session.this,
							10);
				}
				// Called only when a listener exists; it also sets connTask to null, so the
				// connecting thread then skips its own failure report.
				stopConnTimer();
			}
		}
	}

	/**
	 * 设置连接地址的类型
	 * 
	 */
	public void setServerAddressType(int serverAddressType) {
		this.serverAddressType = serverAddressType;
	}

	/**
	 * 获取连接地址的类型
	 * 
	 */
	public int getServerAddressType() {
		return serverAddressType;
	}

	/**
	 * 将DNS缓存的TTL值设为0
	 * 
	 */
	protected void setTTL() {
		// Each property is written only when it is absent or not already "0".
		if (!(System.getProperty("networkaddress.cache.ttl") != null && System
				.getProperty("networkaddress.cache.ttl").equals("0"))) {
			System.setProperty("networkaddress.cache.ttl", "0");
		}
		if (!(System.getProperty("networkaddress.cache.negative.ttl") != null && System
				.getProperty("networkaddress.cache.negative.ttl").equals("0"))) {
			System.setProperty("networkaddress.cache.negative.ttl", "0");
		}
	}

	/**
	 * 发送数据
	 * 
	 */
	public abstract void send(byte[] data, boolean isEncrypt, int type, int priority);

}
