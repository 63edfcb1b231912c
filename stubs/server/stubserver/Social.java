// Part of the stand-in server for the app's backend / Google / PTX / S3 (servers that can't be had).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubserver.Json.*;

/**
 * Stands in for the backend's social endpoints (social/*, CheckRelation, user/nickname/edit):
 * friend requests and friendships, recommendations from phone numbers and Facebook IDs,
 * blocking, hiding, ignoring and nicknames.
 */
final class Social {
    private Social() {
    }

    static void register(Map<String, StubServer.Api> m) {
        m.put("CheckRelation", (w, q) -> {
            String me = w.auth(q);
            World.User t = w.user(s(q, "targetID"));
            return ok("result", o("userID", t.id, "userName", w.nameFor(me, t.id), "realName", t.name, "userPhoto", t.photo,
                    "isFriend", w.friend(me, t.id), "isInvited", w.asked(me, t.id)));
        });
        m.put("social/list", Social::list);
        m.put("social/list/friend", Social::friends);
        m.put("social/search", Social::search);
        m.put("social/user/befriend", Social::befriend);
        m.put("social/user/block", (w, q) -> {
            String me = w.auth(q);
            World.User t = w.user(s(q, "targetID"));
            if (t.id.equals(me)) throw new Fail(3, "You cannot block yourself");
            World.of(w.blocks, me).add(t.id);
            w.unfriend(me, t.id);
            return ok();
        });
        m.put("social/user/hide", (w, q) -> {
            World.of(w.hides, w.auth(q)).add(w.user(s(q, "targetID")).id);
            return ok();
        });
        m.put("social/user/hide/list", (w, q) -> {
            JsonArray r = new JsonArray();
            String me = w.auth(q);
            for (String id : World.of(w.hides, me)) r.add(o("userName", w.nameFor(me, id), "userID", id, "userPhoto", w.photo(id)));
            return ok("result", r);
        });
        m.put("social/user/ignore", (w, q) -> {
            String me = w.auth(q);
            World.of(w.ignores, me).add(w.user(s(q, "targetID")).id);
            return ok();
        });
        m.put("social/user/unblock", (w, q) -> {
            String me = w.auth(q);
            for (String id : strs(q, "targetID")) World.of(w.blocks, me).remove(id);
            return ok();
        });
        m.put("social/user/unfriend", (w, q) -> {
            String me = w.auth(q);
            String t = s(q, "targetID");
            if (!w.friend(me, t) && !w.asked(me, t) && !w.asked(t, me)) throw new Fail(3, "You are not friends");
            w.unfriend(me, t);
            return ok();
        });
        m.put("social/user/unhide", (w, q) -> {
            World.of(w.hides, w.auth(q)).remove(s(q, "targetID"));
            return ok();
        });
        m.put("user/nickname/edit", (w, q) -> {
            String me = w.auth(q);
            String f = s(q, "friendID");
            if (!w.friend(me, f)) throw new Fail(3, "Nicknames are for friends");
            w.nicknames.computeIfAbsent(me, k -> new java.util.HashMap<>()).put(f, s(q, "nickName").trim());
            return ok();
        });
    }

    private static JsonObject entry(World w, String me, String uid, int mode, String title) {
        return o("userName", w.nameFor(me, uid), "userPhoto", w.photo(uid), "userID", uid, "mode", mode, "title", title, "Flag", false,
                "isFriend", w.friend(me, uid), "isInvited", w.asked(me, uid), "isFollow", false);
    }

    static JsonObject list(World w, JsonObject q) {
        String me = w.auth(q);
        JsonArray invite = new JsonArray(), recommend = new JsonArray(), block = new JsonArray();
        if (i(q, "mode") == 3) {
            for (String id : World.of(w.blocks, me)) block.add(entry(w, me, id, 3, "Blocked"));
        } else {
            for (World.User u : w.users.values())
                if (w.asked(u.id, me) && !w.blocked(me, u.id)) invite.add(entry(w, me, u.id, 1, "wants to be your friend"));
            List<String> phones = strs(q, "phones"), fb = strs(q, "facebookIDs");
            for (World.User u : w.users.values()) {
                if (u.id.equals(me) || w.friend(me, u.id) || w.asked(u.id, me) || w.blocked(me, u.id) || w.blocked(u.id, me)
                        || World.of(w.ignores, me).contains(u.id) || u.driver != null) continue;
                String why = null;
                for (String p : phones) if (Accounts.phoneMatch(u, p)) why = "From your contacts";
                for (String f : fb) if (!f.isEmpty() && (f.equals(u.facebookID) || u.fbUids.contains(f))) why = "Facebook friend";
                if (why != null) recommend.add(entry(w, me, u.id, 2, why));
            }
        }
        return ok("list", o("invite", invite, "recommend", recommend, "block", block));
    }

    static JsonObject friends(World w, JsonObject q) {
        String me = w.auth(q);
        List<JsonObject> all = new ArrayList<>();
        for (String f : World.of(w.friends, me)) {
            if (World.of(w.hides, me).contains(f) || !w.users.containsKey(f)) continue;
            World.Room r = Chat.direct(w, me, f);
            World.User u = w.users.get(f);
            all.add(o("chatRoomID", r.id, "userID", f, "userName", w.nameFor(me, f), "realName", u.name, "userPhoto", u.photo,
                    "userWallPhoto", u.wallPhoto, "isFriend", true, "unRead", Chat.unread(w, r, me), "readMsgHash", Chat.readHash(r, me)));
        }
        if (all.isEmpty()) throw new Fail(4, "No friends yet");
        int from = 0;
        for (int k = 0; k < all.size(); k++) if (s(all.get(k), "chatRoomID").equals(s(q, "lastChatRoomID"))) from = k + 1;
        int limit = i(q, "limit") <= 0 ? 100 : i(q, "limit");
        return ok("result", Json.list(all.subList(Math.min(from, all.size()), Math.min(all.size(), from + limit))));
    }

    static JsonObject search(World w, JsonObject q) {
        String me = w.auth(q);
        String key = s(q, "keyword").trim(), low = key.toLowerCase(Locale.ROOT);
        JsonArray r = new JsonArray();
        if (key.isEmpty()) return ok("results", r);
        List<World.User> exact = new ArrayList<>(), partial = new ArrayList<>();
        for (World.User u : w.users.values()) {
            if (u.id.equals(me) || w.blocked(u.id, me) || u.driver != null && !u.id.equals(key)) continue;
            if (u.id.equals(key) || u.email.equalsIgnoreCase(key) || Accounts.phoneMatch(u, key)) exact.add(u);
            else if (!u.name.isEmpty() && u.name.toLowerCase(Locale.ROOT).contains(low)) partial.add(u);
        }
        exact.addAll(partial);
        for (World.User u : exact) {
            World.Room room = null;
            for (World.Room x : w.rooms.values())
                if (x.type == 1 && !x.group && x.members.contains(me) && x.members.contains(u.id)) room = x;
            int status = w.friend(me, u.id) ? 1 : w.asked(me, u.id) ? 2 : w.asked(u.id, me) ? 3 : 0;
            r.add(o("userName", w.nameFor(me, u.id), "userID", u.id, "userPhoto", u.photo, "readMsgHash", room == null ? "" : Chat.readHash(room, me),
                    "chatRoomID", room == null ? "" : room.id, "friendStatus", status));
        }
        return ok("results", r);
    }

    static JsonObject befriend(World w, JsonObject q) {
        String me = w.auth(q);
        World.User t = w.user(s(q, "targetID"));
        if (t.id.equals(me)) throw new Fail(3, "You cannot befriend yourself");
        if (w.friend(me, t.id)) throw new Fail(3, "You are already friends");
        if (w.asked(me, t.id)) throw new Fail(3, "The friend request has already been sent");
        World.of(w.blocks, me).remove(t.id);
        if (w.asked(t.id, me)) {
            w.befriend(me, t.id);
            w.notify(t.id, 2202, me, me, w.name(me), "accepted your friend request", 0);
        } else {
            World.of(w.requests, me).add(t.id);
            if (!w.blocked(t.id, me)) w.notify(t.id, 2201, me, me, w.name(me), "sent you a friend request", 0);
        }
        return ok();
    }
}
