/*
 * Receives messages from the Ths push client, which startThsPush names as its receiver, and turns
 * each one into a local notification through HXIMModule. A message body is JSON in which the DESC
 * string and the APPMSG object are required, and TITLE falls back to a fixed app title when empty.
 * jsonToBundle flattens APPMSG into the notification extras and is also reused by the Xiaomi
 * receiver.
 */
package com.evtanix.financial.push;

import android.os.Bundle;
import android.text.TextUtils;

import com.evtanix.android.pushservice.message.PushCallbackReceiveService;
import com.evtanix.android.pushservice.message.PushMessage;
import com.evtanix.financial.nativeModule.HXIMModule;
import com.evtanix.financial.utils.FLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同花顺的Push消息接收类
 */
public class ThsPushReceiver extends PushCallbackReceiveService {

    public static final String TAG = ThsPushReceiver.class.getSimpleName();

    @Override
    public void onConnectedPushServer() {

    }

    @Override
    public void onReceiveMessage(PushMessage pushMessage) {
        FLog.d(TAG, "onReceiveMessage " + pushMessage.getMsg());
        try {
            JSONObject jsonObject = new JSONObject(pushMessage.getMsg());
            String desc = jsonObject.getString("DESC");
            String title = jsonObject.optString("TITLE");
            if (TextUtils.isEmpty(title)) {
                title = "同花顺理财师";
            }
            // A missing DESC or APPMSG throws JSONException, which is caught and printed, so that
            // message produces no notification.
            JSONObject appmsg = jsonObject.getJSONObject("APPMSG");
            HXIMModule.pushNotification(this, title, desc, jsonToBundle(appmsg));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies only top-level entries as strings; nested objects or arrays become their JSON text.
     * Entries with an empty key or an empty string value are left out, so {"a":"1","b":""} yields
     * a Bundle holding only a=1.
     */
    public static Bundle jsonToBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = json.optString(key);
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                bundle.putString(key, value);
            }
        }
        return bundle;
    }

    @Override
    public void onBindAppFaild(int code, PushMessage pushMessage) {

    }
}
