/*
 * Runs the push SDK end to end under Robolectric against a PushServer built in setUp.
 * PushManager.startWork only records service starts, so pump plays them by hand: implicit intents
 * go to one CommunicationManager core, and intents addressed to the receiver are collected. await
 * repeats pump until a server or receiver condition holds. The tests cover binding, message
 * delivery with feedback sent on the next heartbeat alarm, rebinding after a restart, unbinding,
 * failed binds and reconnecting after dropped connections.
 */
package com.evtanix.android.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.evtanix.android.common.net.CommunicationManager;
import com.evtanix.android.common.net.ConnectionManager;
import com.evtanix.android.pushserver.PushServer;
import com.evtanix.android.pushservice.message.PushCallbackReceiveService;
import com.evtanix.android.pushservice.message.PushMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
    private static final String APP = "TEST_PUSH_APP_ID_PLACEHOLDER";
    private static final String CERT = "TEST_PUSH_CERT_PLACEHOLDER";
    private static final String RECEIVER = "com.evtanix.financial.push.ThsPushReceiver";
    private static final String ACTION = "com.evtanix.financial.push.action.licaishipush";

    private Application app;
    private PushServer server;
    private ServiceController<CommunicationManager> core;
    private final List<Intent> received = new ArrayList<>();
    /**
     * Static because Robolectric builds the Receiver instances itself; setUp clears it so each
     * test starts empty.
     */
    static final List<String> calls = new ArrayList<>();

    /** The app's receiver as the SDK's base class runs it (ThsPushReceiver is in the app layer). */
    public static class Receiver extends PushCallbackReceiveService {
        @Override
        public void onReceiveMessage(PushMessage pushMessage) {
            calls.add("message " + pushMessage.getPushIdFromMsg());
        }

        @Override
        public void onBindAppFaild(int code, PushMessage pushMessage) {
            calls.add("bind failed " + code + " " + pushMessage.getAppIdFromMsg());
        }

        @Override
        public void onConnectedPushServer() {
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        calls.clear();
        // The server gets the certificate PushSetting reads from the app's metadata, the same call
        // the last test checks.
        server = new PushServer(0, PushSetting.getCert(app));
        server.addApp(APP, CERT);
    }

    @After
    public void tearDown() {
        // core is set only once pump or a test has built a CommunicationManager; tests that never
        // reached it skip the destroy.
        if (core != null) {
            core.destroy();
        }
        server.close();
    }

    /** As PushTools.startThsPush builds it, pointed at the stand-in server. */
    private Client client(String appId, String cert, String uid) {
        Client client = new Client();
        client.setAppId(appId);
        client.setCert(cert);
        // Loopback plus the server's port makes the SDK connect to the server built in setUp.
        client.setIp("127.0.0.1");
        client.setPort(server.getPort());
        client.setMessageReceiverAction(ACTION);
        client.setMessageReceiverName(RECEIVER);
        client.setUid(uid);
        client.setTags("licaishi");
        return client;
    }

    /**
     * Runs the services started so far: a METHOD intent goes to the service the manifest
     * resolves it to (the push core), an intent for the receiver is kept.
     */
    private void pump() {
        Intent intent;
        // Drains the recorded service starts in order, so starts queued while an intent is being
        // handled are handled in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An explicit component marks a callback for the receiver class; it is only collected,
            // and each test runs the callbacks it needs.
            if (intent.getComponent() != null) {
                assertEquals(RECEIVER, intent.getComponent().getClassName());
                received.add(intent);
                continue;
            }
            // Implicit intents are resolved through the manifest and must land on
            // CommunicationManager.
            String service = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            assertEquals(CommunicationManager.class.getName(), service);
            // One core serves all intents until it is destroyed, so its onCreate runs only when it
            // is first built.
            if (core == null) {
                core = Robolectric.buildService(CommunicationManager.class, intent).create();
            }
            core.get().onStartCommand(intent, 0, 1);
        }
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds 20 ms apart, about ten seconds plus pumping time, before the test
        // fails; each round pumps first so starts queued by the SDK's threads are handled while
        // waiting.
        for (int i = 0; i < 500; i++) {
            pump();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private Intent receivedWith(String callbackAction) {
        for (Intent intent : received) {
            // Callbacks are told apart by their callbackaction extra; the first match in arrival
            // order is returned, or null if none.
            if (callbackAction.equals(intent.getStringExtra("callbackaction"))) {
                return intent;
            }
        }
        return null;
    }

    private void heartbeat() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Waits until the SDK has scheduled an alarm, then fires its PendingIntent as the alarm
        // manager would.
        await(() -> alarms.peekNextScheduledAlarm() != null);
        alarms.getNextScheduledAlarm().operation.send();
    }

    @Test
    public void startWorkBindsAndPushedMessageReachesReceiverWithFeedbackAfterHeartbeat() throws Exception {
        PushManager.startWork(app, client(APP, CERT, "u1"));
        // Binding is checked on the server side; a single auth shows startWork authenticated once.
        await(() -> server.isBound(APP, "u1"));
        assertEquals(1, server.getAuthCount());
        await(() -> receivedWith("callbackaction_auth") != null);
        // The auth callback uses a fixed action, while pushed messages use the client's ACTION.
        assertEquals("com.evtanix.android.push.action.CALLBACKALL", receivedWith("callbackaction_auth").getAction());

        String pushId = server.push(APP, "u1", new JSONObject().put("TITLE", "新消息").put("DESC", "您有一条新回复")
                .put("APPMSG", new JSONObject().put("sid", "42")), "数据部分");
        await(() -> receivedWith("callbackaction_pushmsg") != null);
        Intent pushed = receivedWith("callbackaction_pushmsg");
        assertEquals(ACTION, pushed.getAction());
        PushMessage message = pushed.getParcelableExtra("callbackmsg");
        // The delivered PushMessage carries the app id, the uid and the id that push returned.
        assertEquals(APP + " u1 " + pushId, message.getAppId() + " " + message.getUid() + " " + message.getPushIdFromMsg());
        JSONObject msg = new JSONObject(message.getMsg());
        assertEquals("您有一条新回复 42", msg.getString("DESC") + " " + msg.getJSONObject("APPMSG").getString("sid"));
        // extraData is read by reflection, since no getter for it is used here.
        assertEquals("数据部分", ReflectionHelpers.getField(message, "extraData"));

        // the receiver reports "PR"; it waits in the cache until the next heartbeat
        Robolectric.buildService(Receiver.class, pushed).create().startCommand(0, 1);
        // onReceiveMessage ran exactly once, with the pushed id.
        assertEquals("[message " + pushId + "]", calls.toString());
        File cache = new File(app.getCacheDir(), "push/pushcount.txt");
        // The cache file appears once the receiver has reported; the feedback list stays empty
        // until the heartbeat sends it.
        await(cache::exists);
        assertTrue(server.getFeedback().isEmpty());
        heartbeat();
        await(() -> !server.getFeedback().isEmpty());
        JSONObject feedback = server.getFeedback().get(0);
        assertEquals(APP + " " + pushId + " PR u1", feedback.getString("APPID") + " " + feedback.getString("PUSHID")
                + " " + feedback.getString("TYPE") + " " + feedback.getString("UID"));

        // a core restarted by the system (null intent) has the cached client bind again
        core.destroy();
        await(() -> !server.isBound(APP, "u1"));
        // The new core replaces the destroyed one and is the one tearDown destroys.
        core = Robolectric.buildService(CommunicationManager.class).create();
        core.get().onStartCommand(null, 0, 1);
        await(() -> receivedWith("callbackaction_restart") != null);
        // Running the receiver on the restart callback is the step that makes the bind happen
        // again.
        Robolectric.buildService(Receiver.class, receivedWith("callbackaction_restart")).create().startCommand(0, 1);
        await(() -> server.isBound(APP, "u1"));

        PushManager.unBind(app, APP);
        await(() -> !server.isBound(APP, "u1"));
        // unBind also clears the cached client.
        assertNull(PushManager.getClientInfoForCache(app));
    }

    @Test
    public void failedBindReachesReceiverAndDroppedConnectionReconnectsAndBindsAgain() throws Exception {
        PushManager.startWork(app, client(APP, CERT, "u1"));
        await(() -> server.isBound(APP, "u1"));
        // The other app's wrong certificate fails to bind while the first app stays bound.
        PushManager.startWork(app, client("OTHER_APP", "WRONG_CERT", "u1"));
        await(() -> receivedWith("callbackaction_bind") != null);
        Intent failed = receivedWith("callbackaction_bind");
        assertEquals(ACTION, failed.getAction());
        Robolectric.buildService(Receiver.class, failed).create().startCommand(0, 1);
        // The failing app id and code 1 reach onBindAppFaild.
        assertEquals("[bind failed 1 OTHER_APP]", calls.toString());

        // dropConnections unbinds at once, as the next assertion checks.
        server.dropConnections();
        assertFalse(server.isBound(APP, "u1"));
        // heartbeats until one finds the session gone and reconnects
        for (int i = 0; i < 50 && !server.isBound(APP, "u1"); i++) {
            // Each round fires the next alarm, gives the SDK's threads 100 ms and then pumps what
            // the heartbeat started; there are at most 50 rounds.
            heartbeat();
            Thread.sleep(100);
            pump();
        }
        assertTrue(server.isBound(APP, "u1"));
        // A second auth shows that the SDK opened a new session instead of reusing the old one.
        assertEquals(2, server.getAuthCount());
    }

    @Test
    public void failedBindReachesReceiverWhenTenRequestsAwaitReplies() throws Exception {
        PushManager.startWork(app, client(APP, CERT, "u1"));
        await(() -> server.isBound(APP, "u1"));
        // the send thread waits until nine binds and a failing one are registered
        ConnectionManager connection = ReflectionHelpers.getField(core.get(), "mConnectionManager");
        Object queue = ReflectionHelpers.getField(connection.getmSession(), "queue");
        synchronized (queue) {
            for (int i = 0; i < 9; i++) {
                PushManager.startWork(app, client(APP, CERT, "u1"));
            }
            PushManager.startWork(app, client("OTHER_APP", "WRONG_CERT", "u1"));
            pump();
        }
        // After the lock is released, the failing bind's callback must still reach the receiver
        // while the other requests await replies.
        await(() -> receivedWith("callbackaction_bind") != null);
    }

    @Test
    public void certIsNullWhenTheAppDeclaresNoMetaData() {
        // With the package's metadata cleared, getCert must return null rather than throw.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        assertNull(PushSetting.getCert(app));
    }
}
