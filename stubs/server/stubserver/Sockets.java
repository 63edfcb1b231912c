// Part of the stand-in server for the app's backend / Google / PTX / S3 (servers that can't be had).
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static stubserver.Json.*;

/**
 * Stands in for the socket.io call-signalling server (socket.io v2 / Engine.IO v3, as the app's
 * io.socket client 1.0.1 speaks): the caller's create rings the target (an FCM push mode 2120 kept
 * for tests), the callee's sign registers, join starts the call on both sides, and reject, cancel,
 * noReply and finish are relayed to the other party of the room. A call that ends leaves a call
 * record (message type 9) in the chat room of the same id.
 */
final class Sockets {
    final int port;
    World w;
    private final SocketIOServer server;
    private final Map<String, Call> calls = new HashMap<>();
    private final List<JsonObject> log = new ArrayList<>();

    private static final class Call {
        String room, caller, callee;
        boolean video;
        int roomType;
        boolean active;
        long started, answered;
        UUID callerSock, acceptedSock;
        final Set<UUID> calleeSocks = new LinkedHashSet<>();
    }

    Sockets(World w, int port) {
        this.w = w;
        this.port = port;
        Configuration c = new Configuration();
        c.setHostname("127.0.0.1");
        c.setPort(port);
        c.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(c);
        for (String ev : new String[]{"create", "sign", "join", "reject", "cancel", "noReply", "finish"})
            server.addEventListener(ev, Map.class, (client, data, ack) -> on(ev, client, data));
        server.addDisconnectListener(this::gone);
        server.start();
    }

    /** Netty shuts down gracefully in about four seconds; that happens in the background. */
    void stop() {
        Thread t = new Thread(server::stop, "stub-socketio-stop");
        t.setDaemon(true);
        t.start();
    }

    List<JsonObject> log() {
        synchronized (w) {
            return new ArrayList<>(log);
        }
    }

    private void send(UUID sock, String event, Call c) {
        if (sock == null) return;
        SocketIOClient cl = server.getClient(sock);
        log.add(o("dir", "out", "event", event, "roomID", c.room, "to", sock.toString()));
        if (cl != null) cl.sendEvent(event, java.util.Map.of("roomID", c.room));
    }

    private static String str(Map<?, ?> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v == null ? "" : String.valueOf(v);
    }

    private void on(String ev, SocketIOClient client, Map<?, ?> data) {
        synchronized (w) {
            String room = str(data, "roomID"), uid = str(data, "userID");
            log.add(o("dir", "in", "event", ev, "roomID", room, "userID", uid));
            UUID me = client.getSessionId();
            Call c = calls.get(room);
            switch (ev) {
                case "create": {
                    if (!uid.equals(w.sessions.get(str(data, "accessKey")))) {
                        client.sendEvent("error", "access key expired");
                        return;
                    }
                    String target = str(data, "targetID");
                    if (c != null && c.caller.equals(target)) {
                        log.add(o("dir", "out", "event", "created", "roomID", room));
                        client.sendEvent("created");
                        return;
                    }
                    for (Call o : calls.values())
                        if (!o.room.equals(room) && (target.equals(o.caller) || target.equals(o.callee))) {
                            log.add(o("dir", "out", "event", "busy", "roomID", room));
                            client.sendEvent("busy");
                            return;
                        }
                    c = new Call();
                    c.room = room;
                    c.caller = uid;
                    c.callee = target;
                    c.video = "true".equals(str(data, "isVideo"));
                    c.roomType = str(data, "roomType").isEmpty() ? 1 : (int) Double.parseDouble(str(data, "roomType"));
                    c.started = w.now();
                    c.callerSock = me;
                    calls.put(room, c);
                    w.push(target, o("mode", 2120, "RTCstatus", 1, "roomID", room, "roomType", c.roomType, "isVideo", c.video,
                            "triggerID", uid, "name", w.name(uid), "photo", w.photo(uid), "title", w.name(uid),
                            "body", c.video ? "Video call" : "Voice call"));
                    return;
                }
                case "sign":
                    if (c == null || !c.callee.equals(uid) || c.active) {
                        log.add(o("dir", "out", "event", "cancel", "roomID", room));
                        client.sendEvent("cancel");
                        return;
                    }
                    c.calleeSocks.add(me);
                    return;
                case "join":
                    if (c == null || !c.callee.equals(uid)) {
                        client.sendEvent("cancel");
                        return;
                    }
                    c.active = true;
                    c.answered = w.now();
                    c.acceptedSock = me;
                    c.calleeSocks.add(me);
                    send(c.callerSock, "start", c);
                    send(me, "start", c);
                    for (UUID s : c.calleeSocks) if (!s.equals(me)) send(s, "joined", c);
                    return;
                case "reject":
                    if (c == null) return;
                    send(c.callerSock, "reject", c);
                    for (UUID s : c.calleeSocks) if (!s.equals(me)) send(s, "rejected", c);
                    end(c, 3, 0);
                    return;
                case "noReply":
                    if (c == null || c.active) return;
                    send(c.callerSock, "noReply", c);
                    end(c, 2, 0);
                    return;
                case "cancel":
                    if (c == null) return;
                    for (UUID s : c.calleeSocks) send(s, "cancel", c);
                    end(c, 2, 0);
                    return;
                case "finish":
                    if (c == null) return;
                    send(me.equals(c.callerSock) ? c.acceptedSock : c.callerSock, "finish", c);
                    end(c, 1, c.active ? (w.now() - c.answered) / 1000 : 0);
                    return;
                default:
            }
        }
    }

    private void gone(SocketIOClient client) {
        synchronized (w) {
            UUID me = client.getSessionId();
            for (Call c : new ArrayList<>(calls.values())) {
                if (c.active && (me.equals(c.callerSock) || me.equals(c.acceptedSock))) {
                    send(me.equals(c.callerSock) ? c.acceptedSock : c.callerSock, "forceFinish", c);
                    end(c, 1, (w.now() - c.answered) / 1000);
                } else if (!c.active && me.equals(c.callerSock)) {
                    for (UUID s : c.calleeSocks) send(s, "cancel", c);
                    end(c, 2, 0);
                } else {
                    c.calleeSocks.remove(me);
                }
            }
        }
    }

    /** Ends a call: state 1 talked (seconds), 2 not answered / cancelled, 3 declined. */
    private void end(Call c, int state, long seconds) {
        calls.remove(c.room);
        w.push(c.callee, o("mode", 2120, "RTCstatus", state == 1 ? 0 : state, "roomID", c.room, "roomType", c.roomType, "triggerID", c.caller));
        World.Room room = w.rooms.get(c.room);
        if (room != null) {
            String txt = state == 2 ? "未接來電" : state == 3 ? "已拒絕通話" : "";
            Chat.post(w, room, c.caller, 9, o("state", state, "time", seconds, "txt", txt, "isVideo", c.video), null, w.now());
        }
    }
}
