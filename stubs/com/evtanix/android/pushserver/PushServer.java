/*
 * Stand-in for the push server that the push SDK (com.evtanix.android.common.net) connects to.
 * It speaks the frame protocol the client writes: FD FD FD FD, 8 hex digits of body length, 00,
 * then the body; a request body is a 28-byte little-endian header (head length, id, type, flag,
 * data length, subtype, text length, 0) and the text. It answers in the layout ConnectionManager
 * parses: a 24-byte header, the text, then the data. Requests: auth (type
 * 0x80000/0, CERT checked against the token), bind one app or all (0x80000/1, CERT checked against
 * the app's cert), unbind (0x80000/2), heartbeat (0x90000), feedback (0x60000, recorded). Replies
 * echo the request id and carry {"CODE":0} on success. push() sends a type-1 message to a bound
 * uid. Run: java ... PushServer PORT TOKEN APPID=CERT... then lines "APPID UID {json}" push.
 */
package com.evtanix.android.pushserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PushServer {

    private static final int TYPE_APP = 0x80000;
    private static final int TYPE_HEARTBEAT = 0x90000;
    private static final int TYPE_FEEDBACK = 0x60000;
    private static final int TYPE_PUSH = 1;
    private static final int UTF8_FLAG = 0x10000000;

    private final ServerSocket serverSocket;
    private final String token;
    private final Map<String, String> appCerts = new ConcurrentHashMap<>();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final List<JSONObject> feedback = new CopyOnWriteArrayList<>();
    private final AtomicInteger authCount = new AtomicInteger();
    private final AtomicInteger nextId = new AtomicInteger();

    /** Listens on 127.0.0.1:port (0 for any free port); token is the cert an auth must carry. */
    public PushServer(int port, String token) throws IOException {
        this.token = token;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "PushServer-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Registers an app: a bind must carry this cert for this appId. */
    public void addApp(String appId, String cert) {
        appCerts.put(appId, cert);
    }

    /** Number of successful auths so far (one per connection that authenticated). */
    public int getAuthCount() {
        return authCount.get();
    }

    public List<JSONObject> getFeedback() {
        return feedback;
    }

    public boolean isBound(String appId, String uid) {
        for (Connection c : connections) {
            if (c.bindings.contains(appId + "\n" + uid)) {
                return true;
            }
        }
        return false;
    }

    public String push(String appId, String uid, JSONObject message) throws JSONException {
        return push(appId, uid, message, "");
    }

    /**
     * Sends message (with APPID and a new ID added), and data as the data part, to every
     * connection where appId is bound for uid. Returns the push id, or null when that uid is not
     * bound.
     */
    public String push(String appId, String uid, JSONObject message, String data) throws JSONException {
        String pushId = "P" + nextId.incrementAndGet();
        JSONObject msg = new JSONObject(message.toString());
        msg.put("APPID", appId);
        msg.put("ID", pushId);
        boolean sent = false;
        for (Connection c : connections) {
            if (c.bindings.contains(appId + "\n" + uid)) {
                sent |= c.reply(nextId.incrementAndGet(), TYPE_PUSH, UTF8_FLAG, msg.toString(), data);
            }
        }
        return sent ? pushId : null;
    }

    /** Closes every client connection, as a network drop would. */
    public void dropConnections() {
        for (Connection c : connections) {
            c.close();
        }
    }

    public void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        dropConnections();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Connection c = new Connection(serverSocket.accept());
                connections.add(c);
                Thread t = new Thread(c, "PushServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static JSONObject code(int code, String appId, String msg) {
        JSONObject o = new JSONObject();
        try {
            o.put("CODE", code);
            o.put("APPID", appId);
            o.put("MSG", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private class Connection implements Runnable {
        final Socket socket;
        final OutputStream out;
        final Set<String> bindings = ConcurrentHashMap.newKeySet();
        volatile String devId;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int run = 0;
                    while (run < 4) {
                        int b = in.read();
                        if (b < 0) {
                            return;
                        }
                        run = b == 0xFD ? run + 1 : 0;
                    }
                    byte[] len = new byte[9];
                    in.readFully(len);
                    if (len[8] != 0) {
                        continue;
                    }
                    byte[] body = new byte[Integer.parseInt(new String(len, 0, 8, StandardCharsets.US_ASCII), 16)];
                    in.readFully(body);
                    handle(body);
                }
            } catch (IOException | JSONException | RuntimeException e) {
                System.out.println("PushServer: connection ends: " + e);
            } finally {
                close();
            }
        }

        private void handle(byte[] body) throws JSONException {
            ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
            int headLength = b.getShort() & 0xFFFF;
            int id = b.getInt();
            int type = b.getInt();
            b.getShort(); // flag
            b.getInt(); // data length
            int subtype = b.getInt();
            int textLength = b.getInt();
            Charset charset = (subtype & UTF8_FLAG) != 0 ? StandardCharsets.UTF_8 : Charset.forName("GB2312");
            String text = new String(body, headLength, textLength, charset);
            int kind = subtype & ~UTF8_FLAG;
            System.out.println("PushServer: request type=0x" + Integer.toHexString(type) + "/" + kind + " " + text);
            if (type == TYPE_APP && kind == 0) {
                JSONObject auth = new JSONObject(text);
                if (token.equals(auth.optString("CERT"))) {
                    devId = auth.getString("DEVID");
                    authCount.incrementAndGet();
                    reply(id, type, subtype, code(0, null, "auth ok").toString());
                } else {
                    reply(id, type, subtype, code(1, null, "bad cert").toString());
                }
            } else if (type == TYPE_APP && kind == 1) {
                // one app as an object, or all apps as an array: one reply per app
                JSONArray apps = text.startsWith("[") ? new JSONArray(text) : new JSONArray().put(new JSONObject(text));
                for (int i = 0; i < apps.length(); i++) {
                    JSONObject app = apps.getJSONObject(i);
                    String appId = app.optString("APPID");
                    String uid = app.optString("UID");
                    JSONObject result;
                    if (devId == null) {
                        result = code(1, appId, "not authenticated");
                    } else if (!app.optString("CERT").equals(appCerts.get(appId)) || uid.isEmpty()) {
                        result = code(2, appId, "bad app or cert");
                    } else {
                        bindings.add(appId + "\n" + uid);
                        result = code(0, appId, "bound");
                    }
                    reply(id, type, subtype, result.toString());
                }
            } else if (type == TYPE_APP && kind == 2) {
                String appId = new JSONObject(text).getString("APPID");
                bindings.removeIf(binding -> binding.startsWith(appId + "\n"));
                reply(id, type, subtype, code(0, appId, "unbound").toString());
            } else if (type == TYPE_HEARTBEAT) {
                reply(id, type, subtype, code(0, null, "heartbeat").toString());
            } else if (type == TYPE_FEEDBACK) {
                JSONArray items = new JSONArray(text);
                for (int i = 0; i < items.length(); i++) {
                    feedback.add(items.getJSONObject(i));
                }
                reply(id, type, subtype, code(0, null, "feedback").toString());
            } else {
                reply(id, type, subtype, code(-1, null, "unknown request").toString());
            }
        }

        boolean reply(int id, int type, int subtype, String text) {
            return reply(id, type, subtype, text, "");
        }

        /** Writes one reply frame (header, text, data); false when the connection is gone. */
        synchronized boolean reply(int id, int type, int subtype, String text, String data) {
            byte[] textBytes = text.getBytes((subtype & UTF8_FLAG) != 0 ? StandardCharsets.UTF_8 : Charset.forName("GB2312"));
            byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
            ByteBuffer head = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
            head.putShort((short) 24).putInt(id).putInt(type).putShort((short) 0xFF00).putInt(dataBytes.length)
                    .putInt(subtype).putInt(textBytes.length);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(head.array(), 0, 24);
            body.write(textBytes, 0, textBytes.length);
            body.write(dataBytes, 0, dataBytes.length);
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            byte[] fd = {(byte) 0xFD, (byte) 0xFD, (byte) 0xFD, (byte) 0xFD};
            frame.write(fd, 0, 4);
            byte[] len = String.format("%08x", body.size()).getBytes(StandardCharsets.US_ASCII);
            frame.write(len, 0, 8);
            frame.write(0);
            frame.write(body.toByteArray(), 0, body.size());
            try {
                out.write(frame.toByteArray());
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void close() {
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public static void main(String[] args) throws Exception {
        PushServer server = new PushServer(Integer.parseInt(args[0]), args[1]);
        for (int i = 2; i < args.length; i++) {
            String[] app = args[i].split("=", 2);
            server.addApp(app[0], app[1]);
        }
        System.out.println("PushServer: listening on 127.0.0.1:" + server.getPort());
        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = lines.readLine()) != null) {
            String[] parts = line.trim().split(" ", 3);
            if (parts.length == 3) {
                System.out.println("PushServer: push " + server.push(parts[0], parts[1], new JSONObject(parts[2])));
            }
        }
    }
}
