package vn.rendatix.caosukontum.xecongtac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerPluginTest {
  private static final byte[] APK = {'P', 'K', 3, 4, 0, 1, 2};

  @Test
  public void taiApkRoiMoTrinhCaiDat() throws Exception {
    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    s.createContext("/xe.apk", x -> {
      x.sendResponseHeaders(200, APK.length);
      x.getResponseBody().write(APK);
      x.close();
    });
    s.createContext("/trong.apk", x -> {
      x.sendResponseHeaders(204, -1);
      x.close();
    });
    s.start();
    try {
      CauNoi c = new CauNoi();
      String goc = "http://127.0.0.1:" + s.getAddress().getPort();
      assertTrue(c.goi("ApkInstaller", "install", "{\"url\":\"" + goc + "/xe.apk\"}").getBoolean("success"));
      Intent i = shadowOf(c.app).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, i.getAction());
      assertEquals("application/vnd.android.package-archive", i.getType());
      assertEquals("content", i.getData().getScheme());
      assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());
      try (InputStream in = c.app.getContentResolver().openInputStream(i.getData())) {
        assertArrayEquals(APK, in.readAllBytes());
      }

      // A call without url, or a download that answers other than 200, is rejected and starts nothing.
      assertEquals("Thiếu địa chỉ tải bản cập nhật",
          c.goi("ApkInstaller", "install", "{}").getJSONObject("error").getString("message"));
      assertFalse(c.goi("ApkInstaller", "install", "{\"url\":\"" + goc + "/trong.apk\"}").getBoolean("success"));
      assertNull(shadowOf(c.app).getNextStartedActivity());
    } finally {
      s.stop(0);
    }
  }
}
