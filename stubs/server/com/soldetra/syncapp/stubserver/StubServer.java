/*
 * Runs loopback HTTP, HTTPS and UDP endpoints that answer the app from in-memory accounts, tokens
 * and shares plus a files folder, and routes every request through handler(), which wraps it in a
 * Call, passes it to a Route, and turns a Refusal into its own status, a JSON parse error into 400
 * and any other failure into 500 before closing the exchange. The two TLS servers, node and DVR,
 * require a client certificate signed by the stub CA, which clientCerts and playback hand out.
 * Users, sessions, setup tokens, shares, the provisioning log and the device config are guarded by
 * the instance lock. Setup runs in a fixed order: provisionToken issues a one-use token and resets
 * the status, device() consumes the token, streams its steps and only then marks the user
 * provisioned. After that, the directory, the file API and the UDP reply point at the node port.
 * shared() sets the system properties on first use, so it must run before the app reads its
 * settings.
 */
package com.soldetra.syncapp.stubserver;

import com.soldetra.syncapp.stubserver.StubStore.Refusal;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in, on 127.0.0.1, for every server the app talks to: the accounts service (the app's own
 * client and the SDK's playback calls), the directory (legacy and SDK paths), the central file
 * API, the storage device (its TLS node API with /resolve and /device/config, its UDP discovery
 * reply and its plain-HTTP provisioning port) and the DVR (TLS, see StubDvr). State is real:
 * users and sessions, a folder of files (StubStore), provisioning state, DVR clips; every answer
 * is computed from the request. The tests and the start share one: {@code StubServer.shared()}.
 */
public final class StubServer {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    static final String[] STEPS = {"waiting", "verifying", "associating", "formatting", "ready"};
    static final int DEVICE_VERSION = 5;
    static final long STEP_MILLIS = 700;

    /** An account. Its storage device (and DVR, with dvr) is the one this server plays. */
    public static class User {
        public final int id;
        public final String email;
        public volatile String password, fullName;
        public volatile boolean provisioned, dvr;

        User(int id, String email, String password, String fullName, boolean provisioned, boolean dvr) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.fullName = fullName;
            this.provisioned = provisioned;
            this.dvr = dvr;
        }
    }

    interface Route {
        void handle(Call c) throws Exception;
    }

    public final String volumeId = StubStore.randomHex(16);
    public final String deviceHardwareId = "hw" + StubStore.randomHex(6);
    public final String dvrHardwareId = "dvr" + StubStore.randomHex(6);
    public final String filesystemId = "fs" + StubStore.randomHex(8);

    final StubCa ca = new StubCa();
    final StubStore store;
    final StubDvr dvr = new StubDvr(this);
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, User> provisionTokens = new HashMap<>();
    private final Map<String, List<String>> shares = new HashMap<>();
    private final List<String> provisionLog = new ArrayList<>();
    private JSONObject deviceConfig = obj("bandwidth",
            obj("ingress_kbps", JSONObject.NULL, "egress_kbps", JSONObject.NULL, "egress_kbps_set_by", JSONObject.NULL));
    private volatile boolean deviceOnline = true, manifestLoaded = true;
    private volatile int statusIndex = 0;
    private volatile long capacity;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private HttpServer http, device;
    private HttpsServer node, dvrServer;
    private SSLContext nodeTls;
    private DatagramSocket udp;
    private static StubServer shared;

    private StubServer(File dataDir) throws Exception {
        store = new StubStore(dataDir, volumeId);
        capacity = dataDir.getTotalSpace();
    }

    /** Starts every server on free ports of 127.0.0.1, serving dataDir as the home folder. */
    public static StubServer start(File dataDir) throws Exception {
        StubServer s = new StubServer(dataDir);
        s.http = s.plain(s::accounts);
        s.device = s.plain(s::device);
        s.nodeTls = s.ca.serverContext("CN=" + s.volumeId);
        s.node = s.tls(0, s.nodeTls, s::node);
        s.dvrServer = s.tls(0, s.ca.serverContext("CN=" + s.dvrHardwareId), s.dvr::handle);
        s.udp = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0));
        Thread t = new Thread(s::answerHellos, "stub-udp");
        t.setDaemon(true);
        t.start();
        return s;
    }

    // ----- test API

    /** One server for the whole run, started and pointed at on first use (the app reads BuildConfig once). */
    public static synchronized StubServer shared() throws Exception {
        if (shared == null) {
            shared = start(Files.createTempDirectory("stub-home").toFile());
            shared.pointAppAt();
        }
        return shared;
    }

    public int httpPort() { return http.getAddress().getPort(); }

    /** The unprovisioned device's plain HTTP port (provisioning). */
    public int devicePort() { return device.getAddress().getPort(); }

    /** The storage device's TLS port (node API). */
    public int nodePort() { return node.getAddress().getPort(); }

    public int dvrPort() { return dvrServer.getAddress().getPort(); }

    public int discoveryPort() { return udp.getLocalPort(); }

    /** Base URL of the accounts service, the directory and the central API. */
    public String url() {
        return "http://127.0.0.1:" + httpPort();
    }

    /** The settings that point the app here (system property name to value). */
    public Map<String, String> settings() {
        Map<String, String> m = new java.util.LinkedHashMap<>();
        for (String key : new String[]{"api_url", "accounts_url", "directory_url", "sdk_accounts_url", "sdk_directory_url"}) {
            m.put("syncapp." + key, url());
        }
        m.put("syncapp.discovery_address", "127.0.0.1");
        m.put("syncapp.discovery_port", String.valueOf(discoveryPort()));
        return m;
    }

    /** Sets the settings as System properties (read by BuildConfig when it loads, so set them first). */
    public void pointAppAt() {
        settings().forEach(System::setProperty);
    }

    public synchronized User addUser(String email, String password, String fullName, boolean provisioned, boolean dvr) {
        User u = new User(users.size() + 1, email, password, fullName, provisioned, dvr);
        users.add(u);
        return u;
    }

    /** Writes a file at a path under the home folder ("a/b.jpg"), making its folders. */
    public File put(String path, byte[] data) throws IOException {
        File f = store.file(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    public File mkdirs(String path) {
        File f = store.file(path);
        f.mkdirs();
        return f;
    }

    /** The bytes of a file under the home folder, null when there is none. */
    public byte[] read(String path) throws IOException {
        File f = store.file(path);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    /** The sorted names in a folder under the home folder ("" for home), null when there is none. */
    public List<String> list(String path) {
        String[] names = store.file(path).list();
        if (names == null) {
            return null;
        }
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /** Adds a DVR clip from an MP4 file, or (mp4 null) from a small MP4 made here; returns its id. */
    public String addClip(String camera, int cameraId, long unixDateNs, long durationNs, File mp4) throws IOException {
        return dvr.add(camera, cameraId, unixDateNs, durationNs, mp4 == null ? null : Files.readAllBytes(mp4.toPath()));
    }

    public List<String> clipIds() {
        return dvr.ids();
    }

    /** The device's config as it now stands, e.g. {"bandwidth":{"ingress_kbps":...}}. */
    public synchronized String deviceConfig() {
        return deviceConfig.toString();
    }

    /** The provisioning events the app logged to the accounts service (JSON texts). */
    public synchronized List<String> provisionLog() {
        return new ArrayList<>(provisionLog);
    }

    /** Takes the storage device off the network (no TLS port, no UDP reply, central API answers offline) or back. */
    public synchronized void setDeviceOnline(boolean online) throws IOException {
        if (online && !deviceOnline) {
            node = tls(nodePort(), nodeTls, this::node);
        } else if (!online && deviceOnline) {
            node.stop(0);
        }
        deviceOnline = online;
    }

    /** The volume's total size as /v1/status reports it (default: the data folder's disk). */
    public void setCapacity(long bytes) {
        capacity = bytes;
    }

    // ----- plumbing

    /** One request: decoded path segments, query, body, and the ways to answer. */
    static final class Call {
        final HttpExchange ex;
        final String method;
        final List<String> segs = new ArrayList<>();
        final Map<String, String> query;
        final byte[] body;

        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    segs.add(decode(s));
                }
            }
            query = form(ex.getRequestURI().getRawQuery());
            body = ex.getRequestBody().readAllBytes();
        }

        static String decode(String s) {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        }

        static Map<String, String> form(String s) {
            Map<String, String> m = new HashMap<>();
            for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
                int eq = pair.indexOf('=');
                m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            return m;
        }

        String seg(int i) {
            return i < segs.size() ? segs.get(i) : "";
        }

        boolean is(String m, int size) {
            return method.equals(m) && segs.size() == size;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JSONObject json() throws Exception {
            return new JSONObject(text());
        }

        String cookie(String name) {
            for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
                for (String c : header.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) {
                        return kv[1];
                    }
                }
            }
            return null;
        }

        void send(int code, String type, byte[] data) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(data);
            }
        }

        void json(int code, Object json) throws IOException {
            send(code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        void refuse(int code, String type, String message) throws IOException {
            json(code, obj("error_type", type, "user_message", message, "more_info_url", ""));
        }

        /** Media bytes, honouring a single "Range: bytes=a-b" as players send it. */
        void media(String type, byte[] data) throws IOException {
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
            if (!m.matches() || data.length == 0) {
                send(200, type, data);
                return;
            }
            int from = m.group(1).isEmpty() ? Math.max(0, data.length - Integer.parseInt(m.group(2))) : Integer.parseInt(m.group(1));
            int to = m.group(1).isEmpty() || m.group(2).isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(m.group(2)));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(416, type, new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            send(206, type, Arrays.copyOfRange(data, from, to + 1));
        }
    }

    private HttpHandler handler(Route route) {
        return ex -> {
            Call c = new Call(ex);
            try {
                route.handle(c);
            } catch (Refusal e) {
                c.refuse(e.status, e.type, e.getMessage());
            } catch (org.json.JSONException e) {
                c.refuse(400, "bad_request", e.getMessage());
            } catch (Exception e) {
                try {
                    c.refuse(500, "server_error", String.valueOf(e));
                } catch (IOException | RuntimeException ignored) {
                    // the answer had started already
                }
            } finally {
                ex.close();
            }
        };
    }

    private HttpServer plain(Route route) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        s.createContext("/", handler(route));
        s.setExecutor(pool);
        s.start();
        return s;
    }

    /** TLS server whose clients must show a certificate the stub CA signed. */
    private HttpsServer tls(int port, SSLContext ctx, Route route) throws IOException {
        HttpsServer s = HttpsServer.create(new InetSocketAddress(LOOPBACK, port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ctx) {
            @Override
            public void configure(HttpsParameters p) {
                SSLParameters sp = ctx.getDefaultSSLParameters();
                sp.setNeedClientAuth(true);
                p.setSSLParameters(sp);
            }
        });
        s.createContext("/", handler(route));
        s.setExecutor(pool);
        s.start();
        return s;
    }

    private static String mimeType(String name) {
        String t = URLConnection.guessContentTypeFromName(name);
        return t != null ? t : "application/octet-stream";
    }

    synchronized User session(Call c) throws Refusal {
        String token = c.cookie("session");
        User u = sessions.get(token != null ? token : c.query.get("authtoken"));
        if (u == null) {
            throw new Refusal(401, "bad_session", "Please sign in again");
        }
        return u;
    }

    synchronized User userById(int id) {
        return id > 0 && id <= users.size() ? users.get(id - 1) : null;
    }

    private synchronized User deviceOwner() {
        for (User u : users) {
            if (u.provisioned) {
                return u;
            }
        }
        return null;
    }

    private synchronized boolean anyDvr() {
        return users.stream().anyMatch(u -> u.dvr);
    }

    // ----- accounts, directory, central API, share pages (plain HTTP)

    private void accounts(Call c) throws Exception {
        switch (c.seg(0)) {
            case "login":
                login(c);
                return;
            case "users":
                c.json(200, userJson(session(c)));
                return;
            case "provision":
                if (c.is("POST", 2) && c.seg(1).equals("status")) {
                    synchronized (this) {
                        provisionLog.add(c.text());
                    }
                    c.json(200, obj());
                } else if (c.is("POST", 3) && c.seg(2).equals("client")) {
                    provisionToken(c);
                } else {
                    break;
                }
                return;
            case "directory":
                directory(c);
                return;
            case "s":
            case "g":
                shared(c);
                return;
            case "c":
                dvr.shared(c);
                return;
            case "v1":
                if (c.is("POST", 3) && c.seg(1).equals("client") && c.seg(2).equals("direct")) {
                    clientCerts(c);
                } else if (c.seg(1).equals("playback")) {
                    playback(c);
                } else {
                    api(c, c.segs.subList(1, c.segs.size()), true);
                }
                return;
            default:
        }
        throw new Refusal(404, "not_found", "No such endpoint");
    }

    private void login(Call c) throws Exception {
        Map<String, String> f = Call.form(c.text());
        String email = f.get("email"), password = f.get("password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            c.json(400, obj("msg", "Email and password are required"));
            return;
        }
        User user = null;
        synchronized (this) {
            for (User u : users) {
                if (u.email.equalsIgnoreCase(email) && u.password.equals(password)) {
                    user = u;
                }
            }
            if (user == null) {
                c.json(401, obj("error", "Incorrect email or password"));
                return;
            }
            String token = StubStore.randomHex(16);
            sessions.put(token, user);
            c.ex.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
        }
        c.json(200, userJson(user));
    }

    private JSONObject userJson(User u) {
        return obj("id", u.id, "email", u.email, "fullname", u.fullName, "preferredname", "", "customer_type", "consumer",
                "requires_installer", false, "volumes_available", u.provisioned ? 0 : 1,
                "filesystem", obj("filesystem_id", filesystemId, "root_volume_id", u.provisioned ? volumeId : "",
                        "volumes", u.provisioned ? 1 : 0, "initialized", u.provisioned));
    }

    /** A client key and certificate from the stub CA for the storage device, with the volume id. */
    private void clientCerts(Call c) throws Exception {
        User u = session(c);
        KeyPair keys = StubCa.newKeys();
        X509Certificate cert = ca.issue("CN=client-" + u.id, keys, false);
        c.json(200, obj("key", StubCa.pem(keys.getPrivate()), "cert", StubCa.pem(cert), "ca_cert", StubCa.pem(ca.cert),
                "filesystem_id", filesystemId, "fs_volume_ids", u.provisioned ? new JSONArray().put(volumeId) : new JSONArray()));
    }

    private void provisionToken(Call c) throws Exception {
        User u = session(c);
        if (!c.seg(1).equals(deviceHardwareId)) {
            throw new Refusal(404, "unknown_device", "No such device");
        }
        String version = Call.form(c.text()).get("device_provisioning_version");
        if (version == null || !version.matches("\\d+") || Integer.parseInt(version) < DEVICE_VERSION) {
            throw new Refusal(409, "client_out_of_date", "Please update the app to set up this device");
        }
        if (u.provisioned) {
            throw new Refusal(403, "already_provisioned", "This account already has its device set up");
        }
        String token = StubStore.randomHex(16);
        synchronized (this) {
            provisionTokens.put(token, u);
            statusIndex = 0;
        }
        c.send(200, "text/plain", token.getBytes(StandardCharsets.UTF_8));
    }

    /** The SDK's playback calls: the account's DVR hardware ids and a PKCS#12 client certificate. */
    private void playback(Call c) throws Exception {
        User u = session(c);
        if (c.is("GET", 3) && c.seg(2).equals("list")) {
            c.json(200, obj("hw_ids", u.dvr ? new JSONArray().put(dvrHardwareId) : new JSONArray()));
        } else if (c.is("POST", 4) && c.seg(2).equals("client")) {
            String passphrase = Call.form(c.text()).get("pkcs12_passphrase");
            if (!u.dvr || !c.seg(3).equals(dvrHardwareId)) {
                throw new Refusal(404, "unknown_device", "No such DVR on this account");
            } else if (passphrase == null || passphrase.isEmpty()) {
                throw new Refusal(400, "bad_request", "pkcs12_passphrase is required");
            }
            c.json(200, obj("hw_id", dvrHardwareId, "pkcs12_b64", ca.pkcs12("CN=user-" + u.id, passphrase)));
        } else {
            throw new Refusal(404, "not_found", "No such endpoint");
        }
    }

    /** directory/entry/<id> and directory/localentry/<id>, for the volume id or the DVR hardware id. */
    private void directory(Call c) throws Exception {
        String id = c.seg(2);
        int port = id.equals(volumeId) && deviceOwner() != null ? nodePort() : id.equals(dvrHardwareId) && anyDvr() ? dvrPort() : -1;
        if (port < 0 || !c.is("GET", 3)) {
            throw new Refusal(404, "not_found", "No directory entry for " + id);
        } else if (c.seg(1).equals("entry")) {
            c.json(200, obj("id", id, "address", obj("host", "127.0.0.1", "port", port, "protocol", "https")));
        } else if (c.seg(1).equals("localentry")) {
            c.json(200, new JSONArray().put(obj("address", "127.0.0.1", "port", port)));
        } else {
            throw new Refusal(404, "not_found", "No such endpoint");
        }
    }

    /** The file API, central (plain HTTP) or on the storage device (/publicapi); s is the path after /v1. */
    private void api(Call c, List<String> s, boolean central) throws Exception {
        User u = session(c);
        if (!u.provisioned) {
            throw new Refusal(424, "no_provisioned_volumes_error", "No storage device is set up for this account");
        }
        boolean networkReads = "1".equals(c.query.get("network_reads"));
        if (central && !deviceOnline && (!networkReads || !c.method.equals("GET"))) {
            throw new Refusal(503, "volume_discovery_error", "Your storage device is offline");
        }
        if (networkReads && !manifestLoaded) {
            manifestLoaded = true;
            throw new Refusal(503, "manifest_needs_download", "Your file list is loading");
        }
        String op = s.isEmpty() ? "" : s.get(0), m = c.method;
        int n = s.size();
        if (op.equals("inode") && m.equals("GET") && n >= 2 && s.get(1).equals("home")) {
            c.json(200, store.listing(store.chain(s.subList(2, n))));
        } else if (op.equals("inode") && m.equals("GET") && n == 2) {
            c.json(200, store.listing(Collections.singletonList(store.path(s.get(1)))));
        } else if (op.equals("inode") && m.equals("PUT") && n == 3) {
            c.json(200, store.listing(Collections.singletonList(store.create(store.childOf(s.get(1), s.get(2)), c.json()))));
        } else if (op.equals("inode") && m.equals("DELETE") && n == 3) {
            store.delete(store.childOf(s.get(1), s.get(2)), c.query.get("content_id"));
            c.json(200, obj());
        } else if (op.equals("camera") && m.equals("GET") && n == 1) {
            c.json(200, store.listing(store.cameraTree()));
        } else if (op.equals("camera") && m.equals("PUT") && n == 3) {
            JSONObject body = c.json();
            String rel = StubStore.cameraPath(StubStore.name(s.get(1)), StubStore.name(s.get(2)), body);
            c.json(200, store.listing(Collections.singletonList(store.create(rel, body))));
        } else if ((op.equals("file") || op.equals("thumbnail") || op.equals("downscale")) && m.equals("GET") && n == 3) {
            String rel = store.path(s.get(1).replaceAll(":$", ""));
            if (op.equals("file")) {
                if (!store.file(rel).isFile()) {
                    throw new Refusal(400, "not_a_file", "Not a file");
                }
                c.media(mimeType(rel), Files.readAllBytes(store.file(rel).toPath()));
            } else {
                byte[] image = store.image(rel, op.equals("thumbnail"));
                if (image == null) {
                    throw new Refusal(404, "not_found", "No " + op + " for this file");
                }
                c.send(200, "image/jpeg", image);
            }
        } else if (op.equals("move") && m.equals("POST") && n == 3) {
            JSONObject body = c.json();
            String target = body.getString("target");
            int slash = target.indexOf('/');
            String to = slash < 0 ? store.childOf(s.get(1), target) : store.childOf(target.substring(0, slash), target.substring(slash + 1));
            store.move(store.childOf(s.get(1), s.get(2)), body.getString("content_id"), to);
            c.json(200, store.listing(Collections.singletonList(to)));
        } else if (op.equals("batch") && m.equals("POST") && n == 2 && s.get(1).equals("blockhash")) {
            JSONArray hashes = new JSONArray(c.text()), ids = new JSONArray();
            for (int i = 0; i < hashes.length(); i++) {
                ids.put(store.blockFor(hashes.getString(i)));
            }
            c.json(200, ids);
        } else if (op.equals("blockhash") && m.equals("PUT") && n == 2) {
            c.send(200, "text/plain", store.putBlock(s.get(1), c.body).getBytes(StandardCharsets.UTF_8));
        } else if (op.equals("status") && m.equals("GET") && n == 1) {
            JSONObject errors = deviceOnline ? obj() : obj("statvol", "volume offline", "sync", "volume offline");
            c.json(200, obj(volumeId, obj("errors", errors, "statvol", obj("used", store.used(), "total", capacity))));
        } else if (central && op.equals("shares") && m.equals("POST") && n >= 3 && s.get(1).equals("path")) {
            List<String> chain = store.chain(s.subList(2, n));
            c.json(200, obj("share_url", share("s", chain.get(chain.size() - 1))));
        } else if (central && op.equals("gallery") && m.equals("PUT") && n == 1) {
            JSONArray items = c.json().getJSONArray("source_items");
            String[] rels = new String[items.length()];
            for (int i = 0; i < rels.length; i++) {
                rels[i] = store.path(items.getJSONObject(i).getString("content_id"));
            }
            c.json(200, obj("share_url", share("g", rels)));
        } else if (central && op.equals("manifest") && m.equals("DELETE") && n == 1) {
            manifestLoaded = false;
            c.json(200, obj());
        } else {
            throw new Refusal(404, "not_found", "No such endpoint");
        }
    }

    private synchronized String share(String kind, String... rels) {
        List<String> cids = new ArrayList<>();
        for (String rel : rels) {
            cids.add(store.cid(rel));
        }
        String token = StubStore.randomHex(8);
        shares.put(token, cids);
        return url() + "/" + kind + "/" + token;
    }

    /** /s/<token> serves the shared file; /g/<token> lists a gallery and /g/<token>/<n> serves its items. */
    private void shared(Call c) throws Exception {
        List<String> cids;
        synchronized (this) {
            cids = shares.get(c.seg(1));
        }
        if (cids == null || !c.method.equals("GET")) {
            throw new Refusal(404, "not_found", "No such share");
        }
        if (c.seg(0).equals("g") && c.segs.size() == 2) {
            StringBuilder page = new StringBuilder("<html><body><h1>Shared photos</h1>");
            for (int i = 0; i < cids.size(); i++) {
                String rel = store.path(cids.get(i));
                page.append("<p><a href=\"/g/").append(c.seg(1)).append('/').append(i).append("\">")
                        .append(rel.substring(rel.lastIndexOf('/') + 1)).append("</a></p>");
            }
            c.send(200, "text/html; charset=utf-8", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        int i = c.segs.size() == 3 && c.seg(2).matches("\\d+") ? Integer.parseInt(c.seg(2)) : c.segs.size() == 2 ? 0 : -1;
        String rel = i >= 0 && i < cids.size() ? store.path(cids.get(i)) : null;
        if (rel == null || !store.file(rel).isFile()) {
            throw new Refusal(404, "not_found", "No such shared file");
        }
        c.media(mimeType(rel), Files.readAllBytes(store.file(rel).toPath()));
    }

    // ----- the storage device: node API over TLS, provisioning port, UDP hello

    private void node(Call c) throws Exception {
        if (c.is("GET", 1) && c.seg(0).equals("resolve")) {
            c.json(200, new JSONArray().put(obj("addr", "127.0.0.1", "port", nodePort())));
        } else if (c.seg(0).equals("publicapi") && c.seg(1).equals("v1")) {
            api(c, c.segs.subList(2, c.segs.size()), false);
        } else if (c.segs.size() == 2 && c.seg(0).equals("device") && c.seg(1).equals("config")) {
            session(c);
            synchronized (this) {
                if (c.method.equals("POST")) {
                    deviceConfig = obj("bandwidth", c.json().getJSONObject("bandwidth"));
                }
                c.json(200, deviceConfig);
            }
        } else {
            throw new Refusal(404, "not_found", "No such endpoint");
        }
    }

    /** The unprovisioned device's plain HTTP port: POST /provision/<hwId>?token=… and GET /status. */
    private void device(Call c) throws Exception {
        if (c.is("GET", 1) && c.seg(0).equals("status")) {
            int i = statusIndex;
            c.json(200, obj("status_steps", new JSONArray(Arrays.asList(STEPS)), "status_index", i, "associated", i >= 2));
        } else if (c.is("POST", 2) && c.seg(0).equals("provision") && c.seg(1).equals(deviceHardwareId)) {
            User u;
            synchronized (this) {
                u = provisionTokens.remove(String.valueOf(c.query.get("token")));
            }
            if (u == null) {
                throw new Refusal(403, "bad_token", "The setup token is not valid");
            } else if (u.provisioned) {
                throw new Refusal(409, "already_provisioned", "This account already has its device set up");
            }
            c.ex.getResponseHeaders().set("Content-Type", "text/plain");
            c.ex.sendResponseHeaders(200, 0);
            OutputStream o = c.ex.getResponseBody();
            String[] lines = {"token accepted for " + u.email, "associating with account " + u.id,
                    "formatting volume " + volumeId, "volume ready"};
            for (int i = 0; i < lines.length; i++) {
                statusIndex = i + 1;
                o.write((lines[i] + "\n").getBytes(StandardCharsets.UTF_8));
                o.flush();
                Thread.sleep(STEP_MILLIS);
            }
            u.provisioned = true;
            o.write("i do\n".getBytes(StandardCharsets.UTF_8));
            o.close();
        } else {
            throw new Refusal(404, "not_found", "No such endpoint");
        }
    }

    /**
     * Answers LocalNodeDiscovery's "hello" as the set-up device (once an account has one) and as a
     * new device waiting for setup (each account that sets one up gets it).
     */
    private void answerHellos() {
        byte[] buf = new byte[256];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (!deviceOnline || !"hello".equals(new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII))) {
                    continue;
                }
                for (boolean provisioned : deviceOwner() != null ? new boolean[]{true, false} : new boolean[]{false}) {
                    JSONObject v = obj("hw_id", deviceHardwareId, "version", DEVICE_VERSION, "transport", "https",
                            "unprovisioned", !provisioned, "vol_id", provisioned ? volumeId : null,
                            "status", provisioned ? "running" : STEPS[0], "port", provisioned ? nodePort() : devicePort());
                    byte[] reply = obj("volume", v).toString().getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (IOException | RuntimeException e) {
                // closed on stop, or a bad packet
            }
        }
    }

    /** A JSON object from name, value pairs; a null value leaves its name out. */
    static JSONObject obj(Object... pairs) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                if (pairs[i + 1] != null) {
                    o.put((String) pairs[i], pairs[i + 1]);
                }
            }
            return o;
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
