package vn.rendatix.caosukontum.xecongtac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Xe's calls, posted through the bridge as the web layer posts them, and BootReceiver. */
@RunWith(RobolectricTestRunner.class)
public class XePluginTest {
  private DuLieuThu d;
  private CauNoi c;
  private XeConfig cfg;

  @Before
  public void moApp() throws Exception {
    d = new DuLieuThu();
    c = new CauNoi();
    cfg = new XeConfig(c.app);
  }

  @After
  public void tatMayChu() { d.mayChu.dung(); }

  private JSONObject batDau(String refreshToken) throws Exception {
    return c.goi("Xe", "batDau", "{\"uid\":\"tx-an\",\"refreshToken\":\"" + refreshToken + "\",\"mayChu\":\"" + d.diaChi() + "\"}");
  }

  @Test
  public void batDauLuuPhienVaChayDichVu() throws Exception {
    assertTrue(batDau("rt-an").getBoolean("success"));
    assertTrue(cfg.batDau());
    assertEquals(d.diaChi(), cfg.mayChu());
    assertNotNull(c.dichVu());
  }

  @Test
  public void batDauThieuPhienThiTuChoiVaKhongLuu() throws Exception {
    JSONObject r = c.goi("Xe", "batDau", "{\"uid\":\"tx-an\"}");
    assertEquals("Thiếu phiên đăng nhập", r.getJSONObject("error").getString("message"));
    assertEquals("", cfg.uid());
    assertNull(c.dichVu());
  }

  @Test
  public void doiTokenLanKiemSauDungTokenMoi() throws Exception {
    batDau("rt-an");
    d.taiKhoan("tx-an", "rt-moi"); // the web layer refreshed the session; the old one is dropped
    c.goi("Xe", "doiToken", "{\"refreshToken\":\"rt-moi\"}");
    c.doiPhut(1);
    assertEquals("", cfg.loiKiem());
    assertEquals("Đang chờ lệnh điều xe", c.dongTrangThai());
  }

  @Test
  public void dungXoaPhienVaDungDichVu() throws Exception {
    batDau("rt-an");
    assertTrue(c.goi("Xe", "dung", "{}").getBoolean("success"));
    assertFalse(cfg.batDau());
    assertEquals("", cfg.refreshToken());
    assertNull(c.dichVu());
  }

  @Test
  public void kiemNgayChiKhiDichVuBat() throws Exception {
    c.goi("Xe", "kiemNgay", "{}");
    assertEquals(0, c.lanChay);
    batDau("rt-an");
    d.chuyen("c1", "da_dieu", "2027-01-05", "07:30", "");
    c.goi("Xe", "kiemNgay", "{}");
    assertEquals(1, c.thongBaoMoi().size());
  }

  @Test
  public void trangThaiBaoChayLanKiemVaLoi() throws Exception {
    batDau("rt-sai");
    JSONObject r = c.goi("Xe", "trangThai", "{}").getJSONObject("data");
    assertTrue(r.getBoolean("chay"));
    assertTrue(r.getLong("lanKiem") > 0);
    assertEquals("Phiên đăng nhập hết hiệu lực (400)", r.getString("loiKiem"));
  }

  @Test
  public void xinThongBaoHoiQuyenRoiTraLoi() throws Exception {
    assertNull(c.goi("Xe", "xinThongBao", "{}"));
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(c.activity).getLastRequestedPermission().requestedPermissions[0]);
    assertTrue(c.traLoiQuyen(true).getJSONObject("data").has("thongBao"));
  }

  @Test
  public void moCaiDatPinVaThongBao() throws Exception {
    c.goi("Xe", "moCaiDatPin", "{}");
    Intent i = shadowOf(c.app).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
    assertEquals("package:" + c.app.getPackageName(), i.getDataString());
    c.goi("Xe", "moCaiDatThongBao", "{}");
    i = shadowOf(c.app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
    assertEquals(c.app.getPackageName(), i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void moCaiDatPinKhongDuocThiMoChiTietApp() throws Exception {
    // A device without the exemption screen: only the app details screen resolves.
    shadowOf(c.app).checkActivities(true);
    ResolveInfo ri = new ResolveInfo();
    ri.activityInfo = new ActivityInfo();
    ri.activityInfo.packageName = "com.android.settings";
    ri.activityInfo.name = "ChiTiet";
    Intent chiTiet = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + c.app.getPackageName()));
    shadowOf(c.app.getPackageManager()).addResolveInfoForIntent(chiTiet, ri);
    assertTrue(c.goi("Xe", "moCaiDatPin", "{}").getBoolean("success"));
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(c.app).getNextStartedActivity().getAction());
  }

  @Test
  public void bootReceiverChayLaiKhiCoPhien() throws Exception {
    batDau("rt-an");
    c.khoiDongLai();
    assertNotNull(c.dichVu());
    c.goi("Xe", "dung", "{}");
    int lanChay = c.lanChay;
    c.khoiDongLai();
    assertEquals(lanChay, c.lanChay);
  }
}
