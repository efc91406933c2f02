package vn.rendatix.caosukontum.xecongtac;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (chay-thu.sh), not a test: Robolectric is the host and each line of standard input stands in
 * for the web layer or the user. Lines: "Plugin.method {json}", "doi N" (N minutes pass), "khoiDongLai"
 * (device restart), "choPhep" / "tuChoi" (the last permission prompt).
 */
@RunWith(RobolectricTestRunner.class)
public class ChayThu {
  @Test
  public void chay() throws Exception {
    CauNoi c = new CauNoi();
    System.out.println("MainActivity đã chạy. Dòng: Plugin.method {json} | doi N | khoiDongLai | choPhep | tuChoi");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    boolean chay = false;
    String nen = null;
    for (String l; (l = in.readLine()) != null; ) {
      l = l.trim();
      if (l.isEmpty() || l.startsWith("#")) continue;
      System.out.println("> " + l);
      try {
        JSONObject r = null;
        if (l.startsWith("doi ")) {
          c.doiPhut(Integer.parseInt(l.substring(4).trim()));
        } else if (l.equals("khoiDongLai")) {
          c.khoiDongLai();
        } else if (l.equals("choPhep") || l.equals("tuChoi")) {
          r = c.traLoiQuyen(l.equals("choPhep"));
        } else {
          String[] g = l.split(" ", 2);
          int dot = g[0].indexOf('.');
          r = c.goi(g[0].substring(0, dot), g[0].substring(dot + 1), g.length > 1 ? g[1] : "{}");
          if (r == null) System.out.println("  (chưa trả lời)");
        }
        if (r != null) {
          System.out.println(r.optBoolean("success") ? "  trả về: " + (r.has("data") ? r.opt("data") : "{}")
              : "  từ chối: " + r.getJSONObject("error").optString("message"));
        }
      } catch (Exception e) {
        System.out.println("  lỗi dòng lệnh: " + e);
      }
      if ((c.dichVu() != null) != chay || l.equals("khoiDongLai")) {
        chay = c.dichVu() != null;
        System.out.println("  LenhService: " + (chay ? "đang chạy" : "đã dừng"));
      }
      for (String t : c.thongBaoMoi()) System.out.println("  thông báo " + t);
      String n = c.dongTrangThai();
      if (n != null && !n.equals(nen)) System.out.println("  dòng trạng thái: " + n);
      nen = n;
      for (Intent i; (i = shadowOf(c.app).getNextStartedActivity()) != null; ) {
        System.out.println("  mở màn hình: " + i.getAction() + " " + (i.getData() != null ? i.getData()
            : i.getStringExtra(Settings.EXTRA_APP_PACKAGE)));
      }
    }
  }
}
