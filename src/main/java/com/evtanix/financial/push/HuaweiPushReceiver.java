/*
 * Receives HMS push callbacks: each new token is saved through PushTools under the type "huawei",
 * and pass-through messages are only decoded as UTF-8 and logged.
 */
package com.evtanix.financial.push;

import android.content.Context;
import android.os.Bundle;

import com.evtanix.financial.utils.FLog;
import com.huawei.hms.support.api.push.PushReceiver;

import java.io.UnsupportedEncodingException;

public class HuaweiPushReceiver extends PushReceiver {
    public static final String TAG = "HuaweiPushReceiver";

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        // belongId is only logged; a missing key logs as null.
        String belongId = extras.getString("belongId");
        FLog.d(TAG,"HuaweiPushReceiver belonggId "+belongId +" token received");
        PushTools.setPushTypeAndRegId(context,"huawei",token);
    }

    @Override
    public void onPushMsg(Context context, byte[] msg, String extras) {
        try {
            String content = new String(msg, "utf-8");
            FLog.d(TAG,"HuaweiPushReceiver onPushMsg 收到push透传消息内容 "+ content);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

}
