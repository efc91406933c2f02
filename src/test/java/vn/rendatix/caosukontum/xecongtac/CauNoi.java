package vn.rendatix.caosukontum.xecongtac;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, for the tests and ChayThu: Android builds MainActivity and runs the services that
 * the app starts; the web layer posts plugin calls through the bridge's message handler.
 */
final class CauNoi {
  final Application app;
  final MainActivity activity;
  private final WebView webView;
  private ServiceController<LenhService> dichVu;
  private int lan;

  CauNoi() {
    PackageInfo wv = new PackageInfo();
    wv.packageName = "com.google.android.webview";
    wv.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(wv);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    app = activity.getApplication();
    webView = activity.getBridge().getWebView();
  }

  /** Posts Plugin.method(options) as the web layer does; the answer (fromNative), or null if none yet. */
  JSONObject goi(String plugin, String method, String options) throws Exception {
    String id = String.valueOf(++lan);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
        .put("callbackId", id).put("pluginId", plugin).put("methodName", method)
        .put("options", new JSONObject(options)).toString());
    cho();
    return traLoi(id);
  }

  /** The answer to call id, once the bridge has sent it. */
  JSONObject traLoi(String id) throws Exception {
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    if (js == null || !js.startsWith("window.Capacitor.fromNative(")) return null;
    JSONObject r = new JSONObject(js.substring(28, js.length() - 1));
    return id.equals(r.optString("callbackId")) ? r : null;
  }

  /** Runs the bridge's plugin thread, then the main thread, then Android's part for the service. */
  void cho() {
    shadowOf(((android.os.Handler) ReflectionHelpers.getField(activity.getBridge(), "taskHandler")).getLooper()).idle();
    shadowOf(Looper.getMainLooper()).idle();
    Intent i;
    while ((i = shadowOf(app).getNextStartedService()) != null) {
      if (dichVu == null) dichVu = Robolectric.buildService(LenhService.class, i).create();
      dichVu.withIntent(i).startCommand(0, ++lan);
    }
    if (dichVu != null && (shadowOf(app).getNextStoppedService() != null || shadowOf(dichVu.get()).isStoppedBySelf())) {
      dichVu.destroy();
      dichVu = null;
    }
    if (dichVu != null) luong().idle();
  }

  /** Lets the service's clock move on, so that its one-minute polls run. */
  void doiPhut(int phut) {
    for (int p = 0; p < phut && dichVu != null; p++) {
      luong().idleFor(Duration.ofMillis(LenhService.CHU_KY));
      cho();
    }
  }

  /** A device restart: the running service ends, then BOOT_COMPLETED reaches BootReceiver. */
  void khoiDongLai() {
    if (dichVu != null) dichVu.destroy();
    dichVu = null;
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
    cho();
  }

  LenhService dichVu() { return dichVu == null ? null : dichVu.get(); }

  private org.robolectric.shadows.ShadowLooper luong() {
    return shadowOf(((HandlerThread) ReflectionHelpers.getField(dichVu.get(), "luongXL")).getLooper());
  }
}
