// Part of the stand-in server for the app's backend / Google / PTX / S3 (servers that can't be had).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static stubserver.Json.*;

/**
 * Stands in for the backend's taxi and shared-ride endpoints (passenger/order/*, Passenger/Order/*,
 * taxi/*, driver/hero/list, user/favorite/driver*). Orders go through their states from the
 * requests and the clock: 0 posted, 1 calling drivers (nearby online drivers answer with quotes a
 * few seconds apart), 2 a driver named or the nearest one asked (driver "" until he accepts a few
 * seconds later), then assigned (he drives to the pick-up point, then to the destination once the
 * passenger has boarded), 3 finished, 5 closed by the driver (nobody boarded within NO_SHOW).
 */
final class Orders {
    static final long COUNTDOWN = 180000, ANSWER_STEP = 3000, NO_SHOW = 600000;
    static final int SEATS = 4;

    private Orders() {
    }

    static void register(Map<String, StubServer.Api> m) {
        m.put("driver/hero/list", Orders::heroes);
        m.put("Passenger/Order/Cancel", Orders::cancel);
        m.put("passenger/order/chat/invite", Orders::chatInvite);
        m.put("passenger/order/chat/invite/list", Orders::chatInviteList);
        m.put("passenger/order/chat/list", Orders::chatList);
        m.put("passenger/order/chatroom/unread", Orders::roomUnread);
        m.put("Passenger/Order/Close", Orders::close);
        m.put("Passenger/Order/Count", Orders::count);
        m.put("Passenger/Order/Detail", (w, q) -> naming(w, q, Orders::detail));
        m.put("Passenger/Order/Done/List", (w, q) -> mine(w, q, true));
        m.put("Passenger/Order/Edit", Orders::edit);
        m.put("passenger/order/getInto", Orders::getInto);
        m.put("passenger/order/list", Orders::list);
        m.put("passenger/order/post", (w, q) -> ok("orderID", create(w, w.auth(q), q).id));
        m.put("passenger/order/post/history", (w, q) -> history(w, w.auth(q), false));
        m.put("passenger/order/post/history/del", (w, q) -> {
            String me = w.auth(q);
            order(w, s(q, "orderID")).historyHidden.add(me);
            return ok("orderID", s(q, "orderID"));
        });
        m.put("Passenger/Order/Progress/List", (w, q) -> mine(w, q, false));
        m.put("Passenger/Order/Request/Decide", Orders::decide);
        m.put("passenger/order/request/decide/driver", Orders::decideDriver);
        m.put("Passenger/Order/Request/Detail", Orders::requestDetail);
        m.put("passenger/order/request/driver/list", Orders::driverList);
        m.put("passenger/order/request/refresh", Orders::refreshQuotes);
        m.put("passenger/order/submit", Orders::submit);
        m.put("passenger/order/submit/nearest", Orders::nearest);
        m.put("Passenger/Order/User/Grade", Orders::grade);
        m.put("Passenger/Order/User/Invite", Orders::invite);
        m.put("passenger/order/user/invite/list", Orders::inviteList);
        m.put("Passenger/Order/User/Join", (w, q) -> naming(w, q, Orders::join));
        m.put("passenger/order/user/leave", Orders::leave);
        m.put("Passenger/Order/User/Verify", Orders::verify);
        m.put("taxi/block", (w, q) -> {
            String me = w.auth(q);
            if (i(q, "mode") == 0) World.of(w.taxiBlocks, me).add(w.user(s(q, "targetID")).id);
            else World.of(w.taxiBlocks, me).remove(s(q, "targetID"));
            return ok();
        });
        m.put("taxi/block/list", (w, q) -> {
            JsonArray r = new JsonArray();
            for (String id : World.of(w.taxiBlocks, w.auth(q))) r.add(o("name", w.name(id), "userID", id, "facePhoto", w.photo(id)));
            return ok("results", r);
        });
        m.put("taxi/order/favorite", (w, q) -> {
            String me = w.auth(q);
            World.Order o = order(w, s(q, "orderID"));
            if (i(q, "mode") == 1) o.favBy.add(me);
            else o.favBy.remove(me);
            return ok();
        });
        m.put("taxi/order/favorite/list", (w, q) -> history(w, w.auth(q), true));
        m.put("taxi/order/remark", Orders::remarks);
        m.put("user/favorite/driver", (w, q) -> {
            String me = w.auth(q);
            World.User d = w.user(s(q, "driverID"));
            if (d.driver == null) throw new Fail(3, "This user is not a driver");
            if (i(q, "mode") == 0) World.of(w.favDrivers, me).add(d.id);
            else World.of(w.favDrivers, me).remove(d.id);
            return ok();
        });
        m.put("user/favorite/driver/list", Orders::favoriteDrivers);
    }

    // ---- model ----

    static World.Order order(World w, String id) {
        World.Order o = w.orders.get(id);
        if (o == null || o.closed) throw new Fail(6000, "This order no longer exists");
        refresh(w, o);
        return o;
    }

    static JsonObject point(JsonObject addr) {
        JsonArray ll = arr(addr, "latlng");
        if (ll.size() < 2) throw new Fail(3, "Please choose the place on the map");
        return o("address", s(addr, "address"), "address_En", s(addr, "address_En").isEmpty() ? s(addr, "address") : s(addr, "address_En"),
                "lat", ll.get(0).getAsDouble(), "lng", ll.get(1).getAsDouble());
    }

    static double[] at(JsonObject p) {
        return new double[]{d(p, "lat", 0), d(p, "lng", 0)};
    }

    static World.Order create(World w, String host, JsonObject q) {
        World.Order o = new World.Order();
        o.id = w.id("o");
        o.host = host;
        o.created = w.now();
        World.Pas p = new World.Pas();
        p.uid = host;
        p.allow = true;
        o.pas.add(p);
        apply(w, o, q);
        JsonObject extra = obj(q, "extraInfo");
        JsonObject ex = new JsonObject();
        for (String k : new String[]{"title", "date", "link", "img", "setting"}) {
            JsonArray a = new JsonArray();
            for (JsonElement e : arr(extra, k)) a.add(e.isJsonNull() ? "" : e.getAsString());
            ex.add(k, a);
        }
        ex.addProperty("valid", ex.getAsJsonArray("title").size() > 0 && !ex.getAsJsonArray("title").get(0).getAsString().isEmpty());
        o.extraInfo = ex;
        w.orders.put(o.id, o);
        World.Room room = Chat.room(w, o.id, 3);
        room.orderID = o.id;
        room.title = s(o.pas.get(0).start, "address") + " → " + s(o.pas.get(0).end, "address");
        p.guardRoom = guardRoom(w, o, host).id;
        return o;
    }

    /** A ride a driver offers (region 101): he is its host and its driver; co-riders ask to join it. */
    static World.Order offer(World w, String driverID, JsonObject q) {
        World.Order o = create(w, driverID, q);
        o.driver = driverID;
        o.pas.get(0).seat = 0;
        return o;
    }

    /** An order notification; its push names the order, which the app then fetches again. */
    static void tell(World w, String to, int mode, String from, World.Order o, String title, String body) {
        JsonObject p = w.notify(to, mode, from, o.id, title, body, 100);
        if (p != null) p.addProperty("orderID", o.id);
    }

    /** A failure that still names its order, as the screens read it (the detail in results.orderID). */
    static JsonObject naming(World w, JsonObject q, StubServer.Api api) {
        try {
            return api.call(w, q);
        } catch (Fail f) {
            return o("status", f.status, "errMsgs", a(f.getMessage()), "orderID", s(q, "orderID"), "results", o("orderID", s(q, "orderID")));
        }
    }

    static World.Room guardRoom(World w, World.Order o, String uid) {
        World.Room g = Chat.room(w, w.id("g"), 2);
        g.orderID = o.id;
        g.passenger = uid;
        g.owner = uid;
        g.members.add(uid);
        g.title = w.name(uid);
        return g;
    }

    /** Copies the editable fields of a post/edit request into the order. */
    private static void apply(World w, World.Order o, JsonObject q) {
        JsonObject start = point(obj(q, "startAddress")), end = point(obj(q, "endAddress"));
        o.immediate = b(q, "isImmediate");
        o.goTime = o.immediate ? w.now() : l(q, "goTime");
        if (!o.immediate && o.goTime < w.now() - 600000) throw new Fail(3, "The departure time has already passed");
        o.requireSeat = Math.max(1, i(q, "requireSeat"));
        if (o.requireSeat > SEATS) throw new Fail(3, "A taxi takes at most " + SEATS + " passengers");
        o.luggage = i(q, "luggage");
        o.remarks = ints(q, "customizedRemark");
        o.remark = s(q, "remark");
        o.startRemark = s(q, "startRemark");
        o.share = b(q, "isShare");
        o.priceLower = l(q, "priceLimit_Lower");
        o.priceUpper = l(q, "priceLimit_Upper");
        if (o.priceUpper > 0 && o.priceLower > o.priceUpper) throw new Fail(3, "The lowest price is above the highest");
        o.regionTag = s(q, "regionTag");
        if (has(q, "region")) o.region = i(q, "region");
        o.carpoolLuggage = i(q, "carpoolLuggage");
        o.carpoolSeat = i(q, "carpoolSeat");
        o.refHistory = s(q, "refHistory");
        World.Pas h = o.pas.get(0);
        h.start = start;
        h.end = end;
        h.goTime = o.goTime;
        h.seat = o.requireSeat;
        h.luggage = o.luggage;
        h.startRemark = o.startRemark;
        h.message = o.remark;
    }

    /** Seconds left for drivers to answer while the order calls them (the screens count seconds). */
    static long countdown(World w, World.Order o) {
        return waiting(o) ? Math.max(0, o.submitted + COUNTDOWN - w.now()) / 1000 : 0;
    }

    /** Drivers are being asked: quotes come in (state 1) or one driver has yet to accept (state 2). */
    static boolean waiting(World.Order o) {
        return o.state == 1 || o.state == 2 && o.driver.isEmpty();
    }

    /** Seats the host still offers to co-riders: what he shares less what accepted co-riders hold. */
    static int openSeats(World.Order o) {
        int n = o.share ? o.carpoolSeat : 0;
        for (World.Pas p : o.pas) if (p.allow && !p.uid.equals(o.host)) n -= p.seat;
        return Math.max(0, n);
    }

    static int openLuggage(World.Order o) {
        int n = o.share ? o.carpoolLuggage : 0;
        for (World.Pas p : o.pas) if (p.allow && !p.uid.equals(o.host)) n -= p.luggage;
        return Math.max(0, n);
    }

    static int seatsTaken(World.Order o) {
        int n = 0;
        for (World.Pas p : o.pas) if (p.allow) n += p.seat;
        return n;
    }

    /** Estimated fare (Taipei table) for a straight-line distance, by the hour of the day. */
    static long fare(World w, double metres) {
        double d = metres * 1.3;
        int hour = Transport.secOfDay(w.now()) / 3600;
        boolean day = hour > 5 && hour < 23;
        int base = day ? 70 : 90;
        return d <= 1250 ? base : base + 5L * (long) ((d - 1250) / 200);
    }

    static double tripMetres(World.Order o) {
        double[] a = at(o.pas.get(0).start), b = at(o.pas.get(0).end);
        return dist(a[0], a[1], b[0], b[1]);
    }

    /** Moves the order on with the clock: quotes answer, countdowns run out, the car drives. */
    static void refresh(World w, World.Order o) {
        long now = w.now();
        if (o.closed) return;
        if (o.state == 1) {
            for (Map.Entry<String, Long> e : o.answerAt.entrySet())
                if (e.getValue() <= now && o.told.add(e.getKey())) {
                    JsonObject p = w.push(o.host, o("mode", 2309, "orderID", o.id, "triggerID", e.getKey(), "name", w.name(e.getKey()),
                            "photo", w.photo(e.getKey()), "title", w.name(e.getKey()), "body", "NT$" + o.quotes.get(e.getKey())));
                    p.addProperty("orderMode", o.callMode);
                }
            if (now > o.submitted + COUNTDOWN) {
                o.state = 0;
                o.quotes.clear();
                o.answerAt.clear();
                w.push(o.host, o("mode", 2318, "orderID", o.id));
            }
        }
        if (o.state == 2 && o.driver.isEmpty()) {
            String d = null;
            for (Map.Entry<String, Long> e : o.answerAt.entrySet()) if (e.getValue() <= now) d = e.getKey();
            if (d != null) {
                long price = o.quotes.get(d);
                o.answerAt.clear();
                World.User u = w.users.get(d);
                if (u.driver.online) assign(w, o, u, price, o.callMode);
                else release(w, o);
            } else if (now > o.submitted + COUNTDOWN) release(w, o);
            if (o.state == 0) w.push(o.host, o("mode", 2318, "orderID", o.id));
        }
        if (o.state == 2 && o.track != null) {
            World.Pas h = o.pas.get(0);
            if (o.boardedAt == 0) {
                if (now >= o.pickupAt && o.told.add("arrived")) tell(w, o.host, 2311, o.driver, o, w.name(o.driver), "Your taxi has arrived");
                if (now >= o.pickupAt + NO_SHOW) {
                    o.state = 5;
                    for (World.Pas p : o.pas) if (p.allow) tell(w, p.uid, 2316, o.driver, o, w.name(o.driver), "Nobody boarded, the driver closed the ride");
                }
            } else if (o.track.done(now)) {
                o.state = 3;
                World.User d = w.users.get(o.driver);
                if (d != null) {
                    d.driver.servicedPeople += seatsTaken(o);
                    d.driver.servicedTotal += seatsTaken(o);
                }
                for (World.Pas p : o.pas) if (p.allow) tell(w, p.uid, 2310, o.driver, o, "Arrived", s(h.end, "address"));
            }
        }
    }

    /** Assigns the driver: he drives from where he is to the pick-up point. */
    static void assign(World w, World.Order o, World.User d, long price, int mode) {
        double[] from = w.driverPos(d), start = at(o.pas.get(0).start);
        List<double[]> path = new ArrayList<>();
        path.add(from);
        path.add(start);
        o.track = new World.Track(path, w.now(), 9, false);
        o.pickupAt = w.now() + o.track.duration();
        o.driver = d.id;
        o.price = price;
        o.state = 2;
        o.callMode = mode;
        o.boardedAt = 0;
        for (World.Pas p : o.pas) if (p.allow) tell(w, p.uid, 2307, d.id, o, d.name, d.driver.brand + " " + d.driver.plate);
    }

    /** Asks one driver (named: mode 1, nearest: mode 3); he accepts ANSWER_STEP ms later. */
    static void designate(World w, World.Order o, World.User d, int mode) {
        release(w, o);
        o.state = 2;
        o.callMode = mode;
        o.submitted = w.now();
        o.quotes.put(d.id, quote(w, o, d));
        o.answerAt.put(d.id, w.now() + ANSWER_STEP);
    }

    static void release(World w, World.Order o) {
        o.driver = "";
        o.track = null;
        o.price = 0;
        o.state = 0;
        o.quotes.clear();
        o.answerAt.clear();
    }

    /** Online, unblocked drivers within 5 km of the pick-up point, nearest first. */
    static List<World.User> candidates(World w, String me, double lat, double lng, double range) {
        List<World.User> r = new ArrayList<>();
        for (World.User d : w.drivers()) {
            if (w.driverStatus(d) != 3 || World.of(w.taxiBlocks, me).contains(d.id)) continue;
            double[] p = w.driverPos(d);
            if (dist(lat, lng, p[0], p[1]) <= range) r.add(d);
        }
        r.sort(Comparator.comparingDouble(d -> {
            double[] p = w.driverPos(d);
            return dist(lat, lng, p[0], p[1]);
        }));
        return r;
    }

    static long quote(World w, World.Order o, World.User d) {
        long p = fare(w, tripMetres(o)) + (d.driver.rank % 3) * 5L;
        if (o.priceUpper > 0) p = Math.min(p, o.priceUpper);
        return Math.max(p, o.priceLower);
    }

    // ---- JSON ----

    static JsonObject summary(World w, World.Order o) {
        refresh(w, o);
        List<String> riders = new ArrayList<>();
        for (World.Pas p : o.pas) if (p.allow) riders.add(p.uid);
        return o("orderID", o.id, "host", o.host, "state", o.state, "closed", o.closed, "driver", o.driver, "price", o.price,
                "riders", riders, "quotes", o.quotes, "isShare", o.share, "goTime", o.goTime);
    }

    private static JsonObject hostJson(World w, String uid) {
        double[] g = w.grades(uid);
        return o("id", uid, "name", w.name(uid), "facePhoto", w.photo(uid), "grade", g[0], "commentTotal", (int) g[1]);
    }

    private static JsonObject addr(JsonObject p) {
        return o("lat", d(p, "lat", 0), "lng", d(p, "lng", 0), "address", s(p, "address"), "address_En", s(p, "address_En"));
    }

    static JsonObject driverJson(World w, World.Order o) {
        World.User d = w.users.get(o.driver);
        if (d == null || d.driver == null)
            return o("id", "", "name", "", "phoneNumber", "", "facePhoto", "", "carPhoto", "", "licensePlate", "", "car", 0, "service", 0,
                    "onTime", 0, "gradeAvg", 0, "commentTotal", 0);
        double[] g = w.grades(d.id);
        return o("id", d.id, "name", d.name, "phoneNumber", d.driver.phone, "facePhoto", d.photo, "carPhoto", d.driver.carPhoto,
                "licensePlate", d.driver.plate, "car", g[2], "service", g[3], "onTime", g[4], "gradeAvg", g[0], "commentTotal", (int) g[1]);
    }

    static JsonObject driverCard(World w, String me, World.User d, double lat, double lng) {
        double[] g = w.grades(d.id), p = w.driverPos(d);
        return o("carGrade", g[2], "car", o("brand", d.driver.brand, "seatNum", d.driver.seatNum, "releaseDate", d.driver.releaseDate),
                "commentTotal", (int) g[1], "facePhoto", d.photo, "gradeAvg", g[0], "gradeFiveStarCount", (int) g[5],
                "isFavorite", World.of(w.favDrivers, me).contains(d.id), "id", d.id, "name", d.name, "onTimeGrade", g[4], "serviceGrade", g[3],
                "distance", Math.round(dist(lat, lng, p[0], p[1])) / 1000.0, "position", pos(p[0], p[1]), "status", w.driverStatus(d),
                "rank", d.driver.rank);
    }

    // ---- endpoints ----

    static JsonObject heroes(World w, JsonObject q) {
        w.guest(q);
        List<World.User> ds = w.drivers();
        ds.sort(Comparator.comparingInt((World.User d) -> -d.driver.servicedPeople));
        int limit = i(q, "limit") <= 0 ? 30 : i(q, "limit");
        JsonArray r = new JsonArray();
        for (World.User d : ds) {
            if (r.size() >= limit) break;
            double[] g = w.grades(d.id);
            r.add(o("driverID", d.id, "name", d.name, "facePhoto", d.photo,
                    "grade", o("service", (int) Math.round(g[3]), "onTime", (int) Math.round(g[4]), "car", (int) Math.round(g[2]), "count", (long) g[1]),
                    "rank", r.size() + 1, "servicedPeople", d.driver.servicedPeople, "servicedPeopleTotal", d.driver.servicedTotal));
        }
        return ok("results", r);
    }

    static JsonObject cancel(World w, JsonObject q) {
        String me = w.auth(q);
        World.Order o = order(w, s(q, "orderID"));
        if (!o.host.equals(me)) throw new Fail(3, "Only the person who posted the order can cancel the call");
        if (o.state == 3) throw new Fail(3, "This ride has already finished");
        if (!o.driver.isEmpty()) throw new Fail(3, "Your taxi is on the way; call the driver to cancel");
        for (String d : o.answerAt.keySet()) w.push(d, o("mode", 2306, "orderID", o.id, "triggerID", me));
        release(w, o);
        return ok("orderID", o.id);
    }

    static JsonObject close(World w, JsonObject q) {
        String me = w.guest(q);
        World.Order o = w.orders.get(s(q, "orderID"));
        if (o == null || o.closed) throw new Fail(5, "This order is already closed");
        refresh(w, o);
        if (!o.host.equals(me)) throw new Fail(3, "Only the person who posted the order can close it");
        if (o.state == 2) throw new Fail(3, "A driver is on the way; cancel the call first");
        o.closed = true;
        for (World.Pas p : o.pas) tell(w, p.uid, 2306, me, o, "Order closed", s(o.pas.get(0).end, "address"));
        return ok();
    }

    static boolean open(World w, World.Order o) {
        refresh(w, o);
        return !o.closed && o.share && o.state < 2 && (o.immediate ? o.goTime > w.now() - 3600000 : o.goTime > w.now());
    }

    /**
     * The carpool areas by region (1 no area, 2 airport, 3 high-speed rail, 4 scenic spots, 5 campus,
     * 6 district, 7 company), each with the count field the area screen reads and the tags a post
     * in it can choose from.
     */
    static final String[] AREA_FIELD = {"unknown", "airport", "hsr", "attraction", "school", "park", "company"};
    static final String[][] AREA_TAGS = {
            {"不分區"},
            {"桃園機場", "松山機場", "小港機場"},
            {"高鐵台北站", "高鐵板橋站", "高鐵台中站"},
            {"九份", "陽明山", "淡水"},
            {"台灣大學", "政治大學", "清華大學"},
            {"內湖科技園區", "南港軟體園區", "新竹科學園區"},
            {"信義商圈", "南京東路商圈", "新竹竹北"}};

    static JsonObject count(World w, JsonObject q) {
        w.guestOnly(q);
        int[] n = new int[AREA_TAGS.length];
        int total = 0;
        for (World.Order o : w.orders.values()) {
            if (!open(w, o) || o.region < 1 || o.region > AREA_TAGS.length) continue;
            total++;
            n[o.region - 1]++;
        }
        JsonObject r = o("total", total);
        JsonArray regions = new JsonArray();
        for (int k = 0; k < AREA_TAGS.length; k++) {
            r.addProperty(AREA_FIELD[k], n[k]);
            regions.add(o("tags", Json.list(java.util.Arrays.asList(AREA_TAGS[k])), "index", k + 1, "count", n[k]));
        }
        r.add("region", regions);
        return ok("results", r);
    }

    static JsonObject detail(World w, JsonObject q) {
        String me = w.guest(q);
        World.Order o = w.orders.get(s(q, "orderID"));
        if (o == null || o.closed) throw new Fail(6000, "This order no longer exists");
        refresh(w, o);
        boolean isHost = o.host.equals(me), rider = o.rider(me);
        if (!rider && !isHost && !me.isEmpty() && o.viewers.add(me)) o.view++;
        JsonArray pas = new JsonArray();
        for (World.Pas p : o.pas) {
            if (!p.allow && !isHost && !p.uid.equals(me)) continue;
            double[] g = w.grades(p.uid);
            World.Room gr = p.guardRoom == null ? null : w.rooms.get(p.guardRoom);
            World.User u = w.users.get(p.uid);
            pas.add(o("id", p.uid, "name", w.nameFor(me, p.uid), "phone", u == null ? "" : Accounts.phoneText(u), "facePhoto", w.photo(p.uid),
                    "commentTotal", (int) g[1], "grade", g[0], "start", p.start, "end", p.end, "goTime", p.goTime, "message", p.message,
                    "luggage", p.luggage, "seatNum", p.seat, "isFriend", !me.isEmpty() && w.friend(me, p.uid), "isAllow", p.allow,
                    "chatRoom", o("roomID", gr == null ? "" : gr.id, "type", 1, "unReadNum", gr == null || me.isEmpty() ? 0 : Chat.unread(w, gr, me)),
                    "price", p.price, "isHost", p.uid.equals(o.host)));
        }
        JsonArray comments = new JsonArray();
        Map<String, JsonArray> by = new java.util.LinkedHashMap<>();
        // one entry per rated person (isDriver: he is the driver), each record by its reviewer (isDriver: a driver rated)
        for (World.Rating r : w.ratings) {
            if (!o.id.equals(r.roomID)) continue;
            by.computeIfAbsent(r.target, k -> new JsonArray()).add(o("userID", r.reviewer, "userName", w.name(r.reviewer), "userPhoto", w.photo(r.reviewer),
                    "time", r.time, "car", (int) r.car, "service", (int) r.service, "onTime", (int) r.onTime, "grade", r.grade, "message", r.comment,
                    "isDriver", r.byDriver));
        }
        for (Map.Entry<String, JsonArray> e : by.entrySet())
            comments.add(o("userID", e.getKey(), "isDriver", w.users.containsKey(e.getKey()) && w.users.get(e.getKey()).driver != null,
                    "userName", w.name(e.getKey()), "userPhoto", w.photo(e.getKey()), "record", e.getValue()));
        int luggage = 0;
        for (World.Pas p : o.pas) if (p.allow) luggage += p.luggage;
        int unanswered = 0;
        for (Long t : o.answerAt.values()) if (t > w.now()) unanswered++;
        World.Pas h = o.pas.get(0);
        JsonObject ex = copy(o.extraInfo);
        JsonArray dates = new JsonArray();
        for (JsonElement e : arr(ex, "date")) dates.add(e.getAsString());
        ex.add("date", dates);
        return ok("results", o("orderID", o.id, "driver", driverJson(w, o), "passenger", pas, "route", o("start", h.start, "end", h.end),
                "luggageRemain", openLuggage(o), "luggageNum", luggage, "seatNum", openSeats(o), "mode", o.callMode, "state", o.state,
                "unResponseTotal", unanswered, "remark", o.remark, "startRemark", o.startRemark, "customizedRemark", o.remarks,
                "customizedRemarkContent", remarkText(o.remarks), "isShare", o.share, "isJoin", o.pas.size() > 1 && rider,
                "isGrade", o.graded.contains(me), "isAllow", rider, "region", o.region, "regionTag", o.regionTag,
                "priceRange", a(o.priceLower, o.priceUpper), "priceLimit_Lower", o.priceLower, "priceLimit_Upper", o.priceUpper,
                "price", o.price, "countdownTime", countdown(w, o),
                "isFavorite", o.favBy.contains(me), "viewNumber", o.view, "driverViewNumber", o.driverView, "goTime", o.goTime,
                "isImmediate", o.immediate, "comment", comments, "extraInfo", ex));
    }

    /**
     * Remark catalogue as the posting screen reads it: per remarkMode (1 special services, 2 car
     * condition, 3 payment, 4 common notes, 5 caring services) a choice (1 one, 2 several) and
     * remarks whose index is mode * 100 + k (the screen keeps its fare estimate for 200-499).
     */
    static final String[][] REMARKS = {
            {"協助搬運行李", "需要兒童安全座椅", "可攜帶寵物"},
            {"不接受抽煙", "車內保持安靜"},
            {"現金", "信用卡", "悠遊卡"},
            {"請在門口等候", "行李較多"},
            {"愛心車隊（協助行動不便乘客）"}};
    static final int[] CHOICE = {2, 2, 1, 2, 1};

    static String remark(int index) {
        int mode = index / 100, k = index % 100;
        return mode >= 1 && mode <= REMARKS.length && k >= 1 && k <= REMARKS[mode - 1].length ? REMARKS[mode - 1][k - 1] : null;
    }

    static String remarkText(int[] r) {
        StringBuilder sb = new StringBuilder();
        for (int x : r) if (remark(x) != null) sb.append(sb.length() == 0 ? "" : "、").append(remark(x));
        return sb.toString();
    }

    static JsonObject mine(World w, JsonObject q, boolean done) {
        String me = w.auth(q);
        List<World.Order> l = new ArrayList<>();
        for (World.Order o : w.orders.values()) {
            refresh(w, o);
            if (o.pas(me) == null || o.closed && !done) continue;
            if (done ? o.state == 3 || o.state == 5 : o.state < 3 && !o.closed) l.add(0, o);
        }
        l = page(l, s(q, "lastOrderID"), i(q, "limit"));
        JsonArray data = new JsonArray();
        for (World.Order o : l) {
            World.Pas h = o.pas.get(0);
            int taken = seatsTaken(o);
            JsonObject row = o("orderID", o.id, "region", o.region, "regionTag", o.regionTag,
                    "route", o("start", addr(h.start), "end", addr(h.end)), "host", hostJson(w, o.host),
                    "seat", o("max", SEATS, "remain", SEATS - taken, "accept", taken), "goTime", o.goTime, "price", o.price,
                    "diffTime", o.goTime - w.now());
            if (!done) {
                row.addProperty("isImmediate", o.immediate);
                row.addProperty("mode", o.callMode);
                row.addProperty("orderState", o.state == 1 ? 1 : o.state == 2 ? 2 : 0);
            }
            data.add(row);
        }
        return ok("results", o("total", data.size(), "data", data));
    }

    static List<World.Order> page(List<World.Order> l, String last, int limit) {
        int from = 0;
        if (!last.isEmpty()) for (int k = 0; k < l.size(); k++) if (l.get(k).id.equals(last)) from = k + 1;
        int n = limit <= 0 ? 20 : limit;
        return new ArrayList<>(l.subList(Math.min(from, l.size()), Math.min(l.size(), from + n)));
    }

    static JsonObject edit(World w, JsonObject q) {
        String me = w.auth(q);
        World.Order o = order(w, s(q, "orderID"));
        if (!o.host.equals(me)) throw new Fail(3, "Only the person who posted the order can edit it");
        for (World.Pas p : o.pas) if (!p.uid.equals(me) && p.allow) throw new Fail(5, "The order has co-riders and can no longer be edited");
        if (o.state >= 2) throw new Fail(3, "A driver has taken this order");
        apply(w, o, q);
        return ok("orderID", o.id);
    }

    static JsonObject getInto(World w, JsonObject q) {
        String me = w.auth(q);
        World.Order o = order(w, s(q, "orderID"));
        if (o.pas(me) == null) throw new Fail(3, "You are not on this order");
        if (i(q, "type") == 2 && o.state == 2 && o.boarded.add(me) && o.boardedAt == 0) {
            o.boardedAt = Math.max(w.now(), o.pickupAt);
            List<double[]> path = new ArrayList<>();
            path.add(at(o.pas.get(0).start));
            for (World.Pas p : o.pas) if (p.allow && p != o.pas.get(0)) path.add(at(p.end));
            path.add(at(o.pas.get(0).end));
            o.track = new World.Track(path, o.boardedAt, 9, false);
        }
        return ok("isGetInto", o.boarded.contains(me));
    }

    static JsonObject list(World w, JsonObject q) {
        String me = w.guest(q);
        int region = i(q, "region");
        String tag = s(q, "regionTag");
        List<World.Order> l = new ArrayList<>();
        for (World.Order o : w.orders.values()) {
            if (!open(w, o) || region != 0 && o.region != region || !tag.isEmpty() && !tag.equals(o.regionTag)) continue;
            if (!me.isEmpty() && (w.blocked(me, o.host) || w.blocked(o.host, me))) continue;
            l.add(0, o);
        }
        int total = l.size();
        l = page(l, s(q, "lastOrderID"), Math.min(50, i(q, "limit") <= 0 ? 20 : i(q, "limit")));
        JsonArray data = new JsonArray();
        for (World.Order o : l) {
            World.Pas h = o.pas.get(0);
            World.User d = w.users.get(o.driver);
            double[] g = d == null ? new double[6] : w.grades(d.id);
            data.add(o("orderID", o.id, "host", hostJson(w, o.host),
                    "driver", o("id", o.driver, "name", d == null ? "" : d.name, "facePhoto", d == null ? "" : d.photo, "car", g[2], "service", g[3],
                            "onTime", g[4], "gradeAvg", g[0], "commentTotal", (int) g[1]),
                    "route", o("start", addr(h.start), "end", addr(h.end)), "viewNumber", o.view, "seatNum", openSeats(o),
                    "isImmediate", o.immediate, "goTime", o.goTime, "region", o.region, "regionTag", o.regionTag, "extraInfo", o.extraInfo));
        }
        return ok("results", o("total", total, "data", data, "adInfo", a()));
    }

    static JsonObject history(World w, String me, boolean favourites) {
        JsonArray r = new JsonArray();
        List<World.Order> l = new ArrayList<>(w.orders.values());
        java.util.Collections.reverse(l);
        for (World.Order o : l) {
            if (favourites ? !o.favBy.contains(me) : !o.host.equals(me) || o.historyHidden.contains(me)) continue;
            World.Pas h = o.pas.get(0);
            r.add(o("orderID", o.id, "region", o.region, "regionTag", o.regionTag, "route", o("start", addr(h.start), "end", addr(h.end)),
                    "customizedRemark", o.remarks, "remark", o.remark, "startRemark", o.startRemark));
        }
        return ok("results", r);
    }

    static JsonObject decide(World w, JsonObject q) {
        String me = w.auth(q);
        World.Order o = order(w, s(q, "orderID"));
        String driver = s(q, "driverID");
        if (!o.host.equals(me)) throw new Fail(3, "Only the person who posted the order can choose the driver");
        if (o.state == 2 && driver.equals(o.driver)) throw new Fail(5, "This driver is already on the way");
        Long at = o.answerAt.get(driver);
        if (o.state != 1 || at == null || at > w.now()) throw new Fail(3, "This quote is no longer valid");
        World.User d = w.user(driver);
        if (w.driverStatus(d) != 3) throw new Fail(3, "This driver has just taken another ride");
        assign(w, o, d, o.quotes.get(driver), 7);
        w.push(o.host, o("mode", 2318, "orderID", o.id));
        return ok("orderID", o.id);
    }

    static JsonObject decideDriver(World w, JsonObject q) {
        String me = w.auth(q);
        World.Order o = order(w, s(q, "orderID"));
        if (!o.host.equals(me)) throw new Fail(3, "Only the person who posted the order can call a driver");
        World.User d = w.user(s(q, "driverID"));
        if (d.driver == null) throw new Fail(3, "This user is not a driver");
        int result;
        if (o.state >= 2) result = o.driver.equals(d.id) ? 1 : -1;
        else if (World.of(w.taxiBlocks, me).contains(d.id) || w.driverStatus(d) == 2) result = -1;
        else if (w.driverStatus(d) == 4) result = 2;
        else {
            designate(w, o, d, 1);
            o.immediate = b(q, "isImmediate") || o.immediate;
            result = 0;
        }
        return ok("quoteResult", result, "orderID", o.id);
    }

    static JsonObject requestDetail(World w, JsonObject q) {
        String me = w.auth(q);
        World.User d = w.user(s(q, "driverID"));
        if (d.driver == null) throw new Fail(3, "This user is not a driver");
        World.Order o = w.orders.get(s(q, "orderID"));
        if (o != null) refresh(w, o);
        double[] g = w.grades(d.id), p = w.driverPos(d);
        JsonArray hist = new JsonArray();
        long limit = l(q, "limit") <= 0 ? 10 : l(q, "limit");
        for (int k = w.ratings.size() - 1; k >= 0 && hist.size() < limit; k--) {
            World.Rating r = w.ratings.get(k);
            if (r.target.equals(d.id))
                hist.add(o("car", r.car, "message", r.comment, "onTime", r.onTime, "service", r.service, "time", r.time, "userID", r.reviewer,
                        "userName", w.name(r.reviewer), "userPhoto", w.photo(r.reviewer)));
        }
        long price = o == null ? 0 : o.quotes.containsKey(d.id) ? o.quotes.get(d.id) : o.driver.equals(d.id) ? o.price : quote(w, o, d);
        double distance = o == null ? 0 : dist(p[0], p[1], d(o.pas.get(0).start, "lat", 0), d(o.pas.get(0).start, "lng", 0));
        if (o != null && !o.driver.equals(d.id)) o.driverView++;
        return ok("results", o("blockStatus", World.of(w.taxiBlocks, me).contains(d.id) ? 3 : 2,
                "car", o("brand", d.driver.brand, "licensePlate", d.driver.plate, "model", d.driver.model, "releaseDate", d.driver.releaseDate,
                        "seatNum", d.driver.seatNum),
                "carPhoto", d.driver.carPhoto, "customizedRemark", "", "distance", Math.round(distance) / 1000.0, "driverID", d.id, "extra", a(),
                "facePhoto", d.photo, "gender", d.gender, "grade", o("car", g[2], "count", (int) g[1], "gradeAvg", g[0], "onTime", g[4], "service", g[3]),
                "gradeHistory", hist, "isFavorite", World.of(w.favDrivers, me).contains(d.id), "license", o("isVerify", true, "photo", d.driver.carPhoto),
                "name", d.name, "numOfService", (long) d.driver.servicedTotal, "phone", o("isVerify", true, "number", d.driver.phone), "price", price,
                "remark", "", "skill", d.driver.skill));
    }

    static JsonObject driverList(World w, JsonObject q) {
        String me = w.guest(q);
        World.Order o = w.orders.get(s(q, "orderID"));
        // an order's list sent without a position is centred on its pick-up point
        double[] at = d(q, "lat", 0) == 0 && d(q, "lng", 0) == 0 && o != null ? at(o.pas.get(0).start)
                : new double[]{d(q, "lat", 25.0330), d(q, "lng", 121.5654)};
        double lat = at[0], lng = at[1];
        JsonArray r = new JsonArray();
        int online = 0;
        List<World.User> ds = w.drivers();
        ds.sort(Comparator.comparingDouble(d -> {
            double[] p = w.driverPos(d);
            return dist(lat, lng, p[0], p[1]);
        }));
        for (World.User d : ds) {
            double[] p = w.driverPos(d);
            if (dist(lat, lng, p[0], p[1]) > 10000 || World.of(w.taxiBlocks, me).contains(d.id)) continue;
            if (w.driverStatus(d) == 3) online++;
            r.add(driverCard(w, me, d, lat, lng));
        }
        return ok("results", o("drivers", r, "orderID", s(q, "orderID"), "total", online));
    }

    static JsonObject refreshQuotes(World w, JsonObject q) {
        String me = w.auth(q);
        World.Order o = order(w, s(q, "orderID"));
        if (o.pas(me) == null) throw new Fail(3, "You are not on this order");
        if (b(q, "locationUpdate") && o.state == 1) ask(w, o);
        JsonArray data = new JsonArray();
        int waiting = 0;
        double[] start = at(o.pas.get(0).start);
        for (Map.Entry<String, Long> e : o.answerAt.entrySet()) {
            if (e.getValue() > w.now()) {
                waiting++;
                continue;
            }
            World.User d = w.users.get(e.getKey());
            if (d == null) continue;
            double[] g = w.grades(d.id), p = w.driverPos(d);
            data.add(o("car", o("brand", d.driver.brand, "releaseDate", d.driver.releaseDate),
                    "driver", o("car", g[2], "commentTotal", (int) g[1], "facePhoto", d.photo, "gradeAvg", g[0], "gradeFiveStarCount", (int) g[5],
                            "id", d.id, "isFavorite", World.of(w.favDrivers, me).contains(d.id), "name", d.name, "onTime", g[4], "rank", d.driver.rank,
                            "seatNum", d.driver.seatNum, "service", g[3], "status", w.driverStatus(d)),
                    "distance", Math.round(dist(start[0], start[1], p[0], p[1])) / 1000.0, "orderID", o.id, "position", pos(p[0], p[1]),
                    "price", o.quotes.get(d.id)));
        }
        return ok("results", o("countdownTime", countdown(w, o), "data", data,
                "orderID", o.id, "total", data.size(), "unResponseTotal", waiting, "viewTotal", o.answerAt.size()));
    }

    /** Sends the order to the drivers around its start; each answers ANSWER_STEP ms after the previous one. */
    private static void ask(World w, World.Order o) {
        double[] s = at(o.pas.get(0).start);
        long t = w.now();
        for (World.User d : candidates(w, o.host, s[0], s[1], 5000)) {
            if (o.answerAt.containsKey(d.id)) continue;
            long q = quote(w, o, d);
            if (o.priceUpper > 0 && fare(w, tripMetres(o)) > o.priceUpper * 1.5) continue;
            o.quotes.put(d.id, q);
            o.answerAt.put(d.id, t + ANSWER_STEP * (o.answerAt.size() + 1));
        }
    }

    static JsonObject submit(World w, JsonObject q) {
        String me = w.auth(q);
        World.Order o = order(w, s(q, "orderID"));
        if (!o.host.equals(me)) throw new Fail(3, "Only the person who posted the order can call drivers");
        int type = i(q, "type");
        if (type == 2) {
            if (o.state == 1) release(w, o);
            return ok("orderID", o.id);
        }
        if (o.state >= 2) throw new Fail(3, "A driver has already taken this order");
        o.state = 1;
        o.callMode = 7;
        o.submitted = w.now();
        o.quotes.clear();
        o.answerAt.clear();
        o.told.clear();
        ask(w, o);
        return ok("orderID", o.id);
    }

    static JsonObject nearest(World w, JsonObject q) {
        String me = w.auth(q);
        World.Order o = order(w, s(q, "orderID"));
        if (!o.host.equals(me)) throw new Fail(3, "Only the person who posted the order can call drivers");
        if (o.state >= 2) throw new Fail(3, "A driver has already taken this order");
        double[] s = at(o.pas.get(0).start);
        List<World.User> c = candidates(w, me, s[0], s[1], 5000);
        if (c.isEmpty()) throw new Fail(4, "No taxi is free near the pick-up point, please try again later");
        o.immediate = b(q, "isImmediate") || o.immediate;
        designate(w, o, c.get(0), 3);
        return ok("orderID", o.id, "isImmediate", o.immediate);
    }

    static JsonObject grade(World w, JsonObject q) {
        String me = w.auth(q);
        World.Order o = order(w, s(q, "orderID"));
        if (!o.rider(me)) throw new Fail(3, "You are not on this order");
        if (o.state != 3) throw new Fail(3, "The ride has not finished yet");
        if (!o.graded.add(me)) throw new Fail(3, "You have already rated this ride");
        JsonObject d = obj(q, "driver");
        if (!s(d, "driverID").isEmpty()) {
            World.Rating r = new World.Rating();
            r.target = s(d, "driverID");
            r.reviewer = me;
            r.car = i(d, "car");
            r.service = i(d, "service");
            r.onTime = i(d, "onTime");
            r.grade = World.round1((r.car + r.service + r.onTime) / 3.0);
            r.comment = s(d, "message");
            r.roomID = o.id;
            r.time = w.now();
            w.ratings.add(r);
        }
        for (JsonElement e : arr(q, "passenger")) {
            JsonObject p = e.getAsJsonObject();
            if (s(p, "userID").equals(me) || o.pas(s(p, "userID")) == null || i(p, "grade") <= 0) continue;
            World.Rating r = new World.Rating();
            r.target = s(p, "userID");
            r.reviewer = me;
            r.grade = r.car = r.service = r.onTime = i(p, "grade");
            r.comment = s(p, "message");
            r.roomID = o.id;
            r.time = w.now();
            w.ratings.add(r);
        }
        return ok();
    }

    static JsonObject invite(World w, JsonObject q) {
        String me = w.auth(q);
        World.Order o = order(w, s(q, "orderID"));
        if (!o.rider(me)) throw new Fail(3, "You are not on this order");
        for (String f : strs(q, "friendList")) {
            if (!w.friend(me, f)) throw new Fail(3, w.name(f) + " is not your friend");
            if (o.invited.add(f)) tell(w, f, 2304, me, o, w.name(me), "invited you to share a ride");
        }
        return ok();
    }

    static JsonObject inviteList(World w, JsonObject q) {
        String me = w.auth(q);
        World.Order o = order(w, s(q, "orderID"));
        JsonArray r = new JsonArray();
        // times: invitations to this order so far (the list offers "invite" while it is 0); userStatus 1: friend
        for (String f : World.of(w.friends, me))
            r.add(o("id", f, "name", w.nameFor(me, f), "photo", w.photo(f), "times", o.invited.contains(f) || o.rider(f) ? 1 : 0, "userStatus", 1));
        return ok("results", o("friend", r, "total", r.size()));
    }

    static JsonObject join(World w, JsonObject q) {
        String me = w.auth(q);
        World.Order o = order(w, s(q, "orderID"));
        if (o.host.equals(me) || o.pas(me) != null) throw new Fail(3, "You have already joined this order");
        if (!open(w, o)) throw new Fail(3, "This order no longer takes co-riders");
        if (w.blocked(o.host, me)) throw new Fail(3, "You cannot join this order");
        int seats = Math.max(1, i(q, "seatNum"));
        if (seats > openSeats(o)) throw new Fail(3, "Not enough seats left");
        World.Pas p = new World.Pas();
        p.uid = me;
        JsonObject sa = obj(q, "startAddress"), ea = obj(q, "endAddress");
        p.start = arr(sa, "latlng").size() < 2 ? o.pas.get(0).start : point(sa);
        p.end = arr(ea, "latlng").size() < 2 ? o.pas.get(0).end : point(ea);
        p.goTime = l(q, "goTime") == 0 ? o.goTime : l(q, "goTime");
        p.luggage = i(q, "luggage");
        p.seat = seats;
        p.price = i(q, "price");
        p.message = s(q, "message");
        p.startRemark = s(q, "startRemark");
        o.pas.add(p);
        tell(w, o.host, 2301, me, o, w.name(me), "asked to share your ride");
        return ok("orderID", o.id);
    }

    static JsonObject leave(World w, JsonObject q) {
        String me = w.auth(q);
        World.Order o = order(w, s(q, "orderID"));
        if (o.host.equals(me)) throw new Fail(3, "The person who posted the order cannot leave it; close it instead");
        World.Pas p = o.pas(me);
        if (p == null) throw new Fail(3, "You are not on this order");
        o.pas.remove(p);
        o.boarded.remove(me);
        tell(w, o.host, 2305, me, o, w.name(me), "left your shared ride");
        return ok("orderID", o.id);
    }

    static JsonObject verify(World w, JsonObject q) {
        String me = w.auth(q);
        World.Order o = order(w, s(q, "orderID"));
        if (!o.host.equals(me)) throw new Fail(3, "Only the person who posted the order can answer");
        World.Pas p = o.pas(s(q, "verifyID"));
        if (p == null || p.allow) throw new Fail(3, "There is no such request");
        if (b(q, "response")) {
            if (p.seat > openSeats(o)) throw new Fail(3, "Not enough seats left");
            p.allow = true;
            p.guardRoom = guardRoom(w, o, p.uid).id;
            tell(w, p.uid, 2302, me, o, w.name(me), "accepted your request");
        } else {
            o.pas.remove(p);
            tell(w, p.uid, 2303, me, o, w.name(me), "declined your request");
        }
        return ok();
    }

    static JsonObject remarks(World w, JsonObject q) {
        try {
            w.auth(q);
        } catch (Fail f) {
            if (f.status == 2) throw f;
        }
        JsonArray r = new JsonArray();
        for (int m = 1; m <= REMARKS.length; m++) {
            JsonArray list = new JsonArray();
            for (int k = 1; k <= REMARKS[m - 1].length; k++) list.add(o("content", REMARKS[m - 1][k - 1], "index", m * 100 + k, "select", false));
            r.add(o("choice", CHOICE[m - 1], "remarkMode", m, "remark", list));
        }
        return ok("results", r);
    }

    static JsonObject favoriteDrivers(World w, JsonObject q) {
        String me = w.auth(q);
        double lat = d(q, "lat", 25.0330), lng = d(q, "lng", 121.5654);
        JsonArray r = new JsonArray();
        for (String id : World.of(w.favDrivers, me)) {
            World.User d = w.users.get(id);
            if (d != null && d.driver != null) r.add(driverCard(w, me, d, lat, lng));
        }
        return ok("results", o("haveFavoriteDrivers", r.size() > 0, "total", r.size(), "drivers", r));
    }

    // ---- guard rooms (passenger/order/chat*) ----

    static World.Room guard(World w, String roomID, String me) {
        World.Room g = w.rooms.get(roomID);
        if (g == null || g.type != 2) throw new Fail(6000, "This chat room no longer exists");
        return g;
    }

    static JsonObject chatInvite(World w, JsonObject q) {
        String me = w.auth(q);
        World.Room g = guard(w, s(q, "chatRoomID"), me);
        if (!me.equals(g.passenger)) throw new Fail(3, "Only the rider can invite guardians");
        for (JsonElement e : arr(q, "target")) {
            JsonObject t = e.getAsJsonObject();
            String uid = s(t, "userID");
            if (i(t, "status") == 1) {
                if (!w.friend(me, uid)) throw new Fail(3, w.name(uid) + " is not your friend");
                if (!g.members.contains(uid)) {
                    g.members.add(uid);
                    JsonObject p = w.notify(uid, 2105, me, g.id, w.name(me), "asked you to watch over a ride", 100);
                    if (p != null) {
                        p.addProperty("orderID", g.orderID);
                        p.addProperty("roomID", g.id);
                    }
                }
            } else if (!uid.equals(me)) g.members.remove(uid);
        }
        return ok();
    }

    static JsonObject chatInviteList(World w, JsonObject q) {
        String me = w.auth(q);
        World.Room g = guard(w, s(q, "chatRoomID"), me);
        JsonArray r = new JsonArray();
        for (String f : World.of(w.friends, me))
            r.add(o("userID", f, "userName", w.nameFor(me, f), "userPhoto", w.photo(f), "userStatus", g.members.contains(f) ? 1 : 2));
        return o("status", 0, "errMsgs", a(), "result", r);
    }

    static JsonObject chatList(World w, JsonObject q) {
        String me = w.auth(q);
        List<World.Room> rooms = new ArrayList<>();
        for (World.Room r : w.rooms.values()) {
            if (r.type != 2 || !r.members.contains(me) || r.hidden.contains(me)) continue;
            World.Order o = w.orders.get(r.orderID);
            if (o != null && !o.closed) rooms.add(0, r);
        }
        int from = 0;
        for (int k = 0; k < rooms.size(); k++) if (rooms.get(k).orderID.equals(s(q, "lastOrderID"))) from = k + 1;
        JsonArray res = new JsonArray();
        int limit = i(q, "limit") <= 0 ? 20 : i(q, "limit");
        for (int k = from; k < rooms.size() && res.size() < limit; k++) {
            World.Room r = rooms.get(k);
            World.Order o = w.orders.get(r.orderID);
            refresh(w, o);
            World.Pas p = o.pas(r.passenger);
            World.User d = w.users.get(o.driver);
            int unread = Chat.unread(w, r, me);
            res.add(o("orderID", o.id, "isImmediate", o.immediate, "driver", o("id", o.driver, "name", d == null ? "" : d.name, "facePhoto", d == null ? "" : d.photo),
                    "host", o("id", r.passenger, "name", w.nameFor(me, r.passenger), "facePhoto", w.photo(r.passenger)),
                    "route", o("start", addr(p == null ? o.pas.get(0).start : p.start), "end", addr(p == null ? o.pas.get(0).end : p.end)),
                    "goTime", p == null ? o.goTime : p.goTime, "chatRoomID", r.id, "unReadNum", unread, "message", o("unReadNum", unread)));
        }
        return o("status", 0, "errMsgs", a(), "result", res);
    }

    static JsonObject roomUnread(World w, JsonObject q) {
        String me = w.guest(q);
        World.Order o = order(w, s(q, "orderID"));
        int chat = 0, guard = 0;
        if (!me.isEmpty()) {
            World.Room r = w.rooms.get(o.id);
            if (r != null && Chat.members(w, r).contains(me)) chat = Chat.unread(w, r, me);
            for (World.Room g : w.rooms.values()) if (g.type == 2 && o.id.equals(g.orderID) && g.members.contains(me)) guard += Chat.unread(w, g, me);
        }
        return ok("result", o("chatUnReadNum", chat, "guardUnReadNum", guard));
    }
}
