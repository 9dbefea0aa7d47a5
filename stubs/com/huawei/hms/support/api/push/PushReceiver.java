/*
 * Stand-in for Huawei HMS Push's receiver base class (a phone vendor's push service, not served
 * here). The app declares its subclass in the manifest for the action ACTION_REGISTRATION; the
 * token HMSAgent.Push.getToken asks for arrives in that broadcast and lands here as onToken.
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

public class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
    public static final String EXTRA_TOKEN = "device_token";

    public enum Event {
        NOTIFICATION_OPENED,
        NOTIFICATION_CLICK_BTN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            byte[] token = intent.getByteArrayExtra(EXTRA_TOKEN);
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            onToken(context, token != null ? new String(token, StandardCharsets.UTF_8) : null, extras);
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public void onPushMsg(Context context, byte[] msg, String extras) {
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }
}
