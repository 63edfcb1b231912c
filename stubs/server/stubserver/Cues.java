// Part of the stand-in server for the app's backend / Google / PTX / S3 (servers that can't be had).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.Json.*;

/**
 * Stands in for the backend's cue (post) endpoints (cue/*, CueLeaveMessage, DeleteCue,
 * GetCueMessage, LikeCue), the place suggestions (lineBot/*, answered from the Google stand-in's
 * gazetteer), pockets (lists of places) and trips (schedules of places) with their members.
 */
final class Cues {
    private static final Pattern TAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");

    private Cues() {
    }

    static void register(Map<String, StubServer.Api> m) {
        m.put("cue/post", (w, q) -> {
            World.Cue c = new World.Cue();
            c.id = w.id("c");
            c.host = w.auth(q);
            c.created = w.now();
            fill(w, c, q);
            w.cues.put(c.id, c);
            return ok("cueID", c.id);
        });
        m.put("cue/edit", (w, q) -> {
            String me = w.auth(q);
            World.Cue c = cue(w, s(q, "cueID"));
            if (!c.host.equals(me)) throw new Fail(3, "You can only edit your own posts");
            fill(w, c, q);
            return ok();
        });
        m.put("cue/hide", (w, q) -> {
            String me = w.auth(q);
            // The feed's "hide" sends the cue's ID; a user ID hides all of that user's cues.
            String t = w.cues.containsKey(s(q, "targetID")) ? s(q, "targetID") : w.user(s(q, "targetID")).id;
            if (i(q, "mode") == 0) World.of(w.cueHides, me).remove(t);
            else World.of(w.cueHides, me).add(t);
            return ok();
        });
        m.put("cue/list", Cues::list);
        m.put("cue/message/del", (w, q) -> {
            String me = w.auth(q);
            World.Cue c = cue(w, s(q, "cueID"));
            boolean gone = c.msgs.removeIf(x -> x.uid.equals(s(q, "msgUID")) && (x.from.equals(me) || c.host.equals(me)));
            if (!gone) throw new Fail(3, "There is no such comment of yours");
            return ok();
        });
        m.put("cue/save", (w, q) -> {
            String me = w.auth(q);
            cue(w, s(q, "cueID"));
            Map<String, JsonObject> mine = w.saves.computeIfAbsent(me, k -> new java.util.LinkedHashMap<>());
            if (i(q, "mode") == 1) mine.put(s(q, "cueID"), o("saveTime", l(q, "saveTime") == 0 ? w.now() : l(q, "saveTime"), "remarks", ""));
            else mine.remove(s(q, "cueID"));
            return ok("mode", i(q, "mode"));
        });
        m.put("cue/save/list", Cues::saveList);
        m.put("cue/save/remarks", (w, q) -> {
            JsonObject x = w.saves.getOrDefault(w.auth(q), new HashMap<>()).get(s(q, "cueID"));
            if (x == null) throw new Fail(3, "This post is not in your collection");
            x.addProperty("remarks", s(q, "remarks"));
            return ok();
        });
        m.put("CueLeaveMessage", (w, q) -> {
            String me = w.auth(q);
            World.Cue c = cue(w, s(q, "cueID"));
            if (s(q, "message").trim().isEmpty()) throw new Fail(3, "The comment is empty");
            World.CueMsg x = new World.CueMsg();
            x.uid = w.id("m");
            x.from = me;
            x.content = s(q, "message");
            x.time = w.now();
            c.msgs.add(x);
            JsonObject p = w.notify(c.host, 2204, me, c.id, w.name(me), "commented: " + x.content, 0);
            if (p != null) p.addProperty("cueID", c.id);
            return ok("cueID", c.id);
        });
        m.put("DeleteCue", (w, q) -> {
            String me = w.auth(q);
            World.Cue c = cue(w, s(q, "cueID"));
            if (!c.host.equals(me)) throw new Fail(3, "You can only delete your own posts");
            w.cues.remove(c.id);
            return ok("cueID", c.id);
        });
        m.put("GetCueMessage", Cues::messages);
        m.put("LikeCue", (w, q) -> {
            String me = w.auth(q);
            World.Cue c = cue(w, s(q, "cueID"));
            int f = i(q, "forceMode");
            boolean like = f == 1 || f == 0 && !c.likes.contains(me);
            if (like && !c.likes.contains(me)) {
                c.likes.add(me);
                JsonObject p = w.notify(c.host, 2203, me, c.id, w.name(me), "likes your post", 0);
                if (p != null) p.addProperty("cueID", c.id);
            } else if (!like) c.likes.remove(me);
            return ok("cueID", c.id, "likes", likes(w, c));
        });
        m.put("lineBot/hotel/get", (w, q) -> bot(w, q, "lodging", true));
        m.put("lineBot/restaurant/get", (w, q) -> bot(w, q, "restaurant", false));
        m.put("lineBot/travel/get", (w, q) -> bot(w, q, "tourist_attraction", false));

        m.put("pocket/post", (w, q) -> ok("pocketID", post(w, w.pockets, "p", q).id));
        m.put("pocket/edit", (w, q) -> {
            World.Plan p = editable(w, w.pockets, s(q, "pocketID"), w.auth(q));
            if (!s(q, "title").trim().isEmpty()) p.title = s(q, "title").trim();
            p.places = arr(q, "places");
            return ok("pocketID", p.id);
        });
        m.put("pocket/delete", (w, q) -> ok("pocketID", remove(w, w.pockets, s(q, "pocketID"), w.auth(q))));
        m.put("pocket/list", (w, q) -> plans(w, w.pockets, q, s(q, "pocketID"), false));
        m.put("pocket/list/order", (w, q) -> {
            w.pocketOrder.put(w.auth(q), strs(q, "pocketIDs"));
            return ok();
        });
        m.put("pocket/member", (w, q) -> members(w, plan(w, w.pockets, s(q, "pocketID")), w.auth(q)));
        m.put("pocket/member/edit", (w, q) -> memberEdit(w, w.pockets, s(q, "pocketID"), q, 2207));
        m.put("trip/post", (w, q) -> {
            World.Plan t = post(w, w.trips, "t", q);
            t.privacy = i(q, "privacy");
            t.schedules = arr(q, "schedules");
            return ok("tripID", t.id);
        });
        m.put("trip/edit", (w, q) -> {
            String me = w.auth(q);
            World.Plan t = w.trips.get(s(q, "tripID"));
            if (t == null || !t.host.equals(me) && t.members.getOrDefault(me, 4) != 2)
                throw new Fail(6000, "You can no longer edit this trip");
            if (!s(q, "title").trim().isEmpty()) t.title = s(q, "title").trim();
            t.privacy = i(q, "privacy");
            t.schedules = arr(q, "schedules");
            return ok();
        });
        m.put("trip/delete", (w, q) -> ok("tripID", remove(w, w.trips, s(q, "tripID"), w.auth(q))));
        m.put("trip/list", (w, q) -> plans(w, w.trips, q, s(q, "tripID"), true));
        m.put("trip/member", (w, q) -> members(w, plan(w, w.trips, s(q, "tripID")), w.auth(q)));
        m.put("trip/member/edit", (w, q) -> memberEdit(w, w.trips, s(q, "tripID"), q, 2206));
    }

    // ---- cues ----

    static World.Cue cue(World w, String id) {
        World.Cue c = w.cues.get(id);
        if (c == null) throw new Fail(6000, "This post has been deleted");
        return c;
    }

    private static void fill(World w, World.Cue c, JsonObject q) {
        List<String> photos = strs(q, "photo");
        if (photos.isEmpty() && s(q, "content").trim().isEmpty()) throw new Fail(3, "Add a photo or some words");
        int cat = i(q, "category");
        if (cat < 0 || cat > 4) throw new Fail(3, "Unknown category " + cat);
        if ((cat == 3 || cat == 4) && l(q, "activityTime") == 0) throw new Fail(3, "Please set the time of the activity");
        c.photos = photos;
        c.location = obj(q, "location");
        c.content = s(q, "content");
        c.category = cat;
        c.privacy = i(q, "privacy");
        c.activityTime = l(q, "activityTime");
        c.activityEndTime = l(q, "activityEndTime");
        JsonArray before = c.tags;
        c.tags = arr(q, "tags");
        for (JsonElement e : c.tags) {
            String uid = s(e.getAsJsonObject(), "userID");
            boolean was = false;
            for (JsonElement b0 : before) was |= s(b0.getAsJsonObject(), "userID").equals(uid);
            if (!was && w.users.containsKey(uid)) {
                JsonObject p = w.notify(uid, 2205, c.host, c.id, w.name(c.host), "tagged you in a post", 0);
                if (p != null) p.addProperty("cueID", c.id);
            }
        }
    }

    static List<String> hashTags(String text) {
        List<String> r = new ArrayList<>();
        Matcher m = TAG.matcher(text);
        while (m.find()) r.add(m.group(1));
        return r;
    }

    static JsonArray likes(World w, World.Cue c) {
        JsonArray r = new JsonArray();
        for (String u : c.likes) r.add(w.brief(u));
        return r;
    }

    static JsonArray photos(World.Cue c) {
        JsonArray r = new JsonArray();
        for (String p : c.photos) r.add(o("small", p, "normal", p, "large", p));
        return r;
    }

    static JsonObject cueJson(World w, World.Cue c, String me) {
        JsonArray msgs = new JsonArray();
        for (int k = Math.max(0, c.msgs.size() - 2); k < c.msgs.size(); k++) {
            World.CueMsg x = c.msgs.get(k);
            msgs.add(o("uid", x.uid, "userID", x.from, "userName", w.name(x.from), "userPhoto", w.photo(x.from), "sendTime", x.time, "content", x.content));
        }
        return o("cueID", c.id, "hostID", c.host, "hostName", me.isEmpty() ? w.name(c.host) : w.nameFor(me, c.host), "hostPhoto", w.photo(c.host),
                "photo", photos(c), "privacy", c.privacy, "content", c.content, "location", c.location, "tags", c.tags,
                "createTime", c.created, "activityTime", c.activityTime, "activityEndTime", c.activityEndTime,
                "activityPeriod", Math.max(0, c.activityEndTime - c.activityTime) / 60000, "hashTags", hashTags(c.content), "messageTotal", c.msgs.size(),
                "message", msgs, "viewNumber", c.view, "category", c.category, "likes", likes(w, c),
                "state", 1 + (c.likes.contains(me) ? 1 : 0) + (w.saves.getOrDefault(me, new HashMap<>()).containsKey(c.id) ? 2 : 0));
    }

    /** privacy 0 public, 1 friends, 2 only the host. */
    static boolean visible(World w, World.Cue c, String me) {
        if (c.host.equals(me)) return true;
        if (c.privacy == 2 || c.privacy == 1 && !w.friend(me, c.host)) return false;
        return me.isEmpty() || !World.of(w.cueHides, me).contains(c.host) && !World.of(w.cueHides, me).contains(c.id)
                && !w.blocked(me, c.host) && !w.blocked(c.host, me);
    }

    /**
     * The app sends mode as the scope (0 public, 1 friends, 2 own) and category 0 for all; a cueID
     * cursor comes back first, followed by the cues after it (limit 1 opens that one cue).
     */
    static JsonObject list(World w, JsonObject q) {
        String me = w.guest(q);
        String target = s(q, "targetID"), tag = s(q, "hashTag").replace("#", ""), cursor = s(q, "cueID");
        int category = i(q, "category"), mode = i(q, "mode"), limit = i(q, "limit") <= 0 ? 10 : i(q, "limit");
        if (!cursor.isEmpty() && !w.cues.containsKey(cursor)) throw new Fail(6000, "This post has been deleted");
        List<World.Cue> l = new ArrayList<>();
        for (World.Cue c : w.cues.values()) {
            if (!visible(w, c, me)) continue;
            if (!target.isEmpty() && !c.host.equals(target)) continue;
            if (!tag.isEmpty() && !hashTags(c.content).contains(tag)) continue;
            if (category > 0 && c.category != category) continue;
            if (mode == 1 && !c.host.equals(me) && !w.friend(me, c.host) || mode == 2 && !c.host.equals(me)) continue;
            l.add(c);
        }
        l.sort((a, b) -> Long.compare(b.created, a.created));
        // a cursor the caller cannot see gives nothing
        int from = cursor.isEmpty() ? 0 : l.size();
        for (int k = 0; k < l.size(); k++) if (l.get(k).id.equals(cursor)) from = k;
        JsonArray r = new JsonArray();
        for (int k = from; k < Math.min(l.size(), from + limit); k++) {
            World.Cue c = l.get(k);
            if (!c.host.equals(me) && limit == 1 && c.id.equals(cursor)) c.view++;
            r.add(cueJson(w, c, me));
        }
        return ok("category", category, "fromSub", b(q, "fromSub"), "mode", mode, "results", r);
    }

    static JsonObject saveList(World w, JsonObject q) {
        String me = w.auth(q);
        List<Map.Entry<String, JsonObject>> l = new ArrayList<>(w.saves.getOrDefault(me, new HashMap<>()).entrySet());
        l.sort((a, b) -> Long.compare(l(b.getValue(), "saveTime"), l(a.getValue(), "saveTime")));
        JsonArray r = new JsonArray();
        for (Map.Entry<String, JsonObject> e : l) {
            World.Cue c = w.cues.get(e.getKey());
            if (c == null || !visible(w, c, me)) continue;
            Google.Place p = null;
            JsonArray ids = arr(c.location, "placeID");
            if (ids.size() > 0) p = Google.find(ids.get(0).getAsString());
            r.add(o("photo", photos(c), "cueID", c.id, "hostID", c.host, "hostName", w.nameFor(me, c.host), "hostPhoto", w.photo(c.host),
                    "content", c.content, "remarks", s(e.getValue(), "remarks"), "location", c.location, "rating", p == null ? 0.0 : p.stars(),
                    "reviewsNumber", p == null ? 0 : p.reviews, "time", c.created, "saveTime", l(e.getValue(), "saveTime"), "distance", 0.0,
                    "grade", p == null ? 0.0 : p.stars(), "category", c.category, "privacy", c.privacy, "hashTags", hashTags(c.content)));
        }
        return ok("results", r);
    }

    static JsonObject messages(World w, JsonObject q) {
        String me = w.auth(q);
        World.Cue c = cue(w, s(q, "cueID"));
        int mode = i(q, "mode"), limit = i(q, "limit");
        int at = -1;
        for (int k = 0; k < c.msgs.size(); k++) if (c.msgs.get(k).uid.equals(s(q, "base"))) at = k;
        int from, to;
        if (mode == 1) {
            // from the base message on: the app replaces its list with this reply
            from = Math.max(0, at);
            to = Math.min(c.msgs.size(), from + (limit <= 0 ? 999 : limit));
        } else if (mode == 2) {
            to = at < 0 ? 0 : at;
            from = Math.max(0, to - (limit <= 0 ? 10 : limit));
        } else {
            to = c.msgs.size();
            from = Math.max(0, to - (limit <= 0 ? 20 : limit));
        }
        JsonArray r = new JsonArray();
        for (int k = from; k < to; k++) {
            World.CueMsg x = c.msgs.get(k);
            r.add(o("uid", x.uid, "userID", x.from, "userName", w.nameFor(me, x.from), "userPhoto", w.photo(x.from), "content", x.content, "sendTime", x.time));
        }
        return ok("results", o("cueID", c.id, "mode", mode, "message", r));
    }

    /** Places near (lat, lng) within range metres, from the gazetteer, paged by lastIndex/count. */
    static JsonObject bot(World w, JsonObject q, String type, boolean hotel) {
        double lat = d(q, "lat", 25.0330), lng = d(q, "lng", 121.5654), range;
        try {
            range = Double.parseDouble(s(q, "range"));
        } catch (NumberFormatException e) {
            range = 3000;
        }
        int count = i(q, "count") <= 0 ? 10 : i(q, "count"), last = i(q, "lastIndex");
        // lastIndex is the zero-based index of the last place already held (-1: none yet).
        List<Google.Place> found = Google.near(lat, lng, range, type);
        JsonArray r = new JsonArray();
        for (int k = Math.max(0, last + 1); k < found.size() && r.size() < count; k++) {
            Google.Place p = found.get(k);
            float dist = (float) Math.round(dist(lat, lng, p.lat, p.lng));
            String photo = w.img("cue-" + p.id);
            if (hotel) {
                r.add(o("lat", p.lat, "lng", p.lng, "rating", p.stars(), "name", p.zh, "reviewsNumber", p.reviews, "type", 1, "mode", i(q, "mode"),
                        "star", Math.round(p.rating), "distance", dist, "photo", photo, "vicinity", p.addrZh, "url", w.base + "/web/place?id=" + p.id,
                        "index", k));
            } else {
                r.add(o("name", p.zh, "placeID", p.id, "lng", p.lng, "lat", p.lat, "phone", p.phone, "photo", photo, "rating", p.stars(),
                        "type", 7, "priceLevel", 2, "reviewsNumber", p.reviews, "vicinity", p.addrZh, "open", a("10:00–22:00"), "distance", dist,
                        "periods", a(o("open", o("day", 0, "time", "1000"), "close", o("day", 0, "time", "2200"))),
                        "reviews", a(o("name", "Visitor", "photo", w.img("reviewer-0"), "rating", "5", "text", "Worth a visit.", "time", 1600000000)),
                        "index", k));
            }
        }
        return ok("results", o("content", r));
    }

    // ---- pockets and trips ----

    static JsonObject place(Google.Place p, String remark) {
        return o("name", p.zh, "placeID", a(p.id), "latlng", a(p.lat, p.lng), "rating", p.stars(), "reviews", p.reviews,
                "remark", remark, "address", p.addrZh, "distance", 0, "gone", false);
    }

    static World.Plan plan(World w, Map<String, World.Plan> all, String id) {
        World.Plan p = all.get(id);
        if (p == null) throw new Fail(6000, "This list no longer exists");
        return p;
    }

    /** 1 host, 2 can edit, 3 view only, 4 not a member. */
    static int state(World.Plan p, String uid) {
        return p.host.equals(uid) ? 1 : p.members.getOrDefault(uid, 4);
    }

    static World.Plan post(World w, Map<String, World.Plan> all, String prefix, JsonObject q) {
        World.Plan p = new World.Plan();
        p.host = w.auth(q);
        if (s(q, "title").trim().isEmpty()) throw new Fail(3, "Please enter a title");
        p.id = w.id(prefix);
        p.title = s(q, "title").trim();
        p.places = arr(q, "places");
        p.created = w.now();
        all.put(p.id, p);
        return p;
    }

    static World.Plan editable(World w, Map<String, World.Plan> all, String id, String me) {
        World.Plan p = plan(w, all, id);
        if (state(p, me) > 2) throw new Fail(3, "You cannot edit this list");
        return p;
    }

    static String remove(World w, Map<String, World.Plan> all, String id, String me) {
        World.Plan p = plan(w, all, id);
        if (p.host.equals(me)) all.remove(id);
        else if (p.members.remove(me) == null) throw new Fail(3, "You are not a member");
        return id;
    }

    static JsonObject plans(World w, Map<String, World.Plan> all, JsonObject q, String id, boolean trips) {
        String me = w.auth(q);
        int limit = i(q, "limit") <= 0 ? 15 : i(q, "limit");
        List<World.Plan> l = new ArrayList<>();
        if (!id.isEmpty() && limit == 1) l.add(plan(w, all, id));
        else {
            for (World.Plan p : all.values()) if (state(p, me) < 4) l.add(0, p);
            List<String> order = w.pocketOrder.getOrDefault(me, new ArrayList<>());
            if (!trips) l.sort((a, b) -> {
                int x = order.indexOf(a.id), y = order.indexOf(b.id);
                return x < 0 && y < 0 ? Long.compare(b.created, a.created) : x < 0 ? 1 : y < 0 ? -1 : Integer.compare(x, y);
            });
            int from = 0;
            if (!id.isEmpty()) for (int k = 0; k < l.size(); k++) if (l.get(k).id.equals(id)) from = k;
            l = l.subList(from, Math.min(l.size(), from + limit));
        }
        JsonArray r = new JsonArray();
        for (World.Plan p : l) {
            JsonObject x = o(trips ? "tripID" : "pocketID", p.id, "hostID", p.host, "hostName", w.nameFor(me, p.host), "hostPhoto", w.photo(p.host),
                    "title", p.title, "memberState", state(p, me) - 1);
            if (trips) {
                World.Room room = w.rooms.get(p.id);
                x.addProperty("readMsgHash", room == null ? "" : Chat.readHash(room, me));
                x.addProperty("privacy", p.privacy);
                x.add("schedules", p.schedules);
            } else {
                x.addProperty("share", !p.members.isEmpty());
                x.add("places", p.places);
            }
            r.add(x);
        }
        return ok("results", r);
    }

    static JsonObject members(World w, World.Plan p, String me) {
        if (state(p, me) == 4) throw new Fail(6000, "You are not a member of this list");
        JsonArray r = new JsonArray();
        r.add(o("userID", p.host, "state", 1, "name", w.nameFor(me, p.host), "photo", w.photo(p.host)));
        for (Map.Entry<String, Integer> e : p.members.entrySet())
            r.add(o("userID", e.getKey(), "state", e.getValue(), "name", w.nameFor(me, e.getKey()), "photo", w.photo(e.getKey())));
        for (String f : World.of(w.friends, me))
            if (state(p, f) == 4) r.add(o("userID", f, "state", 4, "name", w.nameFor(me, f), "photo", w.photo(f)));
        return ok("results", r);
    }

    static JsonObject memberEdit(World w, Map<String, World.Plan> all, String id, JsonObject q, int notifyMode) {
        String me = w.auth(q);
        World.Plan p = plan(w, all, id);
        int mode = i(q, "mode"), mine = state(p, me);
        for (String t : strs(q, "targetIDs")) {
            if (mode == 4 && t.equals(me) && mine < 4) {
                p.members.remove(me);
                continue;
            }
            if (mine != 1 && !(mode == 1 && mine == 2)) throw new Fail(3, "Only the owner can change members");
            if (t.equals(p.host)) continue;
            w.user(t);
            if (mode == 1) {
                if (p.members.putIfAbsent(t, 3) == null) {
                    JsonObject push = w.notify(t, notifyMode, me, p.id, p.title, w.name(me) + " shared a list with you", 0);
                    if (push != null) push.addProperty(notifyMode == 2206 ? "tripID" : "pocketID", p.id);
                }
            } else if (mode == 2 || mode == 3) {
                if (p.members.containsKey(t)) p.members.put(t, mode);
            } else if (mode == 4) p.members.remove(t);
            else throw new Fail(3, "Unknown mode " + mode);
        }
        return ok("results", members(w, p, me).get("results"));
    }
}
