/*
 * Stand-in for the Internet in front of the local stand-in servers: an HTTP proxy for the app's
 * JVM (http.proxyHost / http.proxyPort) that forwards each request to the stand-in serving its
 * host, or to a default one, and hands back its answer.
 */
package com.evtanix.standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import okio.Okio;

public class HostRouter {
    private final HttpServer server;
    private final Map<String, Integer> ports = new ConcurrentHashMap<>();
    private final int defaultPort;

    public HostRouter(int port, int defaultPort) throws IOException {
        this.defaultPort = defaultPort;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::forward);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Requests for this host go to the stand-in on this local port. */
    public HostRouter route(String host, int port) {
        ports.put(host, port);
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void forward(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost()
                : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        Integer port = ports.get(host);
        // The stand-ins answer by host too: each is reached as a proxy, with the request's own URL.
        URL url = uri.getHost() != null ? uri.toURL() : new URL("http://" + host + uri.getRawPath()
                + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress("127.0.0.1", port != null ? port : defaultPort)));
        connection.setRequestMethod(exchange.getRequestMethod());
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            for (String value : header.getValue()) {
                connection.addRequestProperty(header.getKey(), value);
            }
        }
        byte[] body = Okio.buffer(Okio.source(exchange.getRequestBody())).readByteArray();
        if (body.length > 0) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body);
        }
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        byte[] answer = in == null ? new byte[0] : Okio.buffer(Okio.source(in)).readByteArray();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() != null && !header.getKey().equalsIgnoreCase("Transfer-Encoding")
                    && !header.getKey().equalsIgnoreCase("Content-Length")) {
                exchange.getResponseHeaders().put(header.getKey(), header.getValue());
            }
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
