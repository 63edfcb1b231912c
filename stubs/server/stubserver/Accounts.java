// Part of the stand-in server for the app's backend / Google / PTX / S3 (servers that can't be had).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static stubserver.Json.*;

/**
 * Stands in for the backend's account, session and profile endpoints (register/*, user/*,
 * GetPersonalInfo, ...), its notifications (user/notify/*) and the location endpoint.
 * Verification codes and new passwords are "sent" by keeping them (SMS/e-mail can't be had).
 */
final class Accounts {
    private static final Random RND = new Random();

    private Accounts() {
    }

    static void register(Map<String, StubServer.Api> m) {
        m.put("GetGuestKey", Accounts::guestKey);
        m.put("GetPersonalInfo", Accounts::personalInfo);
        m.put("GetProfileSettingPage", Accounts::settingPage);
        m.put("Grading", Accounts::grading);
        m.put("register/forgot", Accounts::forgot);
        m.put("register/SignIn", Accounts::signIn);
        m.put("register/SignUp", Accounts::signUp);
        m.put("register/SupplyInfo", Accounts::supplyInfo);
        m.put("register/Verify", Accounts::verify);
        m.put("UpdatePersonalInfo", Accounts::updateInfo);
        m.put("user/account/delete", Accounts::delete);
        m.put("user/account/merge", Accounts::merge);
        m.put("user/account/merge/data", Accounts::mergeData);
        m.put("user/comment/list", Accounts::commentList);
        m.put("user/detail", Accounts::detail);
        m.put("user/fcmtokenUpdate", (w, q) -> {
            w.user(w.auth(q)).fcmToken = s(q, "fcmtoken");
            return ok();
        });
        m.put("user/login/check", (w, q) -> {
            w.auth(q);
            return ok();
        });
        m.put("user/logout", (w, q) -> {
            if (s(q, "userID").equals(w.sessions.get(s(q, "accessKey")))) w.sessions.remove(s(q, "accessKey"));
            return ok();
        });
        m.put("user/phone/signup", Accounts::phoneSignup);
        m.put("user/phone/verify", Accounts::phoneVerify);
        m.put("user/profile/total", Accounts::profileTotal);
        m.put("user/status/update", (w, q) -> {
            w.user(w.auth(q)).statusMessage = s(q, "message");
            return ok();
        });
        m.put("user/sys/lang", (w, q) -> {
            World.User u = w.user(w.auth(q));
            if (!s(q, "systemLanguage").isEmpty()) u.language = s(q, "systemLanguage");
            return ok("result", o("systemLanguage", u.language));
        });
        m.put("user/notify/list", Accounts::notifyList);
        m.put("user/notify/read", Accounts::notifyRead);
        m.put("user/notify/unReadNum", Accounts::unReadNum);
    }

    // ---- helpers ----

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** "country-number" with the number's leading 0 dropped, e.g. 886-912345678. */
    static String phoneKey(Object country, String number) {
        String n = digits(number);
        while (n.startsWith("0")) n = n.substring(1);
        return digits(String.valueOf(country)) + "-" + n;
    }

    static String phoneText(World.User u) {
        return u.phone.isEmpty() ? "" : "+" + u.phoneCountry + u.phone;
    }

    static boolean phoneMatch(World.User u, String s) {
        String d = digits(s);
        if (u.phone.isEmpty() || d.isEmpty()) return false;
        return d.equals(u.phoneCountry + u.phone) || d.equals(u.phone) || d.equals("0" + u.phone);
    }

    static World.User byPhoneKey(World w, String key) {
        for (World.User u : w.users.values())
            if (!u.phone.isEmpty() && key.equals(u.phoneCountry + "-" + u.phone)) return u;
        return null;
    }

    private static String send(World w, String destination) {
        return send(w, destination, "verification code", String.format("%06d", RND.nextInt(1000000)));
    }

    private static String send(World w, String destination, String what, String code) {
        w.codes.put(destination, code);
        w.lastCode = code;
        System.out.println("[stand-in] " + what + " " + code + " sent to " + destination);
        return code;
    }

    /** The text as a QR code picture (PNG). */
    static byte[] qr(String text) {
        BitMatrix m;
        try {
            m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
        return S3.encode(img, "png");
    }

    private static JsonObject session(World w, World.User u, String key, int currentAccount) {
        List<Integer> types = new ArrayList<>();
        if (!u.facebookID.isEmpty()) types.add(0);
        if (!u.email.isEmpty() && !u.password.isEmpty()) types.add(2);
        if (!u.phone.isEmpty() && !u.password.isEmpty()) types.add(3);
        return o("userID", u.id, "accessKey", key, "userName", u.name, "userPhoto", u.photo, "userEmail", u.email,
                "userPhone", phoneText(u), "currentAccount", currentAccount, "accountType", types,
                "userPhoneVerify", u.phoneVerified);
    }

    private static void platform(World.User u, JsonObject q) {
        String fcm = s(obj(q, "platform"), "fcmDeviceID");
        if (!fcm.isEmpty()) u.fcmToken = fcm;
        for (JsonElement e : arr(q, "uids")) {
            String id = s(e.getAsJsonObject(), "id");
            if (!id.isEmpty() && !u.fbUids.contains(id)) u.fbUids.add(id);
        }
    }

    private static World.User byFacebook(World w, JsonObject q) {
        List<String> ids = new ArrayList<>();
        ids.add(s(q, "uid"));
        for (JsonElement e : arr(q, "uids")) ids.add(s(e.getAsJsonObject(), "id"));
        for (World.User u : w.users.values())
            for (String id : ids) if (!id.isEmpty() && (id.equals(u.facebookID) || u.fbUids.contains(id))) return u;
        return null;
    }

    private static World.User byEmail(World w, String email) {
        for (World.User u : w.users.values()) if (!email.isEmpty() && u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    // ---- account ----

    static JsonObject guestKey(World w, JsonObject q) {
        String k = World.key();
        w.guestKeys.add(k);
        return ok("guestKey", k);
    }

    static JsonObject personalInfo(World w, JsonObject q) {
        String me = w.auth(q);
        String vid = s(q, "visitedID").isEmpty() ? me : s(q, "visitedID");
        World.User v = w.user(vid);
        boolean self = vid.equals(me);
        double[] g = w.grades(vid);
        return ok("visitedID", vid, "userName", self ? v.name : w.nameFor(me, vid), "userPhoto", v.photo,
                "isFriend", w.friend(me, vid), "isInvited", w.asked(me, vid), "isBlocked", w.blocked(me, vid),
                "isReceiveInvited", w.asked(vid, me), "commentInfo", o("grade", g[0], "commentTotal", (int) g[1]),
                "phoneVerify", o("isVerify", v.phoneVerified),
                "phone", self || v.phonePublic ? phoneText(v) : "", "facebookID", v.facebookID, "qrCode", w.s3.put(w, "seed/qr-" + v.id + ".png", qr(w.base + "/web/user?id=" + v.id)),
                "email", self || v.emailPublic ? v.email : "");
    }

    static JsonObject settingPage(World w, JsonObject q) {
        World.User u = w.user(w.auth(q));
        return ok("phoneVerify", o("isVerify", u.phoneVerified), "email", u.email,
                "phone", u.phone.isEmpty() ? "-1" : phoneText(u), "name", u.name,
                "isEmailPublic", u.emailPublic, "isPhonePublic", u.phonePublic);
    }

    static JsonObject grading(World w, JsonObject q) {
        String me = w.auth(q);
        String target = s(q, "targetID");
        w.user(target);
        if (target.equals(me)) throw new Fail(3, "You cannot rate yourself");
        World.Rating r = new World.Rating();
        r.target = target;
        r.reviewer = me;
        r.grade = Math.max(1, Math.min(5, d(q, "grade", 5)));
        r.car = r.service = r.onTime = r.grade;
        r.comment = s(q, "comment");
        r.roomID = s(q, "cpRoomID");
        r.time = w.now();
        r.byDriver = w.users.get(me).driver != null;
        w.ratings.add(r);
        return ok();
    }

    static JsonObject forgot(World w, JsonObject q) {
        w.guest(q);
        World.User u;
        String dest;
        if (i(q, "kind") == 3) {
            JsonObject p = obj(q, "phone");
            dest = phoneKey(s(p, "country"), s(p, "number"));
            u = byPhoneKey(w, dest);
        } else {
            dest = s(q, "email").trim().toLowerCase();
            u = byEmail(w, dest);
        }
        if (u == null) throw new Fail(3, "No account uses this " + (i(q, "kind") == 3 ? "phone number" : "e-mail"));
        // The new temporary password sent is of letters and digits, as the app's sign-in form asks.
        u.password = send(w, dest, "new password", "" + (char) ('a' + RND.nextInt(26)) + (char) ('A' + RND.nextInt(26)) + String.format("%06d", RND.nextInt(1000000)));
        int counts = 0;
        for (String k : w.codes.keySet()) if (k.equals(dest)) counts++;
        return ok("counts", counts);
    }

    static JsonObject signIn(World w, JsonObject q) {
        if (!s(q, "userID").isEmpty() && s(q, "userID").equals(w.sessions.get(s(q, "accessKey")))) {
            // already signed in on this device: fine, a new key is issued below
        } else {
            w.guestOnly(q);
        }
        int kind = i(q, "kind");
        World.User u;
        if (kind == 0 || kind == 1) {
            // kind 1 is the login mode SocialLoginActivity stores for Facebook; LoginFragment's
            // sign-in after "already registered" sends it with the stored (possibly empty) token.
            u = byFacebook(w, q);
            if (u == null) throw new Fail(3, "This Facebook account is not registered yet");
            if (kind == 0 && s(q, "accessToken").isEmpty()) throw new Fail(3, "Facebook sign-in failed");
            kind = 0;
        } else if (kind == 2 || kind == 3) {
            u = null;
            for (World.User x : w.users.values())
                if (kind == 2 ? x.email.equalsIgnoreCase(s(q, "email").trim()) && !x.email.isEmpty() : phoneMatch(x, s(q, "phone"))) u = x;
            if (u == null) throw new Fail(3, kind == 2 ? "This e-mail is not registered" : "This phone number is not registered");
            if (u.password.isEmpty() || !u.password.equals(s(q, "password"))) throw new Fail(3, "Wrong password");
        } else {
            throw new Fail(3, "Unknown sign-in kind " + kind);
        }
        platform(u, q);
        u.loginKind = kind;
        return ok("results", session(w, u, w.session(u), kind));
    }

    static JsonObject signUp(World w, JsonObject q) {
        w.guestOnly(q);
        int kind = i(q, "kind");
        String password = s(q, "password");
        JsonObject p = o("kind", kind, "password", password);
        String dest;
        if (kind == 2) {
            dest = s(q, "email").trim().toLowerCase();
            if (!dest.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(3, "Please enter a valid e-mail");
            if (byEmail(w, dest) != null) throw new Fail(5, "This e-mail is already registered");
            p.addProperty("email", dest);
        } else if (kind == 3) {
            JsonObject ph = obj(q, "phone");
            dest = phoneKey(s(ph, "country"), s(ph, "number"));
            if (dest.endsWith("-")) throw new Fail(3, "Please enter a phone number");
            if (byPhoneKey(w, dest) != null) throw new Fail(5, "This phone number is already registered");
            p.addProperty("country", dest.substring(0, dest.indexOf('-')));
            p.addProperty("number", dest.substring(dest.indexOf('-') + 1));
        } else {
            throw new Fail(3, "Unknown sign-up kind " + kind);
        }
        if (password.length() < 6) throw new Fail(3, "The password needs at least 6 characters");
        w.pending.put(dest, p);
        send(w, dest);
        return ok();
    }

    static JsonObject verify(World w, JsonObject q) {
        w.guestOnly(q);
        int kind = i(q, "kind");
        World.User u;
        if (kind == 0) {
            if (s(q, "uid").isEmpty() || s(q, "code").isEmpty()) throw new Fail(3, "Facebook sign-in failed");
            if (byFacebook(w, q) != null) throw new Fail(5, "This Facebook account is already registered");
            u = w.newUser("");
            u.facebookID = s(q, "uid");
            u.loginKind = 0;
            u.photo = w.img("face-default");
            platform(u, q);
            // currentAccount 2: the profile is still to be supplied (register/SupplyInfo).
            return ok("results", session(w, u, w.session(u), 2));
        }
        String dest = kind == 3 ? phoneKey(i(obj(q, "phone"), "country"), s(obj(q, "phone"), "number")) : s(q, "email").trim().toLowerCase();
        JsonObject p = w.pending.get(dest);
        if (p == null || !s(q, "code").equals(w.codes.get(dest))) throw new Fail(5, "The verification code is incorrect");
        u = w.newUser("");
        u.password = s(p, "password");
        u.loginKind = kind;
        u.photo = w.img("face-default");
        if (kind == 2) u.email = dest;
        else {
            u.phoneCountry = s(p, "country");
            u.phone = s(p, "number");
            u.phoneVerified = true;
        }
        w.pending.remove(dest);
        platform(u, q);
        return ok("results", session(w, u, w.session(u), kind));
    }

    static JsonObject supplyInfo(World w, JsonObject q) {
        String me = w.auth(q);
        World.User u = w.user(me);
        if (s(q, "name").trim().isEmpty()) throw new Fail(3, "Please enter your name");
        u.name = s(q, "name").trim();
        String photo = s(q, "photo");
        // A data URL, or bare base64 (a cropped photo), is stored in S3; a URL is kept as is.
        if (!photo.isEmpty() && !photo.startsWith("http")) u.photo = w.s3.putDataUrl(w, photo);
        else if (!photo.isEmpty()) u.photo = photo;
        if (!s(q, "email").isEmpty() && u.email.isEmpty()) {
            World.User other = byEmail(w, s(q, "email"));
            if (other != null && other != u) throw new Fail(3, "This e-mail is already used");
            u.email = s(q, "email").trim().toLowerCase();
        }
        if (!s(q, "systemLanguage").isEmpty()) u.language = s(q, "systemLanguage");
        u.gender = i(q, "gender");
        u.profileDone = true;
        w.notify(u.id, 2001, "", u.id, "Welcome", "Welcome aboard, " + u.name + "!", 0);
        return ok("results", session(w, u, s(q, "accessKey"), u.loginKind));
    }

    static JsonObject updateInfo(World w, JsonObject q) {
        World.User u = w.user(w.auth(q));
        if (!s(q, "name").trim().isEmpty()) u.name = s(q, "name").trim();
        if (has(q, "email") && !s(q, "email").equalsIgnoreCase(u.email)) {
            World.User other = byEmail(w, s(q, "email"));
            if (other != null && other != u) throw new Fail(3, "This e-mail is already used");
            u.email = s(q, "email").trim().toLowerCase();
        }
        if (has(q, "phone") && !phoneMatch(u, s(q, "phone"))) {
            String d = digits(s(q, "phone"));
            u.phoneVerified = false;
            if (d.isEmpty()) u.phone = "";
            else if (d.startsWith("886")) {
                u.phoneCountry = "886";
                u.phone = d.substring(3);
            } else {
                u.phoneCountry = u.phoneCountry.isEmpty() ? "886" : u.phoneCountry;
                u.phone = d.replaceFirst("^0+", "");
            }
        }
        if (has(q, "photo")) u.photo = s(q, "photo");
        if (has(q, "wallPhoto")) u.wallPhoto = s(q, "wallPhoto");
        u.phonePublic = b(q, "isPhonePublic");
        u.emailPublic = b(q, "isEmailPublic");
        return ok();
    }

    /** Removes a user and what only he owned; others keep their rooms and messages. */
    static void remove(World w, String uid, String why) {
        w.users.remove(uid);
        w.gone.put(uid, why);
        w.sessions.values().removeIf(uid::equals);
        for (Map<String, java.util.Set<String>> rel : List.of(w.friends, w.requests, w.blocks, w.hides, w.ignores, w.cueHides, w.favDrivers, w.taxiBlocks)) {
            rel.remove(uid);
            for (java.util.Set<String> s : rel.values()) s.remove(uid);
        }
        w.cues.values().removeIf(c -> c.host.equals(uid));
        w.pockets.values().removeIf(p -> p.host.equals(uid));
        w.trips.values().removeIf(p -> p.host.equals(uid));
        for (World.Plan p : w.pockets.values()) p.members.remove(uid);
        for (World.Plan p : w.trips.values()) p.members.remove(uid);
        for (World.Room r : w.rooms.values()) {
            r.members.remove(uid);
            r.invited.remove(uid);
        }
        for (World.Order o : w.orders.values()) {
            if (o.host.equals(uid)) o.closed = true;
            o.pas.removeIf(p -> p.uid.equals(uid));
        }
    }

    static JsonObject delete(World w, JsonObject q) {
        remove(w, w.auth(q), "This account has been deleted");
        return ok();
    }

    /** Who else owns the phone the caller proved (user/phone/verify status 51). */
    private static World.User phoneOwner(World w, String me) {
        String key = w.codes.get("proof:" + me);
        return key == null ? null : byPhoneKey(w, key);
    }

    static JsonObject merge(World w, JsonObject q) {
        String me = w.auth(q);
        int mode = i(q, "mode");
        String key = w.codes.get("proof:" + me);
        World.User owner = phoneOwner(w, me);
        if (key == null) throw new Fail(3, "Please verify the phone number first");
        World.User keep;
        if (mode == 1) {
            String keepID = s(q, "keepUID"), mergedID = s(q, "mergedUID");
            if (owner == null || !(keepID.equals(me) && mergedID.equals(owner.id) || keepID.equals(owner.id) && mergedID.equals(me)))
                throw new Fail(3, "These accounts cannot be merged");
            keep = w.user(keepID);
            World.User merged = w.user(mergedID);
            moveAll(w, merged.id, keep.id);
            if (keep.email.isEmpty()) keep.email = merged.email;
            if (keep.facebookID.isEmpty()) keep.facebookID = merged.facebookID;
            if (keep.password.isEmpty()) keep.password = merged.password;
            remove(w, merged.id, "This account was merged into " + keep.name);
        } else {
            keep = w.user(me);
            if (owner != null && owner != keep) {
                owner.phone = "";
                owner.phoneVerified = false;
            }
        }
        keep.phoneCountry = key.substring(0, key.indexOf('-'));
        keep.phone = key.substring(key.indexOf('-') + 1);
        keep.phoneVerified = true;
        w.codes.remove("proof:" + me);
        return ok("mode", mode, "results", session(w, keep, w.session(keep), keep.loginKind));
    }

    private static void moveAll(World w, String from, String to) {
        for (String f : new ArrayList<>(World.of(w.friends, from))) if (!f.equals(to)) w.befriend(to, f);
        for (World.Cue c : w.cues.values()) if (c.host.equals(from)) c.host = to;
        for (World.Plan p : w.pockets.values()) if (p.host.equals(from)) p.host = to;
        for (World.Plan p : w.trips.values()) if (p.host.equals(from)) p.host = to;
        for (World.Order o : w.orders.values()) {
            if (o.host.equals(from)) o.host = to;
            for (World.Pas p : o.pas) if (p.uid.equals(from)) p.uid = to;
        }
        for (World.Room r : w.rooms.values()) {
            if (r.members.contains(from) && !r.members.contains(to)) r.members.add(to);
            for (World.Msg m : r.msgs) if (m.from.equals(from)) m.from = to;
        }
        for (World.Rating r : w.ratings) if (r.target.equals(from)) r.target = to;
    }

    static JsonObject mergeData(World w, JsonObject q) {
        String me = w.auth(q);
        List<World.User> list = new ArrayList<>();
        list.add(w.user(me));
        World.User owner = phoneOwner(w, me);
        if (owner != null && !owner.id.equals(me)) list.add(owner);
        JsonArray r = new JsonArray();
        for (World.User u : list) {
            int cues = 0, orders = 0;
            for (World.Cue c : w.cues.values()) if (c.host.equals(u.id)) cues++;
            for (World.Order o : w.orders.values()) if (o.pas(u.id) != null) orders++;
            r.add(o("userID", u.id, "userName", u.name, "userPhoto", u.photo, "articleCount", cues,
                    "friendCount", World.of(w.friends, u.id).size(), "orderCount", orders));
        }
        return ok("results", r);
    }

    static JsonObject commentList(World w, JsonObject q) {
        w.auth(q);
        String vid = s(q, "visitedID");
        List<World.Rating> list = new ArrayList<>();
        for (World.Rating r : w.ratings) if (r.target.equals(vid)) list.add(r);
        list.sort((x, y) -> Long.compare(y.time, x.time));
        int skip = Math.max(0, i(q, "skip")), limit = i(q, "limit") <= 0 ? 10 : i(q, "limit");
        JsonArray items = new JsonArray();
        for (int k = skip; k < list.size() && k < skip + limit; k++) {
            World.Rating r = list.get(k);
            items.add(o("comment", r.comment, "grade", r.grade, "commentTime", r.time, "reviewerName", w.name(r.reviewer),
                    "reviewerPhoto", w.photo(r.reviewer), "reviewerID", r.reviewer, "roomID", r.roomID, "isDriver", r.byDriver));
        }
        double[] g = w.grades(vid);
        return ok("result", o("avg", g[0], "total", list.size(), "commentInfo", items, "mode", i(q, "mode")));
    }

    static JsonObject detail(World w, JsonObject q) {
        w.guest(q);
        World.User u = w.user(s(q, "targetID"));
        double[] g = w.grades(u.id);
        long taxi = 0, carpool = 0;
        for (World.Order o : w.orders.values()) {
            Orders.refresh(w, o);
            if (o.state == 3 && (o.rider(u.id) || u.id.equals(o.driver))) {
                taxi++;
                if (o.pas.size() > 1) carpool++;
            }
        }
        return ok("results", o(
                "friendInfo", o("friendTotal", (long) World.of(w.friends, u.id).size()),
                "recordInfo", o("avgGrade", g[0], "fiveStarTotal", (int) g[5], "taxiOrderTotal", taxi, "carpoolTotal", carpool),
                "targetInfo", o("userID", u.id, "latestOnlineTime", u.lastOnline, "userName", u.name, "userPhoto", u.photo,
                        "userWallPhoto", u.wallPhoto, "userStatusMessage", u.statusMessage)));
    }

    static JsonObject phoneSignup(World w, JsonObject q) {
        String me = w.auth(q);
        String dest = phoneKey(s(q, "phoneCountry"), s(q, "phoneNumber"));
        if (dest.startsWith("-") || dest.endsWith("-")) throw new Fail(3, "Please enter a phone number");
        send(w, dest);
        w.codes.put("pending:" + me, dest);
        return ok();
    }

    static JsonObject phoneVerify(World w, JsonObject q) {
        String me = w.auth(q);
        String dest = phoneKey(s(q, "phoneCountry"), s(q, "phoneNumber"));
        if (!dest.equals(w.codes.get("pending:" + me)) || !s(q, "code").equals(w.codes.get(dest)))
            throw new Fail(5, "The verification code is incorrect");
        World.User owner = byPhoneKey(w, dest), u = w.user(me);
        if (owner != null && owner != u && owner.phoneVerified) {
            w.codes.put("proof:" + me, dest);
            throw new Fail(51, "This phone number is already used by " + owner.name);
        }
        u.phoneCountry = dest.substring(0, dest.indexOf('-'));
        u.phone = dest.substring(dest.indexOf('-') + 1);
        u.phoneVerified = true;
        w.codes.remove("pending:" + me);
        return ok();
    }

    static JsonObject profileTotal(World w, JsonObject q) {
        String me = w.auth(q);
        String vid = s(q, "visitedID").isEmpty() ? me : s(q, "visitedID");
        int pocket = 0, trip = 0;
        for (World.Plan p : w.pockets.values()) if (p.host.equals(vid) || p.members.containsKey(vid)) pocket++;
        for (World.Plan p : w.trips.values()) if (p.host.equals(vid) || p.members.containsKey(vid)) trip++;
        int[] st = new int[6];
        for (JsonObject f : w.stationFavs.getOrDefault(vid, new ArrayList<>())) st[Math.min(5, Math.max(0, i(f, "type")))]++;
        return ok("pocket", pocket, "trip", trip, "collection", w.saves.getOrDefault(vid, new HashMap<>()).size(),
                "mrt", st[1], "bike", st[2], "train", st[3] + st[4], "bus", st[5],
                "favoriteDrivers", (long) World.of(w.favDrivers, vid).size());
    }

    // ---- notifications ----

    static JsonObject notifyList(World w, JsonObject q) {
        String me = w.auth(q);
        List<World.Notify> mine = new ArrayList<>();
        for (World.Notify n : w.notifies) if (n.to.equals(me)) mine.add(0, n);
        int skip = Math.max(0, i(q, "skip")), limit = i(q, "limit") <= 0 ? 25 : i(q, "limit");
        JsonArray r = new JsonArray();
        for (int k = skip; k < mine.size() && k < skip + limit; k++) {
            World.Notify n = mine.get(k);
            r.add(o("notifyID", n.id, "mode", n.mode, "refreshTime", n.time, "isRead", n.read, "userID", n.from,
                    "userName", w.name(n.from), "userPhoto", w.photo(n.from),
                    "content", o("_id", n.target, "title", n.title, "subTitle", n.subTitle, "type", n.type,
                            "roomStatus", 0, "friendStatus", w.asked(n.from, me))));
        }
        return ok("result", r);
    }

    static JsonObject notifyRead(World w, JsonObject q) {
        String me = w.auth(q);
        for (World.Notify n : w.notifies)
            if (n.to.equals(me) && (b(q, "readAll") || n.id.equals(s(q, "notifyID")))) n.read = true;
        return ok();
    }

    static JsonObject unReadNum(World w, JsonObject q) {
        String why = w.gone.get(s(q, "userID"));
        if (why != null) throw new Fail(5, why);
        String me = w.auth(q);
        long total = 0, progress = 0;
        for (World.Notify n : w.notifies) if (n.to.equals(me) && !n.read) total++;
        for (World.Order o : w.orders.values()) {
            Orders.refresh(w, o);
            if (!o.closed && o.state < 3 && o.pas(me) != null) progress++;
        }
        return ok("total", total, "progressOrderTotal", progress);
    }

    // ---- location endpoint ----

    static JsonObject locationGet(World w, JsonObject q) {
        String me = w.auth(q);
        JsonArray r = new JsonArray();
        for (String id : strs(q, "targetID")) {
            World.User d = w.users.get(id);
            if (d == null || d.driver == null) continue;
            World.Order run = w.run(id);
            boolean mine = run != null && run.pas(me) != null;
            double[] p = w.driverPos(d);
            r.add(o("id", id, "lat", p[0], "lng", p[1], "time", w.now(), "status", mine || w.driverStatus(d) == 3));
        }
        if (r.size() == 0) throw new Fail(4, "No location data");
        return ok("result", r);
    }
}
