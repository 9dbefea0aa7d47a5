/*
 * Each call builds one METHOD intent for the push service, carrying the method name and its
 * arguments as extras, which CommunicationManager.onStartCommand dispatches on; the names here
 * must match what it reads. The last client passed to startWork is also kept in the push_client
 * preferences. When the system restarts the service with no intent, the service reads that client
 * and tells it to bind again.
 */
package com.evtanix.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evtanix.android.common.logging.Logcat;
import com.evtanix.android.pushservice.util.PushUtils;

/**
 * 客户端调用 push 的入口：每个方法把一个 METHOD intent 交给 push 核心服务（CommunicationManager）
 */
public class PushManager {

    /** METHOD intent 中的方法名 */
    public static final String EXTRA_METHOD = "method";
    public static final String METHOD_BIND = "method_bind";
    public static final String METHOD_UNBIND = "method_unbind";
    public static final String METHOD_FEEDBACK = "method_feedback";
    public static final String METHOD_HEARTBEAT = "method_heartbeat";

    public static final String EXTRA_CLIENT = "client";
    public static final String EXTRA_APPID = "appid";
    public static final String EXTRA_PUSHID = "pushid";
    public static final String EXTRA_UID = "uid";
    public static final String EXTRA_STATUS = "status";

    /**
     * The file holds a single client, so a new startWork overwrites the previous one.
     */
    private static final String PREFERENCES_NAME = "push_client";

    /**
     * 启动 push：缓存客户端信息（服务重启后据此重新绑定），连接服务器并绑定
     */
    public static void startWork(Context context, Client client) {
        if (PushUtils.isInVisibleClient(client)) {
            Logcat.d("PushManager", "客户端信息不完整");
            return;
        }
        // Cached before binding, so a restarted service can find it even if this bind never
        // completes.
        saveClientInfoToCache(context, client);
        bind(context, client);
    }

    public static void bind(Context context, Client client) {
        Intent intent = PushUtils.createMethodIntent(context);
        intent.putExtra(EXTRA_METHOD, METHOD_BIND);
        intent.putExtra(EXTRA_CLIENT, client);
        // bind alone does not cache, so a client bound only this way is not restored after the
        // service restarts.
        context.startService(intent);
    }

    /**
     * 解绑 appId，并清掉它的缓存
     */
    public static void unBind(Context context, String appId) {
        Client cached = getClientInfoForCache(context);
        // cached.getAppId() is non-null here, because getClientInfoForCache returns null when no
        // appId is stored.
        if (cached != null && cached.getAppId().equals(appId)) {
            // clear drops every key in the file, which holds only this client.
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().apply();
        }
        Intent intent = PushUtils.createMethodIntent(context);
        intent.putExtra(EXTRA_METHOD, METHOD_UNBIND);
        intent.putExtra(EXTRA_APPID, appId);
        context.startService(intent);
    }

    /**
     * 消息回执（如收到 "PR"），随下一次心跳发给服务器
     */
    public static void feedBack(Context context, String appId, String pushId, String uid, String status) {
        Intent intent = PushUtils.createMethodIntent(context);
        intent.putExtra(EXTRA_METHOD, METHOD_FEEDBACK);
        intent.putExtra(EXTRA_APPID, appId);
        intent.putExtra(EXTRA_PUSHID, pushId);
        intent.putExtra(EXTRA_UID, uid);
        intent.putExtra(EXTRA_STATUS, status);
        context.startService(intent);
    }

    public static Client getClientInfoForCache(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A stored appId is what marks a client as cached; without one, the other keys are not
        // read.
        if (sp.getString("appId", null) == null) {
            return null;
        }
        Client client = new Client();
        client.setAppId(sp.getString("appId", null));
        client.setCert(sp.getString("cert", null));
        client.setIp(sp.getString("ip", null));
        // A missing port reads as 0.
        client.setPort(sp.getInt("port", 0));
        client.setUid(sp.getString("uid", null));
        client.setTags(sp.getString("tags", null));
        client.setMessageReceiverAction(sp.getString("messageReceiverAction", null));
        // extra is not stored, so it is null in a client rebuilt here.
        client.setMessageReceiverName(sp.getString("messageReceiverName", null));
        return client;
    }

    private static void saveClientInfoToCache(Context context, Client client) {
        // apply updates the in-memory preferences at once and writes to disk later, so a following
        // getClientInfoForCache in this process sees the new values.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString("appId", client.getAppId())
                .putString("cert", client.getCert())
                .putString("ip", client.getIp())
                .putInt("port", client.getPort())
                .putString("uid", client.getUid())
                .putString("tags", client.getTags())
                .putString("messageReceiverAction", client.getMessageReceiverAction())
                .putString("messageReceiverName", client.getMessageReceiverName())
                .apply();
    }
}
