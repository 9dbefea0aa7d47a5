/*
 * Stand-in for Xiaomi MiPush's receiver base class (a phone vendor's push service, not served
 * here). The app declares its subclass in the manifest for the action ACTION_RECEIVE_MESSAGE;
 * MiPushClient answers each command with that broadcast, which lands here as
 * onReceiveRegisterResult (for a registration) and onCommandResult.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String EXTRA_COMMAND = "key_command";

    @Override
    public void onReceive(Context context, Intent intent) {
        MiPushCommandMessage message = (MiPushCommandMessage) intent.getSerializableExtra(EXTRA_COMMAND);
        if (message == null) {
            return;
        }
        if (MiPushClient.COMMAND_REGISTER.equals(message.getCommand())) {
            onReceiveRegisterResult(context, message);
        }
        onCommandResult(context, message);
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onRequirePermissions(Context context, String[] permissions) {
    }
}
