/*
 * Receives requests from another process through the IPC base service, branches on the bundle's
 * "action" string, and hands each one to the shared connection object taken from the application.
 * Every request gets a callback bound to its request code, so the asynchronous result goes back to
 * the caller through onActionSuccess or onActionFailure under that same code. Configuration can
 * arrive with "login" or on its own through "init_config", and is copied into the global configure
 * object before the connection uses it. Destroying the service logs the connection out.
 */
package com.evtanix.imsdk.service;

import android.os.Bundle;

import com.evtanix.imsdk.config.HXIMConfigure;
import com.evtanix.imsdk.ipc.exception.IpcExcption;
import com.evtanix.imsdk.ipc.service.IpcService;
import com.evtanix.imsdk.mq.exceptions.MQException;
import com.evtanix.imsdk.mq.exceptions.MQToken;
import com.evtanix.imsdk.mq.listeners.OnMQActionListener;
import com.evtanix.imsdk.mq.listeners.OnMQActionListenerWithBundle;
import com.evtanix.imsdk.utils.HXIMLogger;

/**
 * 远程Service，可以远程调用应用的方法
 */

public class HXIMService extends IpcService {
    @Override
    protected void onRequest(int requestCode, Bundle bundle) {
        // 根据不同的action做不同的事情
        String action = bundle.getString("action");

        // Built before the branch so every handled action replies under this request code; the
        // final else branch only logs, so no reply is sent for an unknown action.
        final OnMQActionListener listener = createActionListener(requestCode);

        if ("login".equals(action)) {
            HXIMLogger.get().error("HXIMService->onSystemMessage:onRequest action=login ",null);
            // 注意：将远程传过来的值封装成本地对象
            String userName = bundle.getString("username");
            String passWord = bundle.getString("password");
            String pushType = bundle.getString("push_type");
            String pushToken = bundle.getString("push_token");
            // The config is optional here: when it is absent, setData is skipped and whatever
            // global configuration was set earlier stays in effect for this login.
            HXIMConfigure configure = (HXIMConfigure) bundle.getSerializable("config");
            if (null!=configure) {
                HXIMLogger.get().error("HXIMService:onRequest->login configure="+configure.toString(),null);
                // Applied before login is called, so the login works with the values just
                // received.
                HXIMConfigure.get().setData(configure);
            }
            HXIMConnection.get(getApplication()).login(this, userName, passWord, pushType, pushToken, listener);
        } else if ("logout".equals(action)) {
            HXIMConnection.get(getApplication()).logout(this, listener);
        } else if ("set_push_token".equals(action)) {
            String pushType = bundle.getString("push_type");
            String pushToken = bundle.getString("push_token");
            HXIMConnection.get(getApplication()).push(this, pushType, pushToken, listener);
        } else if ("send".equals(action)) {
            String msgTopic = bundle.getString("topic");
            byte[] body = bundle.getByteArray("body");
            HXIMConnection.get(getApplication()).publish(this,msgTopic,body,listener);
        }  else if ("init_config".equals(action)) {
            HXIMConfigure configure = (HXIMConfigure) bundle.getSerializable("config");
            HXIMLogger.get().error("HXIMService:onRequest->configure="+(configure==null?"":configure.toString()),null);
            // Replies success at once without touching the connection; setData is called even when
            // the config is null.
            HXIMConfigure.get().setData(configure);
            listener.onSuccess(null);
        } else if ("add_state_notice".equals(action)) {
            String user_id = bundle.getString("username");
            // Bundle.getInt returns 0 when the key is missing, so a request without a notice type
            // passes 0.
            int state_notice_type = bundle.getInt("state_notice_type");
            HXIMConnection.get(getApplication()).addStateNotice(user_id,state_notice_type,listener);
        } else if ("remove_state_notice".equals(action)) {
            String user_id = bundle.getString("username");
            int state_notice_type = bundle.getInt("state_notice_type");
            HXIMConnection.get(getApplication()).removeStateNotice(user_id,state_notice_type,listener);
        }else if("get_login_status".equals(action))  {
            HXIMLogger.get().error("HXIMService:onRequest->get_login_status",null);
            // Uses the bundle-capable callback so the connection status can be returned as a
            // Bundle through onSuccess(token, bundle); checkConnectStatus is static and does not
            // go through get().
            HXIMConnection.checkConnectStatus(createActionWithBundleListener(requestCode));
        }else{
            HXIMLogger.get().error("HXIMService:onRequest->error action =" + action,null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Logs out with no listener, since no caller is waiting for a reply once the service is
        // gone.
        HXIMConnection.get(getApplication()).logout(this, null);

    }

    /**
     * Wraps a failure's reason code and exception in an IpcExcption; when the exception is null
     * the code falls back to 0.
     */
    private OnMQActionListener createActionListener(final int requestCode) {
        return new OnMQActionListener() {
            public void onSuccess(MQToken asyncActionToken) {
                HXIMLogger.get().error("HXIMService:createActionListener->onSuccess! requestCode=" + requestCode, null);
                onActionSuccess(requestCode, null);
            }

            public void onFailure(MQToken asyncActionToken, MQException exception) {
                if (null!=exception){
                    HXIMLogger.get().error("HXIMService:createActionListener->onFailure11! requestCode=" + requestCode, exception.getCause());
                    onActionFailure(requestCode, new IpcExcption(exception.getReasonCode(),exception));
                }else{
                    HXIMLogger.get().error("HXIMService:createActionListener->onFailure22! requestCode=" + requestCode, exception);
                    onActionFailure(requestCode, new IpcExcption(0,exception));
                }
            }
        };
    }

    /**
     * Same mapping as createActionListener, plus a success variant that forwards a result Bundle
     * to the caller instead of null.
     */
    private OnMQActionListenerWithBundle createActionWithBundleListener(final int requestCode) {
        return new OnMQActionListenerWithBundle() {
            @Override
            public void onSuccess(MQToken asyncActionToken) {
                HXIMLogger.get().error("HXIMService:createActionWithBundleListener->onSuccess! requestCode=" + requestCode, null);

                onActionSuccess(requestCode, null);
            }

            @Override
            public void onSuccess(MQToken asyncActionToken, Bundle bundle) {
                HXIMLogger.get().error("HXIMService:createActionWithBundleListener->onSuccess with bundle! requestCode=" + requestCode, null);
                onActionSuccess(requestCode, bundle);
            }

            @Override
            public void onFailure(MQToken asyncActionToken, MQException exception) {
                HXIMLogger.get().error("HXIMService:createActionWithBundleListener->onFailure! requestCode=" + requestCode, exception);
                onActionFailure(requestCode, new IpcExcption(exception.getReasonCode(),exception));
            }
        };
    }
}
