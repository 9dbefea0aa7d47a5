package com.evtanix.imsdk;

import android.content.Context;

import com.evtanix.imsdk.http.module.LoginModule;
import com.evtanix.imsdk.http.module.PushModule;
import com.evtanix.imsdk.http.module.callback.RequestCallback;
import com.evtanix.imsdk.msg.pojo.UserInfo;

/**
 * 向im服务器发起的相关请求
 */

public class ImRequestManager {

    /**
     * 向im认证服务器登录
     *
     * @param context
     * @param userId      用户id
     * @param userName    用户名
     * @param refererName
     * @param callback    用户信息回调
     */
    public static void connectToImWithAuth(final Context context, String userId, String userName,
                                           String refererName, final RequestCallback<UserInfo> callback,
                                           boolean isNeedRequestOfflineMsg) {
        // Thin static entry point; every argument, including isNeedRequestOfflineMsg, is passed
        // unchanged to LoginModule.
        LoginModule.connectToImWithAuth(context, userId, userName, refererName, callback, isNeedRequestOfflineMsg);
    }


    /**
     * 向服务器注册push token
     *
     * @param context
     * @param pushType      push类型
     * @param pushToken     push token
     * @param callback      结果回调
     */
    public static void registerPushToken(Context context, PushModule.PushType pushType, String pushToken,
                                         RequestCallback<Void> callback) {
        // Delegates directly to PushModule; the result arrives only through the callback.
        PushModule.registerPushToken(context, pushType, pushToken, callback);
    }
}
