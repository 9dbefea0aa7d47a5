/*
 * Wraps android.util.Log: errors go out under the caller's tag, while every debug line shares one
 * fixed tag and carries the caller's tag after the message.
 */
package com.evtanix.android.common.logging;

import android.util.Log;

/**
 * Log处理类
 */
public class Logcat {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void d(String tag, String msg) {
		StringBuilder sb = new StringBuilder();
		sb.append('\n').append(msg).append("   #########").append(tag);
		Log.d("HexinPushSdk", sb.toString());
	}
}
