/*
 * Stand-in for Huawei HMS Push's receiver base class (a phone vendor's push service, not served
 * here). The app declares its subclasses in the manifest for the actions ACTION_REGISTRATION and
 * ACTION_CLICK; the token HMSAgent.Push.getToken asks for arrives in the first and lands here as
 * onToken, the opening of a notification arrives in the second and lands here as onEvent.
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

public class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_CLICK = "com.huawei.android.push.intent.CLICK";
    public static final String EXTRA_TOKEN = "device_token";

    public enum Event {
        NOTIFICATION_OPENED,
        NOTIFICATION_CLICK_BTN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            byte[] token = intent.getByteArrayExtra(EXTRA_TOKEN);
            onToken(context, token != null ? new String(token, StandardCharsets.UTF_8) : null, extras);
        } else if (ACTION_CLICK.equals(intent.getAction())) {
            onEvent(context, Event.NOTIFICATION_OPENED, extras);
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public void onPushMsg(Context context, byte[] msg, String extras) {
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }
}
