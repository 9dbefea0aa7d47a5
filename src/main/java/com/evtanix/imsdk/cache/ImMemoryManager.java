/*
 * Keeps the signed-in user's id (selfCode), UserInfo and an application context in one lazily
 * created process-wide instance. getUserInfo loads the UserInfo from the JSON stored by
 * ImUserLocalCache when it is not yet in memory, then fills selfCode from the user's cid.
 * setUserInfoAndSaveCache writes the UserInfo to both memory and storage.
 */
package com.evtanix.imsdk.cache;

import android.content.Context;
import android.text.TextUtils;

import com.evtanix.imsdk.msg.pojo.UserInfo;
import com.evtanix.imsdk.utils.HXIMLogger;
import com.evtanix.imsdk.utils.StringUtils;

/**
 * app 内存对象管理器
 */
public class ImMemoryManager {

    /**
     * 单例
     */
    private static ImMemoryManager mMemoryManager;
    private Context appContext;
    private String selfCode;
    private UserInfo mUserInfo;
    // 请求联系人时间
    private long mRequestContactTime = 0;

    private ImMemoryManager() {
    }

    /**
     * Created on first call; the second null check inside the lock stops two racing threads from
     * each building an instance.
     */
    public static ImMemoryManager getInstance () {
        if (mMemoryManager == null) {
            synchronized (ImMemoryManager.class) {
                if (mMemoryManager == null) {
                    mMemoryManager = new ImMemoryManager();
                }
            }
        }
        return mMemoryManager;
    }

    /**
     * 获取 selfCode, 为空时记录错误日志
     *
     * @return 自己的id
     */
    public String getSelfCode() {
        // An empty or null id is only logged, and is still returned to the caller.
        if (StringUtils.isEmpty(selfCode)) {
            HXIMLogger.get().error("ImMemoryManager", "selfCode = " + selfCode, null);
        }
        return selfCode;
    }

    /**
     * 保存 selfCode
     *
     * @param selfCode 自己的id
     */
    public void setSelfCode(String selfCode) {
        this.selfCode = selfCode;
    }

    public void setAppContext(Context context) {
        this.appContext = context;

    }

    /**
     * 保存 userinfo, 同时保存进缓存
     *
     * @param userInfo 用户信息
     */
    public void setUserInfoAndSaveCache(Context context, UserInfo userInfo) {
        this.mUserInfo = userInfo;
        // userInfo must be non-null, because its JSON form is what gets persisted.
        ImUserLocalCache.setUserInfo(context, mUserInfo.toJsonStr());
    }

    /**
     * 获取 userinfo, 内存中没有时从缓存读取
     *
     * @return UserInfo
     */
    public UserInfo getUserInfo(Context context) {
        // The first non-null context is reduced to its application context and kept for later
        // storage reads.
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext();
        }
        if (this.mUserInfo == null) {
            this.mUserInfo = UserInfo.toObject(ImUserLocalCache.getUserInfo(appContext));
        }
        // An id already set through setSelfCode is kept; the cid only fills a blank one.
        if (TextUtils.isEmpty(selfCode) && mUserInfo != null) {
            selfCode = mUserInfo.getUserCid();
        }
        return mUserInfo;
    }
}
