package com.evtanix.android.common;

/**
 * 类用于存放通用常量
 */
public class CommonConstants {

	/**
	 * 存放协议处理的字符串
	 */
	public static class ProtocalDef {

		/**
		 * GB2312字符集名
		 */
		public static String CHARSET_GB2312 = "gb2312";

		/**
		 * UTF-8字符集名
		 */
		public static String CHARSET_UTF8 = "utf-8";

	}


}
