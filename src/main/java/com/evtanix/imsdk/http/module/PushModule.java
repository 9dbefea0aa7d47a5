/*
 * Registers a device push token with the server, tagged with the push service that issued it. On
 * success the callback receives null; request errors are passed on by
 * ModuleBusinessOnHttpListener.
 */
package com.evtanix.imsdk.http.module;

import android.content.Context;

import com.evtanix.imsdk.http.business.BusinessRequest;
import com.evtanix.imsdk.http.module.callback.ModuleBusinessOnHttpListener;
import com.evtanix.imsdk.http.module.callback.RequestCallback;

import java.util.HashMap;
import java.util.Map;

public class PushModule {
    
    public static void registerPushToken(final Context context, PushType type, String pushToken, final RequestCallback<Void> callback) {
        
        Map<String, Object> jsonParamMap = new HashMap<>();
        // The body sends the token as "deviceToken" and the enum's string as "pushType". For
        // example, PUSH_TYPE_XIAOMI sends "mipush".
        jsonParamMap.put("deviceToken", pushToken);
        jsonParamMap.put("pushType", type.getValue());
        
        BusinessRequest.registerPushToken(context, jsonParamMap, new ModuleBusinessOnHttpListener(callback) {
            @Override
            public void onPayloadSuccess(Object payload) {
                // The server payload is ignored; success only means the request went through.
                if (callback != null) {
                    callback.onSuccessCallback(null);
                }
            }
        });
        
    }
    
    /**
     * Each constant holds the exact string sent as "pushType".
     */
    public enum PushType {
        
        PUSH_TYPE_HUAWEI("hms"),
        
        PUSH_TYPE_XIAOMI("mipush"),
        
        PUSH_TYPE_OTHER("other");
        
        String value;
        
        PushType(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
    }
}
