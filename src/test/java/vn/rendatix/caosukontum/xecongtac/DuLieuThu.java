package vn.rendatix.caosukontum.xecongtac;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import maychu.MayChuGia;

import org.json.JSONArray;
import org.json.JSONObject;

/** The stub server over a data file of the test's own, which the test rewrites as the dispatcher would. */
final class DuLieuThu {
  final Path tep;
  final JSONObject goc = new JSONObject();
  MayChuGia mayChu;

  DuLieuThu() throws Exception {
    tep = Files.createTempFile("xe", ".json");
    goc.put("vp_xe_yeucau", new JSONArray());
    taiKhoan("tx-an", "rt-an");
    mayChu = new MayChuGia(0, tep);
  }

  String diaChi() { return "http://127.0.0.1:" + mayChu.cong(); }

  /** The only session that the token service accepts, as after a sign-in. */
  void taiKhoan(String uid, String rt) throws Exception {
    goc.put("taiKhoan", new JSONArray().put(new JSONObject().put("uid", uid).put("refreshToken", rt)));
    ghi();
  }

  /** Adds or replaces the driver tx-an's trip id. */
  void chuyen(String id, String trangThai, String ngayDi, String gioDi, String taiXeNhanLuc) throws Exception {
    JSONArray ds = goc.getJSONArray("vp_xe_yeucau");
    for (int i = 0; i < ds.length(); i++) if (ds.getJSONObject(i).getString("id").equals(id)) ds.remove(i);
    ds.put(new JSONObject().put("id", id).put("trangThai", trangThai).put("ngayDi", ngayDi).put("gioDi", gioDi)
        .put("bienSo", "82A-012.34").put("diemDi", "Văn phòng").put("diemDen", "Nông trường Ia Chim")
        .put("mucDich", "Công tác").put("soNguoi", 3).put("taiXeUid", "tx-an").put("taiXeNhanLuc", taiXeNhanLuc));
    ghi();
  }

  private void ghi() throws Exception {
    Files.write(tep, goc.toString().getBytes(StandardCharsets.UTF_8));
  }
}
