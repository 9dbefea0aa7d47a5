// Stands in for the IM server's MQTT side (the server the SDK's HXIMConnection logs in to): a
// Moquette broker that checks the md5 login token, routes each chat message to its recipient (or
// to the offline store while the recipient is not connected), publishes the $SYS connected /
// disconnected notices and tells a replaced session of the conflict on $hexin_sys. Moquette 0.15 keeps
// its sessions in memory and takes a CONNECT on the connection's own thread: 0.16 and 0.17 hand it to a
// session thread and at times drop a client whose SUBSCRIBE comes right after its CONNACK.
package com.evtanix.imserver;

import io.moquette.broker.Server;
import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ImMqttServer {

    /** Where a message goes while its recipient has no connection. */
    public interface OfflineStore {
        void store(String user, byte[] payload);
    }

    private static final String NODE = "im-stand-in";
    private static final String SYSTEM_CLIENT = "im-stand-in";

    private final Map<String, String> appSecrets;
    private final OfflineStore offlineStore;
    private final Server server = new Server();

    /**
     * @param appSecrets   app id to app secret, the key of the login token's md5
     * @param offlineStore receives messages for users that are offline
     */
    public ImMqttServer(Map<String, String> appSecrets, OfflineStore offlineStore) {
        this.appSecrets = appSecrets;
        this.offlineStore = offlineStore;
    }

    /**
     * Runs the broker with the HTTP API beside it as its offline store:
     * [mqttPort [httpPort [appId appSecret]]], ports 0 or absent for any free one.
     */
    public static void main(String[] args) throws Exception {
        ImHttpServer http = new ImHttpServer(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        http.start();
        ImMqttServer mqtt = new ImMqttServer(Collections.singletonMap(args.length > 3 ? args[2] : "app",
                args.length > 3 ? args[3] : "secret"),
                (user, payload) -> http.addOfflineMessage(user, new String(payload, StandardCharsets.UTF_8)));
        int port = mqtt.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("IM MQTT broker at tcp://127.0.0.1:" + port + ", HTTP API at " + http.getBaseUrl());
    }

    /** Starts on the given port (0: any free one) of 127.0.0.1 and returns the port bound. */
    public int start(int port) throws Exception {
        if (port == 0) {
            // Moquette learns the port it bound only later, on its event loop: take a free one first
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = socket.getLocalPort();
            }
        }
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", String.valueOf(port));
        props.setProperty("websocket_port", "disabled");
        props.setProperty("allow_anonymous", "false");
        // each message leaves at once: the conflict notice must go out before the replaced session closes
        props.setProperty("immediate_buffer_flush", "true");
        // one interceptor thread: connect / disconnect notices in the order they happened
        props.setProperty("intercept.thread_pool.size", "1");
        server.startServer(new MemoryConfig(props), Collections.singletonList(new Router()), null,
                new TokenAuthenticator(), new PermitAllAuthorizatorPolicy());
        return port;
    }

    public void stop() {
        server.stopServer();
    }

    /**
     * The token HXIMConnection sends as password: JSON {appId, password, timestamp, version, md5}
     * with md5 = md5(appId + password + timestamp + version + appSecret).
     */
    private class TokenAuthenticator implements IAuthenticator {
        @Override
        public boolean checkValid(String clientId, String username, byte[] password) {
            try {
                JsonObject token = new JsonParser().parse(new String(password, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                String appId = token.get("appId").getAsString();
                String secret = appSecrets.get(appId);
                if (secret == null) {
                    return false;
                }
                String expected = md5(appId + token.get("password").getAsString()
                        + token.get("timestamp").getAsString() + token.get("version").getAsString() + secret);
                if (!expected.equals(token.get("md5").getAsString())) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
            if (isConnected(clientId)) {
                // the session this login replaces hears why it is dropped
                sendToSession(clientId, "$hexin_sys", "{\"event\":\"conflict\"}".getBytes(StandardCharsets.UTF_8));
                // and gets a moment to take it in: a client drops what it read but had not yet
                // handed on when its connection closes (a second, so a pause of the whole JVM
                // meanwhile doesn't use it up)
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return true;
        }
    }

    private class Router extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "im-router";
        }

        /** Moquette reports a clean disconnect twice: as a disconnect, then as a lost connection. */
        private final Set<String> disconnected = ConcurrentHashMap.newKeySet();

        @Override
        public void onConnect(InterceptConnectMessage msg) {
            disconnected.remove(msg.getClientID());
            publish("$SYS/brokers/" + NODE + "/clients/" + msg.getClientID() + "/connected",
                    notice(msg.getClientID(), "username", msg.getUsername()));
        }

        @Override
        public void onDisconnect(InterceptDisconnectMessage msg) {
            disconnected.add(msg.getClientID());
            publish("$SYS/brokers/" + NODE + "/clients/" + msg.getClientID() + "/disconnected",
                    notice(msg.getClientID(), "reason", "normal"));
        }

        @Override
        public void onConnectionLost(InterceptConnectionLostMessage msg) {
            if (disconnected.remove(msg.getClientID())) {
                return;
            }
            publish("$SYS/brokers/" + NODE + "/clients/" + msg.getClientID() + "/disconnected",
                    notice(msg.getClientID(), "reason", "closed"));
        }

        /**
         * $hexin_comm/app/type/[$PA/]to/from goes to "to" as $hexin_comm/app/type/[$PA/]from/to,
         * which the recipient's subscription $hexin_comm/app/+/[$PA/]+/to/# matches.
         */
        @Override
        public void onPublish(InterceptPublishMessage msg) {
            String[] parts = msg.getTopicName().split("/");
            if (!"$hexin_comm".equals(parts[0]) || parts.length < 5) {
                return;
            }
            int to = "$PA".equals(parts[3]) ? 4 : 3;
            if (parts.length != to + 2) {
                return;
            }
            String recipient = parts[to];
            parts[to] = parts[to + 1];
            parts[to + 1] = recipient;
            ByteBuf buf = msg.getPayload();
            byte[] payload = new byte[buf.readableBytes()];
            buf.getBytes(buf.readerIndex(), payload);
            if (isUserConnected(recipient)) {
                publish(String.join("/", parts), payload);
            } else {
                offlineStore.store(recipient, payload);
            }
        }
    }

    private static JsonObject notice(String clientId, String key, String value) {
        JsonObject json = new JsonObject();
        json.addProperty("clientid", clientId);
        json.addProperty(key, value);
        json.addProperty("ts", System.currentTimeMillis());
        return json;
    }

    private void publish(String topic, JsonObject json) {
        publish(topic, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void publish(String topic, byte[] payload) {
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(payload)).build(), SYSTEM_CLIENT);
    }

    private boolean isConnected(String clientId) {
        for (ClientDescriptor client : server.listConnectedClients()) {
            if (client.getClientID().equals(clientId)) {
                return true;
            }
        }
        return false;
    }

    /** Client ids are deviceType/appId/appExt/user. */
    private boolean isUserConnected(String user) {
        for (ClientDescriptor client : server.listConnectedClients()) {
            if (client.getClientID().endsWith("/" + user)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moquette delivers only to subscribers; a message to one session (subscribed or not) goes
     * through its session object, which the library keeps package-private.
     */
    private void sendToSession(String clientId, String topic, byte[] payload) {
        try {
            java.lang.reflect.Field sessionsField = Server.class.getDeclaredField("sessions");
            sessionsField.setAccessible(true);
            Object sessions = sessionsField.get(server);
            Method retrieve = sessions.getClass().getDeclaredMethod("retrieve", String.class);
            retrieve.setAccessible(true);
            Object session = retrieve.invoke(sessions, clientId);
            if (session == null) {
                return;
            }
            Method send = session.getClass().getDeclaredMethod("sendPublishOnSessionAtQos",
                    Topic.class, MqttQoS.class, ByteBuf.class);
            send.setAccessible(true);
            send.invoke(session, new Topic(topic), MqttQoS.AT_MOST_ONCE, Unpooled.copiedBuffer(payload));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
