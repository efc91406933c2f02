package vn.rendatix.caosukontum.xecongtac;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Cấu hình kết nối + trạng thái các chuyến đã báo (SharedPreferences). */
final class XeConfig {
  private static final String prefsName = "xe_cong_tac";
  private final SharedPreferences prefs;

  XeConfig(Context ctx) {
    // The application context keeps these prefs from holding an Activity alive.
    prefs = ctx.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
  }

  /** Đã bật và có đủ uid, refreshToken; BootReceiver và LenhService dùng để quyết định có chạy không. */
  boolean batDau() { return prefs.getBoolean("batDau", false) && !uid().isEmpty() && !refreshToken().isEmpty(); }

  String mayChu() { return prefs.getString("mayChu", "https://may-chu.example"); }
  String apiKey() { return prefs.getString("apiKey", "API_KEY_PLACEHOLDER"); }
  String projectId() { return prefs.getString("projectId", "PROJECT_ID_PLACEHOLDER"); }

  /** uid của tài khoản đang đăng nhập. */
  String uid() { return prefs.getString("uid", ""); }
  String refreshToken() { return prefs.getString("rt", ""); }

  /** Tăng mỗi lần refreshToken được đặt qua {@link #luu} hoặc {@link #doiToken}. */
  int tokenGen() { return prefs.getInt("tokenGen", 0); }

  /** Số phút NHẮC TRƯỚC giờ đi (1 lần/chuyến/giờ); 0 = tắt nhắc. */
  int nhacTruoc() { return prefs.getInt("nhacTruoc", 30); }

  /** Lưu kết nối và bật. Xoá danh sách đã báo nếu đổi tài khoản. */
  void luu(String mayChu, String uid, String rt, int nhacTruoc) {
    SharedPreferences.Editor e = prefs.edit();
    // uid() still reads the old value here; switching accounts clears daBao, so every trip of the
    // new account notifies as new.
    if (!uid.equals(uid())) e.putString("daBao", "{}"); // đổi tài khoản → quên lịch cũ
    e.putBoolean("batDau", true)
        .putString("mayChu", mayChu).putString("uid", uid).putString("rt", rt)
        .putInt("nhacTruoc", nhacTruoc).putInt("tokenGen", tokenGen() + 1).apply();
  }

  /** Đổi refreshToken và tăng tokenGen. */
  void doiToken(String rt) {
    prefs.edit().putString("rt", rt).putInt("tokenGen", tokenGen() + 1).apply();
  }

  /** Lưu refreshToken nhận từ máy chủ — KHÔNG tăng tokenGen; bỏ qua nếu rỗng. */
  void luuRefreshTuMayChu(String rt) {
    if (rt != null && !rt.isEmpty()) prefs.edit().putString("rt", rt).apply();
  }

  void xoa() {
    // Keeps the uid, server and settings; the empty rt alone makes batDau() false, which stops the
    // service on its next poll.
    prefs.edit().putBoolean("batDau", false).putString("rt", "").putString("daBao", "{}").apply();
  }

  /** Map chuyếnId → trangThai|ngayDi gioDi|bienSo đã báo (so sánh để biết lịch ĐỔI). */
  JSONObject daBao() {
    try {
      // Unreadable stored JSON falls back to empty, so every trip is treated as unseen.
      return new JSONObject(prefs.getString("daBao", "{}"));
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  /**
   * apply() writes in the background; readers in this process see the new value immediately.
   */
  void luuDaBao(JSONObject j) { prefs.edit().putString("daBao", j.toString()).apply(); }

  /** Thời điểm kiểm gần nhất + lỗi gần nhất. */
  void ghiLanKiem(long thoiDiem, String loi) {
    prefs.edit().putLong("lanKiem", thoiDiem).putString("loiKiem", loi == null ? "" : loi).apply();
  }
  long lanKiem() { return prefs.getLong("lanKiem", 0); }
  String loiKiem() { return prefs.getString("loiKiem", ""); }
}
