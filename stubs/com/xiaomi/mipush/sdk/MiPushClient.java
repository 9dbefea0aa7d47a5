/*
 * Stand-in for Xiaomi MiPush's client (a phone vendor's push service, not served here). The
 * service is played on the phone: registerPush gives the app a registration id, made once per
 * install and app id and kept in preferences; subscribe and setAlias are accepted. Each command
 * is answered, as the real service does, by a broadcast to the app's own PushMessageReceiver
 * (PushMessageReceiver.ACTION_RECEIVE_MESSAGE, limited to the app's package).
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_SET_ALIAS = "set-alias";
    public static final String COMMAND_UNSET_ALIAS = "unset-alias";
    public static final String COMMAND_SET_ACCOUNT = "set-account";
    public static final String COMMAND_UNSET_ACCOUNT = "unset-account";
    public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
    public static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscribe-topic";
    public static final String COMMAND_SET_ACCEPT_TIME = "accept-time";

    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences preferences = context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
        String regId = preferences.getString("regId:" + appId, null);
        if (regId == null) {
            UUID uuid = UUID.randomUUID();
            byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                    .putLong(uuid.getLeastSignificantBits()).array();
            regId = Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
            preferences.edit().putString("regId:" + appId, regId).apply();
        }
        answer(context, COMMAND_REGISTER, regId);
    }

    public static void subscribe(Context context, String topic, String category) {
        answer(context, COMMAND_SUBSCRIBE_TOPIC, topic);
    }

    public static void setAlias(Context context, String alias, String category) {
        answer(context, COMMAND_SET_ALIAS, alias);
    }

    private static void answer(Context context, String command, String argument) {
        MiPushCommandMessage message = new MiPushCommandMessage(command, Arrays.asList(argument), ErrorCode.SUCCESS, null);
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, message);
        context.sendBroadcast(intent);
    }
}
