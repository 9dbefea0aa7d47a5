/*
 * Null-safe string helpers: isEmpty treats null and zero length alike, and getNotNullStr maps null
 * to an empty string.
 */
package com.evtanix.imsdk.utils;

import android.text.TextUtils;

public class StringUtils {

    public static boolean isEmpty(CharSequence str) {
        return TextUtils.isEmpty(str);
    }

    /**
     * null 转为空串
     */
    public static String getNotNullStr(String str) {
        return str == null ? "" : str;
    }
}
