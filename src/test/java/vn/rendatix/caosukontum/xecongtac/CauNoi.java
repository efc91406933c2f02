package vn.rendatix.caosukontum.xecongtac;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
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
  /** How many times Android has started LenhService for the app. */
  int lanChay;
  private final Set<Notification> daThay = Collections.newSetFromMap(new IdentityHashMap<>());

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
    JSONObject r = traLoi();
    return r != null && id.equals(r.optString("callbackId")) ? r : null;
  }

  /** The last answer that the bridge sent to the web layer. */
  JSONObject traLoi() throws Exception {
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    return js == null || !js.startsWith("window.Capacitor.fromNative(") ? null
        : new JSONObject(js.substring(28, js.length() - 1));
  }

  /** The user allows or denies the last permission prompt; the bridge's answer. */
  JSONObject traLoiQuyen(boolean choPhep) throws Exception {
    ShadowActivity.PermissionsRequest p = shadowOf(activity).getLastRequestedPermission();
    int[] kq = new int[p.requestedPermissions.length];
    Arrays.fill(kq, choPhep ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (choPhep) shadowOf(app).grantPermissions(p.requestedPermissions);
    else shadowOf(app).denyPermissions(p.requestedPermissions);
    activity.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, kq);
    cho();
    return traLoi();
  }

  /** Notifications posted since the last look, as "channel: title | text", the status line aside. */
  List<String> thongBaoMoi() {
    List<String> r = new ArrayList<>();
    for (Notification n : nm().getAllNotifications()) {
      if (!LenhService.KENH_NEN.equals(n.getChannelId()) && daThay.add(n)) {
        r.add(n.getChannelId() + ": " + n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
      }
    }
    return r;
  }

  /** The status line: the text of the service's ongoing notification. */
  String dongTrangThai() {
    Notification n = nm().getNotification(LenhService.ID_NEN);
    return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  /** Runs the bridge's plugin thread, then the main thread, then Android's part for the service. */
  void cho() {
    shadowOf(((Handler) ReflectionHelpers.getField(activity.getBridge(), "taskHandler")).getLooper()).idle();
    shadowOf(Looper.getMainLooper()).idle();
    Intent i;
    while ((i = shadowOf(app).getNextStartedService()) != null) {
      if (dichVu == null) dichVu = Robolectric.buildService(LenhService.class, i).create();
      dichVu.withIntent(i).startCommand(0, ++lanChay);
    }
    if (dichVu != null) luong().idle();
    if (dichVu != null && (shadowOf(app).getNextStoppedService() != null || shadowOf(dichVu.get()).isStoppedBySelf())) {
      dichVu.destroy();
      dichVu = null;
    }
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

  private ShadowNotificationManager nm() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  private ShadowLooper luong() {
    return shadowOf(((HandlerThread) ReflectionHelpers.getField(dichVu.get(), "luongXL")).getLooper());
  }
}
