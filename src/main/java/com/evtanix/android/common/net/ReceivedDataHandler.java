package com.evtanix.android.common.net;

/**
 * 收到并解析后的数据包回调
 */
public interface ReceivedDataHandler {

	/**
	 * data 为 null 表示包不合法或没有对应的请求
	 */
	public abstract void handleReceveData(StuffBaseStruct data);

}
