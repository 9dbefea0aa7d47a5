// Stands in for the file hosts the app downloads from (PDFs, images, voice wavs, upgrade APKs by URL):
// a plain HTTP file server that answers by the request's host and path from a folder,
// <root>/<host>/<path>, with Content-Length and a type by extension; 404 for a missing file. GET, HEAD and
// POST (the tracking hosts take posts) are answered; other methods get 405. Each request is kept as
// "METHOD host/path User-Agent".
// Clients reach it as an HTTP proxy (http.proxyHost/http.proxyPort = 127.0.0.1 and its port).
package com.evtanix.fileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadServer {

    private final File root;
    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** Serves files under root on 127.0.0.1:port (0 for any free port). */
    public DownloadServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The file that answers http://host/path. */
    public File file(String host, String path) {
        return new File(new File(root, host), path);
    }

    /** The requests so far, as "METHOD host/path User-Agent". */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.contains(":")) {
            host = host.substring(0, host.indexOf(':'));
        }
        File file = host == null ? null : file(host, uri.getPath());
        boolean found = file != null && file.isFile()
                && file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
        boolean allowed = Arrays.asList("GET", "HEAD", "POST").contains(exchange.getRequestMethod());
        int status = !allowed ? 405 : found ? 200 : 404;
        requests.add(exchange.getRequestMethod() + " " + host + uri.getPath() + " "
                + exchange.getRequestHeaders().getFirst("User-Agent"));
        System.out.println(status + " " + exchange.getRequestMethod() + " " + host + uri.getPath());
        try (OutputStream out = exchange.getResponseBody()) {
            if (!allowed) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD, POST");
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            if (!found) {
                byte[] answer = "not found".getBytes("UTF-8");
                exchange.sendResponseHeaders(404, answer.length);
                out.write(answer);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : file.length());
            if (!head) {
                Files.copy(file.toPath(), out);
            }
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    /** Serves the folder args[0] (default the working folder) on port args[1] (default 8091). */
    public static void main(String[] args) throws IOException {
        DownloadServer s = new DownloadServer(new File(args.length > 0 ? args[0] : "."),
                args.length > 1 ? Integer.parseInt(args[1]) : 8091);
        System.out.println("file download stand-in on 127.0.0.1:" + s.getPort() + ", serving <folder>/<host>/<path>");
    }
}
