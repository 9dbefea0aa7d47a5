/*
 * Turns the SDK's public calls into IPC requests to HXIMService, through one lazily created
 * instance returned by get(). initConfig, login, logout, setPushToken and sendMessage each put an
 * "action" string and its arguments into a Bundle and post it over a shared IpcConnection. The
 * instance shares state across calls: the user id, nickname, application context and a flag for
 * writing outgoing messages locally before they are sent. A sent message gets a topic and a
 * message id, its payload is serialized into bytes, and a local copy may be written to
 * MessagePersistence before posting. Image messages are stored first with placeholder text,
 * uploaded, and then sent with the same message id once a URL comes back.
 */
package com.evtanix.imsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.evtanix.imsdk.cache.ImMemoryManager;
import com.evtanix.imsdk.config.HXIMConfigure;
import com.evtanix.imsdk.http.HttpError;
import com.evtanix.imsdk.http.business.BusinessOnHttpListener;
import com.evtanix.imsdk.http.business.BusinessRequest;
import com.evtanix.imsdk.http.module.FileUploadModule;
import com.evtanix.imsdk.http.module.callback.UploadFileCallback;
import com.evtanix.imsdk.ipc.IpcConnection;
import com.evtanix.imsdk.ipc.OnIpcActionData;
import com.evtanix.imsdk.ipc.exception.IpcExcption;
import com.evtanix.imsdk.ipc.listener.OnIpcActionListener;
import com.evtanix.imsdk.ipc.listener.OnIpcActionListener2;
import com.evtanix.imsdk.mq.service.MQService;
import com.evtanix.imsdk.msg.handler.MessageHandler;
import com.evtanix.imsdk.msg.model.Message;
import com.evtanix.imsdk.msg.model.SendMsgCallBackData;
import com.evtanix.imsdk.msg.persistence.MessagePersistence;
import com.evtanix.imsdk.protocol.AbstractBaseMessageExtPayload;
import com.evtanix.imsdk.protocol.ImagePayload;
import com.evtanix.imsdk.protocol.TextPayload;
import com.evtanix.imsdk.protocol.message.MessagePayload;
import com.evtanix.imsdk.protocol.payload.MsgCommonParam;
import com.evtanix.imsdk.protocol.payload.PayloadBuilder;
import com.evtanix.imsdk.push.PushToken;
import com.evtanix.imsdk.service.HXIMService;
import com.evtanix.imsdk.topic.CreateTopic;
import com.evtanix.imsdk.utils.HXIMLogger;
import com.evtanix.imsdk.utils.StringUtils;
import com.evtanix.imsdk.utils.TimeStampUtil;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * im sdk client 实现类, 提供im业务相关的api
 */

public class HXIMClient {

    private static String TAG = "HXIMClient";

    /**
     * Created on the first call to get() and kept for the life of the process; the constructor is
     * private, so get() is the only way to obtain it.
     */
    private static HXIMClient ourInstance;   // sdk 总控制类

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each building an instance.
     */
    public static HXIMClient get() {
        if (ourInstance == null) {
            synchronized (HXIMClient.class) {
                if (ourInstance == null) {
                    ourInstance = new HXIMClient();
                }
            }
        }
        return ourInstance;
    }

    private HXIMClient() {
        HXIMLogger.get().debug("HXIMClient->HXIMClient construction thread="
                + Thread.currentThread(), null);
    }

    /**
     * Built once by getIpcConnection from whatever ourContext holds at that moment. Setting
     * ourContext again later does not rebuild it.
     */
    private IpcConnection ipcConnection;       // 客户端ipc连接
    private Context ourContext = null;
    /**
     * An empty string means the user is not known yet. initCurrentUser fills it from the memory
     * cache only while it is empty, login always overwrites it, and it selects the
     * MessagePersistence that getPersistence returns.
     */
    private String currentUser = "";
    private String currentNickname = "";
    /**
     * When true (the default), outgoing messages are written to persistence before they are posted
     * or uploaded.
     */
    private boolean isRemindBeforeUpload = true;

    /**
     * 获取服务器数据统一模块
     *
     * @return
     */
    private IpcConnection getIpcConnection() {
        // Locks on IpcConnection.class, not HXIMClient.class. The connection captures ourContext
        // here, so each posting method must set ourContext before this first runs.
        if (ipcConnection == null) {
            synchronized (IpcConnection.class) {
                if (ipcConnection == null) {
                    ipcConnection = new IpcConnection(ourContext, HXIMService.class);
                }
            }
        }
        return ipcConnection;
    }

    /**
     * 设置用户昵称
     *
     * @param nickName
     */
    public void setUserNickname(String nickName) {
        this.currentNickname = nickName;
    }

    /**
     * 设置当前id
     *
     * @param userId
     */
    public void setUserId(String userId) {
        // Because initCurrentUser returns early for a non-empty id, an id set here is never
        // replaced from the memory cache. It also changes which store getPersistence returns.
        this.currentUser = userId;
    }

    public void setRemindBeforeUpload(boolean remindBeforeUpload) {
        this.isRemindBeforeUpload = remindBeforeUpload;
    }

    /**
     * 初始化配置
     *
     * @param context       上下文环境
     * @param hxImConfigure 初始配置
     * @param listener      数据回调
     */
    public void initConfig(Context context, HXIMConfigure hxImConfigure, OnIpcActionListener listener) {
        HXIMLogger.get().debug(TAG + " -------> call initConfig", null);

        // Keeps the application context rather than the caller's. It is assigned before
        // getIpcConnection below, which may build the connection from it on first use.
        ourContext = context.getApplicationContext();
        // Fills currentUser from cached user info only if no id has been set yet.
        initCurrentUser(context);

        Bundle params = new Bundle();
        // The action string selects the request kind; the configuration travels as a Serializable
        // extra.
        params.putString("action", "init_config");
        params.putSerializable("config", hxImConfigure);
        getIpcConnection().postRequest(params, listener);
    }

    /**
     * im登录
     *
     * @param context  上下文环境
     * @param user     登录用户
     * @param token    服务器验证token
     * @param pushData push服务信息
     * @param listener 数据回调
     */
    public void login(Context context, String user, String token, PushToken pushData, final OnIpcActionListener listener) {
        login(context, user, token, pushData, null, listener);
    }

    /**
     * im登录
     *
     * @param context  上下文环境
     * @param user     用户
     * @param token    登录验证的token
     * @param pushData push服务信息
     * @param config   加载配置文件
     * @param listener 数据回调
     */
    public void login(Context context, String user, String token, PushToken pushData, HXIMConfigure config,
                      final OnIpcActionListener listener) {
        HXIMLogger.get().debug(TAG + " -------> call login, this=" + this, null);

        // pushData是null表示不需要设置push
        if (pushData == null) {
            pushData = new PushToken();
        }

        Bundle params = new Bundle();
        params.putString("action", "login");
        params.putString("username", user);
        // The login token is sent under the "password" key.
        params.putString("password", token);
        params.putString("push_type", pushData.getPushType());
        params.putString("push_token", pushData.getPushToken());

        // When no config is given, the "config" key is left out of the request entirely.
        if (config != null) {
            params.putSerializable("config", config);
        }

        HXIMLogger.get().debug(TAG + " -------> user = " + user, null);

        // Unlike initCurrentUser, login replaces the id unconditionally, so later sends and
        // getPersistence use this user.
        currentUser = user;

        ourContext = context.getApplicationContext();
        // The login request is posted first, then the server time fetch starts without waiting for
        // the login reply. The login time is recorded now, and recorded again if the time fetch
        // succeeds.
        getIpcConnection().postRequest(params, listener);

        // 获取服务器时间戳
        getServerTimeStamp(context);
        // 记录登录时间
        TimeStampUtil.setLoginTimeStamp(context);
    }

    /**
     * 用户登出
     *
     * @param context 上下文环境
     */
    public void logout(Context context, OnIpcActionListener listener) {
        HXIMLogger.get().debug(TAG + " -------> call logout this=" + this, null);
        Bundle params = new Bundle();
        params.putString("action", "logout");
        // A null context is allowed here; ourContext then keeps its earlier value.
        if (context != null) {
            ourContext = context.getApplicationContext();
        }
        getIpcConnection().postRequest(params, listener, false);
    }

    /**
     * 注册客户端设备push
     *
     * @param context  上下文环境
     * @param pushData push数据
     */
    public void setPushToken(Context context, PushToken pushData, OnIpcActionListener listener) {
        HXIMLogger.get().debug(TAG + " -------> call setPushToken", null);

        initCurrentUser(context);
        Bundle params = new Bundle();
        params.putString("action", "set_push_token");
        // Unlike login, pushData is not replaced when null, so it must be supplied.
        params.putString("push_type", pushData.getPushType());
        params.putString("push_token", pushData.getPushToken());

        ourContext = context.getApplicationContext();
        getIpcConnection().postRequest(params, listener);
    }

    /**
     * 发送消息
     *
     * @param context                上下文环境
     * @param msgParam               消息参数
     * @param payload                消息内容
     * @param listener               数据回调
     * @param waitForServiceResponse 是否立即回调消息已提交
     * @param extPairs               扩展字段, 可以为空
     */
    public void sendMessage(String specId, Context context, MsgCommonParam msgParam, MessagePayload payload,
                            OnIpcActionListener listener, boolean waitForServiceResponse,
                            Map<String, Object> extPairs, boolean addMsgIntoDb) {
        HXIMLogger.get().debug(TAG + " -------> call sendMessage", null);

        // Makes sure currentUser is filled before it is read below as the sender id and topic
        // input.
        initCurrentUser(context);
        Bundle params = new Bundle();

        // 生成消息模型
        String uid = currentUser;
        String sname = currentNickname;
        String appId = HXIMConfigure.get().getAppId();
        // The topic is built from the app id, the receiver type, the receiver id and the sender
        // id. createMessageByPayload builds it the same way, so the stored copy and the sent body
        // agree.
        String topic = CreateTopic.getMsgTopic(appId, msgParam.getType(), msgParam.getTo(), uid);
        // A non-empty specId is reused as the message id. The image path passes its pre-generated
        // id this way, so the sent message matches its stored placeholder. Otherwise a random UUID
        // is used.
        String mid = !StringUtils.isEmpty(specId) ? specId : UUID.randomUUID().toString();

        // Extension pairs are attached only when the payload is an AbstractBaseMessageExtPayload;
        // other payload types ignore them.
        if (extPairs != null) {
            if (payload instanceof AbstractBaseMessageExtPayload) {
                ((AbstractBaseMessageExtPayload) payload).setExtPairs(extPairs);
            }
        }
        params.putString("action", "send");
        params.putString("topic", topic);

        // 生成负载
        byte[] msgBody = new PayloadBuilder(payload).
                setSname(sname).
                setTopic(topic).
                setRtype(msgParam.getType()).
                setRid(msgParam.getTo()).
                setMid(mid).
                setStime(TimeStampUtil.getCurrentTimeStamp(context)).
                setRname(msgParam.getToName()).
                setAtList(msgParam.getAtStr()).
                setLevel(msgParam.getLevel()).
                setReadList(msgParam.getReadlist()).
                setPt(msgParam.getPt()).
                toPayload();
        // The body carries the fully serialized payload bytes, so the service receives a
        // ready-made message.
        params.putByteArray("body", msgBody);

        ourContext = context.getApplicationContext();
        // Pairs the caller's listener with this message id for the callbacks of the posted
        // request.
        OnIpcActionData iad = new OnIpcActionData(listener, mid);


        // Only OnIpcActionListener2 listeners get the immediate commit callback, and only when
        // waitForServiceResponse is true. It fires before the request is posted, carrying the id
        // and a conversation id derived from the receiver id and type.
        if (listener != null && listener instanceof OnIpcActionListener2) {
            OnIpcActionListener2 onIpcActionListener2 = (OnIpcActionListener2) listener;
            if (waitForServiceResponse) {
                SendMsgCallBackData callBackData = new SendMsgCallBackData(mid,
                        MessageHandler.get().generateConversationId(msgParam.getTo(), msgParam.getType()));
                onIpcActionListener2.commitMsgBackImmediately(mid, callBackData);
            }
        }
        // The local copy is written only when addMsgIntoDb is true, and
        // noticeNewMessageBeforeUpload also requires isRemindBeforeUpload.
        if (addMsgIntoDb) {
            noticeNewMessageBeforeUpload(context, msgParam, extPairs, mid, payload);
        }
        // recycle comes after the last read of msgParam, including the one inside
        // noticeNewMessageBeforeUpload. Moving it earlier would hand recycled fields to the
        // builders.
        msgParam.recycle();

        // The request is posted last, after any commit callback and local write.
        getIpcConnection().postRequest(params, iad);
    }

    /**
     * 发送消息
     *
     * @param context   上下文环境
     * @param msgParam  消息参数
     * @param payload   消息内容
     * @param listener  数据回调
     * @param extPairs  扩展字段, 可以为空
     */
    public void sendMessage(Context context, MsgCommonParam msgParam, MessagePayload payload,
                            OnIpcActionListener listener, Map<String, Object> extPairs) {
        // Sends with a fresh random id, an immediate commit callback and a local write.
        sendMessage("", context, msgParam, payload, listener, true,  extPairs, true);
    }

    /**
     * 发送文本消息
     *
     * @param context  上下文环境
     * @param msgParam 消息参数
     * @param msg      文本消息数据
     * @param isAt     是否是@消息
     * @param listener 数据回调
     * @param extPairs 扩展字段, 可以为空
     */
    public void sendTextMessage(Context context, MsgCommonParam msgParam, String msg, boolean isAt,
                                OnIpcActionListener listener, Map<String, Object> extPairs) {
        HXIMLogger.get().debug(TAG + " -------> call sendTextMessage", null);
        // Wraps the text and its @ flag in a TextPayload and sends it through the public
        // sendMessage overload.
        sendMessage(context, msgParam, new TextPayload(msg, isAt), listener, extPairs);
    }

    /**
     * 发送图片消息. 需要先上传图片到存储服务器
     *
     * @param context   上下文环境
     * @param msgParam  消息参数
     * @param path      图片本地存储路径
     * @param imgListener 数据回调
     * @param extPairs  扩展字段, 可以为空
     */
    public void sendImgMessage(final Context context, final MsgCommonParam msgParam, final String path,
                               final int width, final int height, final OnIpcActionListener imgListener,
                               final Map<String, Object> extPairs) {
        HXIMLogger.get().debug(TAG + " -------> call sendImgMessage", null);

        // A missing file leaves fileSize at 0; the upload is still attempted.
        File file = new File(path);
        long fileSize = 0;
        if (file.exists()) {
            fileSize = file.length();
        }

        // The id is generated up front so that the commit callback, the placeholder record and the
        // final sent message all carry the same id.
        final String mid = UUID.randomUUID().toString();
        final OnIpcActionData iad = new OnIpcActionData(imgListener, mid);
        // Here the commit callback is not gated by any flag; it fires before the upload starts.
        if (imgListener != null && imgListener instanceof OnIpcActionListener2) {
            OnIpcActionListener2 onIpcActionListener2 = (OnIpcActionListener2) imgListener;
            SendMsgCallBackData callBackData = new SendMsgCallBackData(mid,
                    MessageHandler.get().generateConversationId(msgParam.getTo(), msgParam.getType()));
            onIpcActionListener2.commitMsgBackImmediately(mid, callBackData);
        }
        // 上传完成前先用默认内容占位, 上传成功后再设置图片地址
        String placeholderContent = context.getResources().getString(R.string.notify_img);
        final ImagePayload imagePayload = new ImagePayload(placeholderContent, null, fileSize, width, height, path);
        // The placeholder is stored before the upload, if isRemindBeforeUpload is set.
        noticeNewMessageBeforeUpload(context, msgParam, extPairs, mid, imagePayload);


        FileUploadModule.uploadFile(context, file.getName(), path, new UploadFileCallback() {

            @Override
            public void onUploadSuccess(String url) {
                // The URL goes into the same payload object. The resend reuses mid with
                // waitForServiceResponse false and addMsgIntoDb false, so there is no second
                // commit callback and no second local write.
                imagePayload.setUrl(url);
                HXIMClient.this.sendMessage(mid, context, msgParam, imagePayload, imgListener, false, extPairs, false);
            }

            @Override
            public void onError(int code, Exception e) {
                // Upload failures reach the listener through the wrapper with code -1; the
                // upload's own code is dropped.
                iad.onFailure(new IpcExcption(-1, e));
            }
        });
    }

    /**
     * 发送图片消息. 需要先上传图片到存储服务器
     *
     * @param context   上下文环境
     * @param msgParam  消息参数
     * @param path      图片本地存储路径
     * @param listener 数据回调
     */
    public void sendImgMessage(final Context context, final MsgCommonParam msgParam, final String path,
                               final int width, final int height, final OnIpcActionListener listener) {
        // Same as the full overload, with no extension pairs.
        sendImgMessage(context, msgParam, path, width, height, listener, null);
    }

    /**
     * 消息发送前通知有新消息产生
     * @param context
     * @param msgParam
     * @param extPairs
     * @param mid
     * @param payload
     */
    private void noticeNewMessageBeforeUpload(Context context, MsgCommonParam msgParam, Map<String, Object> extPairs,
                                              String mid, MessagePayload payload){
        if (isRemindBeforeUpload) {
            Message msgInfo = createMessageByPayload(context, msgParam, extPairs, mid, payload);
            // Stores the outgoing message, built with the same fields as the sent body, under the
            // current user's persistence.
            getPersistence().onMessageTransmit(context, msgInfo, true, true);
        }
    }


    /**
     * 生成发送消息的message对象
     * @param context
     * @param msgParam
     * @param extPairs
     * @param mid
     * @param payload
     * @return
     */
    private Message createMessageByPayload(Context context, MsgCommonParam msgParam, Map<String, Object> extPairs,
                                             String mid, MessagePayload payload) {


        if (extPairs != null) {
            if (payload instanceof AbstractBaseMessageExtPayload) {
                ((AbstractBaseMessageExtPayload) payload).setExtPairs(extPairs);
            }
        }
        // 生成消息模型
        String uid = currentUser;
        String sname = currentNickname;
        String appId = HXIMConfigure.get().getAppId();
        String topic = CreateTopic.getMsgTopic(appId, msgParam.getType(), msgParam.getTo(), uid);

        // Builds a Message object instead of payload bytes, from the same parameters and send time
        // that sendMessage uses.
        Message msgInfo = new PayloadBuilder(payload).
                setSname(sname).
                setTopic(topic).
                setRtype(msgParam.getType()).
                setRid(msgParam.getTo()).
                setMid(mid).
                setRname(msgParam.getToName()).
                setAtList(msgParam.getAtStr()).
                setLevel(msgParam.getLevel()).
                setReadList(msgParam.getReadlist()).
                setPt(msgParam.getPt()).
                setStime(TimeStampUtil.getCurrentTimeStamp(context)).
                toMessage();
        // The sender id is set from currentUser, because the builder chain above does not take a
        // sender id.
        msgInfo.setUid(uid);
        // An empty or null cindex falls back to the conversation id from the receiver id and type,
        // the same one given to the immediate commit callback.
        String ci = msgInfo.getCindex();
        if (ci == null || "".equals(ci)) {
            ci = MessageHandler.get().generateConversationId(msgParam.getTo(), msgParam.getType());
        }
        // Marked as not received, which identifies it as outgoing.
        msgInfo.setReceived(false);
        msgInfo.setCindex(ci);
        return msgInfo;
    }


    /**
     * 获取服务器时间
     *
     * @param context
     */
    public void getServerTimeStamp(final Context context) {
        HXIMLogger.get().debug(TAG + " -------> call getServerTimeStamp", null);
        initCurrentUser(context);

        // The callback stores the server time. Any exception inside the success handler is caught
        // and printed.
        BusinessRequest.getTimeStamp(context, new BusinessOnHttpListener() {

            @Override
            public void onPayloadSuccess(Object result) {
                try {
                    // A result that is not a JSONObject, or one without a numeric "timestamp",
                    // throws; the exception is caught below and printed.
                    JSONObject jObj = (JSONObject) result;
                    long timeStamp = jObj.getLong("timestamp");
                    HXIMLogger.get().debug(TAG + " -------> call getServerTimeStamp:timeStamp="
                            + timeStamp, null);
                    // Stores the server time, records the login time again, then resets the
                    // request status, in that order.
                    TimeStampUtil.saveServerTimeStamp(context, timeStamp);
                    TimeStampUtil.setLoginTimeStamp(context);
                    TimeStampUtil.resetRequestStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNetError(HttpError error) {
                // Network errors reset the request status as success does, and log the error
                // message and code.
                TimeStampUtil.resetRequestStatus();
                HXIMLogger.get().debug(TAG + " -------> call getServerTimeStamp->onNetError: " +
                        error.getErrorMessage() + " code=" + error.getErrorCode(), null);
            }

            @Override
            public void onServerError(int code, String error) {
                // Server errors also reset the request status; only the error text is logged, not
                // the code.
                TimeStampUtil.resetRequestStatus();
                HXIMLogger.get().debug(TAG + " -------> call getServerTimeStamp->onServerError: "
                        + error, null);
            }
        });
    }

    /**
     * 获取当前用户id
     *
     * @return
     */
    public String getCurrentUser() {
        return currentUser;
    }


    /**
     * 获取持久化管理类
     *
     * @return MessagePersistence
     */
    public MessagePersistence getPersistence() {
        // Looked up by the current user id, so it follows whatever setUserId, login or
        // initCurrentUser last set.
        return MessagePersistence.get(currentUser);
    }

    /**
     * Stops both HXIMService and MQService. Any exception is printed and not rethrown, so a
     * failure in the first stop skips the second.
     */
    public void stopHxImService(Context context) {
        Intent intent;
        try {
            intent = new Intent(context, HXIMService.class);
            context.stopService(intent);

            intent = new Intent(context, MQService.class);
            context.stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initCurrentUser(Context context) {
        // An id that is already set is never replaced from the cache.
        if (!TextUtils.isEmpty(currentUser)) {
            return;
        }
        ImMemoryManager memoryManager = ImMemoryManager.getInstance();
        // getUserInfo loads the cached user info before getSelfCode reads the id from it.
        memoryManager.getUserInfo(context);
        currentUser =  memoryManager.getSelfCode();
    }

}
