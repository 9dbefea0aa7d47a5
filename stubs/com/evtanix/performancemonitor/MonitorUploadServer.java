// Stands in for the performance monitor's upload server (monitor.example, which SendRunnable posts
// to): answers /interface/MonitorInfoReceive.php and /interface/LeakInfoReceive.php for that host
// and keeps every post that arrived. Clients reach it as an HTTP proxy (http.proxyHost/http.proxyPort).
package com.evtanix.performancemonitor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MonitorUploadServer {

    public static final String HOST = "monitor.example";
    public static final String MONITOR_PATH = "/interface/MonitorInfoReceive.php";
    public static final String LEAK_PATH = "/interface/LeakInfoReceive.php";

    /** One post as it arrived; status is what the server answered. */
    public static class Upload {
        public final String host;
        public final String path;
        public final String body;
        public final int status;

        Upload(String host, String path, String body, int status) {
            this.host = host;
            this.path = path;
            this.body = body;
            this.status = status;
        }
    }

    private final HttpServer server;
    private final List<Upload> uploads = new ArrayList<>();
    private volatile boolean failing;

    /** Listens on 127.0.0.1:port (0 for any free port). */
    public MonitorUploadServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** While failing, each post is kept but answered 503, as a server that is down. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    public List<Upload> getUploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.contains(":")) {
            host = host.substring(0, host.indexOf(':'));
        }
        String path = uri.getPath();
        int status;
        String body = "";
        if (!HOST.equalsIgnoreCase(host) || !(MONITOR_PATH.equals(path) || LEAK_PATH.equals(path))) {
            status = 404;
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            body = read(exchange.getRequestBody());
            status = failing ? 503 : 200;
            synchronized (uploads) {
                uploads.add(new Upload(host, path, body, status));
            }
            System.out.println(status + " " + host + path + " " + body.length() + " bytes: " + body);
        }
        byte[] answer = (status == 200 ? "ok" : "error " + status).getBytes("UTF-8");
        exchange.sendResponseHeaders(status, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** Runs the stand-in on the given port (default 8090) and prints each post. */
    public static void main(String[] args) throws IOException {
        MonitorUploadServer s = new MonitorUploadServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("monitor upload stand-in on 127.0.0.1:" + s.getPort());
    }
}
