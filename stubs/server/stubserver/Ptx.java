// Part of the stand-in server for the app's backend / Google / PTX / S3 (servers that can't be had).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static stubserver.Json.*;
import static stubserver.Transport.*;

/**
 * Stands in for PTX (the MOTC public-transport data API, /MOTC/v2/... and /MOTC/v3/...): builds
 * PTX-shaped records from the stand-in's transport data set at the current time and answers the
 * OData options $select, $filter (eq/ne/gt/ge/lt/le with and/or/not and parentheses, paths with
 * "/"), $orderby, $top, $skip and $format. Replies are bare JSON arrays, or the TRA wrapper objects
 * (StationTimetables, TrainTimetables, ODFares); each ends with a newline, so an empty result is "[]\n".
 */
final class Ptx {
    private Ptx() {
    }

    static StubServer.Reply handle(World w, String rawPath, Map<String, String> q) {
        String path = rawPath.replaceAll("/+", "/");
        path = path.replaceFirst("^/MOTC/v\\d/", "");
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        String[] p = path.split("/");
        String wrap = null;
        JsonArray rows;
        JsonObject outer = null;
        long now;
        synchronized (w) {
            now = w.now();
        }
        try {
            if (path.startsWith("Bus/")) rows = bus(p, now);
            else if (path.startsWith("Rail/Metro/")) rows = metro(p, now);
            else if (path.startsWith("Rail/THSR/")) rows = thsr(p);
            else if (path.startsWith("Rail/TRA/")) {
                outer = new JsonObject();
                outer.addProperty("UpdateTime", iso(now));
                outer.addProperty("UpdateInterval", 86400);
                outer.addProperty("AuthorityCode", "TRA");
                String[] kind = new String[1];
                rows = tra(p, now, kind, outer);
                wrap = kind[0];
            } else rows = null;
        } catch (RuntimeException e) {
            rows = null;
        }
        if (rows == null) {
            StubServer.Reply r = StubServer.Reply.json(o("Message", "No such resource: " + path).toString() + "\n");
            r.code = 404;
            return r;
        }
        // Replies are always JSON here, because query() never reads $format, so a request with
        // $format=XML still gets a JSON body; PTX answers such a request in XML.
        rows = query(rows, q);
        String body = wrap == null ? GSON.toJson(rows) : GSON.toJson(with(outer, wrap, rows));
        return StubServer.Reply.json(body + "\n");
    }

    private static JsonObject with(JsonObject outer, String key, JsonArray rows) {
        outer.add(key, rows);
        return outer;
    }

    // ======================= OData =======================

    static JsonArray query(JsonArray rows, Map<String, String> q) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : rows) l.add(e.getAsJsonObject());
        String filter = q.getOrDefault("$filter", "").trim();
        if (!filter.isEmpty()) {
            Filter f = new Filter(filter);
            Node n = f.or();
            l.removeIf(x -> !n.test(x));
        }
        String order = q.getOrDefault("$orderby", "").trim();
        if (!order.isEmpty()) {
            Comparator<JsonObject> c = null;
            for (String part : order.split(",")) {
                String[] t = part.trim().split("\\s+");
                if (t[0].isEmpty()) continue;
                Comparator<JsonObject> k = (x, y) -> cmp(path(x, t[0]), path(y, t[0]));
                if (t.length > 1 && t[1].equalsIgnoreCase("desc")) k = k.reversed();
                c = c == null ? k : c.thenComparing(k);
            }
            if (c != null) l.sort(c);
        }
        String sk = q.getOrDefault("$skip", "").trim();
        int skip = sk.isEmpty() ? 0 : Integer.parseInt(sk);
        int top = q.containsKey("$top") && !q.get("$top").trim().isEmpty() ? Integer.parseInt(q.get("$top").trim()) : Integer.MAX_VALUE;
        String select = q.getOrDefault("$select", "").trim();
        JsonArray out = new JsonArray();
        for (int n = skip; n < l.size() && out.size() < top; n++) {
            JsonObject x = l.get(n);
            if (!select.isEmpty()) {
                JsonObject y = new JsonObject();
                for (String f : select.split(",")) {
                    JsonElement v = x.get(f.trim());
                    if (v != null) y.add(f.trim(), v);
                }
                x = y;
            }
            out.add(x);
        }
        return out;
    }

    static JsonElement path(JsonObject o, String path) {
        JsonElement e = o;
        for (String k : path.split("/")) {
            if (e == null || !e.isJsonObject()) return null;
            e = e.getAsJsonObject().get(k);
        }
        return e;
    }

    static int cmp(JsonElement a, JsonElement b) {
        if (a == null || a.isJsonNull()) return b == null || b.isJsonNull() ? 0 : -1;
        if (b == null || b.isJsonNull()) return 1;
        if (a.isJsonPrimitive() && b.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber())
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        String x = a.isJsonPrimitive() ? a.getAsString() : a.toString(), y = b.isJsonPrimitive() ? b.getAsString() : b.toString();
        try {
            return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
        } catch (NumberFormatException e) {
            return x.compareTo(y);
        }
    }

    interface Node {
        boolean test(JsonObject o);
    }

    /** Recursive-descent parser of the $filter language the app sends. */
    static final class Filter {
        private final String s;
        private int i;

        Filter(String s) {
            this.s = s;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean word(String w) {
            ws();
            if (s.regionMatches(true, i, w, 0, w.length()) && (i + w.length() >= s.length() || !Character.isLetterOrDigit(s.charAt(i + w.length())))) {
                i += w.length();
                return true;
            }
            return false;
        }

        Node or() {
            Node l = and();
            while (word("or")) {
                Node a = l, b = and();
                l = o -> a.test(o) || b.test(o);
            }
            return l;
        }

        Node and() {
            Node l = unary();
            while (word("and")) {
                Node a = l, b = unary();
                l = o -> a.test(o) && b.test(o);
            }
            return l;
        }

        Node unary() {
            if (word("not")) {
                Node n = unary();
                return o -> !n.test(o);
            }
            ws();
            if (i < s.length() && s.charAt(i) == '(') {
                i++;
                Node n = or();
                ws();
                if (i < s.length() && s.charAt(i) == ')') i++;
                return n;
            }
            String field = token();
            ws();
            String op = token().toLowerCase();
            JsonElement lit = literal();
            return o -> {
                JsonElement v = path(o, field);
                if (op.equals("eq")) return v != null && eq(v, lit);
                if (op.equals("ne")) return v == null || !eq(v, lit);
                if (v == null) return false;
                int c = cmp(v, lit);
                return op.equals("gt") ? c > 0 : op.equals("ge") ? c >= 0 : op.equals("lt") ? c < 0 : op.equals("le") && c <= 0;
            };
        }

        private String token() {
            ws();
            int st = i;
            while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != ')' && s.charAt(i) != '(') i++;
            return s.substring(st, i);
        }

        private JsonElement literal() {
            ws();
            if (i < s.length() && s.charAt(i) == '\'') {
                StringBuilder b = new StringBuilder();
                i++;
                while (i < s.length()) {
                    char c = s.charAt(i++);
                    if (c == '\'') {
                        if (i < s.length() && s.charAt(i) == '\'') {
                            b.append('\'');
                            i++;
                        } else break;
                    } else b.append(c);
                }
                return new JsonPrimitive(b.toString());
            }
            String t = token();
            if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) return new JsonPrimitive(Boolean.parseBoolean(t.toLowerCase()));
            try {
                return new JsonPrimitive(Double.parseDouble(t));
            } catch (NumberFormatException e) {
                return new JsonPrimitive(t);
            }
        }

        private static boolean eq(JsonElement v, JsonElement lit) {
            if (!v.isJsonPrimitive()) return false;
            JsonPrimitive a = v.getAsJsonPrimitive(), b = lit.getAsJsonPrimitive();
            if (a.isBoolean() || b.isBoolean()) return a.getAsString().equalsIgnoreCase(b.getAsString());
            try {
                return Double.parseDouble(a.getAsString()) == Double.parseDouble(b.getAsString());
            } catch (NumberFormatException e) {
                return a.getAsString().equals(b.getAsString());
            }
        }
    }

    // ======================= Bus =======================

    private static List<BusRoute> routesOf(String[] p, int at) {
        List<BusRoute> r = new ArrayList<>();
        boolean inter = p.length > at && p[at].equals("InterCity");
        String city = !inter && p.length > at + 1 ? p[at + 1] : "";
        for (BusRoute b : BUS) if (inter ? b.region == 0 : b.city.equals(city)) r.add(b);
        return r;
    }

    private static JsonObject busPos(Stop s) {
        return o("PositionLon", s.lng, "PositionLat", s.lat);
    }

    static JsonArray bus(String[] p, long now) {
        String kind = p[1];
        List<BusRoute> routes = routesOf(p, 2);
        JsonArray rows = new JsonArray();
        JsonObject nm;
        switch (kind) {
            case "StopOfRoute":
                for (BusRoute r : routes)
                    for (int dir = 0; dir < 2; dir++) {
                        JsonArray stops = new JsonArray();
                        List<Stop> s = r.dir(dir);
                        for (int k = 0; k < s.size(); k++)
                            stops.add(o("StopUID", r.stopUID(dir, k), "StopID", r.stopUID(dir, k), "StopName", s.get(k).name(),
                                    "StopPosition", busPos(s.get(k)), "StopSequence", k + 1, "StationID", s.get(k).id));
                        nm = r.names();
                        rows.add(o("RouteUID", r.uid, "RouteID", r.uid, "RouteName", nm, "SubRouteUID", r.uid + dir, "SubRouteName", nm,
                                "Direction", dir, "City", r.city, "Stops", stops, "UpdateTime", iso(now)));
                    }
                return rows;
            case "EstimatedTimeOfArrival":
                for (BusRoute r : routes)
                    for (int dir = 0; dir < 2; dir++) {
                        List<Stop> s = r.dir(dir);
                        for (int k = 0; k < s.size(); k++) {
                            int[] eta = busEta(r, dir, k, now);
                            JsonObject row = o("PlateNumb", eta[2] < 0 ? null : plate(r, dir, eta[2]), "StopUID", r.stopUID(dir, k),
                                    "StopID", r.stopUID(dir, k), "StopName", s.get(k).name(), "RouteUID", r.uid, "RouteID", r.uid,
                                    "RouteName", r.names(), "Direction", dir, "StopSequence", k + 1,
                                    "EstimateTime", eta[0] < 0 ? null : eta[0], "StopStatus", eta[1], "SrcUpdateTime", iso(now), "UpdateTime", iso(now));
                            rows.add(row);
                        }
                    }
                return rows;
            case "RealTimeByFrequency":
                for (BusRoute r : routes)
                    for (int dir = 0; dir < 2; dir++)
                        for (double[] b : busesRunning(r, dir, now))
                            rows.add(o("PlateNumb", plate(r, dir, (int) b[0]), "RouteUID", r.uid, "RouteID", r.uid,
                                    "RouteName", r.names(), "Direction", dir,
                                    "BusPosition", o("PositionLon", b[2], "PositionLat", b[1]), "Speed", r.region == 0 ? 54 : 18,
                                    "Azimuth", Math.round(b[3]), "DutyStatus", "0", "BusStatus", "0", "GPSTime", iso(now), "UpdateTime", iso(now)));
                return rows;
            case "Route":
                String name = p[2].equals("InterCity") ? (p.length > 3 ? p[3] : "") : (p.length > 4 ? p[4] : "");
                for (BusRoute r : routes) {
                    if (!name.isEmpty() && !r.name.equals(name)) continue;
                    Stop a = r.stops.get(0), b = r.stops.get(r.stops.size() - 1);
                    rows.add(o("RouteUID", r.uid, "RouteID", r.uid, "RouteName", r.names(), "City", r.city,
                            "DepartureStopNameZh", a.zh, "DepartureStopNameEn", a.en, "DestinationStopNameZh", b.zh, "DestinationStopNameEn", b.en,
                            "Operators", a(o("OperatorName", o("Zh_tw", r.operatorZh, "En", r.operatorEn)))));
                }
                return rows;
            default:
                return null;
        }
    }

    // ======================= Metro =======================

    private static JsonObject days(boolean weekend) {
        return o("ServiceTag", weekend ? "假日" : "平日", "Monday", !weekend, "Tuesday", !weekend, "Wednesday", !weekend, "Thursday", !weekend,
                "Friday", !weekend, "Saturday", weekend, "Sunday", weekend, "NationalHolidays", weekend);
    }

    /** The terminal a direction ends at (Xiangshan, end of the R line, has no trains onward). */
    private static boolean ends(MLine l, int k, int dir) {
        return l.id.equals("R") && dir == 1 && k == 0;
    }

    static JsonArray metro(String[] p, long now) {
        String kind = p[2], op = p.length > 3 ? p[3] : "TRTC";
        JsonArray rows = new JsonArray();
        // For any metro operator other than TRTC, LiveBoard, StationTimeTable, FirstLastTimetable
        // and Frequency give an empty array in this stub, and other kinds give the 404 reply,
        // whereas PTX serves data for other metro systems, such as KRTC.
        if (!op.equals("TRTC")) return kind.matches("LiveBoard|StationTimeTable|FirstLastTimetable|Frequency") ? rows : null;
        boolean weekend = weekend(tpe(now));
        switch (kind) {
            case "LiveBoard":
                for (MLine l : METRO)
                    for (int k = 0; k < l.st.size(); k++)
                        for (int dir = 0; dir < 2; dir++) {
                            if (ends(l, k, dir)) continue;
                            int next = metroNext(l, k, dir, now);
                            Stop s = l.st.get(k);
                            rows.add(o("LineNo", l.id, "LineID", l.id, "LineName", l.name(), "StationID", s.id, "StationName", s.name(),
                                    "TripHeadSign", "往" + l.termZh[dir], "DestinationStationName", o("Zh_tw", l.termZh[dir], "En", l.termEn[dir]),
                                    "ServiceStatus", next < 0 ? 3 : 0, "EstimateTime", next < 0 ? 0 : (next + 59) / 60,
                                    "SrcUpdateTime", iso(now), "UpdateTime", iso(now)));
                        }
                return rows;
            case "StationTimeTable":
                for (MLine l : METRO)
                    for (int k = 0; k < l.st.size(); k++)
                        for (int dir = 0; dir < 2; dir++)
                            for (boolean we : new boolean[]{false, true}) {
                                if (ends(l, k, dir)) continue;
                                JsonArray tt = new JsonArray();
                                int seq = 0;
                                for (int t : metroArrivals(l, k, dir, we))
                                    tt.add(o("Sequence", ++seq, "ArrivalTime", hm(t), "DepartureTime", hm(t), "TrainType", 1));
                                Stop s = l.st.get(k);
                                rows.add(o("RouteID", l.id + "-1", "LineID", l.id, "StationID", s.id, "StationName", s.name(), "Direction", dir,
                                        "DestinationStaionID", l.st.get(dir == 0 ? l.st.size() - 1 : 0).id,
                                        "DestinationStationName", o("Zh_tw", l.termZh[dir], "En", l.termEn[dir]), "Timetables", tt,
                                        "ServiceDays", days(we), "SrcUpdateTime", iso(now), "UpdateTime", iso(now)));
                            }
                return rows;
            case "FirstLastTimetable":
                for (MLine l : METRO)
                    for (int k = 0; k < l.st.size(); k++)
                        for (int dir = 0; dir < 2; dir++) {
                            if (ends(l, k, dir)) continue;
                            List<Integer> a = metroArrivals(l, k, dir, weekend);
                            Stop s = l.st.get(k);
                            rows.add(o("LineNo", l.id, "LineID", l.id, "StationID", s.id, "StationName", s.name(), "TripHeadSign", "往" + l.termZh[dir],
                                    "DestinationStaionID", l.st.get(dir == 0 ? l.st.size() - 1 : 0).id,
                                    "DestinationStationName", o("Zh_tw", l.termZh[dir], "En", l.termEn[dir]), "TrainType", 1,
                                    "FirstTrainTime", hm(a.get(0)), "LastTrainTime", hm(a.get(a.size() - 1)),
                                    "ServiceDay", o("ServiceTag", "每日", "Monday", true, "Tuesday", true, "Wednesday", true, "Thursday", true,
                                            "Friday", true, "Saturday", true, "Sunday", true), "SrcUpdateTime", iso(now), "UpdateTime", iso(now)));
                        }
                return rows;
            case "Frequency":
                for (MLine l : METRO)
                    for (boolean we : new boolean[]{false, true}) {
                        JsonArray hw = new JsonArray();
                        int start = 360;
                        for (int t = 360; t <= 1440; t += 30) {
                            if (t == 1440 || headway(t, we) != headway(start, we)) {
                                int h = headway(start, we);
                                hw.add(o("PeakFlag", h == 4 ? "1" : "0", "StartTime", hm(start), "EndTime", hm(t),
                                        "MinHeadwayMins", String.valueOf(h), "MaxHeadwayMins", String.valueOf(h + 1)));
                                start = t;
                            }
                        }
                        rows.add(o("LineNo", l.id, "LineID", l.id, "RouteID", l.id + "-1", "TrainType", 1, "ServiceDay", days(we),
                                "OperationTime", a(o("StartTime", "06:00", "EndTime", "24:00")), "Headways", hw,
                                "SrcUpdateTime", iso(now), "UpdateTime", iso(now)));
                    }
                return rows;
            default:
                return null;
        }
    }

    // ======================= THSR (bare arrays) =======================

    private static JsonObject railName(List<Stop> line, int idx) {
        return line.get(idx).name();
    }

    private static String date(String s) {
        return LocalDate.parse(s).toString();
    }

    static JsonArray thsr(String[] p) {
        JsonArray rows = new JsonArray();
        String kind = p[2];
        if (kind.equals("ODFare")) {
            int a = railIndex(THSR, p[3]), b = railIndex(THSR, p[5]);
            if (a < 0 || b < 0) return rows;
            double km = Math.abs(THSR.get(a).km - THSR.get(b).km);
            JsonArray fares = new JsonArray();
            for (int cabin = 1; cabin <= 3; cabin++) {
                fares.add(o("TicketType", 1, "FareClass", 1, "CabinClass", cabin, "Price", thsrFare(cabin, km)));
                fares.add(o("TicketType", 1, "FareClass", 3, "CabinClass", cabin, "Price", thsrFare(cabin, km) / 2));
            }
            rows.add(o("OriginStationID", p[3], "OriginStationName", railName(THSR, a), "DestinationStationID", p[5],
                    "DestinationStationName", railName(THSR, b), "Direction", b > a ? 0 : 1, "Fares", fares));
            return rows;
        }
        if (!kind.equals("DailyTimetable")) return null;
        String sub = p[3];
        if (sub.equals("Station")) {
            int idx = railIndex(THSR, p[4]);
            // The date in the path is only parsed and echoed as TrainDate. Every date gets the
            // same THSR_TRAINS schedule in this stub, while PTX returns the timetable that runs on
            // that date. The OD and TrainNo forms below, and the TRA daily endpoints, treat their
            // date the same way.
            String day = date(p[5]);
            for (Train t : THSR_TRAINS) {
                int n = t.at(idx);
                if (n < 0) continue;
                int[] st = t.stops.get(n);
                rows.add(o("TrainDate", day, "StationID", p[4], "StationName", railName(THSR, idx), "TrainNo", t.no, "Direction", t.dir,
                        "StartingStationID", THSR.get(t.stops.get(0)[0]).id, "StartingStationName", railName(THSR, t.stops.get(0)[0]),
                        "EndingStationID", THSR.get(t.stops.get(t.stops.size() - 1)[0]).id,
                        "EndingStationName", railName(THSR, t.stops.get(t.stops.size() - 1)[0]),
                        "ArrivalTime", hm(st[1]), "DepartureTime", hm(st[2])));
            }
            return rows;
        }
        if (sub.equals("TrainNo")) {
            String day = p.length > 6 ? date(p[6]) : LocalDate.now(TPE).toString();
            for (Train t : THSR_TRAINS) if (t.no.equals(p[4])) rows.add(o("TrainDate", day, "DailyTrainInfo", info(t), "StopTimes", stopTimes(t, 0, t.stops.size() - 1)));
            return rows;
        }
        if (sub.equals("OD")) {
            String day = date(p[7]);
            int a = railIndex(THSR, p[4]), b = railIndex(THSR, p[6]);
            for (Train t : trainsBetween(true, p[4], p[6])) {
                int[] x = t.stops.get(t.at(a)), y = t.stops.get(t.at(b));
                rows.add(o("TrainDate", day, "DailyTrainInfo", info(t),
                        "OriginStopTime", o("StationID", p[4], "StationName", railName(THSR, a), "ArrivalTime", hm(x[1]), "DepartureTime", hm(x[2])),
                        "DestinationStopTime", o("StationID", p[6], "StationName", railName(THSR, b), "ArrivalTime", hm(y[1]), "DepartureTime", hm(y[2]))));
            }
            return rows;
        }
        return null;
    }

    private static JsonObject info(Train t) {
        List<Stop> line = t.line();
        int first = t.stops.get(0)[0], last = t.stops.get(t.stops.size() - 1)[0];
        JsonObject type = t.hsr ? o("Zh_tw", t.type == 2 ? "直達" : "站站停", "En", t.type == 2 ? "Express" : "All stops") : o("Zh_tw", t.typeZh, "En", t.typeEn);
        return o("TrainNo", t.no, "Direction", t.dir, "TrainTypeID", String.valueOf(t.type), "TrainTypeCode", String.valueOf(t.type),
                "TrainTypeName", type, "StartingStationID", line.get(first).id, "StartingStationName", line.get(first).name(),
                "EndingStationID", line.get(last).id, "EndingStationName", line.get(last).name(),
                "WheelChairFlag", t.hsr || t.type == 6 ? 1 : 0, "BreastFeedFlag", t.hsr || t.type == 6 ? 1 : 0, "BikeFlag", t.type == 3 ? 1 : 0,
                "DailyFlag", 1);
    }

    private static JsonArray stopTimes(Train t, int from, int to) {
        JsonArray r = new JsonArray();
        List<Stop> line = t.line();
        for (int n = from; n <= to; n++) {
            int[] st = t.stops.get(n);
            r.add(o("StopSequence", n + 1, "StationID", line.get(st[0]).id, "StationName", line.get(st[0]).name(),
                    "ArrivalTime", hm(st[1]), "DepartureTime", hm(st[2])));
        }
        return r;
    }

    // ======================= TRA (wrapper objects) =======================

    static JsonArray tra(String[] p, long now, String[] wrap, JsonObject outer) {
        JsonArray rows = new JsonArray();
        String kind = p[2];
        switch (kind) {
            case "DailyStationTimetable": {
                wrap[0] = "StationTimetables";
                String day = date(p[4]);
                outer.addProperty("TrainDate", day);
                for (int idx = 0; idx < TRA.size(); idx++)
                    for (int dir = 0; dir < 2; dir++) {
                        List<JsonObject> tt = new ArrayList<>();
                        for (Train t : TRA_TRAINS) {
                            int n = t.at(idx);
                            if (n < 0 || t.dir != dir || n == t.stops.size() - 1) continue;
                            int[] st = t.stops.get(n);
                            int last = t.stops.get(t.stops.size() - 1)[0];
                            tt.add(o("TrainNo", t.no, "Direction", dir, "EndingStationID", TRA.get(last).id,
                                    "EndingStationName", railName(TRA, last), "DestinationStationID", TRA.get(last).id,
                                    "DestinationStationName", railName(TRA, last), "TrainTypeID", String.valueOf(t.type),
                                    "TrainTypeName", o("Zh_tw", t.typeZh, "En", t.typeEn), "ArrivalTime", hm(st[1]), "DepartureTime", hm(st[2])));
                        }
                        tt.sort(Comparator.comparing(x -> s(x, "DepartureTime")));
                        rows.add(o("TrainDate", day, "StationID", TRA.get(idx).id, "StationName", railName(TRA, idx), "Direction", dir,
                                "TimeTables", list(tt)));
                    }
                return rows;
            }
            case "GeneralTrainTimetable": {
                wrap[0] = "TrainTimetables";
                for (Train t : TRA_TRAINS)
                    if (p.length < 5 || t.no.equals(p[4]))
                        rows.add(o("TrainInfo", info(t), "StopTimes", stopTimes(t, 0, t.stops.size() - 1),
                                "ServiceDay", o("Monday", 1, "Tuesday", 1, "Wednesday", 1, "Thursday", 1, "Friday", 1, "Saturday", 1, "Sunday", 1)));
                return rows;
            }
            case "DailyTrainTimetable": {
                wrap[0] = "TrainTimetables";
                if (p[3].equals("OD")) {
                    String day = date(p[7]);
                    outer.addProperty("TrainDate", day);
                    int a = railIndex(TRA, p[4]), b = railIndex(TRA, p[6]);
                    for (Train t : trainsBetween(false, p[4], p[6])) {
                        JsonArray st = new JsonArray();
                        JsonArray all = stopTimes(t, 0, t.stops.size() - 1);
                        st.add(all.get(t.at(a)));
                        st.add(all.get(t.at(b)));
                        int[] x = t.stops.get(t.at(a)), y = t.stops.get(t.at(b));
                        int mins = (y[1] - x[2] + 1440) % 1440;
                        rows.add(o("TrainInfo", info(t), "StopTimes", st, "TravelTime", String.format("PT%dH%dM", mins / 60, mins % 60)));
                    }
                    return rows;
                }
                // Only the OD form of DailyTrainTimetable is served in this stub; any other
                // sub-path under it, such as one by train number or by date, gets the 404 reply.
                return null;
            }
            case "ODFare": {
                wrap[0] = "ODFares";
                int a = railIndex(TRA, p[3]), b = railIndex(TRA, p[5]);
                if (a < 0 || b < 0) return rows;
                double km = Math.abs(TRA.get(a).km - TRA.get(b).km);
                for (int type : new int[]{6, 4, 3}) {
                    if (type == 3 && (a > 5 || b > 5)) continue;
                    int full = traFare(type, km);
                    rows.add(o("Direction", b > a ? 0 : 1, "TrainType", type, "TravelDistance", km,
                            "Fares", a(o("TicketType", 1, "FareClass", 1, "Price", full), o("TicketType", 1, "FareClass", 3, "Price", (int) Math.round(full / 2.0)))));
                }
                return rows;
            }
            default:
                return null;
        }
    }
}
