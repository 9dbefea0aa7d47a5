/*
 * Reads and writes string values in the private SharedPreferences file "financial"; the clip-data
 * helpers use the fixed key "lable".
 */
package com.evtanix.financial.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class FinancialSetting  {

	public static void recordClipDataItem(Context context, String text) {
		setStringValue(context, "lable", text);
	}

	public static String getClipDataItem(Context context) {
		// Returns "" when nothing has been recorded.
		return getStringValue(context, "lable", "");
	}

	public static String getStringValue(Context context, String key, String defValue) {
		return getEventSp(context).getString(key, defValue);
	}

	public static void setStringValue(Context context, String key, String value) {
		// commit writes synchronously on the calling thread, and its result is discarded.
		getEdit(context).putString(key, value).commit();
	}

	private static SharedPreferences.Editor getEdit(Context context) {
		return getEventSp(context).edit();
	}

	private static SharedPreferences getEventSp(Context context) {
		return context.getSharedPreferences("financial",
				Context.MODE_PRIVATE);
	}
}
