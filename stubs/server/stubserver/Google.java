// Part of the stand-in server for the app's backend / Google / PTX / S3 (servers that can't be had).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubserver.Json.*;

/**
 * Stands in for Google's web APIs under /maps/api/: directions (straight-line routes with encoded
 * polylines, transit from the stand-in's transport data), geocode (address search and reverse
 * over a small gazetteer of Taipei places and the transport stations), place autocomplete /
 * details / textsearch / nearbysearch (with next_page_token) / photo, street view, and the
 * distance matrix in the shape the google-maps-services client parses.
 */
final class Google {
    private Google() {
    }

    static final class Place {
        final String id, zh, en, addrZh, addrEn, type, phone, about;
        final double lat, lng;
        final float rating;
        final int reviews;

        Place(String id, String zh, String en, String addrZh, String addrEn, double lat, double lng, String type, float rating, int reviews, String phone, String about) {
            this.id = id;
            this.zh = zh;
            this.en = en;
            this.addrZh = addrZh;
            this.addrEn = addrEn;
            this.lat = lat;
            this.lng = lng;
            this.type = type;
            this.rating = rating;
            this.reviews = reviews;
            this.phone = phone;
            this.about = about;
        }

        double stars() {
            return Math.round(rating * 10) / 10.0;
        }

        String name(boolean en) {
            return en ? this.en : zh;
        }

        String addr(boolean en) {
            return en ? addrEn : addrZh;
        }
    }

    static final List<Place> PLACES = new ArrayList<>();

    static {
        Object[][] g = {
                {"taipei-101", "台北101", "Taipei 101", "110台灣台北市信義區信義路五段7號", "No. 7, Section 5, Xinyi Rd, Xinyi District, Taipei City, Taiwan 110", 25.0339639, 121.5644722, "tourist_attraction", 4.6f, 120317, "02 8101 8800", "Landmark skyscraper with an observatory"},
                {"din-tai-fung-xinyi", "鼎泰豐 信義店", "Din Tai Fung Xinyi", "106台灣台北市大安區信義路二段194號", "No. 194, Section 2, Xinyi Rd, Da'an District, Taipei City, Taiwan 106", 25.0334, 121.5300, "restaurant", 4.4f, 18230, "02 2321 8928", "Famous for xiaolongbao"},
                {"elephant-mountain", "象山步道", "Elephant Mountain Trail", "110台灣台北市信義區信義路五段150巷", "Lane 150, Section 5, Xinyi Rd, Xinyi District, Taipei City, Taiwan 110", 25.0273, 121.5706, "tourist_attraction", 4.6f, 27890, "", "Short hike with a view of Taipei 101"},
                {"raohe-night-market", "饒河街觀光夜市", "Raohe Street Night Market", "105台灣台北市松山區饒河街", "Raohe St, Songshan District, Taipei City, Taiwan 105", 25.0509, 121.5775, "tourist_attraction", 4.3f, 41200, "", "Night market by Songshan station"},
                {"taipei-main-station", "臺北車站", "Taipei Main Station", "100台灣台北市中正區北平西路3號", "No. 3, Beiping W Rd, Zhongzheng District, Taipei City, Taiwan 100", 25.0478, 121.5170, "transit_station", 4.2f, 60320, "02 2371 3558", "Rail, HSR and metro hub"},
                {"taoyuan-airport-t1", "桃園國際機場第一航廈", "Taoyuan International Airport Terminal 1", "337台灣桃園市大園區航站南路9號", "No. 9, Hangzhan S Rd, Dayuan District, Taoyuan City, Taiwan 337", 25.0797, 121.2342, "airport", 4.3f, 35400, "03 273 5081", "International airport"},
                {"cks-memorial-hall", "中正紀念堂", "Chiang Kai-shek Memorial Hall", "100台灣台北市中正區中山南路21號", "No. 21, Zhongshan S Rd, Zhongzheng District, Taipei City, Taiwan 100", 25.0346, 121.5217, "tourist_attraction", 4.5f, 52000, "02 2343 1100", "Memorial hall and plaza"},
                {"national-palace-museum", "國立故宮博物院", "National Palace Museum", "111台灣台北市士林區至善路二段221號", "No. 221, Section 2, Zhishan Rd, Shilin District, Taipei City, Taiwan 111", 25.1024, 121.5485, "museum", 4.6f, 48900, "02 2881 2021", "Imperial Chinese art collection"},
                {"grand-hotel", "圓山大飯店", "The Grand Hotel Taipei", "104台灣台北市中山區中山北路四段1號", "No. 1, Section 4, Zhongshan N Rd, Zhongshan District, Taipei City, Taiwan 104", 25.0787, 121.5262, "lodging", 4.4f, 15300, "02 2886 8888", "Palace-style hotel"},
                {"w-taipei", "台北W飯店", "W Taipei", "110台灣台北市信義區忠孝東路五段10號", "No. 10, Section 5, Zhongxiao E Rd, Xinyi District, Taipei City, Taiwan 110", 25.0406, 121.5655, "lodging", 4.5f, 8900, "02 7703 8888", "Hotel by City Hall station"},
                {"humble-house", "寒舍艾麗酒店", "Humble House Taipei", "110台灣台北市信義區松高路18號", "No. 18, Songgao Rd, Xinyi District, Taipei City, Taiwan 110", 25.0395, 121.5675, "lodging", 4.5f, 6100, "02 6631 8000", "Hotel in Xinyi"},
                {"fika-fika-cafe", "Fika Fika Cafe", "Fika Fika Cafe", "104台灣台北市中山區伊通街33號", "No. 33, Yitong St, Zhongshan District, Taipei City, Taiwan 104", 25.0527, 121.5332, "cafe", 4.5f, 3900, "02 2507 0633", "Nordic coffee roaster"},
                {"songshan-airport", "臺北松山機場", "Taipei Songshan Airport", "105台灣台北市松山區敦化北路340-9號", "No. 340-9, Dunhua N Rd, Songshan District, Taipei City, Taiwan 105", 25.0634, 121.5522, "airport", 4.2f, 21000, "02 8770 3430", "City airport"},
                {"ximending", "西門町", "Ximending", "108台灣台北市萬華區漢中街", "Hanzhong St, Wanhua District, Taipei City, Taiwan 108", 25.0422, 121.5078, "tourist_attraction", 4.4f, 36000, "", "Shopping street"},
                {"yongkang-beef-noodle", "永康牛肉麵", "Yongkang Beef Noodle", "106台灣台北市大安區金山南路二段31巷17號", "No. 17, Lane 31, Section 2, Jinshan S Rd, Da'an District, Taipei City, Taiwan 106", 25.0325, 121.5290, "restaurant", 4.1f, 9800, "02 2351 1051", "Braised beef noodle soup"},
                {"taichung-station", "臺中車站", "Taichung Station", "400台灣台中市中區台灣大道一段1號", "No. 1, Section 1, Taiwan Blvd, Central District, Taichung City, Taiwan 400", 24.1372, 120.6868, "transit_station", 4.3f, 12000, "04 2222 7236", "Railway station"},
                {"kaohsiung-station", "高雄車站", "Kaohsiung Station", "807台灣高雄市三民區建國二路318號", "No. 318, Jianguo 2nd Rd, Sanmin District, Kaohsiung City, Taiwan 807", 22.6394, 120.3025, "transit_station", 4.1f, 9000, "07 237 1507", "Railway station"}};
        for (Object[] x : g)
            PLACES.add(new Place(googleID((String) x[0]), (String) x[1], (String) x[2], (String) x[3], (String) x[4], (double) x[5], (double) x[6],
                    (String) x[7], (float) x[8], (int) x[9], (String) x[10], (String) x[11]));
    }

    /** A place ID in Google's form (27 characters; the app checks the length) for a gazetteer key. */
    static String googleID(String key) {
        // Builds the ID from the gazetteer key by stripping dashes and padding or cutting it to 23
        // characters after "ChIJ", so "taipei-101" always gives the same ID; Google issues place
        // IDs itself and they are not derived from a place's name.
        return "ChIJ" + (key.replace("-", "") + "00000000000000000000000").substring(0, 23);
    }

    /** By place ID or by gazetteer key (e.g. "taipei-101"). */
    static Place place(String id) {
        for (Place p : PLACES) if (p.id.equals(id) || p.id.equals(googleID(id))) return p;
        return null;
    }

    /** Places within radius metres of (lat, lng), nearest first; type "" = any. */
    static List<Place> near(double lat, double lng, double radius, String type) {
        List<Place> r = new ArrayList<>();
        for (Place p : PLACES)
            if (dist(lat, lng, p.lat, p.lng) <= radius && (type == null || type.isEmpty() || matches(p, type))) r.add(p);
        r.sort(Comparator.comparingDouble(p -> dist(lat, lng, p.lat, p.lng)));
        return r;
    }

    private static boolean matches(Place p, String type) {
        if (p.type.equals(type)) return true;
        if (type.equals("food") || type.equals("restaurant")) return p.type.equals("restaurant") || p.type.equals("cafe");
        if (type.equals("hotel") || type.equals("lodging")) return p.type.equals("lodging");
        if (type.equals("point_of_interest") || type.equals("establishment")) return true;
        return type.equals("tourist_attraction") && p.type.equals("museum");
    }

    /** The gazetteer plus every transport station, as places. */
    static List<Place> all() {
        List<Place> r = new ArrayList<>(PLACES);
        for (Transport.MLine l : Transport.METRO)
            for (Transport.Stop s : l.st)
                r.add(new Place("metro-" + s.id, "捷運" + s.zh + "站", "MRT " + s.en + " Station", s.addr, s.en + " Station, Taipei City, Taiwan",
                        s.lat, s.lng, "subway_station", 4.2f, 500, "", l.zh));
        for (Transport.Stop s : Transport.TRA)
            r.add(new Place("tra-" + s.id, s.zh + "火車站", s.en + " Railway Station", s.addr, s.en + " Railway Station, Taiwan", s.lat, s.lng,
                    "train_station", 4.1f, 800, s.phone, "TRA"));
        for (Transport.Stop s : Transport.THSR)
            r.add(new Place("thsr-" + s.id, s.zh + "高鐵站", "THSR " + s.en + " Station", s.addr, "THSR " + s.en + " Station, Taiwan", s.lat, s.lng,
                    "train_station", 4.3f, 900, s.phone, "THSR"));
        return r;
    }

    static Place find(String id) {
        for (Place p : all()) if (p.id.equals(id) || p.id.equals(googleID(id))) return p;
        return null;
    }

    /** Places whose names or addresses contain every word of the text (either language). */
    static List<Place> search(String text) {
        String t = text.toLowerCase(Locale.ROOT).replace("台", "臺").trim();
        List<Place> r = new ArrayList<>();
        if (t.isEmpty()) return r;
        for (Place p : all()) {
            String hay = (p.zh + " " + p.en + " " + p.addrZh + " " + p.addrEn).toLowerCase(Locale.ROOT).replace("台", "臺");
            boolean all = true;
            for (String word : t.split("[\\s,]+")) if (!word.isEmpty() && !hay.contains(word)) all = false;
            if (all || hay.contains(t)) r.add(p);
        }
        // the best match first: names before addresses
        r.sort(Comparator.comparingInt(p -> (p.zh.replace("台", "臺").toLowerCase().contains(t) || p.en.toLowerCase().contains(t)) ? 0 : 1));
        return r;
    }

    static Place nearest(double lat, double lng) {
        Place best = null;
        for (Place p : all()) if (best == null || dist(lat, lng, p.lat, p.lng) < dist(lat, lng, best.lat, best.lng)) best = p;
        return best;
    }

    /** "lat,lng" or a known place name/address -> point; null when unknown. */
    static double[] point(String s) {
        if (s == null) return null;
        String t = s.trim();
        if (t.startsWith("place_id:")) {
            Place p = find(t.substring(9));
            return p == null ? null : new double[]{p.lat, p.lng};
        }
        String[] ll = t.split(",");
        if (ll.length == 2) try {
            return new double[]{Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())};
        } catch (NumberFormatException ignored) {
        }
        List<Place> r = search(t);
        return r.isEmpty() ? null : new double[]{r.get(0).lat, r.get(0).lng};
    }

    static String addressOf(double[] p, boolean en) {
        Place n = nearest(p[0], p[1]);
        if (n != null && dist(p[0], p[1], n.lat, n.lng) < 300) return n.addr(en);
        return String.format(Locale.ROOT, "%.5f,%.5f", p[0], p[1]);
    }

    // ======================= HTTP =======================

    static StubServer.Reply handle(World w, String path, Map<String, String> q) {
        boolean en = !q.getOrDefault("language", "zh-TW").toLowerCase(Locale.ROOT).startsWith("zh");
        String api = path.replaceFirst("^/maps/api/", "").replaceFirst("/(json|xml)$", "");
        long now;
        synchronized (w) {
            now = w.now();
        }
        JsonObject r;
        switch (api) {
            case "geocode":
                r = geocode(q, en);
                break;
            case "place/autocomplete":
            case "place/queryautocomplete":
                r = autocomplete(q, en);
                break;
            case "place/details":
                r = details(w, q, en);
                break;
            case "place/textsearch":
            case "place/nearbysearch":
            case "place/findplacefromtext":
                r = search(w, api, q, en);
                break;
            case "place/photo":
            case "streetview":
            case "staticmap":
                StubServer.Reply img = new StubServer.Reply();
                img.type = "image/png";
                // Photo, street view and static map requests all get a PNG from S3.png, keyed by
                // the photoreference, else the location, else the API name, rather than real
                // imagery; size, heading and other image parameters are ignored.
                img.body = S3.png(q.getOrDefault("photoreference", q.getOrDefault("location", api)));
                return img;
            case "directions":
                r = directions(q, en, now);
                break;
            case "distancematrix":
                r = matrix(q, en);
                break;
            default:
                StubServer.Reply nf = StubServer.Reply.json(o("status", "INVALID_REQUEST", "error_message", "Unknown API " + api).toString());
                nf.code = 404;
                return nf;
        }
        return StubServer.Reply.json(GSON.toJson(r));
    }

    private static JsonObject geometry(double lat, double lng) {
        // Every result is reported as ROOFTOP with a fixed viewport of 0.0013 degrees each way
        // around the point, whereas Google varies location_type and the viewport with the kind of
        // result.
        return o("location", pos(lat, lng), "location_type", "ROOFTOP",
                "viewport", o("northeast", pos(lat + 0.0013, lng + 0.0013), "southwest", pos(lat - 0.0013, lng - 0.0013)));
    }

    private static JsonObject geo(Place p, boolean en) {
        return o("formatted_address", p.addr(en), "geometry", geometry(p.lat, p.lng), "place_id", p.id,
                "address_components", a(o("long_name", p.name(en), "short_name", p.name(en), "types", a("point_of_interest"))),
                "types", a(p.type, "point_of_interest", "establishment"));
    }

    static JsonObject geocode(Map<String, String> q, boolean en) {
        JsonArray res = new JsonArray();
        if (q.containsKey("latlng")) {
            double[] p = point(q.get("latlng"));
            if (p != null) {
                Place n = nearest(p[0], p[1]);
                JsonObject g = geo(n, en);
                if (dist(p[0], p[1], n.lat, n.lng) > 300) {
                    g.addProperty("formatted_address", (en ? "Near " : "") + n.addr(en) + (en ? "" : "附近"));
                    g.add("geometry", geometry(p[0], p[1]));
                }
                res.add(g);
            }
        } else {
            String text = q.getOrDefault("address", "");
            double[] ll = null;
            String[] parts = text.split(",");
            if (parts.length == 2) try {
                ll = new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
            } catch (NumberFormatException ignored) {
            }
            if (ll != null) {
                JsonObject g = geo(nearest(ll[0], ll[1]), en);
                g.add("geometry", geometry(ll[0], ll[1]));
                res.add(g);
            } else for (Place p : search(text)) res.add(geo(p, en));
        }
        return o("results", res, "status", res.size() > 0 ? "OK" : "ZERO_RESULTS");
    }

    static JsonObject autocomplete(Map<String, String> q, boolean en) {
        double[] bias = point(q.getOrDefault("location", "25.0329694,121.5654177"));
        JsonArray preds = new JsonArray();
        for (Place p : search(q.getOrDefault("input", ""))) {
            String desc = p.name(en) + (en ? ", " : "，") + p.addr(en);
            JsonObject pr = o("description", desc, "place_id", p.id, "reference", p.id,
                    "structured_formatting", o("main_text", p.name(en), "secondary_text", p.addr(en)),
                    "terms", a(o("offset", 0, "value", p.name(en))), "types", a(p.type, "establishment"));
            if (bias != null) pr.addProperty("distance_meters", (int) dist(bias[0], bias[1], p.lat, p.lng));
            preds.add(pr);
            if (preds.size() == 5) break;
        }
        return o("predictions", preds, "status", preds.size() > 0 ? "OK" : "ZERO_RESULTS");
    }

    private static JsonObject result(World w, Place p, boolean en, boolean nearby) {
        JsonObject r = o("name", p.name(en), "place_id", p.id, "geometry", geometry(p.lat, p.lng), "rating", p.stars(),
                "user_ratings_total", p.reviews, "types", a(p.type, "point_of_interest", "establishment"),
                "photos", a(o("photo_reference", "photo-" + p.id, "width", 600, "height", 400, "html_attributions", a())),
                "icon", w.base + "/s3/seed/icon-" + p.type + ".png", "business_status", "OPERATIONAL",
                "opening_hours", o("open_now", openNow(w)));
        if (nearby) r.addProperty("vicinity", p.addr(en));
        else r.addProperty("formatted_address", p.addr(en));
        return r;
    }

    private static boolean openNow(World w) {
        int h;
        synchronized (w) {
            h = Transport.secOfDay(w.now()) / 3600;
        }
        return h >= 10 && h < 22;
    }

    static JsonObject details(World w, Map<String, String> q, boolean en) {
        Place p = find(q.getOrDefault("place_id", q.getOrDefault("placeid", "")));
        if (p == null) return o("status", "NOT_FOUND", "html_attributions", a());
        JsonObject r = result(w, p, en, false);
        r.addProperty("formatted_phone_number", p.phone);
        r.addProperty("international_phone_number", p.phone.isEmpty() ? "" : "+886 " + p.phone.substring(1));
        r.addProperty("vicinity", p.addr(en));
        r.addProperty("url", w.base + "/web/place?id=" + p.id);
        r.addProperty("id", p.id);
        String[] days = en ? new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"}
                : new String[]{"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
        JsonArray wk = new JsonArray();
        // Every place gets the same hours, 10:00–22:00 every day, and open_now depends only on the
        // hour of the World clock; Google returns each place's own hours.
        for (String d : days) wk.add(d + ": 10:00–22:00");
        r.add("opening_hours", o("open_now", openNow(w), "weekday_text", wk,
                "periods", a(o("open", o("day", 0, "time", "1000"), "close", o("day", 0, "time", "2200")))));
        // Every place gets the same three canned reviews, rated 5, 4 and 5, with fixed times one
        // day apart, instead of its real reviews.
        String[] texts = {"Worth a visit.", "Busy on weekends but nice.", "Great place, will come again."};
        JsonArray reviews = new JsonArray();
        for (int k = 0; k < texts.length; k++)
            reviews.add(o("author_name", "Visitor " + (k + 1), "text", texts[k], "rating", 5 - k % 2, "time", 1600000000L + k * 86400L,
                    "profile_photo_url", w.base + "/s3/seed/reviewer-" + k + ".png", "relative_time_description", (k + 1) + " months ago",
                    "aspects", a(o("rating", 3, "type", "overall"))));
        r.add("reviews", reviews);
        return o("result", r, "status", "OK", "html_attributions", a());
    }

    /**
     * Five results per page, so paging shows up with a small gazetteer; Google's text and nearby
     * search return up to 20 per page.
     */
    static final int PAGE = 5;

    static JsonObject search(World w, String api, Map<String, String> q, boolean en) {
        String token = q.getOrDefault("pagetoken", "");
        int offset = 0;
        if (!token.isEmpty()) {
            try {
                // The token is plain URL-safe Base64 of offset, API, query, location, radius and
                // type joined by newlines, and it works at once. Google's next_page_token is
                // opaque and only becomes valid after a short delay.
                String[] t = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8).split("\n", -1);
                offset = Integer.parseInt(t[0]);
                api = t[1];
                q.put("query", t[2]);
                q.put("location", t[3]);
                q.put("radius", t[4]);
                q.put("type", t[5]);
            } catch (RuntimeException e) {
                return o("results", a(), "status", "INVALID_REQUEST", "html_attributions", a());
            }
        }
        boolean nearby = api.endsWith("nearbysearch");
        double[] at = point(q.getOrDefault("location", ""));
        double radius = Double.parseDouble(q.getOrDefault("radius", "50000").isEmpty() ? "50000" : q.getOrDefault("radius", "50000"));
        String type = q.getOrDefault("type", "");
        List<Place> found;
        if (nearby) {
            if (at == null) return o("results", a(), "status", "INVALID_REQUEST", "html_attributions", a());
            found = near(at[0], at[1], radius, type);
            String kw = q.getOrDefault("keyword", "");
            if (!kw.isEmpty()) found.retainAll(search(kw));
        } else {
            found = search(q.getOrDefault("query", q.getOrDefault("input", "")));
            if (!type.isEmpty()) found.removeIf(p -> !matches(p, type));
            if (at != null) found.removeIf(p -> dist(at[0], at[1], p.lat, p.lng) > radius);
        }
        JsonArray res = new JsonArray();
        for (int k = offset; k < found.size() && k < offset + PAGE; k++) res.add(result(w, found.get(k), en, nearby));
        JsonObject r = o("results", res, "status", res.size() > 0 ? "OK" : "ZERO_RESULTS", "html_attributions", a());
        if (offset + PAGE < found.size()) {
            String t = (offset + PAGE) + "\n" + api + "\n" + q.getOrDefault("query", "") + "\n" + q.getOrDefault("location", "") + "\n"
                    + q.getOrDefault("radius", "") + "\n" + type;
            r.addProperty("next_page_token", Base64.getUrlEncoder().withoutPadding().encodeToString(t.getBytes(StandardCharsets.UTF_8)));
        }
        if (api.endsWith("findplacefromtext")) {
            r.add("candidates", res);
            r.remove("results");
        }
        return r;
    }

    // ======================= directions and distance =======================

    /** Metres along the way and metres per second for a travel mode. */
    static double[] mode(String mode) {
        switch (mode == null ? "driving" : mode.toLowerCase(Locale.ROOT)) {
            case "walking":
                return new double[]{1.2, 1.3};
            case "bicycling":
                return new double[]{1.2, 4};
            case "transit":
                return new double[]{1.3, 6};
            default:
                return new double[]{1.3, 8.3};
        }
    }

    private static JsonObject val(long v, String text) {
        return o("text", text, "value", v);
    }

    private static JsonObject time(long epochSec) {
        String t = Instant.ofEpochSecond(epochSec).atZone(Transport.TPE).toLocalTime().withSecond(0).withNano(0).toString();
        return o("text", t, "time_zone", "Asia/Taipei", "value", epochSec);
    }

    static JsonObject directions(Map<String, String> q, boolean en, long now) {
        double[] a = point(q.get("origin")), b = point(q.get("destination"));
        if (a == null || b == null) return o("routes", a(), "status", "NOT_FOUND", "geocoded_waypoints", a());
        String mode = q.getOrDefault("mode", "driving").toLowerCase(Locale.ROOT);
        long dep = now / 1000;
        try {
            long t = Long.parseLong(q.getOrDefault("departure_time", "now"));
            // Google takes departure_time in epoch seconds or "now"; here a value above
            // 100000000000 is taken as milliseconds and divided by 1000, and "now" or any other
            // non-number keeps the World clock.
            dep = t > 100000000000L ? t / 1000 : t;
        } catch (NumberFormatException ignored) {
        }
        JsonArray routes = new JsonArray();
        if (mode.equals("transit")) {
            List<List<Transport.Seg>> plans = Transport.plan(a, b, dep);
            plans.removeIf(plan -> !Transport.rides(plan, q.getOrDefault("transit_mode", "")));
            // transit_routing_preference: the fewest rides or the shortest walk first; else the earliest arrival
            String pref = q.getOrDefault("transit_routing_preference", "");
            if (pref.isEmpty()) plans.sort(Comparator.comparingLong(plan -> plan.get(plan.size() - 1).arrive));
            if (pref.equals("fewer_transfers")) plans.sort(Comparator.comparingLong(plan -> plan.stream().filter(s -> s.mode.equals("TRANSIT")).count()));
            if (pref.equals("less_walking")) plans.sort(Comparator.comparingLong(plan -> plan.stream().filter(s -> s.mode.equals("WALKING")).mapToLong(s -> s.arrive - s.depart).sum()));
            for (List<Transport.Seg> plan : plans) routes.add(transitRoute(plan, a, b, en));
        }
        if (routes.size() == 0) {
            if (mode.equals("transit") && dist(a[0], a[1], b[0], b[1]) > 3000)
                return o("routes", a(), "status", "ZERO_RESULTS", "geocoded_waypoints", a());
            double[] m = mode(mode.equals("transit") ? "walking" : mode);
            String travel = mode.equals("transit") ? "WALKING" : mode.toUpperCase(Locale.ROOT);
            // Stop-over way points ("lat,lng|lat,lng") split the route into one leg per stretch.
            List<double[]> stops = new ArrayList<>(), all = new ArrayList<>();
            JsonArray legs = new JsonArray(), order = new JsonArray();
            stops.add(a);
            // Waypoints are always kept in the order given, so waypoint_order is 0, 1, 2 and so
            // on; an "optimize:true" entry is not treated as an option, and Google would reorder
            // the stops when it is set.
            for (String wp : q.getOrDefault("waypoints", "").split("\\|")) {
                double[] p = wp.isEmpty() ? null : point(wp);
                if (p == null) continue;
                order.add(stops.size() - 1);
                stops.add(p);
            }
            stops.add(b);
            for (int k = 1; k < stops.size(); k++) {
                double[] x = stops.get(k - 1), y = stops.get(k);
                // Each leg is one straight line of 250 points with a single step. Its length is
                // the straight-line distance times the mode factor, for example 1000 m driving
                // gives 1300 m and 1300 / 8.3 = 157 s. Google follows roads and gives turn-by-turn
                // steps.
                List<double[]> pts = line(x, y, 250);
                long d = Math.round(dist(x[0], x[1], y[0], y[1]) * m[0]), s = Math.round(d / m[1]);
                JsonObject step = o("distance", val(d, km(d)), "duration", val(s, mins(s)), "start_location", pos(x[0], x[1]),
                        "end_location", pos(y[0], y[1]), "polyline", o("points", polyline(pts)), "travel_mode", travel,
                        "html_instructions", (en ? "Head to <b>" : "前往<b>") + addressOf(y, en) + "</b>");
                legs.add(o("distance", val(d, km(d)), "duration", val(s, mins(s)), "start_address", addressOf(x, en),
                        "end_address", addressOf(y, en), "start_location", pos(x[0], x[1]), "end_location", pos(y[0], y[1]),
                        "departure_time", time(dep), "arrival_time", time(dep + s), "steps", a(step), "traffic_speed_entry", a(), "via_waypoint", a()));
                all.addAll(pts);
                dep += s;
            }
            routes.add(o("summary", addressOf(b, en), "legs", legs, "overview_polyline", o("points", polyline(all)),
                    "bounds", bounds(all), "copyrights", "Stand-in data", "warnings", a(), "waypoint_order", order));
        }
        return o("routes", routes, "status", "OK", "geocoded_waypoints", a());
    }

    private static JsonObject bounds(List<double[]> pts) {
        double n = -90, s = 90, e = -180, wv = 180;
        for (double[] p : pts) {
            n = Math.max(n, p[0]);
            s = Math.min(s, p[0]);
            e = Math.max(e, p[1]);
            wv = Math.min(wv, p[1]);
        }
        return o("northeast", pos(n, e), "southwest", pos(s, wv));
    }

    private static JsonObject transitRoute(List<Transport.Seg> plan, double[] a, double[] b, boolean en) {
        JsonArray steps = new JsonArray();
        List<double[]> all = new ArrayList<>();
        long distance = 0;
        int fare = 0;
        for (Transport.Seg s : plan) {
            long d = 0;
            for (int k = 1; k < s.path.size(); k++) d += Math.round(dist(s.path.get(k - 1)[0], s.path.get(k - 1)[1], s.path.get(k)[0], s.path.get(k)[1]));
            if (s.mode.equals("WALKING")) d = Math.round(d * 1.2);
            distance += d;
            all.addAll(s.path);
            long secs = s.arrive - s.depart;
            JsonObject step = o("distance", val(d, km(d)), "duration", val(secs, mins(secs)), "start_location", pos(s.from[0], s.from[1]),
                    "end_location", pos(s.to[0], s.to[1]), "polyline", o("points", polyline(s.path)), "travel_mode", s.mode);
            if (s.mode.equals("WALKING")) {
                String to = s.toName.isEmpty() ? addressOf(b, en) : s.toName;
                step.addProperty("html_instructions", (en ? "Walk to " : "步行到") + to);
                step.add("steps", a(o("distance", val(d, km(d)), "duration", val(secs, mins(secs)), "start_location", pos(s.from[0], s.from[1]),
                        "end_location", pos(s.to[0], s.to[1]), "polyline", o("points", polyline(s.path)), "travel_mode", "WALKING",
                        "html_instructions", (en ? "Walk to " : "步行到") + to)));
            } else {
                // The vehicle name and the "往" headsign prefix are in Chinese whatever the
                // language parameter says, whereas Google localises transit instructions.
                String vName = s.vehicle.equals("SUBWAY") ? "捷運" : s.vehicle.equals("BUS") ? "公車" : s.vehicle.equals("HIGH_SPEED_TRAIN") ? "高鐵" : "火車";
                step.addProperty("html_instructions", vName + " 往" + s.headsign);
                step.add("transit_details", o("departure_stop", o("name", s.fromName, "location", pos(s.from[0], s.from[1])),
                        "arrival_stop", o("name", s.toName, "location", pos(s.to[0], s.to[1])), "departure_time", time(s.depart),
                        "arrival_time", time(s.arrive), "headsign", s.headsign, "num_stops", s.stops,
                        "line", o("name", s.line, "short_name", s.line, "color", s.color, "text_color", "#ffffff",
                                "agencies", a(o("name", s.agency)),
                                "vehicle", o("name", vName, "type", s.vehicle))));
                if (s.vehicle.equals("SUBWAY")) fare += Transport.metroFare(s.stops);
                else if (s.vehicle.equals("BUS")) fare += 15;
                else fare += s.vehicle.equals("HIGH_SPEED_TRAIN") ? Transport.thsrFare(1, dist(s.from[0], s.from[1], s.to[0], s.to[1]) / 1000 * 1.1)
                            : Transport.traFare(6, dist(s.from[0], s.from[1], s.to[0], s.to[1]) / 1000 * 1.15);
            }
            steps.add(step);
        }
        Transport.Seg first = plan.get(0), last = plan.get(plan.size() - 1);
        long secs = last.arrive - first.depart;
        JsonObject leg = o("distance", val(distance, km(distance)), "duration", val(secs, mins(secs)), "start_address", addressOf(a, en),
                "end_address", addressOf(b, en), "start_location", pos(a[0], a[1]), "end_location", pos(b[0], b[1]),
                "departure_time", time(first.depart), "arrival_time", time(last.arrive), "steps", steps, "traffic_speed_entry", a(), "via_waypoint", a());
        return o("summary", "", "legs", a(leg), "overview_polyline", o("points", polyline(all)), "bounds", bounds(all),
                "fare", o("currency", "TWD", "text", "$" + fare, "value", fare), "copyrights", "Stand-in data", "warnings", a(), "waypoint_order", a());
    }

    static JsonObject matrix(Map<String, String> q, boolean en) {
        String[] os = q.getOrDefault("origins", "").split("\\|"), ds = q.getOrDefault("destinations", "").split("\\|");
        double[] m = mode(q.getOrDefault("mode", "driving"));
        JsonArray rows = new JsonArray(), oa = new JsonArray(), da = new JsonArray();
        for (String d : ds) {
            double[] p = point(d);
            da.add(p == null ? "" : addressOf(p, en));
        }
        for (String o0 : os) {
            double[] a = point(o0);
            oa.add(a == null ? "" : addressOf(a, en));
            JsonArray el = new JsonArray();
            for (String d : ds) {
                double[] b = point(d);
                if (a == null || b == null) {
                    el.add(o("status", "NOT_FOUND"));
                    continue;
                }
                // Matrix entries use the same straight-line estimate as the directions fallback,
                // for example 2000 m walking gives 2400 m and 2400 / 1.3 = 1846 s, rather than
                // road distances.
                long meters = Math.round(dist(a[0], a[1], b[0], b[1]) * m[0]), secs = Math.round(meters / m[1]);
                el.add(o("distance", val(meters, km(meters)), "duration", val(secs, mins(secs)), "status", "OK"));
            }
            rows.add(o("elements", el));
        }
        return o("destination_addresses", da, "origin_addresses", oa, "rows", rows, "status", "OK");
    }
}
