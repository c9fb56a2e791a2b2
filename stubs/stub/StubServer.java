/*
 * Stand-in for the messenger server (https://messenger.example), which can't be had here: a small
 * in-memory server with real state (chats, messages, unread counts, calls, an asset manifest) that
 * speaks the protocol README.md describes. It runs as an HTTPS proxy tunnel on 127.0.0.1 with its own
 * self-signed certificate for messenger.example; start() points the JVM's https.proxyHost/Port and
 * javax.net.ssl.trustStore at it, so the app reaches it without any URL change. Nothing here is
 * fetched from the network. Tests drive the "other side" through the peer*() methods and inspect
 * what the app did through the getters.
 */
package stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import javax.imageio.ImageIO;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public final class StubServer {
    private static StubServer instance;

    private static final class Chat {
        final String key, name; final boolean group;
        boolean locked; int unread; long lastTime; String lastFrom = "", lastText = "", lastType = "", picture = "";
        final List<String[]> messages = new ArrayList<>(); // {from, text}
        Chat(String key, String name, boolean group) { this.key = key; this.name = name; this.group = group; }
    }

    private final MockWebServer server = new MockWebServer();
    private final byte[] png;
    private final Map<String, Chat> chats = new LinkedHashMap<>();
    private final Map<String, String[]> assets = new LinkedHashMap<>(); // path -> {version, file, body}
    private final Map<String, Integer> assetFetches = new HashMap<>();
    private final Set<String> activeCalls = new LinkedHashSet<>();
    private final List<String[]> sent = new ArrayList<>(), declines = new ArrayList<>();
    private final List<String> reads = new ArrayList<>(), requests = new ArrayList<>();
    private final List<WebSocket> sockets = new ArrayList<>();
    private final File trustStore;
    private String token, owner;
    private long lastStamp, nextId;
    private int failSends, failAvatars;

    /** Starts the one stub of this JVM (idempotent) and (re)applies the proxy/trust properties. */
    public static synchronized StubServer start() {
        try {
            if (instance == null) instance = new StubServer();
            instance.applySystemProperties();
            return instance;
        } catch (Exception e) { throw new IllegalStateException("stub server failed to start", e); }
    }

    private StubServer() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().commonName("messenger.example")
                .addSubjectAlternativeName("messenger.example").addSubjectAlternativeName("www.messenger.example").build();
        HandshakeCertificates handshake = new HandshakeCertificates.Builder().heldCertificate(cert).build();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("messenger.example", cert.certificate());
        trustStore = File.createTempFile("stub-trust", ".p12");
        trustStore.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(trustStore)) { ks.store(out, "changeit".toCharArray()); }
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) img.setRGB(x, y, 0x3F7FBF);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        png = bytes.toByteArray();
        reset();
        server.setProtocols(List.of(Protocol.HTTP_1_1));
        server.useHttps(handshake.sslSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) { return handle(r); }
            // MockWebServer decides when a tunnel switches to TLS from peek(), not from the dispatched response.
            @Override public MockResponse peek() { return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END); }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    private void applySystemProperties() {
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    /** Back to a clean server: no chats, calls, records or sockets; default session and assets. */
    public synchronized void reset() {
        for (WebSocket ws : sockets) ws.close(1001, "reset");
        sockets.clear();
        chats.clear(); activeCalls.clear(); sent.clear(); declines.clear(); reads.clear(); requests.clear();
        assets.clear(); assetFetches.clear();
        setAsset("/assets/app.js", "3", "console.log('app 3');");
        setAsset("/assets/app.css", "1", "body{margin:0}");
        token = "stub-token"; owner = "15550000"; failSends = 0; failAvatars = 0; nextId = 1;
    }

    public int port() { return server.getPort(); }
    public synchronized String token() { return token; }
    public synchronized void setToken(String token) { this.token = token; }
    public synchronized String owner() { return owner; }
    public synchronized void setOwner(String phone) { this.owner = phone; }
    /** The cookie value the app must send: secchat_auth=&lt;token&gt;. */
    public synchronized String cookie() { return "secchat_auth=" + token; }

    // ---- state set up by tests ----
    public synchronized void addChat(String key, String name, boolean group) { chats.put(key, new Chat(key, name, group)); }
    public synchronized void lockChat(String key) { chat(key).locked = true; }
    /** Profile picture for a 1:1 chat (profile_pic), group picture for a group (picture). */
    public synchronized void setPicture(String key, String path) { chat(key).picture = path; }
    public synchronized int unreadCount(String key) { return chat(key).unread; }
    /** A chat's messages as {from, text}; from is "me" for the app's own. */
    public synchronized List<String[]> messages(String key) { return new ArrayList<>(chat(key).messages); }
    /** The next n send_message calls answer 500 {"ok":0,"error":"server"} and store nothing. */
    public synchronized void failNextSends(int n) { failSends = n; }
    public synchronized void setFailSends(boolean fail) { failSends = fail ? Integer.MAX_VALUE : 0; }
    /** The next n avatar fetches answer 503, as a server that is briefly down does. */
    public synchronized void failNextAvatars(int n) { failAvatars = n; }

    public synchronized void setAsset(String path, String version, String body) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String file = dot < 0 ? name + "." + version : name.substring(0, dot) + "." + version + name.substring(dot);
        assets.put(path, new String[] {version, file, body});
    }
    public synchronized void removeAsset(String path) { assets.remove(path); }
    public synchronized int assetFetches(String path) { return assetFetches.getOrDefault(path, 0); }

    // ---- the other side acting ----
    public synchronized void peerSendsMessage(String chatKey, String fromPhone, String text) {
        Chat c = chats.computeIfAbsent(chatKey, k -> new Chat(k, fromPhone, false));
        append(c, fromPhone, text);
        c.unread++;
        push(obj("type", "message", "chat", c.key, "from", fromPhone, "is_group", c.group));
    }

    public synchronized void peerRings(String callId, String fromPhone, String name, boolean video) {
        activeCalls.add(callId);
        Chat c = chats.get(fromPhone);
        String picture = c != null && !c.picture.isEmpty() ? c.picture : "/avatars/" + fromPhone + ".png";
        push(obj("type", "call", "call_id", callId, "from", fromPhone, "name", name, "picture", picture, "video", video));
    }

    public synchronized void peerHangsUp(String callId) { endCall(callId); }

    // ---- what the app did ----
    /** {chat, text} of every send_message that was stored. */
    public synchronized List<String[]> sentMessages() { return new ArrayList<>(sent); }
    /** Chat keys of every mark_read, in order. */
    public synchronized List<String> readChats() { return new ArrayList<>(reads); }
    /** {call_id, reason} of every decline. */
    public synchronized List<String[]> declines() { return new ArrayList<>(declines); }
    /** "METHOD /path?query" of every request except the proxy CONNECTs. */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }
    public synchronized int socketCount() { return sockets.size(); }

    /** Waits until at least one WebSocket is open; false on timeout. */
    public synchronized boolean awaitSocket(long ms) {
        long end = System.currentTimeMillis() + ms;
        try {
            for (long left = ms; sockets.isEmpty() && left > 0; left = end - System.currentTimeMillis()) wait(left);
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return !sockets.isEmpty();
    }

    // ---- protocol ----
    private synchronized MockResponse handle(RecordedRequest r) {
        // An HTTPS proxy forwards a CONNECT tunnel to the host and port it names. Here the target
        // is ignored and every tunnel ends in this server's own TLS, so any HTTPS host reached
        // through the proxy gets these answers and the messenger.example certificate.
        if ("CONNECT".equals(r.getMethod())) return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        String target = r.getPath() == null ? "/" : r.getPath();
        requests.add(r.getMethod() + " " + target);
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        boolean authed = authed(r);
        boolean post = "POST".equals(r.getMethod());
        if (post && (path.equals("/inc/chat_api.php") || path.equals("/inc/call_api.php"))) {
            if (!authed) return json(401, obj("ok", 0, "error", "auth"));
            Map<String, String> form = form(r.getBody().readUtf8());
            return path.equals("/inc/chat_api.php") ? chatApi(form) : callApi(form);
        }
        if (path.equals("/ws")) {
            if (!authed) return json(401, obj("ok", 0, "error", "auth"));
            return new MockResponse().withWebSocketUpgrade(new Listener());
        }
        if (path.equals("/inc/assets.php")) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, String[]> a : assets.entrySet())
                list.addAll(List.of(a.getKey(), obj("v", a.getValue()[0], "file", a.getValue()[1])));
            String body = obj("ok", 1, "assets", obj(list.toArray())).json();
            String etag = "\"" + sha1(body).substring(0, 16) + "\"";
            String ifNone = r.getHeader("If-None-Match");
            // HTTP lets If-None-Match carry a list of tags or "*". Here only a header equal to the
            // single tag, after dropping a W/ prefix, gives 304; a list or "*" gets the full 200
            // body.
            if (ifNone != null && ifNone.replace("W/", "").trim().equals(etag)) return new MockResponse().setResponseCode(304).setHeader("ETag", etag);
            return json(200, body).setHeader("ETag", etag);
        }
        if (assets.containsKey(path)) {
            assetFetches.merge(path, 1, Integer::sum);
            return new MockResponse().setHeader("Content-Type", contentType(path)).setBody(assets.get(path)[2]);
        }
        if (path.startsWith("/avatars/") && path.endsWith(".png")) {
            if (failAvatars > 0) { failAvatars--; return json(503, obj("ok", 0, "error", "unavailable")); }
            return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png));
        }
        if (path.equals("/") && "GET".equals(r.getMethod()))
            return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setHeader("X-SecX-Owner", authed ? owner : "")
                    .setBody("<!doctype html><html><head><title>Messenger</title></head><body><div id=\"app\"></div>"
                            + "<script src=\"/assets/app.js\"></script></body></html>");
        return json(404, obj("ok", 0, "error", "not_found"));
    }

    private MockResponse chatApi(Map<String, String> f) {
        String action = f.getOrDefault("action", ""), key = f.getOrDefault("chat", "");
        switch (action) {
            case "list_chats": {
                List<Chat> sorted = new ArrayList<>(chats.values());
                sorted.sort((a, b) -> Long.compare(b.lastTime, a.lastTime));
                StringJoiner list = new StringJoiner(",", "[", "]");
                for (Chat c : sorted) list.add(obj("phone", c.group ? "" : c.key, "chat_id", c.group ? c.key : "", "name", c.name,
                        "username", "", "is_group", c.group, "locked", c.locked, "unread_count", c.unread, "last_time", c.lastTime,
                        "last_from", c.lastFrom, "last_text", c.lastText, "last_type", c.lastType, "last_deleted", false,
                        "last_view_once", false, "profile_pic", c.group ? "" : c.picture, "picture", c.group ? c.picture : "").json());
                return json(200, obj("ok", 1, "chats", new Json(list.toString())));
            }
            case "send_message": {
                if (failSends > 0) { failSends--; return json(500, obj("ok", 0, "error", "server")); }
                Chat c = chats.get(key);
                if (c == null) return json(200, obj("ok", 0, "error", "no_chat"));
                String text = f.getOrDefault("text", "");
                append(c, "me", text);
                sent.add(new String[] {key, text});
                return json(200, obj("ok", 1, "id", nextId++));
            }
            case "mark_read": {
                Chat c = chats.get(key);
                if (c == null) return json(200, obj("ok", 0, "error", "no_chat"));
                c.unread = 0;
                reads.add(key);
                return json(200, obj("ok", 1));
            }
            default: return json(400, obj("ok", 0, "error", "bad_action"));
        }
    }

    private MockResponse callApi(Map<String, String> f) {
        if (!"decline".equals(f.get("action"))) return json(400, obj("ok", 0, "error", "bad_action"));
        String id = f.getOrDefault("call_id", "");
        declines.add(new String[] {id, f.getOrDefault("reason", "")});
        endCall(id);
        return json(200, obj("ok", 1));
    }

    private final class Listener extends WebSocketListener {
        @Override public void onOpen(WebSocket ws, Response response) { synchronized (StubServer.this) { sockets.add(ws); StubServer.this.notifyAll(); } }
        @Override public void onClosing(WebSocket ws, int code, String reason) { drop(ws); ws.close(1000, null); }
        @Override public void onClosed(WebSocket ws, int code, String reason) { drop(ws); }
        @Override public void onFailure(WebSocket ws, Throwable t, Response response) { drop(ws); }
        private void drop(WebSocket ws) { synchronized (StubServer.this) { sockets.remove(ws); } }
    }

    // ---- helpers ----
    private void endCall(String callId) {
        activeCalls.remove(callId);
        push(obj("type", "call_end", "call_id", callId));
    }

    private void append(Chat c, String from, String text) {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        c.messages.add(new String[] {from, text});
        c.lastTime = lastStamp; c.lastFrom = from; c.lastText = text; c.lastType = "text";
    }

    private void push(Json event) { for (WebSocket ws : sockets) ws.send(event.json()); }

    private Chat chat(String key) {
        Chat c = chats.get(key);
        if (c == null) throw new IllegalArgumentException("no chat " + key);
        return c;
    }

    private boolean authed(RecordedRequest r) {
        String header = r.getHeader("Cookie");
        if (header == null) return false;
        for (String part : header.split(";")) if (part.trim().equals("secchat_auth=" + token)) return true;
        return false;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> out = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static MockResponse json(int code, Object body) {
        String text = body instanceof Json j ? j.json() : body.toString();
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(text);
    }

    /** Already-encoded JSON. */
    private record Json(String json) {}

    /** A JSON object from key, value pairs; values are strings, numbers, booleans or Json. */
    private static Json obj(Object... kv) {
        StringJoiner out = new StringJoiner(",", "{", "}");
        for (int i = 0; i < kv.length; i += 2) out.add(quote((String) kv[i]) + ":" + value(kv[i + 1]));
        return new Json(out.toString());
    }

    private static String value(Object v) {
        return v instanceof Json j ? j.json() : v instanceof Number || v instanceof Boolean ? v.toString() : quote(String.valueOf(v));
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static String contentType(String path) {
        if (path.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (path.endsWith(".css")) return "text/css; charset=utf-8";
        if (path.endsWith(".html")) return "text/html; charset=utf-8";
        if (path.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    private static String sha1(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
