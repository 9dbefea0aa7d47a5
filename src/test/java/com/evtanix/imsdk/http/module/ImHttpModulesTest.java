/*
 * Exercises the SDK's HTTP modules against ImHttpServer alone, without MQTT or the IPC service.
 * setUp points both the API and upload URLs at a fresh server and sets SDK version v3, undoing any
 * change a previous test made to the config singleton. Each test first logs in over HTTP and waits
 * until ImMemoryManager holds a new token. Later calls read that token from the cache, which is
 * how the server can match them to the user. Callbacks are collected in queues and polled with a
 * timeout, without running the main looper.
 */
package com.evtanix.imsdk.http.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.evtanix.imserver.ImHttpServer;
import com.evtanix.imsdk.HXIMClient;
import com.evtanix.imsdk.ImRequestManager;
import com.evtanix.imsdk.cache.ImMemoryManager;
import com.evtanix.imsdk.config.HXIMConfigure;
import com.evtanix.imsdk.http.module.callback.RequestCallback;
import com.evtanix.imsdk.http.module.callback.UploadFileCallback;
import com.evtanix.imsdk.msg.model.Conversation;
import com.evtanix.imsdk.msg.model.Message;
import com.evtanix.imsdk.msg.persistence.MessagePersistence;
import com.evtanix.imsdk.msg.pojo.UserInfo;
import com.evtanix.imsdk.protocol.TextPayload;
import com.evtanix.imsdk.protocol.payload.PayloadBuilder;
import com.evtanix.imsdk.topic.CreateTopic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okio.Okio;

/**
 * The IM HTTP API as the SDK calls it (ImRequestManager, OfflineMsgModule, FileUploadModule), against the
 * stand-in server on an ephemeral port.
 */
@RunWith(RobolectricTestRunner.class)
public class ImHttpModulesTest {

    /**
     * One user for all: the login request carries the operator of the user cached before
     * (BaseRequest.addBasicParamNoLogin), and the cache outlives a test.
     */
    private static final String USER = "ann";

    private final Application app = RuntimeEnvironment.getApplication();
    private ImHttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed; getBaseUrl then gives the address the server really listens on.
        server = new ImHttpServer(0);
        server.start();
        // The config is a singleton kept across tests, and two tests change these values, so each
        // setUp sets all three again.
        HXIMConfigure.get().setSdkWebServerUrl(server.getBaseUrl());
        HXIMConfigure.get().setUploadUrl(server.getBaseUrl());
        HXIMConfigure.get().setSdkVersion("v3");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Same 20 s deadline as elsewhere, but the main looper is deliberately not idled here.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Logs in as HXIMModule does and waits for the token the server issued. The main looper is not run,
     * so LoginModule's next step, the MQTT login through the IPC service, does not start.
     */
    private String login(String user) throws InterruptedException {
        UserInfo before = ImMemoryManager.getInstance().getUserInfo(app);
        // The token cached before this call is remembered so the wait below needs a different one,
        // not a leftover from an earlier login.
        String old = before == null ? null : before.getToken();
        // No callback is passed; completion is detected only by polling the cache for the user and
        // a new token.
        ImRequestManager.connectToImWithAuth(app, user, user.toUpperCase(), "", null, true);
        await(() -> {
            UserInfo info = ImMemoryManager.getInstance().getUserInfo(app);
            return info != null && user.equals(info.getUserCid()) && info.getToken() != null
                    && !info.getToken().equals(old);
        });
        return ImMemoryManager.getInstance().getUserInfo(app).getToken();
    }

    /** Records what a RequestCallback gets, as "success", "server:code:msg" or "net:code". */
    private static RequestCallback<Void> recorder(BlockingQueue<String> results) {
        return new RequestCallback<Void>() {
            @Override
            public void onSuccessCallback(Void data) {
                results.add("success");
            }

            @Override
            public void onNetError(int errorCode, Exception e) {
                // Only whether an exception came is recorded, so the expected string does not
                // depend on its message.
                results.add("net:" + errorCode + ":" + (e != null));
            }

            @Override
            public void onServerError(int errorCode, String errorMsg) {
                results.add("server:" + errorCode + ":" + errorMsg);
            }
        };
    }

    @Test
    public void loginStoresTheTokenAndLaterCallsCarryIt() throws Exception {
        String token = login(USER);
        assertNotNull(token);
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        // The call carries the cached token; the server then records the device token under the
        // user it belongs to.
        ImRequestManager.registerPushToken(app, PushModule.PushType.PUSH_TYPE_XIAOMI, "device-1", recorder(results));
        assertEquals("success", results.poll(20, TimeUnit.SECONDS));
        assertEquals("device-1", server.getDeviceToken(USER));
    }

    @Test
    public void serverErrorAndUnreachableServerReachTheCallback() throws Exception {
        login(USER);
        UserInfo info = ImMemoryManager.getInstance().getUserInfo(app);
        // The cached token is replaced with one the server rejects.
        info.setToken("expired");
        ImMemoryManager.getInstance().setUserInfoAndSaveCache(app, info);
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        LoginModule.setTokenErrorCallback(() -> results.add("token error"));
        ImRequestManager.registerPushToken(app, PushModule.PushType.PUSH_TYPE_OTHER, "device-2", recorder(results));
        // The server error reaches the request callback first, then the separate token-error
        // callback, in that order.
        assertEquals("server:401:token invalid", results.poll(20, TimeUnit.SECONDS));
        assertEquals("token error", results.poll(20, TimeUnit.SECONDS));
        // Cleared because the callback is static and would otherwise fire in later tests.
        LoginModule.setTokenErrorCallback(null);

        int closedPort;
        // Opening and then closing a socket on a free port leaves a port nothing listens on, so
        // the request fails to connect and reports -1 with an exception.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HXIMConfigure.get().setSdkWebServerUrl("http://127.0.0.1:" + closedPort);
        ImRequestManager.registerPushToken(app, PushModule.PushType.PUSH_TYPE_OTHER, "device-2", recorder(results));
        assertEquals("net:-1:true", results.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void offlineMessagesOverTwoPagesAreAllStored() throws Exception {
        login(USER);
        // With a page size of 2 the three messages need two pages, two then one, so all pages must
        // be fetched.
        server.setPageSize(2);
        // Each row is sender, message id and send time.
        String[][] sent = {{"dora", "d1", "1"}, {"emil", "e1", "2"}, {"dora", "d2", "3"}};
        for (String[] s : sent) {
            server.addOfflineMessage(USER, new PayloadBuilder(new TextPayload("text " + s[1], false))
                    .setTopic(CreateTopic.getMsgTopic("", "private", USER, s[0])).setMid(s[1])
                    .setSname(s[0]).setStime(Long.parseLong(s[2])).toPayloadString());
        }
        MessagePersistence persistence = MessagePersistence.get(USER);
        OfflineMsgModule.requestOfflineMsg(app);
        // All three are stored: two in dora's conversation and one in emil's.
        await(() -> persistence.getMessageList(app, "dora", 0, 0).size() == 2
                && persistence.getMessageList(app, "emil", 0, 0).size() == 1);

        // a later request (repeated until the running one has ended) brings what came since, nothing twice
        server.addOfflineMessage(USER, new PayloadBuilder(new TextPayload("text e2", false))
                .setTopic(CreateTopic.getMsgTopic("", "private", USER, "emil")).setMid("e2").setStime(4).toPayloadString());
        // The condition is met once emil's conversation shows last time 4, the send time of e2.
        await(() -> {
            OfflineMsgModule.requestOfflineMsg(app);
            for (Conversation c : persistence.getConversationList(app)) {
                if (c.getRid().equals("emil") && c.getLasttime() == 4) {
                    return true;
                }
            }
            return false;
        });
        // The total unread count is 4, one each for d1, e1, d2 and e2, which shows no message was
        // stored twice.
        int unread = 0;
        for (Conversation c : persistence.getConversationList(app)) {
            unread += c.getUnread();
        }
        assertEquals(4, unread);
        assertEquals(2, persistence.getMessageList(app, "emil", 0, 0).size());
        List<Message> dora = persistence.getMessageList(app, "dora", 0, 0);
        // Index 0 is d2, send time 3, ahead of d1 with send time 1.
        assertEquals("text d2", dora.get(0).getBody().getContent());
    }

    @Test
    public void uploadReturnsAUrlThatServesTheSameBytes() throws Exception {
        login("finn");
        File file = new File(app.getCacheDir(), "photo.jpg");
        byte[] bytes = new byte[3000];
        for (int i = 0; i < bytes.length; i++) {
            // Values wrap to a byte, for example i = 37 gives 259, stored as 3, so the content is
            // not all one value.
            bytes[i] = (byte) (i * 7);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        BlockingQueue<String> urls = new LinkedBlockingQueue<>();
        UploadFileCallback callback = new UploadFileCallback() {
            @Override
            public void onUploadSuccess(String url) {
                urls.add(url);
            }

            @Override
            public void onError(int errorCode, Exception e) {
                urls.add("error " + errorCode + " " + e.getMessage());
            }
        };
        // The callback is shared by both uploads; its queue gets either a URL or an error string.
        FileUploadModule.uploadFile(app, file.getName(), file.getPath(), callback);
        String url = urls.poll(20, TimeUnit.SECONDS);
        // The URL is the failure message, so a returned error text shows up directly.
        assertTrue(url, url.startsWith(server.getBaseUrl()));
        // Downloading the returned URL must give back exactly the uploaded bytes.
        assertArrayEquals(bytes, fetch(url));

        // without an SDK version the old upload URL is used, answering {"url"}
        HXIMConfigure.get().setSdkVersion("");
        HXIMConfigure.get().setUploadUrl(server.getBaseUrl() + "/dpadmin/uploadFile.php");
        FileUploadModule.uploadFile(app, file.getName(), file.getPath(), callback);
        url = urls.poll(20, TimeUnit.SECONDS);
        assertTrue(url, url.startsWith(server.getBaseUrl()));
        assertArrayEquals(bytes, fetch(url));
    }

    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            // Reads the whole response body into an array.
            return Okio.buffer(Okio.source(in)).readByteArray();
        }
    }

    @Test
    public void offlineMessagesReachTheOfflineCallbackByConversation() throws Exception {
        login(USER);
        // One offline message from gina with send time 5.
        server.addOfflineMessage(USER, new PayloadBuilder(new TextPayload("text g1", false))
                .setTopic(CreateTopic.getMsgTopic("", "private", USER, "gina")).setMid("g1").setStime(5).toPayloadString());
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        // The callback gets a remote id and that conversation's messages, recorded as "id count".
        OfflineMsgModule.setOnOfflineMsgCallback((remoteId, messages) -> results.add(remoteId + " " + messages.size()));
        // Requests are repeated until the callback fires, as an earlier request may still be
        // running.
        await(() -> {
            OfflineMsgModule.requestOfflineMsg(app);
            return !results.isEmpty();
        });
        assertEquals("gina 1", results.poll());
        // Cleared because the callback is static and would otherwise fire in later tests.
        OfflineMsgModule.setOnOfflineMsgCallback(null);
    }
}
