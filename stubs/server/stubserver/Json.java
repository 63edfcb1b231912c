// Part of the stand-in server for the app's backend / Google / PTX / S3 (servers that can't be had).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * JSON helpers shared by every area of the stand-in: building objects and arrays, reading request
 * fields with defaults, replies with the backend's status envelope, and a few geo helpers.
 */
final class Json {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Json() {
    }

    /** A failed call: the reply is {status, errMsgs:[message]}. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static JsonElement t(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object x : (Collection<?>) v) a.add(t(x));
            return a;
        }
        if (v instanceof Map) {
            JsonObject o = new JsonObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) o.add(String.valueOf(e.getKey()), t(e.getValue()));
            return o;
        }
        if (v instanceof Object[]) return t(java.util.Arrays.asList((Object[]) v));
        if (v instanceof int[]) {
            JsonArray a = new JsonArray();
            for (int x : (int[]) v) a.add(x);
            return a;
        }
        if (v instanceof double[]) {
            JsonArray a = new JsonArray();
            for (double x : (double[]) v) a.add(x);
            return a;
        }
        return GSON.toJsonTree(v);
    }

    /** Object from key/value pairs; null values are left out, as gson does. */
    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) o.add((String) kv[i], t(kv[i + 1]));
        }
        return o;
    }

    static JsonArray a(Object... items) {
        JsonArray a = new JsonArray();
        for (Object x : items) a.add(t(x));
        return a;
    }

    static JsonArray list(Collection<?> items) {
        return (JsonArray) t(items);
    }

    static JsonObject ok(Object... kv) {
        JsonObject o = o("status", 0, "errMsgs", new JsonArray());
        JsonObject rest = o(kv);
        for (Map.Entry<String, JsonElement> e : rest.entrySet()) o.add(e.getKey(), e.getValue());
        return o;
    }

    static JsonObject fail(int status, String message) {
        return o("status", status, "errMsgs", a(message));
    }

    static JsonObject parse(String body) {
        try {
            JsonElement e = JsonParser.parseString(body == null || body.isEmpty() ? "{}" : body);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static JsonElement get(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e;
    }

    static String s(JsonObject o, String k) {
        JsonElement e = get(o, k);
        return e == null ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int i(JsonObject o, String k) {
        return (int) d(o, k, 0);
    }

    static long l(JsonObject o, String k) {
        JsonElement e = get(o, k);
        try {
            return e == null ? 0 : e.getAsLong();
        } catch (RuntimeException x) {
            return (long) d(o, k, 0);
        }
    }

    static double d(JsonObject o, String k, double def) {
        JsonElement e = get(o, k);
        try {
            return e == null ? def : e.getAsDouble();
        } catch (RuntimeException x) {
            return def;
        }
    }

    static boolean b(JsonObject o, String k) {
        JsonElement e = get(o, k);
        try {
            return e != null && e.getAsBoolean();
        } catch (RuntimeException x) {
            return false;
        }
    }

    static boolean has(JsonObject o, String k) {
        return get(o, k) != null;
    }

    static JsonArray arr(JsonObject o, String k) {
        JsonElement e = get(o, k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static JsonObject obj(JsonObject o, String k) {
        JsonElement e = get(o, k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static List<String> strs(JsonObject o, String k) {
        List<String> r = new ArrayList<>();
        for (JsonElement e : arr(o, k)) if (!e.isJsonNull()) r.add(e.getAsString());
        return r;
    }

    static int[] ints(JsonObject o, String k) {
        JsonArray a = arr(o, k);
        int[] r = new int[a.size()];
        for (int n = 0; n < r.length; n++) r[n] = a.get(n).getAsInt();
        return r;
    }

    static JsonObject copy(JsonObject o) {
        return o == null ? new JsonObject() : o.deepCopy();
    }

    /** Distance in metres (haversine). */
    static double dist(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Google's encoded polyline of the points {lat, lng}. */
    static String polyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long pLat = 0, pLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            enc(lat - pLat, sb);
            enc(lng - pLng, sb);
            pLat = lat;
            pLng = lng;
        }
        return sb.toString();
    }

    private static void enc(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    /** Points every ~step metres on the straight line between a and b (both ends included). */
    static List<double[]> line(double[] a, double[] b, double step) {
        List<double[]> r = new ArrayList<>();
        int n = Math.max(1, (int) Math.ceil(dist(a[0], a[1], b[0], b[1]) / step));
        for (int k = 0; k <= n; k++) r.add(new double[]{a[0] + (b[0] - a[0]) * k / n, a[1] + (b[1] - a[1]) * k / n});
        return r;
    }

    static JsonObject pos(double lat, double lng) {
        return o("lat", lat, "lng", lng);
    }

    static String km(double metres) {
        return metres < 1000 ? Math.round(metres) + " m" : String.format("%.1f km", metres / 1000);
    }

    static String mins(long seconds) {
        long m = Math.max(1, Math.round(seconds / 60.0));
        return m < 60 ? m + " mins" : (m / 60) + " hours " + (m % 60) + " mins";
    }
}
