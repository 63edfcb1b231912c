// Part of the stand-in server for the app's backend / Google / PTX / S3 (servers that can't be had).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for Amazon S3 (path-style /s3/{bucket}/{key}, or /{bucket}/{key}): PUT stores the
 * bytes (plain, HTTP-chunked or aws-chunked as the AWS SDK's TransferUtility sends them, Content-MD5
 * checked) and answers with ETag = MD5 hex as S3 does; multipart uploads; GET/HEAD/DELETE. Keys
 * under seed/ are small generated PNGs (profile pictures, car and place photos of the seed world);
 * the pictures the app names in its own bucket without uploading them are plain grey placeholders.
 * Also answers the share-link site (/web/) and the call server host (/rtc/) with a plain page.
 */
final class S3 {
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    private String base = "";

    void seed(World w) {
        w.s3 = this;
        base = w.base;
    }

    byte[] get(String bucketAndKey) {
        return objects.get(bucketAndKey);
    }

    List<String> keys() {
        return new ArrayList<>(objects.keySet());
    }

    /** Stores a "data:image/...;base64,..." picture and returns its URL. */
    String putDataUrl(World w, String data) {
        int comma = data.indexOf(',');
        byte[] bytes = Base64.getMimeDecoder().decode(data.substring(comma + 1));
        return put(w, "your-bucket-name/pic/" + World.key() + ".jpg", bytes);
    }

    /** Stores the bytes under bucket/key and returns their URL. */
    String put(World w, String key, byte[] bytes) {
        objects.put(key, bytes);
        types.put(key, guess(key));
        return w.base + "/s3/" + key;
    }

    /** The anonymous reviewer's face (ListDriverRatingAdapter) and the add-member tile (ChatRoomGroupSettingActivity). */
    static final List<String> PLACEHOLDERS = List.of("your-bucket-name/pic/default_people.png",
            "your-bucket-name/pic/dev/0501e5024d4341d79b65556fa65d18e5.jpg");

    /** A plain grey 16x16 picture, PNG or JPEG as the key's extension says. */
    static byte[] solid(String key) {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) img.setRGB(x, y, 0xc0c0c0);
        return encode(img, key.endsWith(".png") ? "png" : "jpg");
    }

    static byte[] png(String seed) {
        int h = seed.hashCode();
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) img.setRGB(x, y, (x / 4 + y / 4) % 2 == 0 ? (h & 0xffffff) | 0x404040 : 0xf0f0f0);
        return encode(img, "png");
    }

    /** The picture as the format's file bytes ("png" or "jpg"). */
    static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decodes the aws-chunked body: "hex-size;chunk-signature=...\r\n" data "\r\n" ..., ending with size 0. */
    static byte[] dechunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            int eol = i;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) eol++;
            String head = new String(in, i, eol - i, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(head.split(";")[0].trim(), 16);
            i = eol + 2;
            if (size == 0) break;
            out.write(in, i, size);
            i += size + 2;
        }
        return out.toByteArray();
    }

    private static StubServer.Reply xml(int code, String body) {
        StubServer.Reply r = new StubServer.Reply();
        r.code = code;
        r.type = "application/xml";
        r.body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static StubServer.Reply error(int code, String s3code, String message) {
        return xml(code, "<Error><Code>" + s3code + "</Code><Message>" + message + "</Message></Error>");
    }

    StubServer.Reply handle(HttpExchange ex, byte[] raw) {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Map<String, String> q = StubServer.query(ex);
        if (path.startsWith("/web/") || path.startsWith("/rtc/") || path.equals("/")) {
            StubServer.Reply r = new StubServer.Reply();
            r.type = "text/html; charset=utf-8";
            r.body = ("<html><body><p>Stand-in page for " + path + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
            return r;
        }
        String key = path.replaceFirst("^/s3/", "/").substring(1);
        if (key.isEmpty() || !key.contains("/")) return error(400, "InvalidRequest", "Path-style /bucket/key expected");
        StubServer.Reply r = new StubServer.Reply();
        r.headers.put("x-amz-request-id", World.key().substring(0, 16));
        // Unlike Amazon S3, this stub checks no request signature or credentials, and any bucket
        // name is accepted without a NoSuchBucket error.
        switch (method) {
            case "PUT": {
                byte[] body = raw;
                String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
                String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
                if (sha != null && sha.startsWith("STREAMING-") || enc != null && enc.contains("aws-chunked")) body = dechunk(raw);
                String md5 = ex.getRequestHeaders().getFirst("Content-MD5");
                if (md5 != null && !md5.isEmpty() && !md5(body).equals(hex(Base64.getDecoder().decode(md5.trim()))))
                    return error(400, "BadDigest", "The Content-MD5 you specified did not match what we received.");
                String etag = md5(body);
                if (q.containsKey("uploadId")) {
                    TreeMap<Integer, byte[]> parts = uploads.get(q.get("uploadId"));
                    if (parts == null) return error(404, "NoSuchUpload", "The specified upload does not exist.");
                    parts.put(Integer.parseInt(q.getOrDefault("partNumber", "1")), body);
                } else {
                    objects.put(key, body);
                    String type = ex.getRequestHeaders().getFirst("Content-Type");
                    types.put(key, type == null ? guess(key) : type);
                }
                r.headers.put("ETag", "\"" + etag + "\"");
                return r;
            }
            case "POST": {
                if (q.containsKey("uploads")) {
                    String id = World.key();
                    uploads.put(id, new TreeMap<>());
                    String bucket = key.substring(0, key.indexOf('/'));
                    return xml(200, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key.substring(bucket.length() + 1)
                            + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
                }
                // Completion ignores the part list in the request body and joins every stored part
                // in part-number order, unlike S3, which uses only the listed parts and checks
                // their ETags.
                TreeMap<Integer, byte[]> parts = uploads.remove(q.getOrDefault("uploadId", ""));
                if (parts == null) return error(404, "NoSuchUpload", "The specified upload does not exist.");
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                StringBuilder md5s = new StringBuilder();
                for (byte[] p : parts.values()) {
                    all.write(p, 0, p.length);
                    md5s.append(md5(p));
                }
                objects.put(key, all.toByteArray());
                // The Content-Type sent when the upload was initiated is not kept and the type is
                // guessed from the key, whereas S3 stores the type given at initiation.
                types.put(key, guess(key));
                String etag = md5(unhex(md5s.toString())) + "-" + parts.size();
                return xml(200, "<CompleteMultipartUploadResult><Location>" + base + "/s3/" + key + "</Location><Key>" + key
                        + "</Key><ETag>\"" + etag + "\"</ETag></CompleteMultipartUploadResult>");
            }
            case "DELETE":
                objects.remove(key);
                r.code = 204;
                return r;
            // A Range header is ignored, so the whole object always comes back, unlike S3, which
            // answers a range request with 206 and only the asked bytes.
            default: {
                byte[] b = objects.get(key);
                if (b == null && key.startsWith("seed/")) b = png(key);
                if (b == null && PLACEHOLDERS.contains(key)) b = solid(key);
                if (b == null) return error(404, "NoSuchKey", "The specified key does not exist.");
                r.type = types.getOrDefault(key, guess(key));
                r.body = b;
                // The ETag is recomputed as the plain MD5 of the stored bytes, so an object built
                // by multipart upload loses the "-N" ETag it got on completion, which S3 would
                // keep returning.
                r.headers.put("ETag", "\"" + md5(b) + "\"");
                return r;
            }
        }
    }

    private static String guess(String key) {
        String k = key.toLowerCase();
        if (k.endsWith(".png")) return "image/png";
        if (k.endsWith(".jpg") || k.endsWith(".jpeg")) return "image/jpeg";
        if (k.endsWith(".gif")) return "image/gif";
        if (k.endsWith(".mp4")) return "video/mp4";
        if (k.endsWith(".mp3")) return "audio/mpeg";
        if (k.endsWith(".3gpp")) return "audio/3gpp";
        return "application/octet-stream";
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
