package com.evtanix.imsdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 重要数据功能模块的SP保存
 */
public class ImUserLocalCache {

    /**
     * SharedPreferences 文件名
     */
    private final static String im_user_sp = "im_user_sp";

    /**
     * key 格式：下划线分割, 如： "sequenceKey_sessionId"
     */
    private static final String DIVIDER = "_";

    /**--------------所有需要保存的key----------------**/
    /**
     * 保存登录用户的userInfo
     */
    private static final String KEY_USER_INFO = "user_info";

    /**
     * 设置用户userInfo
     *
     * @param userInfo userInfo
     */
    public static void setUserInfo(Context context, String userInfo) {
        setStringValue(context, KEY_USER_INFO, userInfo);
    }

    /**
     * 获取用户userInfo
     *
     * @return userInfo
     */
    public static String getUserInfo(Context context) {
        // Returns "" when no user info has been saved.
        return getStringValue(context, KEY_USER_INFO, "");
    }

    /**
     * 设置当前序列号
     * @param sessionId 回话id
     * @param sequence 序列号
     */
    public static void setSequence(Context context, String sessionId, int sequence) {
        // Each session gets its own key, e.g. sessionId "abc" gives "sequenceKey_abc". A null
        // sessionId gives "sequenceKey_null".
        setIntValue(context, "sequenceKey" + DIVIDER + sessionId, sequence);
    }

    /**
     * 获取当前序列号
     * @param sessionId 回话id
     * @return 序列号
     */
    public static int getSequence(Context context, String sessionId) {
        // Returns 0 when the session has no stored sequence.
        return getIntValue(context, "sequenceKey" + DIVIDER + sessionId, 0);
    }

    /**
     * 设置序列号更新时间
     * @param sessionId sessionId
     * @param time 时间
     */
    public static void setSequenceTime(Context context, String sessionId, long time) {
        // A separate prefix keeps the long time apart from the int sequence of the same session.
        // Reading a key as the wrong type throws.
        setLongValue(context, "sequenceTime" + DIVIDER + sessionId, time);
    }

    /**
     * 获取设置序列号更新时间
     * @param sessionId sessionId
     * @return 时间
     */
    public static long getSequenceTime(Context context, String sessionId) {
        return getLongValue(context, "sequenceTime" + DIVIDER + sessionId, 0);
    }

    /**
     * 以下是基础方法
     */

    /**
     * 从sp中获取long
     *
     * @param context      context
     * @param key          key
     * @param defaultValue 默认值
     * @return long
     */
    private static long getLongValue(Context context, String key, long defaultValue) {
        // Unlike getStringValue, a type mismatch here is not caught.
        return getEventSp(context).getLong(key, defaultValue);
    }

    /**
     * 从sp中保存long
     * @param context context
     * @param key key
     * @param value long
     */
    private static void setLongValue(Context context, String key, long value) {
        // commit blocks the calling thread until the value is written; its result is ignored.
        getEdit(context).putLong(key, value).commit();
    }

    /**
     * 从sp中获取int
     *
     * @param context      context
     * @param key          key
     * @param defaultValue 默认值
     * @return int
     */
    private static int getIntValue(Context context, String key, int defaultValue) {
        return getEventSp(context).getInt(key, defaultValue);
    }

    /**
     * 从sp中保存int
     * @param context context
     * @param key key
     * @param value int
     */
    private static void setIntValue(Context context, String key, int value) {
        getEdit(context).putInt(key, value).commit();
    }

    /**
     * 向sp中保存String
     * @param context context
     * @param key key
     * @param value 保存的值
     */
    private static void setStringValue(Context context, String key, String value) {
        // String writes made through this overload are always synchronous.
        setStringValue(context, key, value, true);
    }

    /**
     * 向sp中保存String
     * @param context context
     * @param key key
     * @param value 设置的值
     * @param commit 是否同步
     */
    private static void setStringValue(Context context, String key, String value, boolean commit) {
        if (commit) {
            getEdit(context).putString(key, value).commit();
        } else {
            // apply returns at once and writes in the background.
            getEdit(context).putString(key, value).apply();
        }
    }

    /**
     * 从sp中获取String
     *
     * @param context      context
     * @param key          key
     * @param defaultValue 默认值
     * @return String
     */
    private static String getStringValue(Context context, String key, String defaultValue) {
        // Any exception, such as a key holding a non-string value, falls back to defaultValue.
        try {
            return getEventSp(context).getString(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * 获取Editor
     *
     * @return edit
     */
    private static SharedPreferences.Editor getEdit(Context context) {
        // Every setter gets a new editor, so each write commits only its own key.
        return getEventSp(context).edit();
    }

    /**
     * 获取SharedPreferences
     *
     * @param context context
     * @return SharedPreferences
     */
    private static SharedPreferences getEventSp(Context context) {
        // All keys share the one private file "im_user_sp"; context must not be null.
        return context.getSharedPreferences(im_user_sp, Context.MODE_PRIVATE);
    }
}
