/*
 * Turns callback intents into calls on abstract hooks that an app's subclass implements.
 * onStartCommand first splits on whether the intent action is the CALLBACKALL action, then on the
 * "callbackaction" extra. Under that action it reports a server connection or rebinds a cached
 * client. Otherwise it reports a bind failure, logs tag results, or acknowledges and delivers a
 * pass-through message. The service is only started, never bound, and asks not to be recreated
 * after being killed.
 */
package com.evtanix.android.pushservice.message;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.evtanix.android.common.logging.Logcat;
import com.evtanix.android.pushservice.Client;
import com.evtanix.android.pushservice.PushManager;

public abstract class PushCallbackReceiveService extends Service {

    private Context mContext = null;

    public abstract void onReceiveMessage(PushMessage pushMessage);

    public abstract void onBindAppFaild(int code, PushMessage pushMessage);

    public abstract void onConnectedPushServer();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Null when the extra is absent; then no branch below matches and the call only returns.
        String callbackaction = intent.getStringExtra("callbackaction");

        if ("com.evtanix.android.push.action.CALLBACKALL".equals(intent.getAction())) {

            if ("callbackaction_auth".equals(callbackaction)) {

                Logcat.d("PCReceiveService",
                        "PCReceiveService_onReceive:info=push服务启动成功");
                onConnectedPushServer();

            } else if ("callbackaction_restart"
                    .equals(callbackaction)) {

                Logcat.d("PCReceiveService",
                        "PCReceiveService_onReceive:info=收到启动服务或重新重启服务消息");

                // Rebinds only if client info was found in the cache; with nothing cached, the
                // restart message is just logged.
                Client client = PushManager.getClientInfoForCache(this);
                if (client != null) {
                    PushManager.bind(this, client);
                    Logcat.d("PCReceiveService", "客户端从sp读取自己的信息重新绑定");
                }

            }

        } else {

            // A bind callback always means failure here: the error code is fixed at 1, and the
            // message comes from the "callbackmsg" extra, which may be null.
            if ("callbackaction_bind".equals(callbackaction)) {
                Logcat.d("PCReceiveService",
                        "PCReceiveService_onReceive:info=应用注册失败");
                // 错误码
                int errorCode = 1;
                // 错误信息
                PushMessage pushMessage = intent.getParcelableExtra("callbackmsg");

                onBindAppFaild(errorCode, pushMessage);

            } else if ("callbackaction_addtags"
                    .equals(callbackaction)) {
                // 增加TAG结果
                Logcat.d("PCReceiveService",
                        "PCReceiveService_onReceive:info=增加TAG成功");

            } else if ("callbackaction_deltags"
                    .equals(callbackaction)) {
                // 删除TAG结果
                Log.d("PCReceiveService", "PCReceiveService_onReceive:info=删除TAG成功");

            } else if ("callbackaction_pushmsg"
                    .equals(callbackaction)) {
                // 透传消息
                PushMessage  pushMessage = intent.getParcelableExtra("callbackmsg");
                Logcat.d("PCReceiveService", "客户端push接收   pushid = " + pushMessage.getPushIdFromMsg());
                // Sends the "PR" feedback with the message's app id, push id and uid before
                // handing the message to the subclass, so the acknowledgement goes out even if
                // onReceiveMessage throws.
                PushManager.feedBack(this, pushMessage.getAppId(), pushMessage.getPushIdFromMsg(), pushMessage.getUid(), "PR");
                onReceiveMessage(pushMessage);
            }
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until a new start intent arrives.
        return START_NOT_STICKY;
    }


}
