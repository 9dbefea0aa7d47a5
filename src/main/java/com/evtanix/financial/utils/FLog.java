package com.evtanix.financial.utils;

import android.util.Log;

/**
 * Writes to android.util.Log only after setOpenLog(true), which is off by default, and prefixes
 * each tag with "FLog:".
 */
public class FLog {
	private static boolean openLog = false;

	public static void setOpenLog(boolean isOpenLog) {
		openLog = isOpenLog;
	}

	public static void d(String tag, String msg) {
		if (openLog) {
			Log.d("FLog:" + tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (openLog) {
			Log.e("FLog:" + tag, msg);
		}

	}

	public static void i(String tag, String msg) {
		if (openLog) {
			Log.i("FLog:" + tag, msg);
		}

	}
}
