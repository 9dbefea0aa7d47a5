package com.evtanix.financial.nativeModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtanix.fileserver.DownloadServer;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.blob.BlobModule;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkingModuleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DownloadServer server;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private NetworkingModule module;

    @Before
    public void setUp() throws Exception {
        server = new DownloadServer(tmp.getRoot(), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // what the bridge gives: emitted events are recorded as "name [args]"
        Object emitter = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{RCTDeviceEventEmitter.class}, (p, m, a) -> events.add(a[0] + " " + a[1]));
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                return (T) emitter;
            }
        };

        // MyMainReactPackage puts this module in place of React Native's Networking and Blob modules
        List<ModuleSpec> specs = new MyMainReactPackage().getNativeModules(context);
        NetworkingModule found = null;
        for (ModuleSpec spec : specs) {
            assertFalse(spec.getType() == com.facebook.react.modules.network.NetworkingModule.class
                    || spec.getType() == BlobModule.class);
            if (spec.getType() == NetworkingModule.class) {
                found = (NetworkingModule) spec.getProvider().get();
            }
        }
        module = found;
        assertEquals("Networking", module.getName());
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    private String next() throws InterruptedException {
        String e = events.poll(10, TimeUnit.SECONDS);
        return e == null ? "timeout" : e;
    }

    private static JavaOnlyArray headers(String... nameValues) {
        JavaOnlyArray headers = new JavaOnlyArray();
        for (int i = 0; i < nameValues.length; i += 2) {
            headers.pushArray(JavaOnlyArray.of(nameValues[i], nameValues[i + 1]));
        }
        return headers;
    }

    @Test
    public void requestsAnswerThroughNetworkEvents() throws Exception {
        File doc = server.file("files.example", "/doc/a.txt");
        doc.getParentFile().mkdirs();
        Files.write(doc.toPath(), "hello".getBytes("UTF-8"));

        module.sendRequest("GET", "http://files.example/doc/a.txt", 7, headers(), null, "text", false, 0, false);
        String response = next();
        assertTrue(response, response.startsWith("didReceiveNetworkResponse [7, 200, {"));
        assertTrue(response, response.contains("Content-length=5") && response.endsWith("http://files.example/doc/a.txt]"));
        assertEquals("didReceiveNetworkData [7, hello]", next());
        assertEquals("didCompleteNetworkResponse [7, null]", next());

        module.sendRequest("GET", "http://files.example/none.pdf", 8, headers(), null, "base64", false, 0, false);
        assertTrue(next().startsWith("didReceiveNetworkResponse [8, 404,"));
        assertEquals("didReceiveNetworkData [8, bm90IGZvdW5k]", next());
        assertEquals("didCompleteNetworkResponse [8, null]", next());

        // a body needs its content type; malformed headers and URLs fail before sending
        module.sendRequest("POST", "http://files.example/x", 9, headers(), JavaOnlyMap.of("string", "{}"), "text", false, 0, false);
        assertEquals("didCompleteNetworkResponse [9, Payload is set but no content-type header specified]", next());
        JavaOnlyArray bad = new JavaOnlyArray();
        bad.pushArray(JavaOnlyArray.of("only-name"));
        module.sendRequest("GET", "http://files.example/x", 10, bad, null, "text", false, 0, false);
        assertEquals("didCompleteNetworkResponse [10, Unrecognized headers format]", next());
        module.sendRequest("GET", "not a url", 11, headers(), null, "text", false, 0, false);
        assertTrue(next().startsWith("didCompleteNetworkResponse [11, "));
    }
}
