/*
 * Signs a user in to the messaging service in two steps. First an HTTP request trades the user id
 * and name for a token; then an IPC login connects the client. connectToImWithAuth stores the user
 * in ImMemoryManager and HXIMClient, gets the token, merges it into the cached UserInfo on a
 * background thread, and then calls connectToIm on the UI thread. connectToIm can also be called
 * on its own when a token is already held, and after a successful connection it can start the
 * offline-message fetch. One static TokenErrorCallback is kept so other SDK code can fire it
 * through callTokenError.
 */
package com.evtanix.imsdk.http.module;

import android.content.Context;
import android.os.Bundle;

import bolts.Continuation;
import bolts.Task;

import com.evtanix.imsdk.HXIMClient;
import com.evtanix.imsdk.cache.ImMemoryManager;
import com.evtanix.imsdk.config.HXIMConfigure;
import com.evtanix.imsdk.http.business.BusinessRequest;
import com.evtanix.imsdk.http.module.callback.ModuleBusinessOnHttpListener;
import com.evtanix.imsdk.http.module.callback.RequestCallback;
import com.evtanix.imsdk.http.module.callback.TokenErrorCallback;
import com.evtanix.imsdk.ipc.exception.IpcExcption;
import com.evtanix.imsdk.ipc.listener.LoginIpcActionListenerWithStatusCallback;
import com.evtanix.imsdk.ipc.listener.OnIpcActionListener;
import com.evtanix.imsdk.msg.pojo.UserInfo;
import com.evtanix.imsdk.utils.HXIMLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class LoginModule {

    /**
     * Only one callback is held at a time; setting a new one replaces the old one.
     */
    private static TokenErrorCallback sTokenErrorCallback;
    private static boolean sRegisterDeviceSuccess = false;


    /**
     * 根据账号授权获取Token，缓存用户信息后连接消息服务
     *
     * @param context
     * @param userId
     * @param userName
     * @param refererName
     */
    public static void connectToImWithAuth(final Context context, final String userId, final String userName, final String refererName, final RequestCallback<UserInfo> loginCallback,boolean isNeedRequestOfflineMsg) {
        // The application context, self code, user id and nickname are stored before the token
        // request is sent. They are written again after the token arrives.
        ImMemoryManager.getInstance().setAppContext(context.getApplicationContext());
        ImMemoryManager.getInstance().setSelfCode(userId);
        HXIMClient.get().setUserId(userId);
        HXIMClient.get().setUserNickname(userName);
        //根据账号授权获得Token
        Map<String, String> bodyMap = new HashMap<>();
        // The request body sends the user id under "operator" and the display name under
        // "operatorName".
        bodyMap.put("operator", userId);
        bodyMap.put("operatorName", userName);
        // Only the success path is overridden here. Request failures reach loginCallback through
        // ModuleBusinessOnHttpListener.
        BusinessRequest.getLoginToken(context, bodyMap, new ModuleBusinessOnHttpListener(loginCallback) {
    
            @Override
            public void onPayloadSuccess(final Object payload) {
                HXIMLogger.get().error("LoginModule clickLogin:onPayloadSuccess:!", null);
                // The payload is expected to be the JSONObject of the token response.
                final JSONObject jsonObject = (JSONObject) payload;
                Task.call(new Callable<UserInfo>() {
                    @Override
                    public UserInfo call() throws Exception {
                        // A cached UserInfo is reused so that its other fields are kept. A new one
                        // is made only when nothing is cached.
                        UserInfo userInfo = ImMemoryManager.getInstance().getUserInfo(context);
                        if (userInfo == null) {
                            userInfo = new UserInfo();
                        }
                        // If the response has no "token", any token already in the cached UserInfo
                        // is kept.
                        if (jsonObject.has("token")) {
                            userInfo.setToken(jsonObject.getString("token"));
                        }
                        userInfo.setUserCid(userId);
                        userInfo.setUserName(userName);
                        //缓存UserInfo
                        ImMemoryManager.getInstance().setSelfCode(userId);
                        HXIMClient.get().setUserId(userId);
                        HXIMClient.get().setUserNickname(userInfo.getUserName());
                        // This runs on Task.BACKGROUND_EXECUTOR. An exception thrown anywhere in
                        // this callable becomes the task's error, which the continuation reads.
                        ImMemoryManager.getInstance().setUserInfoAndSaveCache(context, userInfo);
                        
                        return userInfo;
                    }
                }, Task.BACKGROUND_EXECUTOR).continueWith(new Continuation<UserInfo, Object>() {
                    @Override
                    public Object then(Task<UserInfo> task) throws Exception {
                        // The continuation runs on Task.UI_THREAD_EXECUTOR. Any failure in the
                        // background step is reported as onNetError with code 0, and the IM
                        // connection is not tried.
                        if (task.getError() != null) {
                            if (loginCallback != null) {
                                loginCallback.onNetError(0, task.getError());
                            }
                            return null;
                        }
                        UserInfo userInfo=task.getResult();
                        if (userInfo==null ){
                            if (loginCallback != null) {
                                loginCallback.onNetError(0, new Exception("user info is null!"));
                            }
                            return null;
                        }
                        //登录im
                        connectToIm(context, userInfo.getUserCid(), userInfo.getUserName(), userInfo.getToken(), new LoginIpcActionListenerWithStatusCallback(){
                            // On success the caller receives the UserInfo built in the background
                            // step, not the login Bundle.
                            @Override
                            public void onSuccessBack(Bundle loginBundle) {
                                if (loginCallback != null) {
                                    loginCallback.onSuccessCallback(task.getResult());
                                }
                            }
                            
                            @Override
                            public void onFailureBack(IpcExcption ipcExcption) {
                                // An IPC failure passes the IpcExcption's own code, along with the
                                // exception, to onNetError.
                                if (loginCallback != null) {
                                    loginCallback.onNetError(ipcExcption.getCode(), ipcExcption);
                                }
                            }
                        },isNeedRequestOfflineMsg);
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    
    
            }
        });
    
    }

    /**
     * 连接消息服务系统，一般登录+授权登录之后调用
     *
     * @param ipcActionListenerWithStatusCallback
     */
    public static void connectToIm(final Context context,
                                   final String userId,
                                   final String userName,
                                   final String token,
                                   final LoginIpcActionListenerWithStatusCallback ipcActionListenerWithStatusCallback,
                                   boolean isNeedRequestOfflineMsg) {
        // The identity is stored here as well, so connectToIm works when called directly without
        // connectToImWithAuth.
        ImMemoryManager.getInstance().setAppContext(context.getApplicationContext());
        ImMemoryManager.getInstance().setSelfCode(userId);
        HXIMClient.get().setUserId(userId);
        HXIMClient.get().setUserNickname(userName);
        // The login uses the global HXIMConfigure and reports its result through this
        // OnIpcActionListener.
        HXIMClient.get().login(context, userId, userId, null, HXIMConfigure.get(),new OnIpcActionListener() {
            @Override
            public void onSuccess(Bundle loginBundle) {
                HXIMLogger.get().debug(" initConfig:success", null);
                if(ipcActionListenerWithStatusCallback != null){
                    ipcActionListenerWithStatusCallback.onSuccess(loginBundle);
                }
                
                // The offline fetch starts only after the caller's listener has been told of
                // success, and only when the flag asks for it.
                if(isNeedRequestOfflineMsg){
                    //请求离线消息
                    OfflineMsgModule.requestOfflineMsg(context);
                }
            }
            
            @Override
            public void onFailure(IpcExcption ipcExcption) {
                HXIMLogger.get().debug(" initConfig:onFailure", null);
                
                if(ipcActionListenerWithStatusCallback != null){
                    ipcActionListenerWithStatusCallback.onFailure(ipcExcption);
                }
            }
        });
    }

    /**
     * 设置用户token过期回调
     */
    public static void setTokenErrorCallback(TokenErrorCallback tokenErrorCallback) {
        sTokenErrorCallback = tokenErrorCallback;
    }

    /**
     * 库内部调用用户token过期回调
     */
    public static void callTokenError() {
        // Does nothing when no callback has been set.
        if (sTokenErrorCallback != null) {
            sTokenErrorCallback.onTokenError();
        }
    }
}
