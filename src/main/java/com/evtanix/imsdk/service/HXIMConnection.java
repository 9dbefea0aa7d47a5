/*
 * Process-wide facade over one named MQConnection for the IM SDK. The first get builds the
 * singleton, which creates the connection and attaches two listeners. Incoming messages are
 * forwarded both raw and as parsed Message objects, and broker status changes are mapped to SDK
 * status codes; both go through the MessageTransmitter of whichever user is current when the event
 * arrives. login stores the credentials, re-runs initMQConnection and connects with a client id
 * and a signed password token. On success it may subscribe to the user's own messages and register
 * the push token. Other methods subscribe to presence notices, publish payloads while reporting
 * their delivery status, and disconnect.
 */
package com.evtanix.imsdk.service;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.evtanix.imsdk.config.HXIMConfigure;
import com.evtanix.imsdk.mq.MQConnection;
import com.evtanix.imsdk.mq.exceptions.MQException;
import com.evtanix.imsdk.mq.exceptions.MQToken;
import com.evtanix.imsdk.mq.expands.MQMessage;
import com.evtanix.imsdk.mq.expands.MQOptions;
import com.evtanix.imsdk.mq.expands.MQStatus;
import com.evtanix.imsdk.mq.listeners.OnMQActionListener;
import com.evtanix.imsdk.mq.listeners.OnMQActionListenerWithBundle;
import com.evtanix.imsdk.mq.listeners.OnMQMessageListener;
import com.evtanix.imsdk.mq.listeners.OnMQStatusListener;
import com.evtanix.imsdk.msg.model.Message;
import com.evtanix.imsdk.msg.model.Status;
import com.evtanix.imsdk.msg.transmitter.MessageTransmitter;
import com.evtanix.imsdk.protocol.payload.PayloadBuilder;
import com.evtanix.imsdk.topic.CreateTopic;
import com.evtanix.imsdk.utils.HXIMLogger;

import java.security.MessageDigest;

import org.json.JSONObject;

public class HXIMConnection {
    private static String TAG = "HXIMConnection";
    private String alias;

    /**
     * Volatile so that the double-checked locking in get hands other threads a fully constructed
     * instance.
     */
    private volatile static HXIMConnection ourInstance = null;

    private String pushType = "";
    private String pushToken = "";
    /**
     * currentUser selects the MessageTransmitter for every listener callback and is compared in
     * the login success path, so a later login redirects events that are already in flight.
     */
    private String currentUser = "";
    private String currentPassword = "";

    /**
     * The Application is only used by the first call; later calls return the existing instance
     * whatever they pass.
     */
    public static HXIMConnection get(Application application) {
        if (ourInstance == null) {
            synchronized (HXIMConnection.class) {
                if (ourInstance == null) {
                    ourInstance = new HXIMConnection(application);

                }
            }
        }
        return ourInstance;
    }

    private Application mApplication = null;

    /**
     * A connection setup failure is only logged here; login runs initMQConnection again and
     * reports a failure to its callback.
     */
    private HXIMConnection(Application application) {
        alias = "HexinIM";
        mApplication = application;
        HXIMLogger.get().debug(TAG + " -------> call HXIMConnection:host=" + HXIMConfigure.get().getHost() + " port=" + HXIMConfigure.get().getPort() + " ssl=" + HXIMConfigure.get().isSsl(), null);
        try {
            initMQConnection();
        } catch (MQException e) {
            HXIMLogger.get().debug(TAG + " -------> call HXIMConnection:init error:", e);
            e.printStackTrace();
        }
    }

    /**
     * 检测当前mq连接状态
     *
     * @param listenerWithBundle
     */
    public static void checkConnectStatus(final OnMQActionListenerWithBundle listenerWithBundle) {
        // The code stays 30003, the value the status listener also uses for DISCONNECTED, when
        // there is no instance, no connection, or the lookup throws. Otherwise it is 10001 while
        // connecting and 10002 when connected, matching CONNECT_ING and CONNECT_SUCCESS below. The
        // result always goes to onSuccess under the "status" key, never to a failure path.
        int connectresult = 30003;
        if (ourInstance != null) {
            try {
                MQConnection conn = MQConnection.get(ourInstance.alias);
                if (conn != null) {
                    if (conn.isConnecting()) {
                        connectresult = 10001;
                    } else if (conn.isConnected()) {
                        connectresult = 10002;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (listenerWithBundle != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("status", connectresult);
            listenerWithBundle.onSuccess(null, bundle);
        }
    }

    private void initMQConnection() throws MQException {
        // When create returns false, no listeners are attached on this call, and login still goes
        // on to connect through MQConnection.get(alias).
        if (!MQConnection.create(alias, HXIMConfigure.get().getHost(), HXIMConfigure.get().getPort(), HXIMConfigure.get().isSsl())) {
            return;
        }
        MQConnection.get(alias).setOnMQMessageListener(new OnMQMessageListener() {
            @Override
            protected void onMessage(MQMessage mqMessage) {
                try {
                    // The raw payload is handed on before parsing, so a payload PayloadBuilder
                    // cannot parse still reaches transmitPayload; the exception then only skips
                    // transmitMessage.
                    MessageTransmitter.get(HXIMConnection.this.currentUser).transmitPayload(mApplication, mqMessage.getTpoic(), mqMessage.getMessage().getPayload());

                    Message msg = PayloadBuilder.toMessage(mqMessage.getMessage().getPayload());
                    // Received messages are marked with status 1, the same value publish sets
                    // after a successful send.
                    msg.setStatus(1);
                    HXIMLogger.get().debug("HXIMConnection -------> call getCurrentTimeStamp=" + msg.getRtime(), null);
                    MessageTransmitter.get(HXIMConnection.this.currentUser).transmitMessage(mApplication, mqMessage.getTpoic(), msg, true);


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        MQConnection.get(alias).setOnMQStatusListener(new OnMQStatusListener() {
            @Override
            public void onStatusChange(MQConnection connection, MQStatus status, Throwable error) {
                // Statuses not listed keep the code 0; the error, which may be null, travels with
                // the code in the Status object.
                int sdkMQStatus = 0;
                if (status == MQStatus.CONNECT_ING) {
                    sdkMQStatus = 10001;
                } else if (status == MQStatus.CONNECT_SUCCESS) {
                    sdkMQStatus = 10002;
                } else if (status == MQStatus.CONNECT_ERROR) {
                    sdkMQStatus = 10003;
                } else if (status == MQStatus.CONNECT_CLOSED) {
                    sdkMQStatus = 10004;
                } else if (status == MQStatus.RECONNECT_ING) {
                    sdkMQStatus = 20001;
                } else if (status == MQStatus.RECONNECT_SUCCESS) {
                    sdkMQStatus = 20002;
                } else if (status == MQStatus.DISCONNECTED) {
                    sdkMQStatus = 30003;
                }

                Status sdkStatus = new Status(sdkMQStatus, error);
                MessageTransmitter.get(HXIMConnection.this.currentUser).transmitStatus(mApplication, sdkStatus);
            }
        });
    }

    /**
     * A null push type or token keeps the previously stored value rather than clearing it.
     */
    public void login(final Context context, final String user, String password, String pushType, String pushToken, final OnMQActionListener callback) {
        HXIMLogger.get().error("HXIMConnection->onSystemMessage:connect login user=" + user + " config=" + HXIMConfigure.get().toString(), null);
        currentUser = user;
        currentPassword = password;
        if (pushType != null) {
            this.pushType = pushType;
        }
        if (pushToken != null) {
            this.pushToken = pushToken;
        }

        try {
            initMQConnection();
        } catch (MQException e) {
            if (callback != null) {
                callback.onFailure(null, e);
            }
            return;
        }
        MQOptions mqOptions = new MQOptions();
        mqOptions.setUserName(user);
        // The password is replaced by the JSON token from createPasswordToken. The client id below
        // joins device type, app id, app extension and user with slashes, the layout ClientId
        // parses.
        mqOptions.setPassword(createPasswordToken(password).toCharArray());
        MQConnection.get(alias).connect(context, HXIMConfigure.get().getDeviceType() + "/" + HXIMConfigure.get().getAppId() + "/" + HXIMConfigure.get().getAppExt() + "/" + user, mqOptions, new OnMQActionListener() {
            @Override
            public void onSuccess(MQToken mqToken) {
                HXIMLogger.get().error("HXIMConnection->onSystemMessage:connect login user=" + user + "  onSuccess!", null);
                // If login was called again for another user before this connect finished, the
                // stale success is only logged. No subscription, push registration or callback
                // follows.
                if (HXIMConnection.this.currentUser == null || !HXIMConnection.this.currentUser.equals(user)) {
                    HXIMLogger.get().error("HXIMConnection->login:code not equal! user=" + user + " currentUser=" + HXIMConnection.this.currentUser, null);
                    return;
                }
                if (HXIMConfigure.get().isShouldReceiveSelfMsg()) {
                    // Subscribes without a listener, so the outcome of this subscription does not
                    // reach the login callback.
                    MQConnection.get(alias).subscribe(CreateTopic.getMySelfMessageTopic(HXIMConfigure.get().getAppId(), user), 1, null);
                }
                if (HXIMConfigure.get().isRegisterPush()) {
                    register_push(null);
                }
                if (callback != null) {
                    callback.onSuccess(mqToken);
                }
            }

            @Override
            public void onFailure(MQToken mqToken, MQException e) {
                HXIMLogger.get().error("HXIMConnection->onSystemMessage:connect login user=" + user + "  onFailure!", e);
                if (callback != null) {
                    callback.onFailure(mqToken, e);
                }
            }
        });
    }

    /**
     * 添加连接状态通知
     *
     * @param user
     * @param type     连接类型 1，2 表示仅收 连接/断开 通知；3 表示收 连接/断开 通知
     * @param callback
     */
    public void addStateNotice(final String user, final int type, final OnMQActionListener callback) {
        // Any type other than 1 or 2 takes the combined path below.
        if (type == 1) {
            MQConnection.get(alias).subscribe(CreateTopic.getStateConnectNoticeTopic(user), 1, callback);
        } else if (type == 2) {
            MQConnection.get(alias).subscribe(CreateTopic.getStateDisconnectNoticeTopic(user), 1, callback);
        } else {
            // The disconnect subscription starts only after the connect subscription succeeds. The
            // caller's callback therefore hears either the first failure or the result of the
            // second subscription, never both.
            MQConnection.get(alias).subscribe(CreateTopic.getStateConnectNoticeTopic(user), 1, new OnMQActionListener() {
                @Override
                public void onSuccess(MQToken mqToken) {
                    HXIMLogger.get().error("HXIMConnection->addStateNotice:onSuccess user=" + user + "  onSuccess!", null);
                    MQConnection.get(alias).subscribe(CreateTopic.getStateDisconnectNoticeTopic(user), 1, callback);
                }

                @Override
                public void onFailure(MQToken mqToken, MQException e) {
                    HXIMLogger.get().error("HXIMConnection->addStateNotice->onFailure: user=" + user + "  onFailure!", e);
                    if (callback != null) {
                        callback.onFailure(mqToken, e);
                    }
                }
            });
        }
    }

    /**
     * 移除连接状态通知
     *
     * @param user
     * @param type     连接类型 1，2 表示仅收 连接/断开 通知；3 表示收 连接/断开 通知
     * @param callback
     */
    public void removeStateNotice(final String user, final int type, final OnMQActionListener callback) {
        if (type == 1) {
            MQConnection.get(alias).unsubscribe(CreateTopic.getStateConnectNoticeTopic(user), callback);
        } else if (type == 2) {
            MQConnection.get(alias).unsubscribe(CreateTopic.getStateDisconnectNoticeTopic(user), callback);
        } else {
            // Mirrors addStateNotice: the second unsubscribe runs only after the first one
            // succeeds.
            MQConnection.get(alias).unsubscribe(CreateTopic.getStateConnectNoticeTopic(user), new OnMQActionListener() {
                @Override
                public void onSuccess(MQToken mqToken) {
                    HXIMLogger.get().error("HXIMConnection->removeStateNotice:onSuccess user=" + user + "  onSuccess!", null);
                    MQConnection.get(alias).unsubscribe(CreateTopic.getStateDisconnectNoticeTopic(user), callback);
                }

                @Override
                public void onFailure(MQToken mqToken, MQException e) {
                    HXIMLogger.get().error("HXIMConnection->removeStateNotice->onFailure: user=" + user + "  onFailure!", e);
                    if (callback != null) {
                        callback.onFailure(mqToken, e);
                    }
                }
            });
        }
    }

    public void logout(final Context context, final OnMQActionListener callback) {
        // The push token is unregistered by publishing before the disconnect, while the connection
        // can still send.
        unregister_push();
        MQConnection.get(alias).disconnect(callback);
    }

    /**
     * Unlike login, null values are stored as given. With a null or empty push type, register_push
     * publishes nothing and the callback is never invoked.
     */
    public void push(final Context context, String pushType, String pushToken, final OnMQActionListener callback) {
        this.pushType = pushType;
        this.pushToken = pushToken;
        register_push(callback);
    }

    /**
     * Publishes the stored token to a broker system topic ending in "/del"; register_push uses the
     * same topic ending in "/add". Nothing is sent when the push type is null or empty.
     */
    private void unregister_push() {
        String device = "device-token-" + this.pushType;
        String topic = "$SYS/brokers/clients/" + device + "/del";
        if (this.pushType != null && !"".equals(pushType)) {
            MQConnection.get(alias).publish(topic, pushToken.getBytes(), 1, false, null);
        }
    }

    private void register_push(OnMQActionListener callback) {
        String device = "device-token-" + this.pushType;
        String topic = "$SYS/brokers/clients/" + device + "/add";
        if (this.pushType != null && !"".equals(pushType)) {
            MQConnection.get(alias).publish(topic, pushToken.getBytes(), 1, false, callback);
        }
    }


    /**
     * The payload is parsed into a Message only to report delivery: it is set to 1 on success and
     * -1 on failure and passed to transmitUpdateMessage before the caller's callback. If parsing
     * fails, nothing is published and the callback receives an MQException with code 50001.
     */
    public void publish(final Context context, final String topic, byte[] payload, final OnMQActionListener callback) {
        try {
            final Message message = PayloadBuilder.toMessage(payload);
            message.setStatus(0);
            MQConnection.get(alias).publish(topic, payload, 1, false, new OnMQActionListener() {
                @Override
                public void onSuccess(MQToken mqToken) {
                    HXIMLogger.get().debug("HXIMConnection:publish:onSuccess" + message.getMid(), null);
                    if (message != null) {
                        message.setStatus(1);
                        MessageTransmitter.get(HXIMConnection.this.currentUser).transmitUpdateMessage(context, message, true);
                    }
                    if (callback != null) {
                        callback.onSuccess(mqToken);
                    }
                }

                @Override
                public void onFailure(MQToken mqToken, MQException e) {
                    HXIMLogger.get().debug("HXIMConnection:publish:onFailure" + message.getMid(), null);
                    if (message != null) {
                        message.setStatus(-1);
                        MessageTransmitter.get(HXIMConnection.this.currentUser).transmitUpdateMessage(context, message, true);
                    }
                    if (callback != null) {
                        callback.onFailure(mqToken, e);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(null, new MQException(50001, e));
            }
        }
    }

    /**
     * Signs the password with an MD5 hex digest over appId, password, the current time in
     * milliseconds, the SDK version (empty when null) and the app secret, concatenated in that
     * order. The digest is sent together with the plain fields as a JSON string. If building the
     * JSON throws, the plain password is returned instead.
     */
    private String createPasswordToken(String password) {
        String realPassword = null;
        try {
            long timestamp = System.currentTimeMillis();
            String appId = HXIMConfigure.get().getAppId();
            String appSecret = HXIMConfigure.get().getAppSecret();
            String version = HXIMConfigure.get().getSdkVersion();
            if (version == null) {
                version = "";
            }
            String md5Source = appId + password + timestamp + version + appSecret;
            String md5 = md5(md5Source);
            JSONObject json = new JSONObject();
            json.put("appId", appId);
            json.put("password", password);
            // The timestamp is stored as a string, the same decimal text that went into the digest
            // input.
            json.put("timestamp", "" + timestamp);
            json.put("version", version);
            json.put("md5", md5);
            realPassword = json.toString();
        } catch (Exception ignore) {
        }
        return realPassword != null ? realPassword : password;
    }

    /**
     * Returns 32 lowercase hex characters, two per digest byte, or null if hashing throws.
     */
    private String md5(String target) {
        char[] DIGITS = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f'
        };
        try {
            // getBytes uses the platform default charset, so the digest depends on it for
            // non-ASCII input.
            byte[] srcb = target.getBytes();
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(srcb);
            byte[] digest = md.digest();
            char[] str = new char[16 * 2];
            int k = 0;
            for (byte b : digest) {
                // The byte is widened to a sign-extended int before the shift, so the mask is
                // needed. For byte 0x9A (-102), b >>> 4 gives 0x0FFFFFF9 and & 0xf leaves 9, so
                // with b & 0xf giving 0xA the pair is "9a".
                str[k++] = DIGITS[b >>> 4 & 0xf];
                str[k++] = DIGITS[b & 0xf];
            }
            return new String(str).toLowerCase();
        } catch (Exception e) {
            return null;
        }

    }
    

}
