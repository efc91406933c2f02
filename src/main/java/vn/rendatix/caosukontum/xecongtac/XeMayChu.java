/*
 * Exchanges a stored refresh token for a short-lived ID token and uses it to query the document
 * store for every record in "vp_xe_yeucau" whose taiXeUid equals the configured uid. token() is
 * synchronized and compares config.tokenGen() with its own gen, so a session change drops the
 * cached token before anything else. chuyenCuaToi gets a token, retries once after a 401, and
 * flattens each returned document into a map of its id plus field values converted by giaTri. All
 * network calls go through http(), which hands back the status code and body as strings instead of
 * throwing on error statuses.
 */
package vn.rendatix.caosukontum.xecongtac;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Phía máy chủ: làm mới phiên và đọc các chuyến của tài xế (vp_xe_yeucau). */
final class XeMayChu {

    /**
     * Thrown when the session itself is unusable (no refresh token, another account's token, or a
     * 400/401/403 from the token endpoint), so callers can tell it apart from the plain Exception
     * used for other server statuses.
     */
    static final class LoiDangNhap extends Exception {
        LoiDangNhap(String m) { super(m); }
    }

    private final XeConfig config;
    /**
     * Session generation the cached idToken belongs to; any mismatch with config.tokenGen() clears
     * idToken on the next token() call.
     */
    private int gen = -1;
    private String idToken;
    /**
     * Expiry of idToken in epoch milliseconds.
     */
    private long hetHan;

    XeMayChu(XeConfig config) {
        this.config = config;
    }

    private String baseUrl() {
        String m = config.mayChu();
        while (m.endsWith("/")) m = m.substring(0, m.length() - 1);
        return m;
    }

    synchronized String token() throws Exception {
        if (gen != config.tokenGen()) {       // phiên đã đổi kể từ lần lấy token trước
            idToken = null;
            gen = config.tokenGen();
        }
        long now = System.currentTimeMillis();
        // The cached token is reused only while more than 300_000 ms (five minutes) remain; with
        // the default 3600 s lifetime that is about 55 minutes of reuse.
        if (idToken != null && now < hetHan - 300_000) return idToken;

        String refresh = config.refreshToken();
        if (refresh.isEmpty()) throw new LoiDangNhap("Chưa đăng nhập");
        String[] phanHoi = http("POST", baseUrl() + "/st/v1/token?key=" + config.apiKey(),
            "application/x-www-form-urlencoded",
            "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refresh, "UTF-8"), null);
        if (phanHoi[0].equals("200")) {
            JSONObject j = new JSONObject(phanHoi[1]);
            String uid = j.optString("user_id", "");
            // An empty user_id is accepted; only a non-empty id different from the stored uid is
            // refused, and in that case nothing is cached.
            if (!uid.isEmpty() && !uid.equals(config.uid()))
                throw new LoiDangNhap("Phiên không thuộc tài khoản này");
            idToken = j.getString("id_token");
            // expires_in is in seconds and defaults to "3600" when absent.
            hetHan = now + Long.parseLong(j.optString("expires_in", "3600")) * 1000L;
            // Passes on the refresh token from the response, or "" when the response has none.
            config.luuRefreshTuMayChu(j.optString("refresh_token", ""));
            return idToken;
        }
        // These statuses mean the refresh token was refused, so they become LoiDangNhap; any other
        // status, such as 500, is a plain Exception.
        if (phanHoi[0].equals("400") || phanHoi[0].equals("401") || phanHoi[0].equals("403")) {
            throw new LoiDangNhap("Phiên đăng nhập hết hiệu lực (" + phanHoi[0] + ")");
        }
        throw new Exception("Máy chủ trả " + phanHoi[0]);
    }

    /** Các chuyến có taiXeUid = tài xế này. */
    List<Map<String, Object>> chuyenCuaToi() throws Exception {
        JSONArray from = new JSONArray().put(new JSONObject().put("collectionId", "vp_xe_yeucau"));
        JSONObject where = new JSONObject().put("fieldFilter", new JSONObject()
            .put("field", new JSONObject().put("fieldPath", "taiXeUid"))
            .put("op", "EQUAL")
            .put("value", new JSONObject().put("stringValue", config.uid())));
        JSONObject query = new JSONObject().put("from", from).put("where", where);
        String url = baseUrl() + "/fs/v1/projects/" + config.projectId() + "/databases/(default)/documents:runQuery";
        String body = new JSONObject().put("structuredQuery", query).toString();

        String[] phanHoi = http("POST", url, "application/json", body, "Bearer " + token());
        if (phanHoi[0].equals("401")) {       // token vừa hết hạn → xin lại một lần
            // Clearing idToken under the lock forces token() to call the refresh endpoint again; a
            // second 401 falls through to the exception below.
            synchronized (this) { idToken = null; }
            phanHoi = http("POST", url, "application/json", body, "Bearer " + token());
        }
        if (!phanHoi[0].equals("200")) throw new Exception("Đọc chuyến: máy chủ trả " + phanHoi[0]);

        List<Map<String, Object>> rs = new ArrayList<>();
        JSONArray arr = new JSONArray(phanHoi[1]);
        for (int i = 0; i < arr.length(); i++) {
            // The runQuery response is a JSON array whose entries do not all carry a "document".
            JSONObject doc = arr.getJSONObject(i).optJSONObject("document");
            if (doc == null) continue;    // dòng không có document thì bỏ qua
            Map<String, Object> m = new HashMap<>();
            String name = doc.optString("name", "");
            // Keeps only the last path segment, so ".../documents/vp_xe_yeucau/abc" gives "abc"; a
            // missing name gives "".
            m.put("id", name.substring(name.lastIndexOf('/') + 1));
            JSONObject fields = doc.optJSONObject("fields");
            if (fields != null) {
                for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
                    String k = it.next();
                    // Fields of types giaTri does not handle are still added, with a null value.
                    m.put(k, giaTri(fields.optJSONObject(k)));
                }
            }
            rs.add(m);
        }
        return rs;
    }

    /** Firestore kiểu → giá trị Java. Số nguyên trả về Double. */
    private static Object giaTri(JSONObject v) {
        if (v == null) return null;
        if (v.has("stringValue")) return v.optString("stringValue");
        // integerValue arrives as a string and is returned as a Double, so "12" becomes 12.0;
        // values above 2^53 lose precision.
        if (v.has("integerValue")) return Double.parseDouble(v.optString("integerValue", "0"));
        if (v.has("doubleValue")) return v.optDouble("doubleValue");
        if (v.has("booleanValue")) return v.optBoolean("booleanValue");
        // Timestamps stay as their raw string.
        if (v.has("timestampValue")) return v.optString("timestampValue");
        return null;
    }

    /**
     * Returns {status code as text, response body}; the body is "" when the server sends no
     * stream.
     */
    private String[] http(String method, String urlStr, String ct, String body, String auth) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(12000);
            c.setReadTimeout(20000);
            c.setUseCaches(false);
            c.setRequestProperty("Referer", "http://localhost");
            if (auth != null) c.setRequestProperty("Authorization", auth);
            if (body != null) {
                byte[] p = body.getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", ct + "; charset=utf-8");
                // The fixed length is the UTF-8 byte count, not the character count, so non-ASCII
                // bodies are sized correctly.
                c.setFixedLengthStreamingMode(p.length);
                try (OutputStream os = c.getOutputStream()) { os.write(p); }
            }
            int code = c.getResponseCode();
            // Error statuses carry their body on the error stream, which can be null.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String out = "";
            if (is != null) {
                try (InputStream in = is) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                    out = new String(bo.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            return new String[] { String.valueOf(code), out };
        } finally {
            // Runs on both success and exception, so the connection is released either way.
            c.disconnect();
        }
    }
}
