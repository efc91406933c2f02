// Stand-in for the server that XeMayChu talks to (its sign-in token service and its document
// database behind one address); not the real service and no real security. It reads its JSON data
// file afresh on every request, so trips can be changed while the app runs:
//   {"taiKhoan": [{"uid": .., "refreshToken": ..}], "<collection>": [{"id": .., <plain fields>}]}
// Start: java -cp <test class path> maychu.MayChuGia <port> <data file>   (listens on 127.0.0.1)
package maychu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MayChuGia {
    private final Path duLieu;
    private final Map<String, String> daCap = new ConcurrentHashMap<>();   // id token đã cấp → refresh token
    private final HttpServer http;

    public MayChuGia(int cong, Path duLieu) throws IOException {
        this.duLieu = duLieu;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), cong), 0);
        http.createContext("/st/v1/token", x -> traLoi(x, this::token));
        http.createContext("/fs/v1/projects/", x -> traLoi(x, this::runQuery));
        http.start();
    }

    public static void main(String[] a) throws IOException {
        new MayChuGia(Integer.parseInt(a[0]), Paths.get(a[1]));
        System.out.println("Máy chủ giả: http://127.0.0.1:" + a[0] + " (" + a[1] + ")");
    }

    public int cong() { return http.getAddress().getPort(); }

    public void dung() { http.stop(0); }

    private interface XuLy { Object[] chay(HttpExchange x, String body) throws Exception; }

    private void traLoi(HttpExchange x, XuLy xl) throws IOException {
        Object[] r;
        try {
            r = xl.chay(x, new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            r = new Object[] { 400, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}" };
        }
        byte[] b = r[1].toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders((Integer) r[0], b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }

    /** POST /st/v1/token: refresh_token của một tài khoản trong tệp → id token mới. */
    private Object[] token(HttpExchange x, String body) throws Exception {
        String rt = "";
        for (String p : body.split("&")) {
            if (p.startsWith("refresh_token=")) rt = URLDecoder.decode(p.substring(14), StandardCharsets.UTF_8);
        }
        String uid = uidCua(docTep(), rt);
        if (uid == null) return new Object[] { 400, new JSONObject().put("error", "INVALID_REFRESH_TOKEN") };
        String id = UUID.randomUUID().toString();
        daCap.put(id, rt);
        return new Object[] { 200, new JSONObject().put("id_token", id).put("user_id", uid)
            .put("expires_in", "3600").put("refresh_token", rt) };
    }

    /** uid of the account whose refresh token this is, or null once the data file no longer lists it. */
    private static String uidCua(JSONObject tep, String rt) throws Exception {
        JSONArray tk = tep.optJSONArray("taiKhoan");
        for (int i = 0; tk != null && i < tk.length(); i++) {
            JSONObject t = tk.getJSONObject(i);
            if (!rt.isEmpty() && rt.equals(t.optString("refreshToken"))) return t.getString("uid");
        }
        return null;
    }

    /** POST /fs/v1/projects/{project}/databases/(default)/documents:runQuery */
    private Object[] runQuery(HttpExchange x, String body) throws Exception {
        JSONObject tep = docTep();
        String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
        // A token it did not issue, or one whose session the data file has since dropped, is refused.
        if (!auth.startsWith("Bearer ") || uidCua(tep, daCap.getOrDefault(auth.substring(7), "")) == null) {
            return new Object[] { 401, new JSONObject().put("error", "UNAUTHENTICATED") };
        }
        String path = x.getRequestURI().getPath();
        if (!path.endsWith("/documents:runQuery")) return new Object[] { 404, new JSONObject() };
        String goc = path.substring("/fs/v1/".length(), path.length() - ":runQuery".length());
        JSONObject q = new JSONObject(body).getJSONObject("structuredQuery");
        String bo = q.getJSONArray("from").getJSONObject(0).getString("collectionId");
        JSONObject loc = q.has("where") ? q.getJSONObject("where").getJSONObject("fieldFilter") : null;
        JSONArray docs = tep.optJSONArray(bo);
        JSONArray kq = new JSONArray();
        for (int i = 0; docs != null && i < docs.length(); i++) {
            JSONObject d = docs.getJSONObject(i);
            if (loc != null && !("EQUAL".equals(loc.getString("op")) && loc.getJSONObject("value").optString("stringValue")
                    .equals(d.optString(loc.getJSONObject("field").getString("fieldPath"), null)))) continue;
            JSONObject fields = new JSONObject();
            for (Iterator<String> it = d.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!k.equals("id")) fields.put(k, kieu(d.get(k)));
            }
            kq.put(new JSONObject().put("document",
                new JSONObject().put("name", goc + "/" + bo + "/" + d.getString("id")).put("fields", fields)));
        }
        if (kq.length() == 0) kq.put(new JSONObject().put("readTime", Instant.now().toString()));
        return new Object[] { 200, kq };
    }

    /** Giá trị thường → giá trị có kiểu, như XeMayChu.giaTri đọc. */
    private static JSONObject kieu(Object v) throws Exception {
        if (v instanceof Boolean) return new JSONObject().put("booleanValue", v);
        if (v instanceof Number) {
            Number n = (Number) v;
            return n.doubleValue() == n.longValue() ? new JSONObject().put("integerValue", String.valueOf(n.longValue()))
                : new JSONObject().put("doubleValue", n.doubleValue());
        }
        return new JSONObject().put("stringValue", String.valueOf(v));
    }

    private JSONObject docTep() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(duLieu), StandardCharsets.UTF_8));
    }
}
