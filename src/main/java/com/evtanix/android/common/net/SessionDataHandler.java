package com.evtanix.android.common.net;

/**
 * 回调方法
 * 
 */
public interface SessionDataHandler {

	/**
	 * 当连接发生异常的时候回调
	 */
	public abstract void dataStatusChange(int status);

	/**
	 * 当连接接收到数据的时候回调
	 */
	public abstract void dataReceived(byte[] data, int offset, int length, int sessionId);

}
