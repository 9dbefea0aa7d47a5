/*
 * Bridges a chat SDK into React Native: JavaScript calls loginMQTT, which configures the shared
 * HXIMConfigure singleton, initializes HXIMClient, migrates the old message database if needed,
 * and only then logs in and attaches listeners. Results reach JavaScript as device events:
 * status_change with an int code, receive_message with a message map, foreground/background
 * transitions and notification clicks. The isFrontToBack flag, set by the app-status listener and
 * read by the message listener, decides whether an incoming message also posts a system
 * notification. Query and send methods read or write the client's persistence layer and answer
 * through Callbacks; logoutMQTT detaches the listeners and stops the service.
 */
package com.evtanix.financial.nativeModule;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evtanix.financial.MainActivity;
import com.evtanix.financial.MainApplication;
import com.evtanix.financial.R;
import com.evtanix.financial.clipboard.FrontBackController;
import com.evtanix.financial.push.PushTools;
import com.evtanix.financial.utils.FLog;
import com.evtanix.financial.utils.FinancialSetting;
import com.evtanix.imsdk.HXIMClient;
import com.evtanix.imsdk.ImRequestManager;
import com.evtanix.imsdk.config.HXIMConfigure;
import com.evtanix.imsdk.http.module.PushModule;
import com.evtanix.imsdk.http.module.callback.RequestCallback;
import com.evtanix.imsdk.ipc.exception.IpcExcption;
import com.evtanix.imsdk.ipc.listener.OnIpcActionListener;
import com.evtanix.imsdk.msg.listener.OnNewMessageListListener;
import com.evtanix.imsdk.msg.listener.OnStatusListener;
import com.evtanix.imsdk.msg.model.Conversation;
import com.evtanix.imsdk.msg.model.Message;
import com.evtanix.imsdk.msg.persistence.DbMigration;
import com.evtanix.imsdk.msg.persistence.MessagePersistence;
import com.evtanix.imsdk.msg.pojo.UserInfo;
import com.evtanix.imsdk.protocol.payload.MsgCommonParam;
import com.evtanix.imsdk.push.PushToken;

import java.util.List;

public class HXIMModule extends ReactContextBaseJavaModule {
    /**
     * Also returned by getName, so JavaScript reaches this module under the simple class name;
     * renaming the class changes the name on the JS side.
     */
    public static final String TAG = HXIMModule.class.getSimpleName();

    /**
     * status_change carries an int (33, 32 or 34, as mapped by statusListener); receive_message
     * carries the map built in onNewMessage.
     */
    public static final String EVENT_STATUS_CHANGE = "status_change";
    public static final String EVENT_RECEIVE_MESSAGE = "receive_message";
    //指回到前台
    private static final String MSG_BACK_TO_FRONT = "back_to_front";
    //指从前台到后台
    private static final String MSG_FRONT_TO_BACK = "front_to_back";
    //点击通知bar
    private static final String MSG_CLICK_NOTIFICATION = "click_notification";

    /**
     * Set by onBack and cleared by onFront; while true, each accepted incoming message also raises
     * a system notification. It starts false, so nothing is posted before the first background
     * transition.
     */
    private boolean isFrontToBack = false;

    /**
     * Registered with FrontBackController only in loginMQTTInner, and only when the current
     * activity is a MainActivity; each transition emits its event with an empty string payload.
     */
    FrontBackController.OnAppStatusListener onAppStatusListener = new FrontBackController.OnAppStatusListener() {
        @Override
        public void onFront() {
            FLog.d(TAG, "onFront");
            getJsModule().emit(MSG_BACK_TO_FRONT, "");
            isFrontToBack = false;
        }

        @Override
        public void onBack() {
            FLog.d(TAG, "onBack");
            getJsModule().emit(MSG_FRONT_TO_BACK, "");
            isFrontToBack = true;
        }
    };

    /**
     * Installed on MainActivity at login; forwards the notification-click data map unchanged to
     * JavaScript as click_notification.
     */
    OnClickPushListener onClickPushListener = (map) -> {
        getJsModule().emit(MSG_CLICK_NOTIFICATION, map);
    };

    public HXIMModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Used only by the old-protocol login path; on success it emits 33, the same code
     * statusListener sends for a connected state.
     */
    OnIpcActionListener ipcActionListener = new OnIpcActionListener() {
        @Override
        public void onSuccess(Bundle data) {
            FLog.d(TAG, "login onSuccess ");
            getJsModule().emit(EVENT_STATUS_CHANGE, 33);
        }


        @Override
        public void onFailure(IpcExcption e) {

        }
    };


    /**
     * Used only by the new-protocol authenticated connect; on success it logs the user info as
     * JSON and emits 33, matching ipcActionListener so JavaScript sees one success code for either
     * path.
     */
    RequestCallback<UserInfo> requestCallback = new RequestCallback<UserInfo>() {
        @Override
        public void onSuccessCallback(UserInfo data) {
            FLog.d(TAG, "login onSuccess " + data.toJsonStr());
            getJsModule().emit(EVENT_STATUS_CHANGE, 33);
        }

        @Override
        public void onNetError(int netCode, Exception e) {

        }

        @Override
        public void onServerError(int resultCode, String msg) {

        }
    };


    /**
     * The host is imServer when non-empty, otherwise one of two built-in hosts chosen by
     * MainApplication.isRelease(). isNewVersion true selects app ext "2", device type "m", port
     * 10883, topics without PA, HTTPS web and upload URLs on the host and SDK version "v3"; false
     * selects port 1883, ext "1", device type "1", an HTTP upload path, an empty SDK version, and
     * leaves the web server URL untouched. Login continues asynchronously only after initConfig
     * succeeds; on init failure only a log line is written and nothing is emitted to JavaScript.
     */
    @ReactMethod
    public void loginMQTT(String thsUserId, String userId, String pwd, String nickName,boolean isNewVersion) {
        Context context = getReactApplicationContext();

        // A non-empty imServer always wins; with it empty and isRelease() true, the release host
        // is used.
        String host = !TextUtils.isEmpty(MainApplication.imServer) ? MainApplication.imServer
                : MainApplication.isRelease() ? "ims.example" : "172.19.80.238";
        HXIMConfigure.get().setHost(host);

        if(isNewVersion){
            HXIMConfigure.get().setAppExt("2");
            HXIMConfigure.get().setDeviceType("m");
            HXIMConfigure.get().setPort("10883");
            HXIMConfigure.get().setTopicNotWithPA(true);
            HXIMConfigure.get().setSdkWebServerUrl("https://" + host);
            HXIMConfigure.get().setUploadUrl("https://" + host);
            HXIMConfigure.get().setSdkVersion("v3");
        }else {
            HXIMConfigure.get().setPort("1883");
            HXIMConfigure.get().setAppExt("1");
            HXIMConfigure.get().setDeviceType("1");
            HXIMConfigure.get().setTopicNotWithPA(false);
            HXIMConfigure.get().setUploadUrl(String.format("http://%s/dpadmin/uploadFile.php", host));
            HXIMConfigure.get().setSdkVersion("");
        }
        HXIMClient.get().setRemindBeforeUpload(false);
        // initConfig receives the same singleton configured above, so every setter must run before
        // this call.
        HXIMClient.get().initConfig(context, HXIMConfigure.get(), new OnIpcActionListener() {
            @Override
            public void onSuccess(Bundle data) {

                Log.d(TAG, "init onSuccess: ");
                checkNeedMigrationMsg(context,thsUserId,userId, pwd, nickName,isNewVersion);
            }

            @Override
            public void onFailure(IpcExcption e) {
                Log.d(TAG, "init onFailure: ");
            }
        });
    }

    /**
     * Runs on initConfig success. When DbMigration reports that userId needs migration, login
     * waits for the asynchronous migration's onFinished, whatever failedSize is (totalSize=10,
     * successSize=8, failedSize=2 still proceeds); otherwise it logs in at once. On both branches
     * loginMQTTInner runs exactly once.
     */
    private void checkNeedMigrationMsg(Context context, String thsUserId, String userId, String pwd, String nickName, boolean isNewVersion) {
        if (DbMigration.isNeedMigrationMsg(context, userId)) {
            FLog.d(TAG, "loginMQTT needMigrationMsg");
            DbMigration.migrationDbToNewMessageTableAsyc(getReactApplicationContext(), userId, new DbMigration.MigrationCallback() {
                @Override
                public void onProgress(int totalSize, int successSize, int failedSize) {
                    FLog.d(TAG, String.format("loginMQTT migrationDb onProgress, totalSize=%d; succSize=%d; failedSize=%d", totalSize, successSize, failedSize));
                }

                @Override
                public void onFinished(int totalSize, int successSize, int failedSize) {
                    loginMQTTInner(context, thsUserId, userId, pwd, nickName,isNewVersion);
                    FLog.d(TAG, String.format("loginMQTT migrationDb onFinished, totalSize=%d; succSize=%d; failedSize=%d", totalSize, successSize, failedSize));
                }
            });
        } else {
            loginMQTTInner(context, thsUserId, userId, pwd, nickName,isNewVersion);
        }
    }

    /**
     * thsUserId is stored under the "userId" setting and drives push, while userId identifies the
     * chat account; pwd is used only on the old path. After either login call the persistence
     * listeners and nickname are set, then the app-status and click listeners are wired.
     */
    private void loginMQTTInner(Context context, String thsUserId, String userId, String pwd, String nickName,boolean isNewVersion) {
        FinancialSetting.setStringValue(context, "userId", thsUserId);
        PushTools.startPush(context,thsUserId);
        if(isNewVersion){
            // New path: authenticated connect whose success reaches JavaScript through
            // requestCallback.
            ImRequestManager.connectToImWithAuth(context, userId, thsUserId, "", requestCallback,true);
            String pushType = PushTools.getPushType();
            if(!TextUtils.isEmpty(pushType) && !TextUtils.isEmpty(PushTools.getPushRegId())){
                // The push token is registered only when both push type and registration id are
                // non-empty; "huawei" maps to PUSH_TYPE_HUAWEI, "xiaomi" to PUSH_TYPE_XIAOMI, and
                // any other value to PUSH_TYPE_OTHER. No result callback is passed.
                ImRequestManager.registerPushToken(context,pushType.equals("huawei") ? PushModule.PushType.PUSH_TYPE_HUAWEI : (pushType.equals("xiaomi")? PushModule.PushType.PUSH_TYPE_XIAOMI :PushModule.PushType.PUSH_TYPE_OTHER),PushTools.getPushRegId(),null);
            }
        }else {
            // Old path: the PushToken is filled only when both type and id are non-empty, but is
            // passed to login either way.
            PushToken pushToken = new PushToken();
            if(!TextUtils.isEmpty(PushTools.getPushType()) && !TextUtils.isEmpty(PushTools.getPushRegId())){
                pushToken.setPushType(PushTools.getPushType());
                pushToken.setPushToken(PushTools.getPushRegId());
            }
            HXIMClient.get().login(context, userId, pwd, pushToken, ipcActionListener);
        }
        // logoutMQTT removes these same field instances, so the listeners must stay fields rather
        // than new objects per login.
        HXIMClient.get().getPersistence().addStatusListener(statusListener);
        HXIMClient.get().getPersistence().addMessageListener(messageListListener);
        HXIMClient.get().setUserNickname(nickName);

        // Outside a MainActivity neither foreground/background nor notification-click events reach
        // JavaScript.
        if(getCurrentActivity() instanceof MainActivity){
            FrontBackController.getInstance(getCurrentActivity().getApplication()).register(onAppStatusListener);
            ((MainActivity) getCurrentActivity()).setClickPushListener(onClickPushListener);
        }
    }

    // 33: connected, 32: connecting, 34: closed
    private OnStatusListener statusListener = (status) -> {
        // isConnected is tested first, so a status reporting both connected and connecting maps to
        // 33; anything neither connected nor connecting maps to 34. JavaScript receives the mapped
        // code, not status.getCode().
        int code;
        if (status.isConnected()) {
            code = 33;
        } else if (status.isConnecting()) {
            code = 32;
        } else {
            code = 34;
        }
        FLog.d(TAG, "onStatusChange code " + code + " origin code " + status.getCode());
        getJsModule().emit(EVENT_STATUS_CHANGE, code);
    };


    /**
     * Feeds the persistence layer's message callbacks to JavaScript; onMessageIntercept returns
     * false for every message.
     */
    private OnNewMessageListListener messageListListener = new OnNewMessageListListener() {

        @Override
        public void onMessageHistoryList(List<Message> messageList) {

            // Each history message is replayed through onNewMessage in list order, so it produces
            // the same receive_message event and, while backgrounded, a notification.
            for (Message message : messageList) {
                FLog.d(TAG, "onMessageHistoryList message" + message.toString());
                onNewMessage(message);
            }
        }

        @Override
        public void onNewMessage(Message message) {
            FLog.d(TAG, "newMessage " + message.toString());

            // status为-1的消息需要过滤掉
            if (message.getStatus() != -1) {

                // Both "name" and "rid" come from getRid, and "time" is getStime as a decimal
                // string; the keys match getMessageList items plus nothing else, so JavaScript can
                // treat both alike.
                WritableMap map = new WritableNativeMap();
                map.putString("cid", message.getCindex());
                map.putString("msg", message.getBody().getContent());
                map.putString("time", message.getStime() + "");
                map.putString("name", message.getRid());
                map.putString("rid", message.getRid());
                map.putString("uid", message.getUid());
                map.putString("sid", message.getSid());
                map.putString("mtype", message.getMtype());
                map.putString("ext",message.getBody().getExt());
                getJsModule().emit(EVENT_RECEIVE_MESSAGE, map);

                // Text is sender name, ": ", then content, e.g. sname "A" and content "hi" give
                // "A: hi"; sid goes into the bundle so MainActivity receives it as an intent extra
                // when tapped.
                if (isFrontToBack) {
                    String content = message.getSname() + ": " + message.getBody().getContent();
                    Bundle bundle = new Bundle();
                    bundle.putString("sid",message.getSid());
                    pushNotification(getReactApplicationContext(), "理财师", content, bundle);
                }
            }
        }

        @Override
        public boolean onMessageIntercept(Message message) {
            return false;
        }
    };

    /**
     * Posts a notification on channel id "chat" that opens MainActivity with the bundle as extras
     * and is removed when tapped.
     */
    public static void pushNotification(Context context, String title, String msg, Bundle bundle) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "chat");
        builder.setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(msg);
        Intent intent = new Intent(context, MainActivity.class);
        // The caller passes the application context, not an activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from such a context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(bundle);
        // Current time truncated to int serves as both the PendingIntent request code and the
        // notification id, so notifications posted in different milliseconds get distinct ids and
        // do not replace each other.
        int flag = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, flag, intent, PendingIntent
                .FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        notificationManager.notify(flag, builder.build());
    }

    /**
     * Every emit in this module goes through here, fetching the emitter from the React context on
     * each call.
     */
    private DeviceEventManagerModule.RCTDeviceEventEmitter getJsModule() {
        return getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    }

    /**
     * Listeners are removed before logout and service stop; logout gets a null listener, so the
     * callback receives true without waiting for the logout outcome.
     */
    @ReactMethod
    public void logoutMQTT(Callback callback) {
        HXIMClient.get().getPersistence().removeStatusListener(statusListener);
        HXIMClient.get().getPersistence().removeMessageListener(messageListListener);
        HXIMClient.get().logout(getReactApplicationContext(), null);
        HXIMClient.get().stopHxImService(getReactApplicationContext());
        if (callback != null) {
            callback.invoke(true);
        }
    }

    /**
     * Sends a private text message to rid with an empty recipient name; the callback receives 30
     * on success and 31 on failure.
     */
    @ReactMethod
    public void sendTextMessage(String rid, String content, Callback callback) {
        MsgCommonParam param = MsgCommonParam.obtain();
        param.setTo(rid);
        param.setType("private");
        param.setToName("");
        HXIMClient.get().sendTextMessage(getReactApplicationContext(), param, content, true, new OnIpcActionListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                callback.invoke(30);
            }

            @Override
            public void onFailure(IpcExcption e) {
                callback.invoke(31);
            }
        }, null);
    }

    /**
     * Same addressing and result codes as sendTextMessage; path is handed to the SDK as given,
     * with two zero arguments.
     */
    @ReactMethod
    public void sendImgMessage(String rid, String path, Callback callback) {
        MsgCommonParam param = MsgCommonParam.obtain();
        param.setTo(rid);
        param.setType("private");
        param.setToName("");
        HXIMClient.get().sendImgMessage(getReactApplicationContext(), param, path, 0, 0, new OnIpcActionListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                callback.invoke(30);
            }

            @Override
            public void onFailure(IpcExcption e) {
                callback.invoke(31);
            }
        });
    }

    /**
     * Sums getUnread over every conversation, e.g. counts 2, 0 and 5 give 7; an empty list gives
     * 0.
     */
    @ReactMethod
    public void getAllUnread(Callback callback) {
        Context context = getReactApplicationContext();
        int count = 0;
        List<Conversation> list = HXIMClient.get().getPersistence().getConversationList(context);
        for (Conversation c : list) {
            count += c.getUnread();
            FLog.d(TAG, "getAllUnread " + c.getUnread());
        }
        callback.invoke(count);
    }

    /**
     * A null or empty list yields an empty array; otherwise one map per conversation in
     * persistence order, with "name" repeating rid and "msg" taken from each conversation's last
     * message.
     */
    @ReactMethod
    public void getConersationList(Callback callback) {
        Context context = getReactApplicationContext();
        List<Conversation> list = HXIMClient.get().getPersistence().getConversationList(context);
        WritableArray conversations = new WritableNativeArray();
        if (list == null || list.size() == 0) {
            callback.invoke(conversations);
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            Conversation conversation = list.get(i);
            WritableMap item = new WritableNativeMap();
            item.putString("rid", conversation.getRid());
            item.putInt("unread", conversation.getUnread());
            item.putString("msg", conversation.getLastMessage(context).getBody().getContent());
            item.putString("time", conversation.getLasttime() + "");
            item.putString("name", conversation.getRid());
            item.putString("cid", conversation.getCid());
            conversations.pushMap(item);
        }
        callback.invoke(conversations);

    }

    /**
     * beginTime arrives as a decimal string and is parsed with Long.valueOf, so a non-numeric
     * value throws NumberFormatException before any callback; a null or empty result yields an
     * empty array.
     */
    @ReactMethod
    public void getMessageList(String rid, int limit, String beginTime, Callback callback) {
        Context context = getReactApplicationContext();
        List<Message> list = HXIMClient.get().getPersistence().getMessageList(context, rid, Long.valueOf(beginTime), limit);
        WritableArray messages = new WritableNativeArray();
        if (list == null || list.size() == 0) {
            callback.invoke(messages);
            return;
        }
        // Copies backwards, so JavaScript gets the reverse of the persistence order, e.g. [m3, m2,
        // m1] becomes [m1, m2, m3].
        for (int i = list.size() - 1; i >= 0; i--) {
            Message msg = list.get(i);
            WritableMap item = new WritableNativeMap();
            item.putString("msg", msg.getBody().getContent());
            item.putString("time", msg.getStime() + "");
            item.putString("name", msg.getRid());
            item.putString("rid", msg.getRid());
            item.putString("uid", msg.getUid());
            item.putString("cid", msg.getCindex());
            item.putString("sid", msg.getSid());
            item.putString("mtype", msg.getMtype());
            item.putString("ext",msg.getBody().getExt());
            messages.pushMap(item);
        }
        callback.invoke(messages);
    }

    /**
     * Clears the conversation's messages before deleting the conversation itself; no result is
     * reported to JavaScript.
     */
    @ReactMethod
    public void delConersation(String rid) {
        Context context = getReactApplicationContext();
        MessagePersistence persistence = HXIMClient.get().getPersistence();
        persistence.clearMessage(context, rid);
        persistence.deleteConversation(context, rid);
    }

    /**
     * Looks up the conversation for the current user by rid, resets its unread count to 0, saves
     * it and marks it current; the callback gets true even when no conversation is found.
     */
    @ReactMethod
    public void openConversion(String rid, Callback callback) {
        Context context = getReactApplicationContext();
        MessagePersistence persistence = HXIMClient.get().getPersistence();
        Conversation conversation = ConversationDAO2.get(HXIMClient.get().getCurrentUser())
                .getConversationByRid(context, rid);
        if (conversation != null) {
            conversation.setUnread(0);
            persistence.updateConversation(context, conversation);
            persistence.setCurrentConversation(conversation);
        }
        if (callback != null) {
            callback.invoke(true);
        }
    }

    /**
     * rid is not used: whatever conversation is current is cleared.
     */
    @ReactMethod
    public void closeConversion(String rid, Callback callback) {

        MessagePersistence persistence = HXIMClient.get().getPersistence();
        persistence.setCurrentConversation(null);
        if (callback != null) {
            callback.invoke(true);
        }
    }

    /**
     * Hands over push data held by MainActivity once, clearing it before invoking so a later call
     * finds nothing; when there is no data or the activity is not a MainActivity, the callback is
     * never invoked.
     */
    @ReactMethod
    public void getPushData(Callback callback) {

        if (callback == null) {
            return;
        }

        if(getCurrentActivity() instanceof MainActivity){
            MainActivity mainActivity = (MainActivity) getCurrentActivity();
            WritableMap pushData = mainActivity.getPushData();
            if (pushData != null) {
                mainActivity.setPushData(null);
                callback.invoke(pushData);
            }
        }

    }

    /**
     * Implemented by onClickPushListener and installed on MainActivity, which passes the clicked
     * notification's data map.
     */
    public interface OnClickPushListener{
        void onClickPush(WritableMap data);
    }


}
