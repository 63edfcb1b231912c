// Part of the stand-in server for the app's backend / Google / PTX / S3 (servers that can't be had).
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static stubserver.Json.*;

/**
 * One process standing in for every server the app talks to: the backend (/v2_0/..., 146
 * endpoints), the location endpoint (/v2_0/location/get), Google's web APIs (/maps/api/...), PTX
 * (/MOTC/v2/...), S3 (/s3/{bucket}/{key}) on one HTTP port, and the socket.io call signalling on a
 * second port. All state is in memory and starts afresh on every start.
 */
public final class StubServer {
    /** One backend endpoint: request JSON in, reply JSON out (a Fail becomes {status, errMsgs}). */
    interface Api {
        JsonObject call(World w, JsonObject q);
    }

    /** A raw HTTP reply (Google photos, S3 objects). */
    static final class Reply {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();

        static Reply json(String s) {
            Reply r = new Reply();
            r.body = s.getBytes(StandardCharsets.UTF_8);
            return r;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Sockets sockets;
    World world;
    final S3 s3 = new S3();
    private final Map<String, Api> api = new HashMap<>();

    private StubServer(int httpPort, int socketPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 64);
        world = new World("http://127.0.0.1:" + http.getAddress().getPort());
        s3.seed(world);
        Accounts.register(api);
        Orders.register(api);
        Chat.register(api);
        Social.register(api);
        Cues.register(api);
        Transport.register(api);
        http.createContext("/v2_0/", safe(this::backend));
        http.createContext("/maps/", safe(ex -> send(ex, Google.handle(world, ex.getRequestURI().getPath(), query(ex)))));
        http.createContext("/MOTC/", safe(ex -> send(ex, Ptx.handle(world, ex.getRequestURI().getPath(), query(ex)))));
        http.createContext("/", safe(ex -> send(ex, s3.handle(ex, body(ex)))));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
        sockets = new Sockets(world, socketPort == 0 ? freePort() : socketPort);
    }

    /** Starts on the given HTTP port (0 = any free port); socket.io goes on the next port (or any free one). */
    public static StubServer start(int port) {
        return start(port, port == 0 ? 0 : port + 1);
    }

    public static StubServer start(int httpPort, int socketPort) {
        try {
            return new StubServer(httpPort, socketPort);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the in-memory state afresh on the same ports, as a new start would. */
    public void reset() {
        World fresh = new World(world.base);
        s3.seed(fresh);
        synchronized (world) {
            sockets.w = fresh;
            world = fresh;
        }
    }

    public void stop() {
        sockets.stop();
        http.stop(0);
        pool.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public int getSocketPort() {
        return sockets.port;
    }

    public String getBaseURL() {
        return world.base;
    }

    /** The system properties that point the app's hosts (com.RenreTia.Constants) at this server. */
    public Map<String, String> properties() {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("ride.api", world.base + "/v2_0/");
        p.put("ride.location", world.base + "/v2_0/location/get");
        p.put("ride.google", world.base + "/");
        p.put("ride.ptx", world.base + "/MOTC/v2/");
        p.put("ride.s3", world.base + "/s3/");
        p.put("ride.socket", "http://127.0.0.1:" + getSocketPort() + "/");
        p.put("ride.web", world.base + "/web/");
        p.put("ride.rtc", world.base + "/rtc/");
        return p;
    }

    // ---- state accessors for tests ----

    /** The last verification code "sent" by register/SignUp, register/forgot or user/phone/signup. */
    public String lastCode() {
        synchronized (world) {
            return world.lastCode;
        }
    }

    /** The code sent to an e-mail address or to a phone given as "country-number" (e.g. "886-912345678"). */
    public String codeFor(String destination) {
        synchronized (world) {
            return world.codes.get(destination);
        }
    }

    public String findUserByEmail(String email) {
        synchronized (world) {
            for (World.User u : world.users.values()) if (u.email.equalsIgnoreCase(email)) return u.id;
            return null;
        }
    }

    public String findUserByName(String name) {
        synchronized (world) {
            for (World.User u : world.users.values()) if (u.name.equals(name)) return u.id;
            return null;
        }
    }

    /** A user as JSON (id, name, email, phone, photo, facebookID, driver flag, friends). */
    public JsonObject user(String id) {
        synchronized (world) {
            World.User u = world.users.get(id);
            if (u == null) return null;
            return o("id", u.id, "name", u.name, "email", u.email, "phoneCountry", u.phoneCountry, "phone", u.phone,
                    "phoneVerified", u.phoneVerified, "photo", u.photo, "wallPhoto", u.wallPhoto, "facebookID", u.facebookID,
                    "statusMessage", u.statusMessage, "language", u.language, "fcmToken", u.fcmToken,
                    "driver", u.driver != null, "friends", World.of(world.friends, id));
        }
    }

    /** Opens a session for a user (as a sign-in would) and returns its accessKey. */
    public String issueAccessKey(String userID) {
        synchronized (world) {
            return world.session(world.user(userID));
        }
    }

    public String issueGuestKey() {
        synchronized (world) {
            String k = World.key();
            world.guestKeys.add(k);
            return k;
        }
    }

    /** Every accessKey becomes expired (next BaseRequest answers status 2). */
    public void expireSessions() {
        synchronized (world) {
            world.sessions.clear();
        }
    }

    /** Every guest key becomes unknown (next guest call answers status 1). */
    public void expireGuestKeys() {
        synchronized (world) {
            world.guestKeys.clear();
        }
    }

    /** Moves the server clock forward (driver runs, ETAs, countdowns follow it). */
    public void advanceClock(long millis) {
        synchronized (world) {
            world.offset += millis;
        }
    }

    /** Seeded people: alice, bob, carol (passengers) and driver1..driver6, by short name. */
    public Map<String, String> seeds() {
        synchronized (world) {
            return new LinkedHashMap<>(Seed.ids);
        }
    }

    public List<JsonObject> orders() {
        synchronized (world) {
            List<JsonObject> r = new ArrayList<>();
            for (World.Order o : world.orders.values()) r.add(Orders.summary(world, o));
            return r;
        }
    }

    public List<JsonObject> messages(String roomID) {
        synchronized (world) {
            List<JsonObject> r = new ArrayList<>();
            World.Room room = world.rooms.get(roomID);
            if (room != null) for (World.Msg m : room.msgs)
                r.add(o("hash", m.hash, "sendID", m.from, "type", m.type, "asset", m.asset, "time", m.time, "withdrawn", m.withdrawn));
            return r;
        }
    }

    public List<JsonObject> notifications(String userID) {
        synchronized (world) {
            List<JsonObject> r = new ArrayList<>();
            for (World.Notify n : world.notifies)
                if (n.to.equals(userID)) r.add(o("notifyID", n.id, "mode", n.mode, "from", n.from, "target", n.target, "title", n.title, "isRead", n.read));
            return r;
        }
    }

    /** Pushes the backend would have sent through FCM, oldest first; each has "to" and "mode". */
    public List<JsonObject> pushes() {
        synchronized (world) {
            return new ArrayList<>(world.pushes);
        }
    }

    /** The user's favourite stations: {type, stationID, routeID, region}. */
    public List<JsonObject> stationFavs(String userID) {
        synchronized (world) {
            return new ArrayList<>(world.stationFavs.getOrDefault(userID, new ArrayList<>()));
        }
    }

    /** The user's route records, oldest first: {type, fav (1 favourite, 0 history), startPoint, endPoint}. */
    public List<JsonObject> routeRecords(String userID) {
        synchronized (world) {
            return new ArrayList<>(world.routeRecords.getOrDefault(userID, new ArrayList<>()));
        }
    }

    /** Socket.io events seen and sent: {dir:"in"|"out", event, roomID, userID}. */
    public List<JsonObject> socketEvents() {
        return sockets.log();
    }

    /** An object stored through the S3 stand-in, by "bucket/key". */
    public byte[] s3Object(String bucketAndKey) {
        return s3.get(bucketAndKey);
    }

    public List<String> s3Keys() {
        return s3.keys();
    }

    // ---- HTTP plumbing ----

    private void backend(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/v2_0/".length());
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        Api a = "location/get".equals(path) ? Accounts::locationGet : api.get(path);
        String body = new String(body(ex), StandardCharsets.UTF_8);
        JsonObject res;
        if (a == null) {
            Reply r = Reply.json(fail(404, "No such endpoint: " + path).toString());
            r.code = 404;
            send(ex, r);
            return;
        }
        synchronized (world) {
            try {
                res = a.call(world, parse(body));
            } catch (Fail f) {
                res = fail(f.status, f.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                res = fail(500, "Server error: " + e);
            }
        }
        send(ex, Reply.json(GSON.toJson(res)));
    }

    /** Logs what a handler throws and answers 500 instead of dropping the connection. */
    private static HttpHandler safe(HttpHandler h) {
        return ex -> {
            try {
                h.handle(ex);
            } catch (Throwable t) {
                t.printStackTrace();
                Reply r = Reply.json(fail(500, "Server error: " + t).toString());
                r.code = 500;
                send(ex, r);
            }
        };
    }

    static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(dec(k), dec(v));
        }
        return q;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void send(HttpExchange ex, Reply r) throws IOException {
        for (Map.Entry<String, String> h : r.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.getResponseHeaders().set("Content-Type", r.type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(r.code, head || r.body.length == 0 ? -1 : r.body.length);
        if (!head && r.body.length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
        ex.close();
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Runs the stand-in until killed: {@code StubServer [httpPort [socketPort]]} (default 8480, 8481). */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
        int sport = args.length > 1 ? Integer.parseInt(args[1]) : port + 1;
        StubServer s = start(port, sport);
        System.out.println("Stand-in server running. Point the app at it with:");
        for (Map.Entry<String, String> e : s.properties().entrySet()) System.out.println("  -D" + e.getKey() + "=" + e.getValue());
        System.out.println("Seeded: " + s.seeds() + "  (alice@example.com / alice123)");
        Thread.currentThread().join();
    }
}
