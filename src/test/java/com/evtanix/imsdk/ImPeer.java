package com.evtanix.imsdk;

import com.evtanix.imsdk.config.HXIMConfigure;
import com.evtanix.imsdk.protocol.TextPayload;
import com.evtanix.imsdk.protocol.payload.PayloadBuilder;
import com.evtanix.imsdk.topic.CreateTopic;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

/** The other user's device in the IM tests: a plain MQTT client with the token HXIMConnection builds from HXIMConfigure. */
public final class ImPeer {
    private ImPeer() {
    }

    public static MqttClient connect(String user, BlockingQueue<MqttMessage> received) throws Exception {
        HXIMConfigure config = HXIMConfigure.get();
        String app = config.getAppId();
        // The client id is device type, app id, ext and user joined by slashes, so two clients for
        // one user share an id.
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + config.getPort(), config.getDeviceType() + "/" + app
                + "/" + config.getAppExt() + "/" + user, new MemoryPersistence());
        String timestamp = String.valueOf(System.currentTimeMillis());
        // MD5 over app id, the fixed password "pw", timestamp, SDK version and secret, printed
        // with %032x so leading zero digits are kept and the result is always 32 lowercase hex
        // characters.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(
                (app + "pw" + timestamp + config.getSdkVersion() + config.getAppSecret()).getBytes(StandardCharsets.UTF_8))));
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(user);
        // The secret itself is not sent; it only enters the md5 field, and the timestamp sent lets
        // the broker recompute that hash.
        options.setPassword(new JSONObject().put("appId", app).put("password", "pw").put("timestamp", timestamp)
                .put("version", config.getSdkVersion()).put("md5", md5).toString().toCharArray());
        client.connect(options);
        // QoS 1 subscription to the user's own topic; each arriving message is put in the caller's
        // queue.
        client.subscribe(CreateTopic.getMySelfMessageTopic(app, user), 1, (topic, message) -> received.add(message));
        return client;
    }

    public static void send(MqttClient peer, String from, String to, String text) throws Exception {
        String app = HXIMConfigure.get().getAppId();
        // The topic is built from recipient and sender, the same way the offline-message test
        // builds it for the HTTP server.
        String topic = CreateTopic.getMsgTopic(app, "private", to, from);
        // A random message id makes each send distinct; QoS 1 and not retained.
        peer.publish(topic, new PayloadBuilder(new TextPayload(text, false)).setTopic(topic).setSname(from)
                .setRtype("private").setRid(to).setMid(UUID.randomUUID().toString())
                .setStime(System.currentTimeMillis()).toPayload(), 1, false);
    }
}
