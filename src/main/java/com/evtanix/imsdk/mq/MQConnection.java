/*
 * Keeps one MQTT connection per caller-chosen key. create registers a connection by host, port and
 * TLS flag, get looks it up, and connect builds a fresh MQClient whose callbacks drive a status
 * field. setStatus drops repeated statuses and forwards each change to the status listener.
 * Incoming messages go to the message listener, tagged with the username. Callers that connect
 * while a connect is in flight are queued and answered together when it ends. Subscribe,
 * unsubscribe and publish run only while both the client and the status report connected;
 * otherwise they fail at once with a not-connected reason.
 */
package com.evtanix.imsdk.mq;

import android.content.Context;
import android.text.TextUtils;

import com.evtanix.imsdk.mq.exceptions.MQException;
import com.evtanix.imsdk.mq.exceptions.MQToken;
import com.evtanix.imsdk.mq.expands.MQCallback;
import com.evtanix.imsdk.mq.expands.MQClient;
import com.evtanix.imsdk.mq.expands.MQMessage;
import com.evtanix.imsdk.mq.expands.MQOptions;
import com.evtanix.imsdk.mq.expands.MQSocketFactory;
import com.evtanix.imsdk.mq.expands.MQStatus;
import com.evtanix.imsdk.mq.listeners.OnMQActionListener;
import com.evtanix.imsdk.mq.listeners.OnMQMessageListener;
import com.evtanix.imsdk.mq.listeners.OnMQStatusListener;
import com.evtanix.imsdk.utils.HXIMLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MQConnection {
    /**
     * Registry shared across the process: each key maps to at most one connection, and create
     * never replaces an entry.
     */
    private static final Map<String, MQConnection> connections = new ConcurrentHashMap<>();
    private OnMQStatusListener statusListener = null;
    private OnMQMessageListener messageListener = null;

    /**
     * Starts at NONE and changes only through setStatus, which ignores repeats, so the status
     * listener hears each distinct transition once.
     */
    private MQStatus status = MQStatus.NONE;
    private MQOptions options = null;
    private MQClient client = null;
    /**
     * Holds listeners of connect calls made while a connect is in flight. It is created lazily,
     * filled under the OnMQActionListener class lock, and emptied once the outcome is delivered.
     */
    private List<OnMQActionListener> loginListenerCacheList = null;

    /**
     * Returns false and leaves the registered connection untouched when the key is taken, even if
     * host, port or ssl differ. An empty host throws MQException 32204. The port is not checked.
     */
    public static boolean create(String key, String host, String port, boolean ssl) throws MQException {
        if (connections.containsKey(key)) {
            return false;
        }
        if (TextUtils.isEmpty(host)) {
            throw new MQException(32204, new Throwable("create:host is null exception!"));
        }
        MQConnection mqConnection = new MQConnection(host, port, ssl);
        HXIMLogger.get().debug("Create MQConnection : " + (ssl ? "tls://" : "tcp://") + host + ":" + port + "@" + key, null);
        connections.put(key, mqConnection);
        return true;
    }


    /**
     * Logs and returns null for an unknown key, so create must come first.
     */
    public static MQConnection get(String key) {
        if (connections.containsKey(key)) {
            return connections.get(key);
        }
        HXIMLogger.get().debug("MQConnection:get retur null>error!",null);
        return null;
    }

    private static String generateServerUri(String host, String port, boolean ssl) {
        String serverUri;
        if (ssl) {
            serverUri = "ssl://" + host + ":" + port;
        } else {
            serverUri = "tcp://" + host + ":" + port;
        }
        HXIMLogger.get().error("MQConnection->generateServerUri: serverUri="+serverUri,null);
        return serverUri;
    }

    private final String host;
    private final String port;
    private final boolean tls;
    /**
     * Instances come only from create, and host, port and TLS stay fixed for the connection's
     * life.
     */
    private MQConnection(String host, String port, boolean tls) {
        this.host = host;
        this.port = port;
        this.tls = tls;
    }

    /**
     * Returns an empty string until connect has built a client; publish then puts that empty
     * string in place of %c%.
     */
    public String getClientId() {
        if (client != null) {
            return client.getClientId();
        }
        return "";
    }

    public String getServerUri() {
        return generateServerUri(host, port, tls);
    }

    public boolean isSSL() {
        return tls;
    }

    public boolean isConnecting() {
        return status.isConnecting();
    }

    public boolean isConnected() {
        // True only if the client reports a live connection and the status also counts as
        // connected. Without a client, or when the client check throws, the result is false.
        return isClientConnected() && status.isConnected();
    }

    public boolean isClosed() {
        return status.isClosed();
    }

    public boolean isAutomaticReconnect() {
        if (options != null) {
            return options.isAutomaticReconnect();
        }
        return false;
    }

    public String getUsername() {
        if (options != null) {
            return options.getUserName();
        }
        return "";
    }

    /**
     * Wires the new client's callbacks. Connect events become status changes, and a lost
     * connection becomes reconnecting, disconnected or NONE. Each arrived message goes to
     * handleMessage.
     */
    private MQClient createClient(Context context, String clientId) {
        HXIMLogger.get().error("MQConnection->onSystemMessage:createClient: getServerUri()="+getServerUri()+" clientId="+clientId,null);
        MQClient client = new MQClient(context, getServerUri(), clientId);
        client.setCallback(new MQCallback() {

            @Override
            public void connectComplete(boolean reconnect, String serverURL) {
                HXIMLogger.get().error("MQConnection->createClient:onSystemMessage:connectComplete[" + reconnect + "] serverURL[" + serverURL + "]", null);
                // An automatic reconnect reports RECONNECT_SUCCESS. A first connect sets
                // CONNECT_SUCCESS, which the connect action listener sets again; setStatus drops
                // the repeat, so listeners hear it once.
                if (reconnect) {
                    setStatus(MQStatus.RECONNECT_SUCCESS);
                } else {
                    setStatus(MQStatus.CONNECT_SUCCESS);
                }

            }

            @Override
            public void connectionLost(Throwable cause) {

                HXIMLogger.get().error("MQConnection->createClient:onSystemMessage:connectionLost", cause);
                // While not closed, a loss that has a cause becomes RECONNECT_ING when automatic
                // reconnect is on. Without a cause, or with reconnect off, it becomes
                // DISCONNECTED. Once the status is closed, a loss resets it to NONE.
                if (!isClosed()) {
                    if (cause != null && isAutomaticReconnect()) {
                        setStatus(MQStatus.RECONNECT_ING, cause);
                    } else {
                        setStatus(MQStatus.DISCONNECTED, cause);
                    }
                }else{

                    setStatus(MQStatus.NONE, cause);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                HXIMLogger.get().error("MQConnection->createClient:onSystemMessage:deliveryComplete", null);
            }

            @Override
            public void messageArrived(String topicStr, MqttMessage message)
                    throws Exception {
                try{
                    HXIMLogger.get().error("MQConnection->createClient:onSystemMessage:messageArrived",null);
                    // The payload is decoded with the platform charset only for debug logging; any
                    // error there is swallowed, so delivery still reaches handleMessage.
                    if ( HXIMLogger.get().isDebug() ){
                        String payloadStr = new String(message.getPayload());
                        HXIMLogger.get().debug("MQConnection->createClient:messageArrived : " + payloadStr, null);
                    }
                }catch(Exception e){

                }
                handleMessage(topicStr, message);
            }
        });
        return client;
    }

    /**
     * Takes one of three paths. An existing connected client answers at once, and a connect in
     * flight queues the listener. Anything else tears down the old client and starts a new
     * connect.
     */
    private void doConnect(Context context, String clientId, MQOptions options, OnMQActionListener actionListener) {
        HXIMLogger.get().error("MQConnection->onSystemMessage:doConnect clientId="+clientId,null);
        if (client != null) {
            if (isConnected()) {
                HXIMLogger.get().error("MQConnection->onSystemMessage:doConnect->current status is "+status, null);
                if (actionListener != null) {
                    // On this path the listener gets a null token instead of an MQToken.
                    actionListener.onSuccess(null);
                }
                return;
            }

            // Only the exact CONNECT_ING status queues the listener; the running connect answers
            // it through callbackLoginSuccess or callbackLoginFailed.
            if (status == MQStatus.CONNECT_ING){
                HXIMLogger.get().error("MQConnection->onSystemMessage:doConnect->current status is connecting!"+status, null);
                addLoginCallbackListener(actionListener);
                return;
            }

        }
        HXIMLogger.get().error("MQConnection->onSystemMessage:doConnect->111 current status is "+status+"  clientId="+clientId, null);
        try {
            // This is the parameter, which hides the field. A null argument gets fresh default
            // options, and the field then takes whatever options this connect uses.
            if (options == null) {
                options = new MQOptions();
            }
            // A TLS connection without its own socket factory gets the default SSL factory; a
            // factory the caller supplied is kept.
            if (isSSL() && options.getSocketFactory() == null) {
                options.setSocketFactory(MQSocketFactory.getSSLDefaultSocketFactory());
            }
            this.options = options;
            if (client != null) {

                HXIMLogger.get().error("MQConnection->onSystemMessage:doConnect->this.client is not null",null);
                MQClient client = this.client;
                try {
                    // The callback is detached and the field cleared before disconnect. Events
                    // from the old client then cannot change status, and a throwing disconnect or
                    // close still leaves that client dropped.
                    client.setCallback(null);
                    this.client = null;
                    client.disconnect();
                    client.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.client = createClient(context, clientId);

            // CONNECT_ING is set before connect starts, so a concurrent doConnect queues its
            // listener instead of replacing this client.
            setStatus(MQStatus.CONNECT_ING);
            client.connect(options, this, new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {

                    setStatus(MQStatus.CONNECT_SUCCESS);
                    callbackLoginSuccess(actionListener, asyncActionToken);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                    // The failure reaches both this call's listener and every queued one through
                    // callbackLoginFailed.
                    setStatus(MQStatus.CONNECT_ERROR);
                    callbackLoginFailed(actionListener, asyncActionToken, new MQException(exception));
                }
            });

        } catch (Exception e) {
            // A synchronous error during setup or connect is reported like an async failure:
            // CONNECT_ERROR, plus an MQToken wrapping a null token.
            HXIMLogger.get().error("MQConnection->onSystemMessage:doConnect:exception ", e);
            setStatus(MQStatus.CONNECT_ERROR);
            callbackLoginFailed(actionListener, null, new MQException(e));
        }
    }

    /**
     * Null listeners may be queued; the delivery loops skip them.
     */
    private void addLoginCallbackListener(OnMQActionListener actionListener ){
        if ( loginListenerCacheList == null ){
            loginListenerCacheList = new ArrayList<OnMQActionListener>();
        }
        // The lock is the OnMQActionListener class object, so every MQConnection instance shares
        // it.
        synchronized (OnMQActionListener.class) {
            loginListenerCacheList.add( actionListener );
        }
    }

    /**
     * Notifies this call's listener first, then each queued listener with the same token, and
     * finally empties the queue so they are not answered again.
     */
    private void callbackLoginSuccess(OnMQActionListener actionListener, IMqttToken asyncActionToken ){

        MQToken token = new MQToken(asyncActionToken);
        // 回调登录接口的监听.
        if ( actionListener != null ){
            actionListener.onSuccess(token);
        }
        // 回调存放在 缓存列表的回调.
        if ( loginListenerCacheList == null || loginListenerCacheList.size() == 0 ){
            return;
        }

        synchronized (OnMQActionListener.class) {
            for ( OnMQActionListener loginCallbackListener : loginListenerCacheList ){
                if (loginCallbackListener != null) {
                    loginCallbackListener.onSuccess(token);
                }
            }
            loginListenerCacheList.clear();
        }
    }

    /**
     * Mirrors callbackLoginSuccess for failures: the same token and exception go to this call's
     * listener and then to each queued one.
     */
    private void callbackLoginFailed(OnMQActionListener actionListener, IMqttToken asyncActionToken, MQException e){

        MQToken token = new MQToken(asyncActionToken);
        // 回调登录接口的监听.
        if ( actionListener != null ){
            actionListener.onFailure(token, e);
        }
        // 回调存放在 缓存列表的回调.
        if ( loginListenerCacheList == null || loginListenerCacheList.size() == 0 ){
            return;
        }

        synchronized (OnMQActionListener.class) {
            for ( OnMQActionListener loginCallbackListener : loginListenerCacheList ){
                if (loginCallbackListener != null) {
                    loginCallbackListener.onFailure(token, e);
                }
            }
            loginListenerCacheList.clear();
        }
    }

    private MQToken createToken(IMqttToken token) {
        return new MQToken(token);
    }

    public void connect(Context context, String clientId, MQOptions options, OnMQActionListener listener) {
        // A null or empty client id fails at once with the invalid-client-id reason and never
        // touches the client; on this path the listener must not be null.
        if (clientId == null || "".equals(clientId)) {
            listener.onFailure(createToken(null), new MQException(MqttException.REASON_CODE_INVALID_CLIENT_ID));
        } else {
            HXIMLogger.get().error("MQConnection->onSystemMessage:connect Override 4444444 clientId="+clientId,null);
            HXIMLogger.get().error("MQConnection->onSystemMessage:connect Override 1111",null);
            doConnect(context, clientId, options,listener);
        }
    }

    /**
     * Sends a disconnect only while connected; the client is detached, dropped and closed either
     * way. Status becomes CONNECT_CLOSED, and the listener always gets success, even if disconnect
     * threw.
     */
    public void disconnect(OnMQActionListener listener) {
        HXIMLogger.get().error("MQConnection->onSystemMessage:disconnect：Override",null);
        MQClient client = this.client;
        try {
            if (client != null) {
                // Read before the field is cleared, because isConnected requires a non-null client
                // and would turn false afterwards.
                boolean connected = isConnected();
                // Detaching the callback keeps later events from this client from overriding
                // CONNECT_CLOSED. Done first, so a failing disconnect leaves no client attached.
                client.setCallback(null);
                this.client = null;
                if (connected) {
                    HXIMLogger.get().error("MQConnection->onSystemMessage:disconnect：call client.disconnect",null);
                    client.disconnect();
                }
                client.close();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
        // Set after teardown; if the status is already CONNECT_CLOSED, setStatus notifies no one.
        setStatus(MQStatus.CONNECT_CLOSED);
        if (listener != null) {
            listener.onSuccess(createToken(null));
        }
    }


    /**
     * Runs only while isConnected holds; otherwise the listener fails at once with the
     * not-connected reason. Errors thrown while starting the subscribe reach the listener as
     * failures instead of being thrown.
     */
    public void subscribe(String topic, int qos, OnMQActionListener actionListener) {
        if (isConnected()) {
            HXIMLogger.get().debug("Subscribe: " + topic + " qos = " + qos,null);

                try {
                    /**在此处做订阅操作*/
                    client.subscribe(topic, qos, MQConnection.this, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            if (actionListener != null) {
                                actionListener.onSuccess(createToken(asyncActionToken));
                            }
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            if (actionListener != null) {
                                actionListener.onFailure(createToken(asyncActionToken), new MQException(exception));
                            }
                        }
                    });
                } catch (Exception e) {
                    if (actionListener != null) {
                        actionListener.onFailure(createToken(null), new MQException(e));
                    }
                }

        } else {
            if (actionListener != null) {
                actionListener.onFailure(createToken(null), new MQException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED));
            }

        }
    }

    /**
     * Follows the same pattern as subscribe: it is gated on isConnected, the result comes back
     * through the listener, and synchronous errors become failures.
     */
    public void unsubscribe(String topic, OnMQActionListener actionListener) {
        if (isConnected()) {
            HXIMLogger.get().debug("Unsubscribe  : " + topic,null);
            try {
                client.unsubscribe(topic, MQConnection.this, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        if (actionListener != null) {
                            actionListener.onSuccess(createToken(asyncActionToken));
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        if (actionListener != null) {
                            actionListener.onFailure(createToken(asyncActionToken), new MQException(exception));
                        }
                    }
                });
            } catch (Exception e) {
                if (actionListener != null) {
                    actionListener.onFailure(createToken(null), new MQException(e));
                }
            }
        } else {
            if (actionListener != null) {
                actionListener.onFailure(createToken(null), new MQException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED));
            }
        }
    }

    /**
     * Unlike subscribe, this rewrites the topic with the live client id and username before
     * sending; the result arrives through the listener, which may be null.
     */
    public void publish(String topic, byte[] data, int qos, boolean retained, OnMQActionListener actionListener) {
        HXIMLogger.get().debug("MQConnection:Publish  : " + topic,null);
        if (isConnected()) {
            String clientId = getClientId();
            String username = getUsername();
            HXIMLogger.get().debug("MQConnection:Publish  :clientId="+clientId+"  userName="+username,null);
            // Placeholders in the topic are filled from the live connection; for example
            // "chat/%c%" with client id "abc" becomes "chat/abc", and "%u%" takes the username.
            String topicStr = topic.replaceAll("%c%", clientId).replaceAll("%u%", username);
            // A null body is sent as an empty payload rather than rejected.
            byte[] payload = data != null ? data : new byte[]{};
            HXIMLogger.get().debug("MQConnection:Publish  : " + topicStr,null);
            try {
                client.publish(topicStr, payload, qos, retained, MQConnection.this, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        HXIMLogger.get().debug("MQConnection:Publish->onSuccess:"+asyncActionToken,null);
                        if (actionListener != null) {
                            actionListener.onSuccess(createToken(asyncActionToken));
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        HXIMLogger.get().debug("MQConnection:Publish->onFailure:"+asyncActionToken,null);
                        if (actionListener != null) {
                            actionListener.onFailure(createToken(asyncActionToken), new MQException(exception));
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                if (actionListener != null) {
                    actionListener.onFailure(createToken(null), new MQException(e));
                }
            }
        } else {
            HXIMLogger.get().debug("MQConnection:Publish->not connected!",null);
            if (actionListener != null) {
                actionListener.onFailure(createToken(null), new MQException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED));
            }
        }
    }

    public void setOnMQMessageListener(OnMQMessageListener messageListener) {
        this.messageListener = messageListener;
    }


    public void setOnMQStatusListener(OnMQStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Any error from the client's own connection check counts as not connected, so isConnected
     * does not throw from here.
     */
    private boolean isClientConnected() {
        try {
            return client != null && client.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }



    /**
     * The message listener must be set before the first message arrives. The username comes from
     * the current options, or is empty when there are none.
     */
    private void handleMessage(String topic, MqttMessage message) {

        messageListener.onMessageReceived(new MQMessage( getUsername(), topic, message));
    }


    private void setStatus(MQStatus status) {
        setStatus(status, null);
    }

    /**
     * A null status is ignored. A status equal to the current one changes nothing and notifies no
     * one. The throwable only travels to the log and to the listener.
     */
    private void setStatus(MQStatus status, Throwable throwable) {
        if (status == null) {
            return;
        }

        if (this.status == status) {
            return;
        }
        this.status = status;
        HXIMLogger.get().debug("MQConnection:Status change  : " + status.name(),throwable);
        if (statusListener != null) {
            statusListener.onStatusChange(MQConnection.this, status, throwable);
        }
    }



}
