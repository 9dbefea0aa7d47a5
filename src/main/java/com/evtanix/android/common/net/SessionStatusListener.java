package com.evtanix.android.common.net;

/**
 * 会话连接状态回调
 */
public interface SessionStatusListener {

	/**
	 * 1 正在连接，2 正在解析域名，3 正在连接服务器，4 已连上（发送线程启动），7 未连接，
	 * 8 连接失败，10 连接超时，12 域名解析失败，13 解析域名超时
	 */
	public abstract void sessionStatusChanged(Session session, int status);

}
