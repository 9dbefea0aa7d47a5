package com.evtanix.imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.evtanix.imserver.ImHttpServer;
import com.evtanix.imserver.ImMqttServer;
import com.evtanix.imsdk.cache.ImMemoryManager;
import com.evtanix.imsdk.config.HXIMConfigure;
import com.evtanix.imsdk.http.module.callback.RequestCallback;
import com.evtanix.imsdk.ipc.exception.IpcExcption;
import com.evtanix.imsdk.ipc.listener.OnIpcActionListener;
import com.evtanix.imsdk.mq.MQConnection;
import com.evtanix.imsdk.msg.listener.OnNewMessageListListener;
import com.evtanix.imsdk.msg.model.Conversation;
import com.evtanix.imsdk.msg.model.Message;
import com.evtanix.imsdk.msg.model.Status;
import com.evtanix.imsdk.msg.persistence.MessagePersistence;
import com.evtanix.imsdk.msg.pojo.UserInfo;
import com.evtanix.imsdk.protocol.payload.MsgCommonParam;
import com.evtanix.imsdk.protocol.payload.PayloadBuilder;
import com.evtanix.imsdk.push.PushToken;
import com.evtanix.imsdk.service.HXIMConnection;
import com.evtanix.imsdk.service.HXIMService;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/**
 * HXIMClient as HXIMModule calls it, through HXIMService bound as the manifest declares it, against
 * the IM server stand-ins (MQTT broker and HTTP API) on ephemeral ports. The other user is a plain
 * MQTT client logging in with the same token.
 */
@RunWith(RobolectricTestRunner.class)
public class HXIMClientTest {

    /**
     * The only app id and secret the broker is given; setting any other secret makes the login
     * fail, as the second test checks.
     */
    private static final String APP = "app1";
    private static final String SECRET = "secret1";

    private final Application app = RuntimeEnvironment.getApplication();
    private ImHttpServer http;
    private ImMqttServer mqtt;
    private int port;
    /**
     * Status codes in arrival order, filled by watchStatus; tests wait on contains and clear it
     * between phases so an earlier code can't satisfy a later wait.
     */
    private final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // the SDK's singletons outlive a test; each test starts its own servers and service
        ReflectionHelpers.setStaticField(HXIMClient.class, "ourInstance", null);
        ReflectionHelpers.setStaticField(HXIMConnection.class, "ourInstance", null);
        ReflectionHelpers.setStaticField(ImMemoryManager.class, "mMemoryManager", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(MQConnection.class, "connections")).clear();

        http = new ImHttpServer(0);
        http.start();
        // Whatever the broker hands this callback for a user is queued on the HTTP server as that
        // user's offline message, decoded as UTF-8.
        mqtt = new ImMqttServer(Collections.singletonMap(APP, SECRET),
                (user, payload) -> http.addOfflineMessage(user, new String(payload, StandardCharsets.UTF_8)));
        // start(0) returns the bound port, which goes into the config and so also into ImPeer's
        // connect URL.
        port = mqtt.start(0);
        HXIMConfigure config = HXIMConfigure.get();
        config.setAppId(APP);
        config.setAppSecret(SECRET);
        config.setHost("127.0.0.1");
        config.setPort(String.valueOf(port));

        ComponentName name = new ComponentName(app, HXIMService.class);
        app.getPackageManager().getServiceInfo(name, 0); // declared in the manifest, or this throws
        HXIMService service = Robolectric.setupService(HXIMService.class);
        // setupService runs the service's onCreate; registering its onBind binder makes any
        // bindService to this component receive it.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, HXIMService.class)));
    }

    @After
    public void tearDown() {
        // Disconnects the SDK's own connection, if a test made one, before the broker it talks to
        // is stopped.
        MQConnection connection = MQConnection.get("HexinIM");
        if (connection != null) {
            connection.disconnect(null);
        }
        mqtt.stop();
        http.stop();
    }

    /** HXIMModule.loginMQTT's old mode (port set to the stand-in's). */
    private void oldMode() {
        HXIMConfigure config = HXIMConfigure.get();
        config.setAppExt("1");
        config.setDeviceType("1");
        config.setTopicNotWithPA(false);
        config.setUploadUrl(http.getBaseUrl() + "/dpadmin/uploadFile.php");
        config.setSdkVersion("");
        HXIMClient.get().setRemindBeforeUpload(false);
    }

    private void watchStatus(String user) {
        // The listener belongs to that user's MessagePersistence, so it must be added before
        // logging the user in to see the first codes.
        MessagePersistence.get(user).addStatusListener(status -> statuses.add(code(status)));
    }

    /** HXIMModule's status_change codes. */
    private static int code(Status status) {
        // Connected is checked before connecting; any other state counts as disconnected, 34.
        return status.isConnected() ? 33 : status.isConnecting() ? 32 : 34;
    }

    private String login(String user) throws Exception {
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        // Blocks the test thread, idling the looper meanwhile, until the IPC login result comes
        // back.
        HXIMClient.get().login(app, user, "pw-" + user, new PushToken(), recorder(result));
        return next(result);
    }

    private String sendText(String to, String text) throws Exception {
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        // Sends a private text through the IPC service and returns its recorded outcome once it
        // arrives.
        HXIMClient.get().sendTextMessage(app, param(to), text, true, recorder(result), null);
        return next(result);
    }

    private static MsgCommonParam param(String to) {
        MsgCommonParam param = MsgCommonParam.obtain();
        param.setTo(to);
        // Every message in these tests is a private chat with an empty display name.
        param.setType("private");
        param.setToName("");
        return param;
    }

    /** "success", or "failure <code>". */
    private static OnIpcActionListener recorder(BlockingQueue<String> results) {
        return new OnIpcActionListener() {
            @Override
            public void onSuccess(Bundle data) {
                results.add("success");
            }

            @Override
            public void onFailure(IpcExcption e) {
                // A null exception still records a failure, as "failure " with nothing after it.
                results.add("failure " + (e == null ? "" : e.getCode()));
            }
        };
    }

    /** Runs the main looper (where results arrive) until the queue has an element. */
    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        await(() -> !queue.isEmpty());
        // The wait above guarantees an element, and only this thread takes from the queue, so poll
        // does not return null here.
        return queue.poll();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // A 20 s deadline; fail throws, which ends the loop on timeout.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // SDK callbacks are posted to the main looper and run only when it is idled; the short
            // sleep gives the network threads time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Messages from the sender that the user's storage took in, live or from the offline fetch. */
    private static BlockingQueue<Message> arrivals(String user, String sender) {
        // Both the live path and the history list feed the same queue, and only messages whose
        // sender id matches are kept.
        BlockingQueue<Message> arrived = new LinkedBlockingQueue<>();
        MessagePersistence.get(user).addMessageListener(new OnNewMessageListListener() {
            @Override
            public void onMessageHistoryList(List<Message> messages) {
                // History entries are split into single messages so they pass the same sender
                // filter as live ones.
                for (Message message : messages) {
                    onNewMessage(message);
                }
            }

            @Override
            public void onNewMessage(Message message) {
                if (sender.equals(message.getSid())) {
                    arrived.add(message);
                }
            }

            @Override
            public boolean onMessageIntercept(Message message) {
                return false;
            }
        });
        return arrived;
    }

    private int unread(String user, String rid) {
        // Returns -1 when no conversation has that remote id, which fails any assertion on a
        // count.
        for (Conversation c : MessagePersistence.get(user).getConversationList(app)) {
            if (rid.equals(c.getRid())) {
                return c.getUnread();
            }
        }
        return -1;
    }

    @Test
    public void twoUsersExchangeTextAndImage() throws Exception {
        oldMode();
        watchStatus("alice");
        assertEquals("success", login("alice"));
        // Waits for the connected code so the send below goes over a live connection.
        await(() -> statuses.contains(33));
        BlockingQueue<MqttMessage> toBob = new LinkedBlockingQueue<>();
        // Bob is a bare MQTT client subscribed to his own topic; what alice publishes to him lands
        // in toBob.
        MqttClient bob = ImPeer.connect("bob", toBob);

        assertEquals("success", sendText("bob", "hello bob"));
        // The raw MQTT payload is parsed back into a Message to check content and sender.
        Message text = PayloadBuilder.toMessage(next(toBob).getPayload());
        assertEquals("hello bob", text.getBody().getContent());
        assertEquals("alice", text.getSid());

        File image = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        BlockingQueue<String> imageResult = new LinkedBlockingQueue<>();
        // The 4-byte file is sent as an image; success is checked first, then the message bob
        // receives must have type img.
        HXIMClient.get().sendImgMessage(app, param("bob"), image.getPath(), 0, 0, recorder(imageResult));
        assertEquals("success", next(imageResult));
        Message received = PayloadBuilder.toMessage(next(toBob).getPayload());
        assertEquals("img", received.getMtype());

        // bob answers twice: alice stores both, and the conversation's unread count follows
        BlockingQueue<Message> fromBob = arrivals("alice", "bob");
        ImPeer.send(bob, "bob", "alice", "hi alice");
        assertEquals("hi alice", next(fromBob).getBody().getContent());
        // After the first reply the unread count is 1, and after the second it is 2.
        assertEquals(1, unread("alice", "bob"));
        ImPeer.send(bob, "bob", "alice", "how are you");
        next(fromBob);
        assertEquals(2, unread("alice", "bob"));
        List<Message> list = MessagePersistence.get("alice").getMessageList(app, "bob", 0, 0);
        // Index 0 holds the later reply, so the list comes back newest first.
        assertEquals("how are you", list.get(0).getBody().getContent());
        bob.disconnect();
    }

    @Test
    public void loginFailsWithWrongSecretAndSendFailsWhileLoggedOut() throws Exception {
        oldMode();
        HXIMConfigure.get().setAppSecret("wrong");
        // A wrong secret gives login failure code 4, and a send while not connected gives failure
        // 32104.
        assertEquals("failure 4", login("dan"));
        assertEquals("failure 32104", sendText("eve", "lost"));

        HXIMConfigure.get().setAppSecret(SECRET);
        // Added after the failed login, so statuses only reflects dan's successful session onward.
        watchStatus("dan");
        assertEquals("success", login("dan"));
        BlockingQueue<MqttMessage> toEve = new LinkedBlockingQueue<>();
        MqttClient eve = ImPeer.connect("eve", toEve);
        // "one" is sent while connected; later eve's first two messages must be "one" then "two",
        // so the texts sent while logged out never reach her.
        assertEquals("success", sendText("eve", "one"));

        BlockingQueue<String> logout = new LinkedBlockingQueue<>();
        HXIMClient.get().logout(app, recorder(logout));
        assertEquals("success", next(logout));
        // Waits for the disconnected code so the next send is sure to happen while logged out.
        await(() -> statuses.contains(34));
        assertEquals("failure 32104", sendText("eve", "lost"));

        // Cleared so the wait below needs a new connected code, not the one from before the
        // logout.
        statuses.clear();
        assertEquals("success", login("dan"));
        await(() -> statuses.contains(33));
        assertEquals("success", sendText("eve", "two"));
        assertEquals("one", PayloadBuilder.toMessage(next(toEve).getPayload()).getBody().getContent());
        assertEquals("two", PayloadBuilder.toMessage(next(toEve).getPayload()).getBody().getContent());
        eve.disconnect();
    }

    @Test
    public void secondLoginElsewhereDropsTheSessionWhichReconnectsAndKeepsReceiving() throws Exception {
        oldMode();
        watchStatus("hal");
        assertEquals("success", login("hal"));
        await(() -> statuses.contains(33));
        // Cleared so the waits below only see codes caused by the second login.
        statuses.clear();

        // the same user's client id logs in elsewhere: hal's session is dropped and reconnects,
        // which in turn tells the other one of the conflict
        BlockingQueue<String> other = new LinkedBlockingQueue<>();
        // Same user name gives the same client id as hal's session, since ImPeer builds ids from
        // device type, app, ext and user.
        MqttClient elsewhere = ImPeer.connect("hal", new LinkedBlockingQueue<>());
        // This callback gets messages that the subscription's own listener does not cover, such as
        // the system topic checked below.
        elsewhere.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                other.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        // Hal's session goes through reconnecting, 32, and back to connected, 33.
        await(() -> statuses.contains(32) && statuses.contains(33));
        // The other client gets a conflict event on the system topic once hal is back.
        assertEquals("$hexin_sys {\"event\":\"conflict\"}", next(other));

        MqttClient ida = ImPeer.connect("ida", new LinkedBlockingQueue<>());
        BlockingQueue<Message> fromIda = arrivals("hal", "ida");
        // A message sent after the reconnect still reaches hal's storage.
        ImPeer.send(ida, "ida", "hal", "still there?");
        assertEquals("still there?", next(fromIda).getBody().getContent());
        ida.disconnect();
    }

    @Test
    public void messageToOfflineUserArrivesAtItsNextLogin() throws Exception {
        // HXIMModule.loginMQTT's new mode, HTTP and MQTT at the stand-ins
        HXIMConfigure config = HXIMConfigure.get();
        config.setAppExt("2");
        config.setDeviceType("m");
        config.setTopicNotWithPA(true);
        config.setSdkWebServerUrl(http.getBaseUrl());
        config.setUploadUrl(http.getBaseUrl());
        config.setSdkVersion("v3");
        // Gus publishes while fay has never connected, so the broker's callback stores the message
        // on the HTTP server as offline.
        MqttClient gus = ImPeer.connect("gus", new LinkedBlockingQueue<>());
        ImPeer.send(gus, "gus", "fay", "while you were away");
        gus.disconnect();

        BlockingQueue<Message> arrived = arrivals("fay", "gus");
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        // HTTP login through the request manager; the test then expects the offline message to
        // arrive without any further call.
        ImRequestManager.connectToImWithAuth(app, "fay", "Fay", "", new RequestCallback<UserInfo>() {
            @Override
            public void onSuccessCallback(UserInfo data) {
                result.add("success");
            }

            @Override
            public void onNetError(int code, Exception e) {
                result.add("net " + code);
            }

            @Override
            public void onServerError(int code, String msg) {
                result.add("server " + code);
            }
        }, true);
        assertEquals("success", next(result));
        MessagePersistence fay = MessagePersistence.get("fay");
        assertEquals("while you were away", next(arrived).getBody().getContent());
        assertEquals("while you were away", fay.getMessageList(app, "gus", 0, 0).get(0).getBody().getContent());
        // The fetched message counts as unread in fay's conversation with gus.
        assertEquals(1, unread("fay", "gus"));
    }

    @Test
    public void pushTokenRegistrationReportsItsOutcome() throws Exception {
        oldMode();
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        // Before any login the call fails with 32104; after login the same call succeeds, and the
        // queue is reused since the first result was already taken.
        HXIMClient.get().setPushToken(app, new PushToken("xiaomi", "reg-kim"), recorder(result));
        assertEquals("failure 32104", next(result));
        assertEquals("success", login("kim"));
        HXIMClient.get().setPushToken(app, new PushToken("xiaomi", "reg-kim"), recorder(result));
        assertEquals("success", next(result));
    }
}
