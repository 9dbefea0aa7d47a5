/*
 * Handles HMS push events. When a notification or one of its buttons is opened, it cancels that
 * notification by the id in the bundle. Whenever the bundle carries a non-empty pushMsg, it
 * launches MainActivity. The message is parsed as a JSON array whose first element's payloads
 * string holds nested JSON, and the last path segment of its tn value is passed on as the sid
 * extra.
 */
package com.evtanix.financial.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.evtanix.financial.MainActivity;
import com.evtanix.financial.utils.FLog;
import com.huawei.hms.support.api.push.PushReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuaweiEventReceiver extends PushReceiver{

    public static final String TAG = "HuaweiEventReceiver";

    @Override
    public void onEvent(Context context, Event event, Bundle bundle) {
        super.onEvent(context, event, bundle);
        FLog.d(TAG,"HuaweiEventReceiver onEvent ");
        if(PushReceiver.Event.NOTIFICATION_OPENED.equals(event) || PushReceiver.Event.NOTIFICATION_CLICK_BTN.equals(event)){
            int notifyId = bundle.getInt("pushNotifyId", 0);
            FLog.i(TAG,"HuaweiEventReceiver notifyId:"+notifyId);
            // 0 is the default when the key is absent, and then nothing is cancelled.
            if(notifyId != 0){
                NotificationManager  manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
        }

        // This runs for every event type, not only for opened notifications.
        String strMsg = bundle.getString("pushMsg");
        FLog.i(TAG,"HuaweiEventReceiver  :"+strMsg);
        if(!TextUtils.isEmpty(strMsg)){
            Intent intent = new Intent(context,MainActivity.class);
            // NEW_TASK is required to start an activity from a non-Activity context such as a
            // receiver's.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // On a parse failure, such as a missing key, the stack trace is printed and the
            // activity still starts, only without sid. For example, tn "a/b/123" gives sid "123",
            // and a tn without a slash adds no extra.
            try {
                JSONArray array = new JSONArray(strMsg);
                if(array.length() != 0){
                    String payloadStrings = array.getJSONObject(0).getString("payloads");
                    JSONObject obj = new JSONObject(payloadStrings);
                    String data = obj.getString("payload");
                    obj = new JSONObject(data);
                    String tn = obj.getString("tn");
                    FLog.d(TAG,"tn " +tn);
                    int index = tn.lastIndexOf("/");
                    if(index!=-1){
                        String sid = tn.substring(index+1);
                        FLog.d(TAG,"sid "+sid);
                        intent.putExtra("sid",sid);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            context.startActivity(intent);
        }
    }
}
