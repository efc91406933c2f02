package vn.rendatix.caosukontum.xecongtac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void batDauCauNoiVoiHaiPlugin() throws Exception {
    CauNoi c = new CauNoi();
    assertNotNull(c.activity.getBridge().getPlugin("Xe"));
    assertNotNull(c.activity.getBridge().getPlugin("ApkInstaller"));
    JSONObject r = c.goi("Xe", "trangThai", "{}");
    assertEquals(true, r.getBoolean("success"));
    assertEquals(false, r.getJSONObject("data").getBoolean("chay"));
  }
}
