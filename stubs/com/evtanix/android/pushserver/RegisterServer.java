/*
 * Stand-in for the push register endpoint (http://register.example/register and
 * register-test.example) that PushTools.sendPushRequest calls. Clients reach it as their HTTP
 * proxy (http.proxyHost/http.proxyPort), and it answers by the request's host and path. It checks
 * the sign as PushTools builds it (MD5 of the parameters in key order as "key=value" with the
 * salt appended) and records the device token per user and device; flag 4 removes it.
 * Run: java ... RegisterServer PORT
 */
package com.evtanix.android.pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegisterServer {

    private static final String SALT = "SIGN_SALT_PLACEHOLDER";
    private static final String[] SIGNED = {"appid", "dev", "device", "devicetoken", "flag", "sysversion",
            "userid", "uuid", "version"};

    private final HttpServer server;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    /** Listens on 127.0.0.1:port (0 for any free port). */
    public RegisterServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The token registered for userId on device ("mi", "hw"), or null. */
    public String getToken(String userId, String device) {
        return tokens.get(userId + "\n" + device);
    }

    /** The parameters of every request whose sign was right, in order. */
    public List<Map<String, String>> getRequests() {
        return requests;
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.contains(":")) {
            host = host.substring(0, host.indexOf(':'));
        }
        if (!("register.example".equals(host) || "register-test.example".equals(host))
                || !"/register".equals(uri.getPath())) {
            answer(exchange, 404, "{\"status_code\":-1,\"status_msg\":\"not found\"}");
            return;
        }
        Map<String, String> params = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        StringBuilder signed = new StringBuilder();
        for (String key : SIGNED) {
            signed.append(key).append('=').append(params.get(key));
        }
        signed.append(SALT);
        if (!md5(signed.toString()).equalsIgnoreCase(params.get("sign"))) {
            System.out.println("RegisterServer: bad sign " + uri);
            answer(exchange, 403, "{\"status_code\":-1,\"status_msg\":\"bad sign\"}");
            return;
        }
        requests.add(params);
        String key = params.get("userid") + "\n" + params.get("device");
        if ("4".equals(params.get("flag"))) {
            tokens.remove(key);
        } else {
            tokens.put(key, params.get("devicetoken"));
        }
        System.out.println("RegisterServer: " + params);
        answer(exchange, 200, "{\"status_code\":0,\"status_msg\":\"ok\"}");
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        RegisterServer server = new RegisterServer(Integer.parseInt(args[0]));
        System.out.println("RegisterServer: proxy on 127.0.0.1:" + server.getPort());
    }
}
