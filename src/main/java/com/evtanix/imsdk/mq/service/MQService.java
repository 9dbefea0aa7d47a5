/*
 * Android Service that hosts the process of the MQ connection; binding yields no binder, since
 * onBind returns null.
 */
package com.evtanix.imsdk.mq.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * MQ连接所在进程的后台服务, 退出登录时由 HXIMClient.stopHxImService 停止
 */
public class MQService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
