/*
 * Handles MiPush callbacks. A successful register command passes the token to PushTools, and
 * notifications that arrive or are clicked become either a local notification or a launch of
 * MainActivity. Notification content is JSON read in one of two shapes: a payload string whose
 * "tn" path yields a sid, or an APPMSG object copied by ThsPushReceiver.jsonToBundle. The instance
 * fields record the last token, alias, topic, account and accept times seen by this receiver
 * instance.
 */
package com.evtanix.financial.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.evtanix.financial.MainActivity;
import com.evtanix.financial.nativeModule.HXIMModule;
import com.evtanix.financial.utils.FLog;
import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xiaomi.mipushdemo.PermissionActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小米推送回调接收类
 */
public class XiaomiPushReceiver extends PushMessageReceiver {

    public static final String TAG = XiaomiPushReceiver.class.getSimpleName();

    /**
     * These fields are set from successful command results or from the topic and alias of incoming
     * messages.
     */
    private String mRegId;
    private String mAlias;
    private String mTopic;
    private String mAccount;
    private String mStartTime;
    private String mEndTime;

    /**
     * 接收客户端向服务器发送命令后的响应结果。
     *
     * @param context 上下文
     * @param message 命令消息
     */
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.v(TAG, "onCommandResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Arguments are optional; a missing position becomes null instead of throwing.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        // The register command is the only one with effects outside this class. On success, its
        // first argument is the token handed to PushTools as type "xiaomi", which PushTools sends
        // to the server as "mi".
        if (MiPushClient.COMMAND_REGISTER.equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                mRegId = cmdArg1;
                Log.v(TAG, "onCommandResult token " + mRegId);
                PushTools.setPushTypeAndRegId(context,"xiaomi", mRegId);
            }
        } else if (MiPushClient.COMMAND_SET_ALIAS.equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                mAlias = cmdArg1;
            }
        } else if (MiPushClient.COMMAND_UNSET_ALIAS.equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                mAlias = cmdArg1;
            }
        } else if (MiPushClient.COMMAND_SET_ACCOUNT.equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                mAccount = cmdArg1;
            }
        } else if (MiPushClient.COMMAND_UNSET_ACCOUNT.equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                mAccount = cmdArg1;
            }
        } else if (MiPushClient.COMMAND_SUBSCRIBE_TOPIC.equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                mTopic = cmdArg1;
            }
        } else if (MiPushClient.COMMAND_UNSUBSCRIBE_TOPIC.equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                mTopic = cmdArg1;
            }
        } else if (MiPushClient.COMMAND_SET_ACCEPT_TIME.equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                // Accept-time results carry the start and end times as the first two arguments.
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        } else {
            message.getReason();
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Log.v(TAG, "onReceiveRegisterResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        // Unlike onCommandResult, this only keeps the token in the field and does not forward it
        // to PushTools.
        if (MiPushClient.COMMAND_REGISTER.equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                mRegId = cmdArg1;
            }
        } else {
            message.getReason();
        }
    }

    /**
     * 接收服务器发来的透传消息
     *
     * @param context 上下文
     * @param message 推送消息
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        Log.v(TAG, "onReceivePassThroughMessage is called. " + message.toString());
        // Topic takes precedence over alias when both are present. The pass-through content itself
        // is only logged.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
    }

    /**
     * 接收服务器推送的通知消息
     * 用户点击后的回调，当通知栏消息被点击后触发，用户可以在这里拿到通知的附加信息，做自定义的处理。
     *
     * @param context 上下文
     * @param message 推送消息
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.v(TAG, "onNotificationMessageClicked is called. " + message.toString());
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
        // 设置打开的activity
        if (!TextUtils.isEmpty(message.getContent())) {
            Intent intent = new Intent(context, MainActivity.class);
            // NEW_TASK is required because the context here is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                JSONObject pushObject = new JSONObject(message.getContent());
                if (pushObject.has("payload")) {
                    // The payload is a JSON string nested inside the content and is parsed a
                    // second time. It must contain "tn", or a JSONException skips the rest.
                    JSONObject jsonObject = new JSONObject(pushObject.getString("payload"));
                    String tn = jsonObject.getString("tn");
                    FLog.d(TAG, "tn " + tn);
                    // The sid is the text after the last slash, so tn "chat/room/42" gives "42". A
                    // tn with no slash adds no sid.
                    int index = tn.lastIndexOf("/");
                    if (index != -1) {
                        String sid = tn.substring(index + 1);
                        FLog.d(TAG, "sid " + sid);
                        intent.putExtra("sid", sid);
                    }
                    // TODO: 自定义消息打开内容，获取其中的参数跳转指定页面
                } else if (pushObject.has("APPMSG")) {
                    // This branch is reached only when there is no payload key.
                    JSONObject appmsg = pushObject.getJSONObject("APPMSG");
                    intent.putExtras(ThsPushReceiver.jsonToBundle(appmsg));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            context.startActivity(intent);
        }
    }

    /**
     * 接收服务器推送的通知消息
     *
     * @param context 上下文
     * @param message 推送消息
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Log.v(TAG, "onNotificationMessageArrived " + message.getContent());
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
        String desc = message.getDescription();
        String title = message.getTitle();
        if (TextUtils.isEmpty(title)) {
            title = "同花顺理财师";
        }
        // Starts empty so a notification is still shown when the content is missing or unparsable.
        // The APPMSG branch replaces it with a new Bundle.
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(message.getContent())) {
            try {
                JSONObject pushObject = new JSONObject(message.getContent());
                if (pushObject.has("payload")) {
                    JSONObject jsonObject = new JSONObject(pushObject.getString("payload"));
                    String tn = jsonObject.getString("tn");
                    FLog.d(TAG, "tn " + tn);
                    int index = tn.lastIndexOf("/");
                    if (index != -1) {
                        String sid = tn.substring(index + 1);
                        FLog.d(TAG, "sid " + sid);
                        bundle.putString("sid", sid);
                    }
                    // TODO: 自定义消息打开内容，获取其中的参数跳转指定页面
                } else if (pushObject.has("APPMSG")) {
                    JSONObject appmsg = pushObject.getJSONObject("APPMSG");
                    bundle = ThsPushReceiver.jsonToBundle(appmsg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HXIMModule.pushNotification(context, title, desc, bundle);
    }

    /**
     * 推送SDK需要权限时回调，跳转到权限申请页面
     */
    @Override
    public void onRequirePermissions(Context context, String[] permissions) {
        // The SDK's own handling runs first. PermissionActivity is then opened only on Android 6.0
        // or later, and only if the app also targets 6.0 or later, since runtime permission
        // requests exist only then.
        super.onRequirePermissions(context, permissions);
        Log.e(TAG, "onRequirePermissions is called. need permission" + arrayToString(permissions));
        // 申请权限代码,一般app不用管.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context.getApplicationInfo()
                .targetSdkVersion >= android.os.Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.putExtra("permissions", permissions);
            intent.setComponent(new ComponentName(context.getPackageName(), PermissionActivity.class
                    .getCanonicalName()));
            // REORDER_TO_FRONT brings an existing PermissionActivity in the task forward instead
            // of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Joins the entries with single spaces and keeps a leading and a trailing space, so {"a","b"}
     * gives " a b ". An empty array gives " ", and a null array throws.
     */
    public String arrayToString(String[] args) {
        String val = " ";
        for (String arg : args) {
            val = val + arg + " ";
        }
        return val;
    }
}
