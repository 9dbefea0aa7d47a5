// Stand-in for the IM server's HTTP API (the IM SDK's /hxim-service/sdk/* endpoints and the old upload
// URL), which can't be reached here: issues and checks tokens, keeps offline messages per user and pages
// them out, records device tokens, stores uploaded files and serves them. Start it in-process (port 0
// for an ephemeral port) or with main(port [https]); with an SSLContext (selfSignedTls: a self-signed
// certificate for 127.0.0.1) it serves HTTPS.
package com.evtanix.imserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okio.Okio;

public class ImHttpServer {

    private static final String SDK = "/hxim-service/sdk";

    private final HttpServer server;
    private final Gson gson = new Gson();
    /** token → user id */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** user id → offline messages in arrival order */
    private final Map<String, List<OfflineMessage>> offline = new HashMap<>();
    /** user id → {deviceToken, pushType} */
    private final Map<String, String[]> deviceTokens = new ConcurrentHashMap<>();
    /** file id → bytes */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger fileIds = new AtomicInteger();
    private volatile int pageSize = 20;

    private static class OfflineMessage {
        final int sequenceKey;
        final long sequenceTime;
        final String jsonStr;

        OfflineMessage(int sequenceKey, long sequenceTime, String jsonStr) {
            this.sequenceKey = sequenceKey;
            this.sequenceTime = sequenceTime;
            this.jsonStr = jsonStr;
        }
    }

    public ImHttpServer(int port) throws IOException {
        this(port, null);
    }

    /** With tls, serves HTTPS with that context's key. */
    public ImHttpServer(int port, SSLContext tls) throws IOException {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (tls != null) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ImHttpServer server = new ImHttpServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1
                ? selfSignedTls(new File(System.getProperty("java.io.tmpdir"), "im-stand-in.p12")) : null);
        server.start();
        System.out.println("IM HTTP API at " + server.getBaseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + getPort();
    }

    /**
     * A TLS context with a self-signed certificate for 127.0.0.1, kept in keystore (PKCS12, password
     * "changeit"); the JDK's keytool makes it when the file is missing.
     */
    public static SSLContext selfSignedTls(File keystore) throws IOException {
        char[] password = "changeit".toCharArray();
        try {
            if (!keystore.exists()) {
                Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                        "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-alias", "im",
                        "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                        "-keystore", keystore.getPath(), "-storepass", "changeit").inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                store.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** How many offline messages one getData reply holds at most. */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /** Keeps a message (the payload JSON the sender published) for a user who is offline. */
    public void addOfflineMessage(String userId, String jsonStr) {
        synchronized (offline) {
            List<OfflineMessage> list = offline.get(userId);
            if (list == null) {
                list = new ArrayList<>();
                offline.put(userId, list);
            }
            list.add(new OfflineMessage(list.size() + 1, System.currentTimeMillis(), jsonStr));
        }
    }

    /** The device token a user uploaded last, or null. */
    public String getDeviceToken(String userId) {
        String[] token = deviceTokens.get(userId);
        return token == null ? null : token[0];
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = Okio.buffer(Okio.source(exchange.getRequestBody())).readByteArray();
        try {
            if (path.startsWith("/files/") && "GET".equals(exchange.getRequestMethod())) {
                serveFile(exchange, path);
            } else if (path.equals(SDK + "/auth/login")) {
                login(exchange, json(body));
            } else if (path.equals(SDK + "/getTimestamp")) {
                JsonObject payload = new JsonObject();
                payload.addProperty("timestamp", System.currentTimeMillis());
                reply(exchange, 0, "success", payload);
            } else if (path.equals(SDK + "/offline-message/getData")) {
                String user = checkToken(exchange);
                if (user != null) {
                    offlineMessages(exchange, user, json(body));
                }
            } else if (path.equals(SDK + "/user/device-token/upload")) {
                String user = checkToken(exchange);
                if (user != null) {
                    JsonObject request = json(body);
                    deviceTokens.put(user, new String[]{string(request, "deviceToken"), string(request, "pushType")});
                    reply(exchange, 0, "success", new JsonObject());
                }
            } else if (path.equals(SDK + "/file/singleUpload")) {
                if (checkToken(exchange) != null) {
                    String url = storeUpload(exchange, body);
                    if (url != null) {
                        reply(exchange, 0, "success", gson.toJsonTree(url));
                    }
                }
            } else if (path.equals("/dpadmin/uploadFile.php")) {
                String url = storeUpload(exchange, body);
                if (url != null) {
                    JsonObject answer = new JsonObject();
                    answer.addProperty("url", url);
                    send(exchange, 200, gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 404, ("no such path " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "bad request: " + e, null);
        }
    }

    private void login(HttpExchange exchange, JsonObject request) throws IOException {
        String operator = string(request, "operator");
        if (operator == null || operator.isEmpty()) {
            reply(exchange, 400, "operator missing", null);
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, operator);
        JsonObject payload = new JsonObject();
        payload.addProperty("token", token);
        reply(exchange, 0, "success", payload);
    }

    /** Replies 401 and returns null unless the request carries "Authorization: Bearer <issued token>". */
    private String checkToken(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (user == null) {
            reply(exchange, 401, "token invalid", null);
        }
        return user;
    }

    /**
     * Messages after the marker (sequenceTime, sequenceKey) the client sent, at most a page; msgSum
     * counts all that remain after the marker, this page included.
     */
    private void offlineMessages(HttpExchange exchange, String user, JsonObject request) throws IOException {
        long sequenceTime = Long.parseLong(string(request, "sequenceTime"));
        int sequenceKey = Integer.parseInt(string(request, "sequenceKey"));
        List<OfflineMessage> remaining = new ArrayList<>();
        synchronized (offline) {
            List<OfflineMessage> list = offline.get(user);
            if (list != null) {
                for (OfflineMessage message : list) {
                    if (message.sequenceTime > sequenceTime
                            || (message.sequenceTime == sequenceTime && message.sequenceKey > sequenceKey)) {
                        remaining.add(message);
                    }
                }
            }
        }
        List<Map<String, String>> msgList = new ArrayList<>();
        for (OfflineMessage message : remaining.subList(0, Math.min(pageSize, remaining.size()))) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("jsonStr", message.jsonStr);
            msgList.add(item);
            sequenceTime = message.sequenceTime;
            sequenceKey = message.sequenceKey;
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("sequenceTime", sequenceTime);
        payload.addProperty("sequenceKey", sequenceKey);
        payload.addProperty("msgSum", remaining.size());
        payload.add("msgList", gson.toJsonTree(msgList));
        reply(exchange, 0, "success", payload);
    }

    /** Stores the multipart part "data" and returns the URL it is served at; replies 400 without it. */
    private String storeUpload(HttpExchange exchange, byte[] body) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        Part part = at < 0 ? null : findPart(body, type.substring(at + 9).replace("\"", ""), "data");
        if (part == null) {
            reply(exchange, 400, "multipart part \"data\" missing", null);
            return null;
        }
        String id = String.valueOf(fileIds.incrementAndGet());
        files.put(id, part.content);
        String name = part.fileName == null || part.fileName.isEmpty() ? "file" : part.fileName;
        return getBaseUrl() + "/files/" + id + "/" + name;
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        String[] segments = path.split("/");
        byte[] content = segments.length > 2 ? files.get(segments[2]) : null;
        if (content == null) {
            send(exchange, 404, "no such file".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, content);
        }
    }

    private static class Part {
        String fileName;
        byte[] content;
    }

    private static Part findPart(byte[] body, String boundary, String name) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                return null;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || headersEnd > next) {
                return null;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            if (headers.contains("name=\"" + name + "\"")) {
                Part part = new Part();
                int fn = headers.indexOf("filename=\"");
                if (fn >= 0) {
                    part.fileName = headers.substring(fn + 10, headers.indexOf('"', fn + 10));
                }
                int contentStart = headersEnd + 4;
                part.content = java.util.Arrays.copyOfRange(body, contentStart, next - 2);
                return part;
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static JsonObject json(byte[] body) {
        return new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    /** The API's reply: {"code", "msg", "payload"}, code 0 for success. */
    private void reply(HttpExchange exchange, int code, String msg, Object payload) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("msg", msg);
        if (payload != null) {
            answer.put("payload", payload);
        }
        send(exchange, 200, gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] content) throws IOException {
        exchange.sendResponseHeaders(status, content.length);
        OutputStream out = exchange.getResponseBody();
        out.write(content);
        out.close();
    }
}
