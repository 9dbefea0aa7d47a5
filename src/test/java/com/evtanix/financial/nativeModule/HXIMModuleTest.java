/*
 * Drives the chat and push native modules through JsSide against local servers that setUp starts:
 * an HTTPS API on 443, an MQTT broker on 1883 (a test adds 10883), a push server on 8887, and a
 * register server reached as the JVM's HTTP proxy. setUp clears SDK singletons and PushTools
 * statics, starts those servers and binds HXIMService. Each test then calls start to build
 * MainActivity and a JsSide, login to sign a user in, and the await helpers, which pump the main
 * looper and started services until JS output or server state meets a condition. tearDown
 * disconnects MQTT, destroys CommunicationManager, clears the proxy properties, stops every server
 * and resets the singletons again.
 */
package com.evtanix.financial.nativeModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.evtanix.android.common.net.CommunicationManager;
import com.evtanix.android.pushserver.PushServer;
import com.evtanix.android.pushserver.RegisterServer;
import com.evtanix.android.pushservice.PushSetting;
import com.evtanix.financial.JsSide;
import com.evtanix.financial.MainActivity;
import com.evtanix.financial.clipboard.FrontBackController;
import com.evtanix.financial.push.PushTools;
import com.evtanix.financial.push.ThsPushReceiver;
import com.evtanix.financial.push.XiaomiPushReceiver;
import com.evtanix.financial.utils.FinancialSetting;
import com.evtanix.imserver.ImHttpServer;
import com.evtanix.imserver.ImMqttServer;
import com.evtanix.imsdk.ImPeer;
import com.evtanix.imsdk.cache.ImMemoryManager;
import com.evtanix.imsdk.mq.MQConnection;
import com.evtanix.imsdk.protocol.payload.PayloadBuilder;
import com.evtanix.imsdk.service.HXIMConnection;
import com.evtanix.imsdk.service.HXIMService;
import com.huawei.hms.support.api.push.PushReceiver;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipushdemo.PermissionActivity;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The chat and push jobs as the JS side calls them: HXIMModule and UserModule from the app's
 * packages, the IM stand-ins at the code's ports (MQTT 1883 / 10883, HTTPS API at https://127.0.0.1),
 * the push server at the release port 8887 and the register endpoint as the HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class HXIMModuleTest {
    /**
     * Every broker accepts exactly this APP/SECRET pair; PUSH_APP is the app id registered on the
     * push server and checked later with isBound.
     */
    private static final String APP = "YOUR_IM_APP_ID";
    private static final String SECRET = "YOUR_IM_APP_SECRET";
    private static final String PUSH_APP = "RELEASE_PUSH_APP_ID_PLACEHOLDER";

    /**
     * Robolectric's application; services, preferences, started intents and notification shadows
     * are all read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every broker that broker() starts, including the 10883 one a test adds, so tearDown
     * can stop them all.
     */
    private final List<ImMqttServer> brokers = new ArrayList<>();
    private ImHttpServer http;
    private PushServer push;
    private RegisterServer register;
    /**
     * Built lazily by await the first time an implicit service intent resolves; it stays null
     * until then, which is why tearDown checks it.
     */
    private ServiceController<CommunicationManager> core;
    private JsSide js;
    private ActivityController<MainActivity> main;

    /** The SDK's singletons outlive a test: each test starts and leaves them new. */
    private static void resetSdk() throws Exception {
        ReflectionHelpers.setStaticField(com.evtanix.imsdk.HXIMClient.class, "ourInstance", null);
        ReflectionHelpers.setStaticField(HXIMConnection.class, "ourInstance", null);
        ReflectionHelpers.setStaticField(ImMemoryManager.class, "mMemoryManager", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(MQConnection.class, "connections")).clear();
        ReflectionHelpers.setStaticField(FrontBackController.class, "instacne", null);
    }

    @Before
    public void setUp() throws Exception {
        // Singletons are cleared before any server starts, so the SDK builds new clients against
        // this test's servers.
        resetSdk();
        // PushTools keeps the user id, registration id and push type in static fields that outlive
        // a test, so each is set to an empty string here.
        for (String field : new String[]{"mUserId", "pushRegId", "pushType"}) {
            ReflectionHelpers.setStaticField(PushTools.class, field, "");
        }
        // The HTTPS API uses a self-signed TLS key store written to the app's cache directory.
        http = new ImHttpServer(443, ImHttpServer.selfSignedTls(new File(app.getCacheDir(), "im.p12")));
        http.start();
        // Only the 1883 broker starts here; the new-mode login in the first test starts 10883
        // itself.
        broker(1883);
        // The push server's certificate comes from PushSetting.getCert, the same source the app
        // reads, and PUSH_APP is then registered on it.
        push = new PushServer(8887, PushSetting.getCert(app));
        push.addApp(PUSH_APP, "RELEASE_PUSH_CERT_PLACEHOLDER");
        // Port 0 lets the register server pick a free port, which the proxy properties below then
        // name, so the app's plain-HTTP requests reach it.
        register = new RegisterServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(register.getPort()));

        // Robolectric does not create bound services by itself, so this service's binder is
        // registered for the HXIMService component name.
        ComponentName name = new ComponentName(app, HXIMService.class);
        HXIMService service = Robolectric.setupService(HXIMService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, HXIMService.class)));
    }

    @After
    public void tearDown() throws Exception {
        // get returns null when no connection under that name is registered, so disconnecting is
        // skipped then.
        MQConnection connection = MQConnection.get("HexinIM");
        if (connection != null) {
            connection.disconnect(null);
        }
        if (core != null) {
            core.destroy();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        brokers.forEach(ImMqttServer::stop);
        // register is the last server setUp assigns, so a non-null value means http and push were
        // assigned too.
        if (register != null) {
            http.stop();
            push.close();
            register.close();
        }
        // The reset is repeated so that this test's SDK state cannot reach the next test.
        resetSdk();
    }

    private void broker(int port) throws Exception {
        // The broker hands any message meant for an offline user to the HTTPS server's offline
        // store, where the new-mode login later finds it.
        ImMqttServer broker = new ImMqttServer(Collections.singletonMap(APP, SECRET),
                (user, payload) -> http.addOfflineMessage(user, new String(payload, StandardCharsets.UTF_8)));
        broker.start(port);
        brokers.add(broker);
    }

    private MainActivity start(Intent launch) throws Exception {
        // setup() takes the activity through create, start and resume; the JsSide is then built
        // over it with the app's packages.
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        js = new JsSide(app, main.get(), JsSide.packagesOf(app));
        return main.get();
    }

    private void login(String user, boolean newMode) throws Exception {
        // For example, login("amy", false) calls loginMQTT "t-amy", "amy", "pw", "nick", false.
        // The push and register servers key their bindings on the "t-" token, and newMode chooses
        // the HTTPS API and 10883 path.
        js.call("HXIMModule loginMQTT \"t-" + user + "\", \"" + user + "\", \"pw\", \"nick\", " + newMode);
    }

    /** Runs the main looper and the services started so far until done. */
    private interface Condition {
        boolean met() throws Exception;
    }

    private void await(Condition done) throws Exception {
        // Each round checks done first, then idles the main looper, runs the service intents
        // started meanwhile and sleeps 20 ms. The check in round 501 fails the test, after about
        // ten seconds, and the message holds everything JS received.
        for (int round = 0; !done.met(); round++) {
            if (round > 500) {
                fail("timed out; JS got " + js.out);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                ComponentName component = intent.getComponent();
                // Each ThsPushReceiver intent gets a new service that is created and given one
                // start command.
                if (component != null && ThsPushReceiver.class.getName().equals(component.getClassName())) {
                    Robolectric.buildService(ThsPushReceiver.class, intent).create().startCommand(0, 1);
                } else if (component == null && app.getPackageManager().resolveService(intent, 0) != null) {
                    if (core == null) {
                        core = Robolectric.buildService(CommunicationManager.class, intent).create();
                    }
                    core.get().onStartCommand(intent, 0, 1);
                }
            }
            Thread.sleep(20);
        }
    }

    /** The last line JS got that starts with prefix, awaited. */
    private String js(String prefix) throws Exception {
        // Once some line matches, the loop keeps the last match, so a repeated callback yields its
        // latest value; the prefix and surrounding spaces are then cut off.
        await(() -> js.out.stream().anyMatch(line -> line.startsWith(prefix)));
        String found = null;
        for (String line : js.out) {
            found = line.startsWith(prefix) ? line : found;
        }
        return found.substring(prefix.length()).trim();
    }

    /**
     * Prefix of the lines JsSide writes for device events; the rest of such a line is a JSON array
     * of the event name and its payload.
     */
    private static final String EMIT = "event RCTDeviceEventEmitter.emit ";

    /** What JS got with the events of that name. */
    private List<Object> events(String name) throws Exception {
        List<Object> found = new ArrayList<>();
        // Iterates a copy, so lines appended during the scan do not disturb the loop.
        for (String line : new ArrayList<>(js.out)) {
            // Lines that are not events give null and are skipped; the payload at index 1 keeps
            // its JSON type, such as an Integer 33 for status_change.
            JSONArray event = line.startsWith(EMIT) ? new JSONArray(line.substring(EMIT.length())) : null;
            if (event != null && name.equals(event.optString(0))) {
                found.add(event.opt(1));
            }
        }
        return found;
    }

    /** The events of that name, once there are count of them. */
    private List<Object> events(String name, int count) throws Exception {
        // Waits for at least count events and then reads them again, so the list can hold more
        // than count.
        await(() -> events(name).size() >= count);
        return events(name);
    }

    private String call(String line) throws Exception {
        // Output is cleared so that the callback found belongs to this call. The callback name
        // comes from the first two words: "HXIMModule getAllUnread" waits for
        // "HXIMModule.getAllUnread callback" and returns its JSON argument array, such as "[2]".
        js.out.clear();
        js.call(line);
        String[] parts = line.split(" ");
        return js(parts[0] + "." + parts[1] + " callback");
    }

    private static String content(BlockingQueue<MqttMessage> queue) throws Exception {
        // Waits up to 20 seconds for the next message to the peer; it returns the message body's
        // content, or null on timeout.
        MqttMessage message = queue.poll(20, TimeUnit.SECONDS);
        return message == null ? null : PayloadBuilder.toMessage(message.getPayload()).getBody().getContent();
    }

    @Test
    public void twoUsersChatBothWaysListsFollowAndSendingLoggedOutFails() throws Exception {
        start(new Intent(app, MainActivity.class));
        login("amy", false);
        // Nothing is sent until status value 33 has been emitted.
        await(() -> events("status_change").contains(33));
        // the app goes to the background and comes back
        main.pause().stop();
        // Each move between foreground and background must emit exactly one event.
        assertEquals(1, events("front_to_back", 1).size());
        main.restart().resume();
        assertEquals(1, events("back_to_front", 1).size());
        BlockingQueue<MqttMessage> toBen = new LinkedBlockingQueue<>();
        // ben is a raw MQTT peer; toBen collects every message delivered to him.
        MqttClient ben = ImPeer.connect("ben", toBen);

        // A send while logged in answers [30]; the same call after logoutMQTT answers [31].
        assertEquals("[30]", call("HXIMModule sendTextMessage \"ben\", \"hello ben\""));
        assertEquals("hello ben", content(toBen));
        ImPeer.send(ben, "ben", "amy", "hi amy");
        ImPeer.send(ben, "ben", "amy", "how are you");
        // amy's own message comes back to her too
        StringBuilder received = new StringBuilder();
        // Three receive events, in arrival order: amy's own outgoing message echoed back, then
        // ben's two.
        for (Object message : events("receive_message", 3)) {
            JSONObject m = (JSONObject) message;
            received.append(m.getString("msg")).append(" ").append(m.getString("sid")).append(">")
                    .append(m.getString("rid")).append(";");
        }
        assertEquals("hello ben amy>ben;hi amy ben>amy;how are you ben>amy;", received.toString());

        // Only ben's two messages count as unread.
        assertEquals("[2]", call("HXIMModule getAllUnread"));
        // The callback's first argument is the conversation array, and its first entry is ben's
        // conversation.
        JSONObject conversation = new JSONArray(call("HXIMModule getConersationList")).getJSONArray(0).getJSONObject(0);
        assertEquals("ben 2 how are you", conversation.getString("rid") + " " + conversation.getInt("unread") + " "
                + conversation.getString("msg"));
        // oldest first, only what came before beginTime
        JSONArray list = new JSONArray(call("HXIMModule getMessageList \"ben\", 10, \""
                + System.currentTimeMillis() + "\"")).getJSONArray(0);
        // All three messages are older than the current time, so all three are listed.
        assertEquals(3, list.length());
        assertEquals("hello ben,amy", list.getJSONObject(0).getString("msg") + "," + list.getJSONObject(0).getString("sid"));
        assertEquals("how are you", list.getJSONObject(2).getString("msg"));
        // Passing the second message's own time as beginTime leaves only the first message, so a
        // message stamped exactly at beginTime is excluded.
        long second = Long.parseLong(list.getJSONObject(1).getString("time"));
        assertEquals(1, new JSONArray(call("HXIMModule getMessageList \"ben\", 10, \"" + second + "\""))
                .getJSONArray(0).length());
        // Opening the conversation brings the unread count to 0.
        assertEquals("[true]", call("HXIMModule openConversion \"ben\""));
        assertEquals("[0]", call("HXIMModule getAllUnread"));
        // Called without waiting for a callback; the two listings after it show that the
        // conversation and its messages are gone.
        js.call("HXIMModule delConersation \"ben\"");
        assertEquals("[[]]", call("HXIMModule getConersationList"));
        assertEquals("[[]]", call("HXIMModule getMessageList \"ben\", 10, \"" + System.currentTimeMillis() + "\""));

        // a picture goes to the old upload endpoint (port 80), then to ben
        ImHttpServer upload = new ImHttpServer(80);
        upload.start();
        File photo = new File(app.getCacheDir(), "photo.png");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // The port 80 server only needs to run during sendImgMessage, and it is stopped right
        // after.
        assertEquals("[30]", call("HXIMModule sendImgMessage \"ben\", \"" + photo + "\""));
        upload.stop();
        // ben's queue may still hold his own two messages
        String type;
        // Polls until the message with mtype "img" arrives, skipping any text messages still
        // queued for ben.
        do {
            type = PayloadBuilder.toMessage(toBen.poll(20, TimeUnit.SECONDS).getPayload()).getMtype();
        } while (!"img".equals(type));
        // amy's id logging in elsewhere drops her session, which comes back; the broker's notices are no chat
        js.out.clear();
        ImPeer.connect("amy", new LinkedBlockingQueue<>());
        await(() -> events("status_change").contains(32) && events("status_change").contains(33));
        List<Object> notices = events("receive_message");
        // The reconnect must produce no receive_message events and leave unread at 0.
        assertEquals("[0] []", call("HXIMModule getAllUnread") + " " + notices);

        assertEquals("[true]", call("HXIMModule logoutMQTT"));
        // After logoutMQTT the send answers [31].
        assertEquals("[31]", call("HXIMModule sendTextMessage \"ben\", \"lost\""));

        // while amy is away ben writes; her new-mode login (HTTPS API, MQTT 10883) fetches it
        ImPeer.send(ben, "ben", "amy", "while you were away");
        // The new-mode broker starts only now, after the offline message has already reached the
        // HTTPS store.
        broker(10883);
        js.out.clear();
        login("amy", true);
        await(() -> events("status_change").contains(33));
        assertEquals("while you were away", ((JSONObject) events("receive_message", 1).get(0)).getString("msg"));
        ben.disconnect();
    }

    @Test
    public void ownPushBindsPushedMessageBecomesChatNotificationAndLogoutUnbinds() throws Exception {
        // The same APPMSG object goes in the launch intent and in the pushed message, and is
        // expected back in the notification's intent.
        JSONObject appmsg = new JSONObject().put("url", "https://m.example/news/1").put("action", "open");
        MainActivity activity = start(new Intent(app, MainActivity.class)
                .putExtra("protocol", new JSONObject().put("APPMSG", appmsg).toString()));
        // getPushData answers the launch's APPMSG once; the second call below produces no output
        // at all.
        JSONObject data = new JSONArray(call("HXIMModule getPushData")).getJSONObject(0);
        assertEquals("https://m.example/news/1 open", data.getString("url") + " " + data.getString("action"));
        js.out.clear();
        js.call("HXIMModule getPushData");
        assertTrue(js.out.isEmpty());

        login("cat", false);
        // Login binds the token t-cat for PUSH_APP on the push server.
        await(() -> push.isBound(PUSH_APP, "t-cat"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A push with TITLE, DESC and APPMSG must become one notification on the "chat" channel.
        // Its content intent opens MainActivity with APPMSG's url and action as extras.
        push.push(PUSH_APP, "t-cat", new JSONObject().put("TITLE", "新消息").put("DESC", "您有一条新回复")
                .put("APPMSG", appmsg));
        await(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("chat 新消息 您有一条新回复", notification.getChannelId() + " "
                + shadowOf(notification).getContentTitle() + " " + shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://m.example/news/1 open", open.getStringExtra("url") + " " + open.getStringExtra("action"));

        // no DESC, or no APPMSG: nothing posted
        push.push(PUSH_APP, "t-cat", new JSONObject().put("APPMSG", appmsg));
        push.push(PUSH_APP, "t-cat", new JSONObject().put("DESC", "只有描述"));
        push.push(PUSH_APP, "t-cat", new JSONObject().put("DESC", "第二条").put("APPMSG", appmsg));
        // Of these three pushes, only the one with both DESC and APPMSG posts a notification,
        // which brings the count to 2.
        await(() -> shadowOf(manager).size() == 2);
        assertTrue(shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> "第二条".equals(shadowOf(n).getContentText())));

        // opening it while the app runs tells JS
        js.out.clear();
        activity.onNewIntent(open);
        // The clicked intent's action reaches JS in a click_notification event.
        assertEquals("open", ((JSONObject) events("click_notification", 1).get(0)).getString("action"));

        js.call("UserModule logout");
        // UserModule logout, not logoutMQTT, removes the push binding.
        await(() -> !push.isBound(PUSH_APP, "t-cat"));
    }

    @Test
    public void xiaomiAndHuaweiRegisterWithValidSignAndLogoutUnregisters() throws Exception {
        start(new Intent(app, MainActivity.class));
        // The system_property setting selects the vendor push path that the next login takes.
        FinancialSetting.setStringValue(app, "system_property", "xiaomi");
        login("dee", false);
        // The register server keeps tokens per user token and vendor; the "mi" token must equal
        // the regId the Xiaomi SDK saved in its "mipush" preferences.
        await(() -> register.getToken("t-dee", "mi") != null);
        assertEquals(app.getSharedPreferences("mipush", 0).getString("regId:MI_PUSH_APP_ID_PLACEHOLDER", null),
                register.getToken("t-dee", "mi"));
        js.call("UserModule logout");
        await(() -> register.getToken("t-dee", "mi") == null);
        // The own push binding is absent for this user, since the vendor path was taken.
        assertFalse(push.isBound(PUSH_APP, "t-dee"));
        // The MQTT session is closed separately, so the second login starts a new session.
        js.call("HXIMModule logoutMQTT");

        FinancialSetting.setStringValue(app, "system_property", "huawei");
        login("dee", false);
        await(() -> register.getToken("t-dee", "hw") != null);
        // The "hw" token must equal the value stored under "token" in the "hmsagent" preferences.
        assertEquals(app.getSharedPreferences("hmsagent", 0).getString("token", null), register.getToken("t-dee", "hw"));
        js.call("UserModule logout");
        await(() -> register.getToken("t-dee", "hw") == null);
        // The last register request, sent by the Huawei logout, carries flag "4".
        assertEquals("4", register.getRequests().get(register.getRequests().size() - 1).get("flag"));
    }

    @Test
    public void xiaomiAndHuaweiNotificationsOpenMainActivityWithSidOrAppmsg() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The receivers are called directly, with no login and no MainActivity.
        XiaomiPushReceiver mi = new XiaomiPushReceiver();
        MiPushMessage arrived = new MiPushMessage();
        arrived.setDescription("您有一条新回复");
        // The payload's tn field "im/private/ben" leads to sid "ben" in the notification intent,
        // checked below.
        arrived.setContent(new JSONObject().put("payload", new JSONObject().put("tn", "im/private/ben").toString())
                .toString());
        mi.onNotificationMessageArrived(app, arrived);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("同花顺理财师 您有一条新回复", shadowOf(notification).getContentTitle() + " "
                + shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName() + " ben", open.getComponent().getClassName() + " "
                + open.getStringExtra("sid"));

        MiPushMessage clicked = new MiPushMessage();
        clicked.setContent(new JSONObject().put("APPMSG", new JSONObject().put("url", "https://m.example/news/2")
                .put("action", "open")).toString());
        // A click whose content carries APPMSG starts MainActivity directly with its url and
        // action as extras.
        mi.onNotificationMessageClicked(app, clicked);
        open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName() + " https://m.example/news/2 open", open.getComponent().getClassName()
                + " " + open.getStringExtra("url") + " " + open.getStringExtra("action"));

        // A permission request starts PermissionActivity, which receives the permissions array.
        mi.onRequirePermissions(app, new String[]{"android.permission.READ_PHONE_STATE"});
        open = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName() + " android.permission.READ_PHONE_STATE",
                open.getComponent().getClassName() + " " + open.getStringArrayExtra("permissions")[0]);

        // HMS showed notification 7; opening it removes it and opens the chat with its sender
        manager.notify(7, new Notification());
        Bundle extras = new Bundle();
        extras.putInt("pushNotifyId", 7);
        // pushMsg is a JSON array whose entry holds payloads. That is a string holding payload,
        // itself a string holding tn, so the JSON is string-encoded at two levels.
        extras.putString("pushMsg", new JSONArray().put(new JSONObject().put("payloads", new JSONObject()
                .put("payload", new JSONObject().put("tn", "im/private/eve").toString()).toString())).toString());
        // The broadcast is limited to this package and uses PushReceiver's click action; idling
        // the looper delivers it.
        app.sendBroadcast(new Intent(PushReceiver.ACTION_CLICK).setPackage(app.getPackageName()).putExtras(extras));
        shadowOf(Looper.getMainLooper()).idle();
        // Notification 7, named by pushNotifyId, has been cancelled.
        assertEquals(null, shadowOf(manager).getNotification(7));
        open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName() + " eve", open.getComponent().getClassName() + " "
                + open.getStringExtra("sid"));
    }
}
