package vn.rendatix.caosukontum.xecongtac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import maychu.MayChuGia;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session rules of XeMayChu and XeConfig, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class XeMayChuTest {
  private DuLieuThu d;
  private XeConfig cfg;
  private XeMayChu m;

  @Before
  public void dangNhap() throws Exception {
    d = new DuLieuThu();
    cfg = new XeConfig(RuntimeEnvironment.getApplication());
    cfg.luu(d.diaChi(), "tx-an", "rt-an", 30);
    m = new XeMayChu(cfg);
  }

  @After
  public void tatMayChu() { d.mayChu.dung(); }

  @Test
  public void tokenDungLaiChoDenKhiTokenGenDoi() throws Exception {
    String t = m.token();
    assertEquals(t, m.token());
    cfg.doiToken("rt-an");
    assertNotEquals(t, m.token());
  }

  @Test
  public void runQuery401ThiXinTokenMoiMotLan() throws Exception {
    d.chuyen("c1", "da_dieu", "2027-01-05", "07:30", "");
    assertEquals(1, m.chuyenCuaToi().size());
    int cong = d.mayChu.cong();
    d.mayChu.dung();
    d.mayChu = new MayChuGia(cong, d.tep); // the server forgot the id tokens it issued
    assertEquals(3.0, m.chuyenCuaToi().get(0).get("soNguoi"));
  }

  @Test
  public void phienCuaTaiKhoanKhacBiTuChoi() throws Exception {
    d.taiKhoan("tx-binh", "rt-an");
    try {
      m.token();
      fail();
    } catch (XeMayChu.LoiDangNhap e) {
      assertEquals("Phiên không thuộc tài khoản này", e.getMessage());
    }
  }

  @Test
  public void luuTaiKhoanKhacThiQuenDaBao() throws Exception {
    cfg.luuDaBao(new JSONObject().put("c1", "da_dieu|2027-01-05 07:30|82A-012.34"));
    cfg.luu(d.diaChi(), "tx-an", "rt-an", 30);
    assertEquals(1, cfg.daBao().length());
    cfg.luu(d.diaChi(), "tx-binh", "rt-binh", 30);
    assertEquals(0, cfg.daBao().length());
  }
}
