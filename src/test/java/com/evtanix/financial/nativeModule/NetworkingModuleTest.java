/*
 * Sends requests from JS through the app's Networking module and reads back the network events
 * that JsSide records for each request id. The tests cover responses, cookies, exception records
 * and the bury-point window. js, app and a server that serves files by host and path and logs
 * requests come from DownloadsAppCase. recorded() reads the exception logs the performance monitor
 * writes under CommonInfo.ROOT_PATH, and appsModule checks the module's class before each test.
 */
package com.evtanix.financial.nativeModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.evtanix.financial.JsSide;
import com.evtanix.financial.MainActivity;
import com.evtanix.financial.R;
import com.evtanix.financial.utils.BuryPointWindow;
import com.evtanix.financial.utils.SystemUtil;
import com.evtanix.performancemonitor.CommonInfo;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** JS's XMLHttpRequest/fetch through the app's "Networking" module and OkHttp client. */
@RunWith(RobolectricTestRunner.class)
public class NetworkingModuleTest extends DownloadsAppCase {
    @Before
    public void appsModule() {
        // MyMainReactPackage puts the app's module in place of React Native's (JsSide refuses two of one name)
        assertEquals(NetworkingModule.class, js.modules.get("Networking").getClass());
    }

    /**
     * Writes the body as UTF-8 into the file the shared server answers for that host and path.
     */
    private void serve(String host, String path, String body) throws Exception {
        File file = server.file(host, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes("UTF-8"));
    }

    /**
     * A request from JS (with credentials, XMLHttpRequest's default) and its network events, as "event value"
     * (the response's status, its data, its end).
     */
    private String send(int id, String method, String url, String headers, String data, String type) throws Exception {
        js.call("Networking sendRequest \"" + method + "\", \"" + url + "\", " + id + ", " + headers + ", " + data
                + ", \"" + type + "\", false, 0, true");
        List<String> events = new ArrayList<>();
        // Every 50 ms, for up to 200 rounds, this id's events are collected again until one
        // contains didComplete. Each is kept as the event name without "Network" plus its second
        // argument, for example "didReceiveResponse 200". On timeout the partial list is returned.
        for (int i = 0; i < 200 && !String.join(" ", events).contains("didComplete"); i++) {
            events.clear();
            for (String line : new ArrayList<>(js.out)) {
                if (line.startsWith("event RCTDeviceEventEmitter.emit ")) {
                    // 33 is the length of the "event RCTDeviceEventEmitter.emit " prefix.
                    JSONArray event = new JSONArray(line.substring(33));
                    JSONArray args = event.getJSONArray(1);
                    // Event arguments start with the request id, so other requests' events are
                    // skipped.
                    if (args.getInt(0) == id) {
                        events.add(event.getString(0).replace("Network", "") + " " + args.get(1));
                    }
                }
            }
            Thread.sleep(50);
        }
        return String.join(", ", events);
    }

    /** What CommonUtils.recordErrorMessage kept: the monitor's exception logs (MainActivity started it). */
    private String recorded() throws Exception {
        StringBuilder logs = new StringBuilder();
        // listFiles gives null when the directory is missing, which is treated as no logs.
        File[] files = new File(CommonInfo.ROOT_PATH, "performancemonitor/exception").listFiles();
        for (File file : files == null ? new File[0] : files) {
            logs.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }
        return logs.toString();
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces: "a-b-" split on "-" gives 3 pieces, so the
        // count is 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void getAndPostAnswerWithTheAppsUserAgent() throws Exception {
        serve("files.example", "/doc/a.txt", "hello");
        // The request sets a User-Agent of "js", but the server log below shows the app's agent
        // for both requests.
        assertEquals("didReceiveResponse 200, didReceiveData hello, didCompleteResponse null",
                send(7, "GET", "http://files.example/doc/a.txt", "[[\"User-Agent\", \"js\"]]", "null", "text"));
        // A POST with a string body reports didSendData before the response.
        assertEquals("didSendData 1, didReceiveResponse 200, didReceiveData hello, didCompleteResponse null", send(8, "POST",
                "http://files.example/doc/a.txt", "[[\"Content-Type\", \"text/plain\"]]", "{\"string\": \"x\"}", "text"));
        String agent = SystemUtil.getUserAgent(app);
        // The agent must end with " licaishi/" followed by the app's versionName.
        assertTrue(agent, agent.endsWith(" licaishi/" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName));
        // an earlier test's performance monitor may still upload through the same proxy meanwhile
        assertEquals("[GET files.example/doc/a.txt " + agent + ", POST files.example/doc/a.txt " + agent + "]",
                server.requests().stream().filter(r -> r.contains(" files.example/")).collect(Collectors.toList()).toString());
        // Successful requests leave no NetworkErrorException record.
        assertEquals(0, count(recorded(), "NetworkErrorException"));
    }

    @Test
    public void cookiesTheServerSetsAreKeptAndSentBack() throws Exception {
        // a site on this machine, reached directly: it sets a cookie and answers with the cookies it got
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            // String.valueOf turns a missing Cookie header into "null", which is the data the
            // first response shows.
            byte[] cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Set-Cookie", "session=s1");
            exchange.sendResponseHeaders(200, cookies.length);
            exchange.getResponseBody().write(cookies);
            exchange.close();
        });
        site.start();
        String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
        assertEquals("didReceiveResponse 200, didReceiveData null, didCompleteResponse null",
                send(1, "GET", url, "[]", "null", "text"));
        // The second request carries session=s1, taken from the first response's Set-Cookie.
        assertEquals("didReceiveResponse 200, didReceiveData session=s1, didCompleteResponse null",
                send(2, "GET", url, "[]", "null", "text"));
        site.stop(0);
    }

    @Test
    public void unsupportedMethodAnd405AreRecorded() throws Exception {
        serve("files.example", "/doc/a.txt", "hello");
        // PUT is not a method of the app's: recorded, sent, and the stand-in refuses it (recorded again)
        assertEquals("didReceiveResponse 405, didReceiveData , didCompleteResponse null",
                send(1, "PUT", "http://files.example/doc/a.txt", "[]", "null", "text"));
        // PUT is recorded twice, once as an unsupported method and once for its 405; DELETE is
        // recorded only once, for its 405.
        assertEquals(2, count(recorded(), "NetworkErrorException: method:PUT; url:http://files.example/doc/a.txt"));
        assertEquals("didReceiveResponse 405, didReceiveData , didCompleteResponse null",
                send(2, "DELETE", "http://files.example/doc/a.txt", "[]", "null", "text"));
        assertEquals(1, count(recorded(), "NetworkErrorException: method:DELETE; url:http://files.example/doc/a.txt"));
        // a 404 is no method fault
        assertEquals("didReceiveResponse 404, didReceiveData bm90IGZvdW5k, didCompleteResponse null",
                send(3, "GET", "http://files.example/none.pdf", "[]", "null", "base64"));
        // The total stays at 3 method records (two for PUT, one for DELETE), since the 404 adds
        // none.
        assertEquals(3, count(recorded(), "NetworkErrorException: method:"));

        // a body needs its content type; malformed headers and URLs fail before sending
        assertEquals("didCompleteResponse Payload is set but no content-type header specified",
                send(4, "POST", "http://files.example/x", "[]", "{\"string\": \"{}\"}", "text"));
        assertEquals("didCompleteResponse Unrecognized headers format",
                send(5, "GET", "http://files.example/x", "[[\"only-name\"]]", "null", "text"));
        // Only the completion with an error text is checked; the exact message for a bad URL is
        // not.
        assertTrue(send(6, "GET", "not a url", "[]", "null", "text").startsWith("didCompleteResponse "));
    }

    @Test
    public void trackingRequestsAnsweredWith200AreMirroredIntoTheBuryPointWindow() throws Exception {
        // Overlay drawing is allowed, and the looper idled, before any request is sent.
        ShadowSettings.setCanDrawOverlays(true);
        js.call("UserModule showMaidianWindow");
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        serve("event-stat.example", "/log", "ok");
        serve("page-stat.example", "/p", "ok");
        String form = "[[\"Content-Type\", \"application/x-www-form-urlencoded\"]]";
        // A form body "content={...}" with event_identifier becomes the item "APP：id=e1;logmap=m",
        // or "APP：id=e2" when logmap is absent.
        send(1, "POST", "http://event-stat.example/log", form,
                "{\"string\": \"content={\\\"event_identifier\\\":\\\"e1\\\",\\\"logmap\\\":\\\"m\\\"}\"}", "text");
        send(2, "POST", "http://event-stat.example/log", form, "{\"string\": \"content={\\\"event_identifier\\\":\\\"e2\\\"}\"}", "text");
        // Page hits contribute their id query parameter wherever it sits, so "a=1&id=7&b=2" gives
        // "APP：id=7".
        send(3, "GET", "http://page-stat.example/p?a=1&id=7&b=2", "[]", "null", "text");
        send(4, "GET", "http://page-stat.example/p?id=8", "[]", "null", "text");
        // not mirrored: a 404 from a tracking host, and other hosts
        send(5, "GET", "http://page-stat.example/gone?id=9", "[]", "null", "text");
        serve("files.example", "/p", "ok");
        send(6, "GET", "http://files.example/p?id=10", "[]", "null", "text");
        // Idling lets the window's list catch up on the main thread before it is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        List<String> items = new ArrayList<>();
        // The window is found among the views the shadow window manager holds, and its list view
        // supplies the items.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof BuryPointWindow) {
                ListView list = view.findViewById(R.id.listview_bury_content);
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    items.add(String.valueOf(list.getAdapter().getItem(i)));
                }
            }
        }
        // Items appear in request order, and only the four 200 answers from tracking hosts are
        // mirrored.
        assertEquals("[APP：id=e1;logmap=m, APP：id=e2, APP：id=7, APP：id=8]", items.toString());
    }
}
