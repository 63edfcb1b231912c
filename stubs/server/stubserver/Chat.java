// Part of the stand-in server for the app's backend / Google / PTX / S3 (servers that can't be had).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static stubserver.Json.*;

/**
 * Stands in for the backend's chat endpoints (chatroom/*, ChatWithPeople, GetChatList,
 * GetChatRoomUnReadTotal): 1:1 and group rooms, order rooms (id = orderID), the rider's guard
 * rooms and trip rooms (id = tripID), with messages, read marks, per-user deletes, hiding,
 * notification switches, search and forwarding. New messages are pushed (FCM mode 2101/2105) to
 * the other members; the pushes are kept for tests.
 */
final class Chat {
    private Chat() {
    }

    static void register(Map<String, StubServer.Api> m) {
        m.put("chatroom/create", Chat::create);
        m.put("chatroom/delete", Chat::delete);
        m.put("chatroom/detail", Chat::detail);
        m.put("chatroom/hidden", (w, q) -> {
            String me = w.auth(q);
            World.Room r = w.rooms.get(s(q, "roomID"));
            if (r == null) throw new Fail(6000, "This chat room was not found");
            r.hidden.add(me);
            return ok();
        });
        m.put("chatroom/invite/reply", Chat::inviteReply);
        m.put("chatroom/member/remove", Chat::memberRemove);
        m.put("chatroom/message", Chat::messages);
        m.put("chatroom/message/send", Chat::send);
        m.put("chatroom/message/transit", Chat::transit);
        m.put("chatroom/message/withdraw", Chat::withdraw);
        m.put("chatroom/msg/search", Chat::search);
        m.put("chatroom/notification/set", (w, q) -> {
            String me = w.auth(q);
            World.Room r = member(w, s(q, "chatRoomID"), 1, me);
            if (b(q, "setNotification")) r.muted.remove(me);
            else r.muted.add(me);
            if (b(q, "setTagNotification")) r.tagMuted.remove(me);
            else r.tagMuted.add(me);
            return ok();
        });
        m.put("chatroom/photo/update", (w, q) -> {
            String me = w.auth(q);
            World.Room r = member(w, s(q, "chatRoomID"), 1, me);
            if (!r.group) throw new Fail(3, "Only group rooms have a photo");
            r.photo = s(q, "photo");
            return ok();
        });
        m.put("chatroom/title/update", (w, q) -> {
            String me = w.auth(q);
            World.Room r = member(w, s(q, "chatRoomID"), 1, me);
            if (!r.group) throw new Fail(3, "Only group rooms have a title");
            if (s(q, "title").trim().isEmpty()) throw new Fail(3, "Please enter a name for the group");
            r.title = s(q, "title").trim();
            return ok();
        });
        m.put("chatroom/target", (w, q) -> {
            String me = w.auth(q);
            World.User t = w.user(s(q, "targetID"));
            if (t.id.equals(me)) throw new Fail(3, "You cannot talk to yourself");
            World.Room r = direct(w, me, t.id);
            return ok("results", o("roomID", r.id, "roomType", 1, "target", o("userID", t.id, "name", w.nameFor(me, t.id), "photo", t.photo)));
        });
        m.put("ChatWithPeople", (w, q) -> {
            String me = w.auth(q);
            World.User t = w.user(s(q, "targetID"));
            if (t.id.equals(me)) throw new Fail(3, "You cannot talk to yourself");
            World.Room r = direct(w, me, t.id);
            return ok("chatRoomID", r.id, "readMsgHash", readHash(r, me));
        });
        m.put("GetChatList", Chat::list);
        m.put("GetChatRoomUnReadTotal", Chat::unreadTotal);
    }

    // ---- model ----

    static World.Room room(World w, String id, int type) {
        World.Room r = w.rooms.get(id);
        if (r == null) {
            r = new World.Room();
            r.id = id;
            r.type = type;
            r.created = w.now();
            w.rooms.put(id, r);
        }
        return r;
    }

    /** The 1:1 room of two users (made on first use). */
    static World.Room direct(World w, String a, String b) {
        for (World.Room r : w.rooms.values())
            if (r.type == 1 && !r.group && r.members.size() == 2 && r.members.contains(a) && r.members.contains(b)) return r;
        World.Room r = room(w, w.id("r"), 1);
        r.members.add(a);
        r.members.add(b);
        return r;
    }

    static World.Room group(World w, String owner, String title, String photo) {
        World.Room r = room(w, w.id("r"), 1);
        r.group = true;
        r.owner = owner;
        r.title = title;
        r.photo = photo;
        r.members.add(owner);
        return r;
    }

    /** Finds the room, making order and trip rooms on first use; 6000 when there is none. */
    static World.Room resolve(World w, String id, int type) {
        World.Room r = w.rooms.get(id);
        if (r != null) return r;
        World.Plan t = w.trips.get(id);
        if (t != null) {
            r = room(w, id, 8);
            r.tripID = id;
            return r;
        }
        World.Order o = w.orders.get(id);
        if (o != null && !o.closed) {
            r = room(w, id, 3);
            r.orderID = id;
            return r;
        }
        throw new Fail(6000, "This chat room no longer exists");
    }

    static List<String> members(World w, World.Room r) {
        if (r.tripID != null) {
            World.Plan t = w.trips.get(r.tripID);
            List<String> l = new ArrayList<>();
            if (t == null) return l;
            l.add(t.host);
            for (Map.Entry<String, Integer> e : t.members.entrySet()) if (e.getValue() <= 3) l.add(e.getKey());
            return l;
        }
        if (r.orderID != null && r.type == 3) {
            World.Order o = w.orders.get(r.orderID);
            List<String> l = new ArrayList<>();
            if (o == null) return l;
            for (World.Pas p : o.pas) if (p.allow) l.add(p.uid);
            if (!o.driver.isEmpty()) l.add(o.driver);
            return l;
        }
        return r.members;
    }

    static World.Room member(World w, String id, int type, String me) {
        World.Room r = resolve(w, id, type);
        if (!members(w, r).contains(me)) throw new Fail(6000, "You are no longer a member of this chat room");
        return r;
    }

    static World.Msg post(World w, World.Room r, String from, int type, JsonObject asset, List<String> tags, long time) {
        World.Msg m = new World.Msg();
        m.from = from;
        m.type = type;
        m.asset = asset;
        m.time = time;
        m.hash = String.valueOf(time) + r.msgs.size();
        if (tags != null) m.tags.addAll(tags);
        r.msgs.add(m);
        r.read.put(from, r.msgs.size());
        r.hidden.clear();
        return m;
    }

    static List<World.Msg> visible(World.Room r, String me) {
        List<World.Msg> l = new ArrayList<>();
        for (World.Msg m : r.msgs) if (!m.withdrawn && !r.deleted.getOrDefault(me, Collections.emptySet()).contains(m.hash)) l.add(m);
        return l;
    }

    static int unread(World w, World.Room r, String me) {
        int seen = r.read.getOrDefault(me, 0), n = 0;
        for (int k = seen; k < r.msgs.size(); k++) {
            World.Msg m = r.msgs.get(k);
            if (!m.from.equals(me) && !m.withdrawn && !r.deleted.getOrDefault(me, Collections.emptySet()).contains(m.hash)) n++;
        }
        return n;
    }

    static String readHash(World.Room r, String me) {
        int seen = r.read.getOrDefault(me, 0);
        return seen == 0 ? "" : r.msgs.get(seen - 1).hash;
    }

    static String title(World w, World.Room r, String me) {
        if (r.tripID != null) {
            World.Plan t = w.trips.get(r.tripID);
            return t == null ? "" : t.title;
        }
        if (r.type == 1 && !r.group) for (String u : r.members) if (!u.equals(me)) return w.nameFor(me, u);
        return r.title;
    }

    static String photo(World w, World.Room r, String me) {
        if (r.type == 1 && !r.group) for (String u : r.members) if (!u.equals(me)) return w.photo(u);
        if (r.tripID != null) return w.trips.containsKey(r.tripID) ? w.photo(w.trips.get(r.tripID).host) : "";
        if (r.orderID != null) return w.orders.containsKey(r.orderID) ? w.photo(w.orders.get(r.orderID).host) : "";
        return r.photo;
    }

    /** The asset of a message from the strings the app sends. */
    static JsonObject asset(int type, List<String> a) {
        String first = a.isEmpty() ? "" : a.get(0);
        switch (type) {
            case 2:
            case 8:
                return o("url", first);
            case 3:
                return o("address", first, "txt", first, "lat", a.size() > 1 ? Double.parseDouble(a.get(1)) : 0, "lng", a.size() > 2 ? Double.parseDouble(a.get(2)) : 0);
            default:
                return o("txt", first);
        }
    }

    /** The list's and pushes' text of a message (stickers and calls in the words the app matches). */
    static String preview(World w, World.Msg m) {
        switch (m.type) {
            case 1:
                return s(m.asset, "txt");
            case 2:
                return "[照片]";
            case 3:
                return "[位置] " + s(m.asset, "address");
            case 8:
                return w.name(m.from) + "傳送了一張貼圖";
            case 9:
                return i(m.asset, "state") == 1 ? "通話結束" + l(m.asset, "time") + "秒" : s(m.asset, "txt");
            case 12:
                return "[位置請求]";
            default:
                return s(m.asset, "txt");
        }
    }

    static JsonObject msgJson(World w, World.Room r, World.Msg m) {
        JsonArray readBy = new JsonArray();
        int idx = r.msgs.indexOf(m);
        for (Map.Entry<String, Integer> e : r.read.entrySet()) if (!e.getKey().equals(m.from) && e.getValue() > idx) readBy.add(e.getKey());
        World.User u = w.users.get(m.from);
        return o("sendID", m.from, "time", m.time, "hash", m.hash, "content", o("type", m.type, "asset", m.asset), "tagIDs", m.tags,
                "isDriver", u != null && u.driver != null, "readRecord", readBy, "name", w.name(m.from), "photo", w.photo(m.from));
    }

    private static void tell(World w, World.Room r, World.Msg m, String me) {
        for (String u : members(w, r)) {
            if (u.equals(me)) continue;
            JsonObject p = w.push(u, o("mode", r.type == 2 ? 2105 : 2101, "roomID", r.id, "roomType", r.type, "orderID", r.orderID,
                    "triggerID", me, "name", w.name(me), "photo", w.photo(me), "title", title(w, r, u), "body", preview(w, m),
                    "messageType", m.type, "readMsgHash", m.hash));
            p.addProperty("block", r.muted.contains(u));
            p.addProperty("tagBlock", r.tagMuted.contains(u) || !m.tags.contains(u));
        }
    }

    // ---- endpoints ----

    static JsonObject create(World w, JsonObject q) {
        String me = w.auth(q);
        World.Room r;
        if (i(q, "mode") == 1) {
            r = member(w, s(q, "chatRoomID"), 1, me);
            if (!r.group) throw new Fail(3, "Only group rooms take invitations");
        } else {
            String title = s(q, "title").trim();
            if (title.isEmpty()) throw new Fail(3, "Please enter a name for the group");
            r = group(w, me, title, s(q, "photo"));
        }
        JsonArray members = new JsonArray();
        for (String u : strs(q, "chatList")) {
            w.user(u);
            if (r.members.contains(u) || r.invited.contains(u)) continue;
            r.invited.add(u);
            JsonObject p = w.notify(u, 2103, me, r.id, r.title, w.name(me) + " invited you to the group", 0);
            if (p != null) p.addProperty("roomID", r.id);
        }
        for (String u : r.members) members.add(o("userID", u, "userName", w.name(u), "userPhoto", w.photo(u), "isInvited", false, "isFriend", w.friend(me, u)));
        for (String u : r.invited) members.add(o("userID", u, "userName", w.name(u), "userPhoto", w.photo(u), "isInvited", true, "isFriend", w.friend(me, u)));
        return ok("result", o("chatRoomID", r.id, "members", members));
    }

    static JsonObject delete(World w, JsonObject q) {
        String me = w.auth(q);
        World.Room r = resolve(w, s(q, "roomID"), i(q, "type"));
        String hash = s(q, "hash");
        java.util.Set<String> gone = r.deleted.computeIfAbsent(me, k -> new java.util.HashSet<>());
        if (hash.isEmpty()) {
            for (World.Msg m : r.msgs) gone.add(m.hash);
            r.hidden.add(me);
            if (r.group) {
                r.members.remove(me);
                r.invited.remove(me);
                if (me.equals(r.owner) && !r.members.isEmpty()) r.owner = r.members.get(0);
            }
        } else {
            gone.add(hash);
        }
        return ok();
    }

    static JsonObject detail(World w, JsonObject q) {
        String me = w.auth(q);
        World.Room r = resolve(w, s(q, "roomID"), i(q, "type"));
        List<String> mem = members(w, r);
        if (!mem.contains(me) && !r.invited.contains(me)) throw new Fail(6000, "You are no longer a member of this chat room");
        JsonArray members = new JsonArray(), invited = new JsonArray();
        String host = r.orderID != null && w.orders.containsKey(r.orderID) ? w.orders.get(r.orderID).host
                : r.tripID != null && w.trips.containsKey(r.tripID) ? w.trips.get(r.tripID).host : r.passenger;
        for (String u : mem)
            members.add(o("userID", u, "position", u.equals(r.owner) ? 0 : u.equals(host) ? 2 : 1, "name", w.nameFor(me, u), "photo", w.photo(u),
                    "friendStatus", u.equals(me) ? 1 : w.blocked(me, u) ? 6 : w.friend(me, u) ? 3 : 2, "timestamp", r.created));
        for (String u : r.invited) invited.add(o("userID", u, "name", w.nameFor(me, u), "photo", w.photo(u)));
        return ok("results", o("roomID", r.id, "roomPhoto", photo(w, r, me), "title", title(w, r, me), "roomType", r.type,
                "isNotify", !r.muted.contains(me), "isTagNotify", !r.tagMuted.contains(me), "members", members, "inviteMember", invited));
    }

    static JsonObject inviteReply(World w, JsonObject q) {
        String me = w.auth(q);
        World.Room r = resolve(w, s(q, "roomID"), 1);
        if (!r.invited.remove(me)) throw new Fail(3, "There is no invitation to this group");
        if (b(q, "reply")) {
            r.members.add(me);
            r.hidden.remove(me);
        }
        return ok();
    }

    static JsonObject memberRemove(World w, JsonObject q) {
        String me = w.auth(q);
        World.Room r = member(w, s(q, "chatRoomID"), 1, me);
        if (!r.group) throw new Fail(3, "Only group rooms have members to remove");
        for (String t : strs(q, "targetID")) {
            if (i(q, "mode") == 0) {
                r.invited.remove(t);
                continue;
            }
            if (!t.equals(me) && !me.equals(r.owner)) throw new Fail(3, "Only the owner can remove members");
            r.members.remove(t);
            if (t.equals(r.owner) && !r.members.isEmpty()) r.owner = r.members.get(0);
        }
        return ok();
    }

    static JsonObject messages(World w, JsonObject q) {
        String me = w.auth(q);
        World.Room r = member(w, s(q, "roomID"), i(q, "type"), me);
        List<World.Msg> all = visible(r, me);
        int mode = i(q, "mode"), limit = i(q, "limit");
        String hash = s(q, "hash");
        int anchor = -1;
        for (int k = 0; k < all.size(); k++) if (all.get(k).hash.equals(hash)) anchor = k;
        int from, to;
        if (mode == 1) {
            from = Math.max(anchor, 0);
            to = limit < 0 ? all.size() : Math.min(all.size(), from + (limit == 0 ? 100 : limit));
        } else if (mode == 2) {
            to = anchor < 0 ? all.size() : anchor;
            from = Math.max(0, to - (limit <= 0 ? 100 : limit));
        } else {
            to = all.size();
            from = Math.max(0, to - (limit <= 0 ? 100 : limit));
        }
        JsonArray msgs = new JsonArray();
        for (int k = from; k < to; k++) msgs.add(msgJson(w, r, all.get(k)));
        if (b(q, "read")) r.read.put(me, r.msgs.size());
        long requireLocation = 0;
        for (World.Msg m : r.msgs) if (m.type == 12 && !m.withdrawn) requireLocation = m.time;
        return ok("mode", mode, "results", o("roomID", r.id, "title", title(w, r, me), "requireLocation", requireLocation, "message", msgs));
    }

    static JsonObject send(World w, JsonObject q) {
        String me = w.auth(q);
        World.Room r = member(w, s(q, "roomID"), i(q, "roomType"), me);
        if (r.type == 1 && !r.group)
            for (String u : r.members) if (!u.equals(me) && w.blocked(u, me)) throw new Fail(3, "This user is not taking messages from you");
        int type = i(q, "type");
        List<String> a = strs(q, "asset");
        if (type == 1 && (a.isEmpty() || a.get(0).trim().isEmpty())) throw new Fail(3, "The message is empty");
        World.Msg m = post(w, r, me, type, asset(type, a), strs(q, "tagIds"), w.now());
        if (!s(q, "hash").isEmpty()) m.hash = s(q, "hash");
        tell(w, r, m, me);
        return ok("results", o("roomID", r.id, "sendID", me, "name", w.name(me), "time", m.time, "content", o("type", m.type, "asset", m.asset),
                "hash", m.hash, "title", title(w, r, me)));
    }

    static JsonObject transit(World w, JsonObject q) {
        String me = w.auth(q);
        for (String id : strs(q, "roomIDs")) {
            World.Room r = member(w, id, 1, me);
            for (JsonElement e : arr(q, "messages")) {
                JsonObject x = e.getAsJsonObject();
                World.Msg m = post(w, r, me, i(x, "type"), asset(i(x, "type"), strs(x, "asset")), null, w.now());
                tell(w, r, m, me);
            }
        }
        return ok();
    }

    static JsonObject withdraw(World w, JsonObject q) {
        String me = w.auth(q);
        World.Room r = member(w, s(q, "roomID"), i(q, "type"), me);
        for (World.Msg m : r.msgs)
            if (m.hash.equals(s(q, "hash"))) {
                if (!m.from.equals(me)) throw new Fail(3, "You can only withdraw your own messages");
                m.withdrawn = true;
                return ok();
            }
        throw new Fail(3, "There is no such message");
    }

    static JsonObject search(World w, JsonObject q) {
        String me = w.auth(q);
        World.Room r = member(w, s(q, "roomID"), i(q, "type"), me);
        String key = s(q, "keyword");
        JsonArray found = new JsonArray();
        if (!key.isEmpty())
            for (World.Msg m : visible(r, me)) {
                if (m.type != 1) continue;
                String txt = s(m.asset, "txt");
                JsonArray ranges = new JsonArray();
                for (int at = txt.indexOf(key); at >= 0; at = txt.indexOf(key, at + key.length()))
                    ranges.add(o("start", at, "end", at + key.length(), "mentionUserID", ""));
                if (ranges.size() > 0)
                    found.add(o("sendName", w.name(m.from), "sendPhoto", w.photo(m.from), "sendTime", m.time, "hash", m.hash, "text", txt, "keyRange", ranges));
            }
        return ok("result", o("keyword", key, "messages", found));
    }

    private static JsonObject row(World w, World.Room r, String me, int mode) {
        List<World.Msg> vis = visible(r, me);
        World.Msg last = vis.isEmpty() ? null : vis.get(vis.size() - 1);
        JsonArray members = new JsonArray();
        for (String u : members(w, r)) members.add(o("userID", u, "userName", w.nameFor(me, u), "userPhoto", w.photo(u)));
        String other = "";
        if (r.type == 1 && !r.group) for (String u : r.members) if (!u.equals(me)) other = u;
        boolean tagged = false;
        for (int k = r.read.getOrDefault(me, 0); k < r.msgs.size(); k++) tagged |= r.msgs.get(k).tags.contains(me);
        World.Order o = r.orderID == null ? null : w.orders.get(r.orderID);
        return o("chatRoomID", r.id, "members", members, "invitedMembers", r.invited, "coverPhotos", photo(w, r, me), "title", title(w, r, me),
                "userID", other, "userName", other.isEmpty() ? "" : w.nameFor(me, other), "userPhoto", other.isEmpty() ? "" : w.photo(other),
                "message", last == null ? o("name", "", "content", "", "file", o("fileType", 0, "url", ""), "sendTime", r.created)
                        : o("name", w.name(last.from), "content", preview(w, last), "file", o("fileType", last.type == 2 ? 1 : 0, "url", s(last.asset, "url")), "sendTime", last.time),
                "unReadNum", unread(w, r, me), "isFirst", vis.isEmpty(), "isTag", tagged, "isNotify", !r.muted.contains(me), "mode", mode,
                "goTime", o == null ? 0 : o.goTime);
    }

    static JsonObject list(World w, JsonObject q) {
        String me = w.auth(q);
        for (World.Plan t : w.trips.values()) if (t.host.equals(me) || t.members.containsKey(me)) resolve(w, t.id, 8);
        for (World.Order o : w.orders.values()) if (!o.closed && o.rider(me)) resolve(w, o.id, 3);
        List<JsonObject> trip = new ArrayList<>(), taxi = new ArrayList<>(), friend = new ArrayList<>(), group = new ArrayList<>();
        for (World.Room r : w.rooms.values()) {
            if (r.hidden.contains(me)) continue;
            boolean in = members(w, r).contains(me);
            if (r.tripID != null && in) trip.add(row(w, r, me, 6));
            else if (r.type == 3 && in && w.orders.containsKey(r.orderID) && !w.orders.get(r.orderID).closed) taxi.add(row(w, r, me, 4));
            else if (r.type == 1 && r.group && (in || r.invited.contains(me))) group.add(row(w, r, me, 5));
            else if (r.type == 1 && !r.group && in && !r.msgs.isEmpty()) friend.add(row(w, r, me, 3));
        }
        for (List<JsonObject> l : List.of(trip, taxi, friend, group)) l.sort((x, y) -> Long.compare(l(obj(y, "message"), "sendTime"), l(obj(x, "message"), "sendTime")));
        return ok("results", o("trip", Json.list(trip), "taxi", Json.list(taxi), "activity", a(), "friend", Json.list(friend), "group", Json.list(group)));
    }

    static JsonObject unreadTotal(World w, JsonObject q) {
        String me = w.auth(q);
        int trip = 0, taxi = 0, guard = 0, user = 0, group = 0;
        for (World.Room r : w.rooms.values()) {
            if (!members(w, r).contains(me)) continue;
            int n = unread(w, r, me);
            if (r.tripID != null) trip += n;
            else if (r.type == 3) taxi += n;
            else if (r.type == 2) guard += n;
            else if (r.group) group += n;
            else user += n;
        }
        return ok("result", o("total", trip + taxi + guard + user + group, "trip", trip, "taxi", taxi, "carpoolRoom", guard, "atyRoom", 0,
                "user", user, "group", group));
    }
}
