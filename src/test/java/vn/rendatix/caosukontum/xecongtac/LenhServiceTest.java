package vn.rendatix.caosukontum.xecongtac;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LenhService's polls against the stub server, started through Xe.batDau as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class LenhServiceTest {
  private static final String LENH = LenhService.KENH_LENH + ": ";
  private static final String DUONG = " · Văn phòng → Nông trường Ia Chim";
  private DuLieuThu d;
  private CauNoi c;

  @Before
  public void batDau() throws Exception {
    d = new DuLieuThu();
    c = new CauNoi();
    batDau(30);
  }

  @After
  public void tatMayChu() { d.mayChu.dung(); }

  private void batDau(int nhacTruoc) throws Exception {
    c.goi("Xe", "batDau", "{\"uid\":\"tx-an\",\"refreshToken\":\"rt-an\",\"mayChu\":\"" + d.diaChi()
        + "\",\"nhacTruoc\":" + nhacTruoc + "}");
  }

  @Test
  public void lenhMoiThiBaoVaDoiDongTrangThai() throws Exception {
    d.chuyen("c1", "da_dieu", "2027-01-05", "07:30", "");
    c.doiPhut(1);
    assertEquals(Arrays.asList(LENH + "Lệnh điều xe mới | 07:30 05/01" + DUONG), c.thongBaoMoi());
    assertEquals("1 chuyến chờ anh/chị nhận", c.dongTrangThai());
  }

  @Test
  public void doiLichThiBaoChuyenKhongDoiHoacDaNhanThiKhong() throws Exception {
    d.chuyen("c1", "da_dieu", "2027-01-05", "07:30", "");
    c.doiPhut(1);
    c.thongBaoMoi();
    c.doiPhut(1);
    assertEquals(Collections.emptyList(), c.thongBaoMoi());
    d.chuyen("c1", "da_dieu", "2027-01-05", "09:00", "");
    c.doiPhut(1);
    assertEquals(Arrays.asList(LENH + "Lệnh điều xe ĐỔI LỊCH | 09:00 05/01" + DUONG), c.thongBaoMoi());
    d.chuyen("c1", "da_dieu", "2027-01-06", "09:00", "tx-an");
    c.doiPhut(1);
    assertEquals(Collections.emptyList(), c.thongBaoMoi());
    assertEquals("1 chuyến sắp tới", c.dongTrangThai());
  }

  @Test
  public void huySauDaDieuHoacDangChayBaoMotLan() throws Exception {
    d.chuyen("c1", "da_dieu", "2027-01-05", "07:30", "");
    d.chuyen("c2", "dang_chay", "2027-01-05", "08:00", "");
    d.chuyen("c3", "cho_duyet", "2027-01-05", "08:30", "");
    c.doiPhut(1);
    c.thongBaoMoi();
    d.chuyen("c1", "huy", "2027-01-05", "07:30", "");
    d.chuyen("c2", "huy", "2027-01-05", "08:00", "");
    d.chuyen("c3", "huy", "2027-01-05", "08:30", "");
    c.doiPhut(1);
    assertEquals(Arrays.asList(LENH + "Chuyến đã HUỶ | 07:30 05/01" + DUONG, LENH + "Chuyến đã HUỶ | 08:00 05/01" + DUONG),
        c.thongBaoMoi());
    c.doiPhut(1);
    assertEquals(Collections.emptyList(), c.thongBaoMoi());
  }

  @Test
  public void nhacTruocGioDiMotLanVaTatKhiBangKhong() throws Exception {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
    String[] sau10 = f.format(new Date(System.currentTimeMillis() + 10 * 60_000)).split(" ");
    d.chuyen("c1", "da_dieu", sau10[0], sau10[1], "tx-an");
    c.doiPhut(1);
    assertEquals(Arrays.asList(LENH + "Sắp đến giờ đón (" + sau10[1] + ") | Văn phòng → Nông trường Ia Chim"),
        c.thongBaoMoi());
    c.doiPhut(1);
    assertEquals(Collections.emptyList(), c.thongBaoMoi());
    batDau(0);
    d.chuyen("c2", "da_dieu", sau10[0], sau10[1], "tx-an");
    c.doiPhut(1);
    assertEquals(Collections.emptyList(), c.thongBaoMoi());
  }

  @Test
  public void phienBiTuChoiVaMatMayChu() throws Exception {
    d.taiKhoan("tx-an", "rt-khac");
    c.doiPhut(1);
    assertEquals("Cần mở app đăng nhập lại để nhận lệnh", c.dongTrangThai());
    assertEquals("Phiên đăng nhập hết hiệu lực (400)", new XeConfig(c.app).loiKiem());
    d.mayChu.dung();
    c.doiPhut(1);
    assertEquals("Mất kết nối máy chủ — sẽ thử lại", c.dongTrangThai());
    assertEquals(false, new XeConfig(c.app).loiKiem().isEmpty());
  }
}
