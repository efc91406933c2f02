/*
 * Exposes native methods to the web layer under the plugin name "Xe". batDau saves the server
 * address, uid, refresh token and reminder lead time into XeConfig and then starts LenhService;
 * doiToken replaces only the refresh token; dung clears the stored session before stopping the
 * service; kiemNgay triggers a check only when XeConfig reports the service started. trangThai
 * reports notification and battery-optimization state with the last check time and error. The
 * remaining methods ask for notification permission or open system settings. The plugin has no
 * fields, so methods that need stored state build a fresh XeConfig on each call.
 */
package vn.rendatix.caosukontum.xecongtac;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/** Cầu nối Capacitor: JS ghi phiên đăng nhập vào đây rồi bật/tắt dịch vụ nền. */
@CapacitorPlugin(
    name = "Xe",
    permissions = { @Permission(alias = "thongBao", strings = { Manifest.permission.POST_NOTIFICATIONS }) }
)
public class XePlugin extends Plugin {

    @PluginMethod
    public void batDau(PluginCall call) {
        String uid = call.getString("uid", "");
        String refresh = call.getString("refreshToken", "");
        // Both uid and refreshToken are required; if either is missing the call is rejected before
        // anything is saved or started.
        if (uid.isEmpty() || refresh.isEmpty()) { call.reject("Thiếu phiên đăng nhập"); return; }
        // Saving happens before the service starts so it can read the new session; if starting
        // throws, the session stays saved but the call is rejected.
        new XeConfig(getContext()).luu(call.getString("mayChu", "https://maychu.example"), uid, refresh,
            call.getInt("nhacTruoc", 30));
        try {
            LenhService.batDau(getContext());
        } catch (Exception e) {
            call.reject("Không chạy được dịch vụ nền: " + e.getMessage());
            return;
        }
        call.resolve();
    }

    /** Phiên vừa làm mới — chỉ đổi token, không bật lại dịch vụ. */
    @PluginMethod
    public void doiToken(PluginCall call) {
        String refresh = call.getString("refreshToken", "");
        // An empty token is ignored, yet the call still resolves.
        if (!refresh.isEmpty()) new XeConfig(getContext()).doiToken(refresh);
        call.resolve();
    }

    @PluginMethod
    public void dung(PluginCall call) {
        new XeConfig(getContext()).xoa();   // xoá phiên trước khi dừng dịch vụ
        LenhService.dung(getContext());
        call.resolve();
    }

    /** Kiểm ngay nếu dịch vụ đang bật. */
    @PluginMethod
    public void kiemNgay(PluginCall call) {
        // When the service is not marked as started, the call resolves without doing anything.
        if (new XeConfig(getContext()).batDau()) LenhService.kiemNgay(getContext());
        call.resolve();
    }

    @PluginMethod
    public void trangThai(PluginCall call) {
        XeConfig cfg = new XeConfig(getContext());
        JSObject r = new JSObject();
        r.put("thongBao", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        // Battery optimization exists only from API 23, so older devices report true.
        r.put("pinKhongHanChe", Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ((PowerManager)
            getContext().getSystemService(Context.POWER_SERVICE))
            .isIgnoringBatteryOptimizations(getContext().getPackageName()));
        r.put("chay", cfg.batDau());
        r.put("lanKiem", cfg.lanKiem());
        r.put("loiKiem", cfg.loiKiem());
        call.resolve(r);
    }

    @PluginMethod
    public void xinThongBao(PluginCall call) {
        // Runtime notification permission exists only from API 33; earlier, or once it is granted,
        // the result is reported straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("thongBao") != PermissionState.GRANTED) {
            // The callback is named as a string and must match the ketQuaThongBao method name.
            requestPermissionForAlias("thongBao", call, "ketQuaThongBao");
        } else {
            ketQuaThongBao(call);
        }
    }

    @PermissionCallback
    private void ketQuaThongBao(PluginCall call) {
        JSObject r = new JSObject();
        // Reports areNotificationsEnabled rather than the permission outcome, so notifications
        // turned off in settings also show as false.
        r.put("thongBao", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        call.resolve(r);
    }

    /** Mở màn hình bỏ tối ưu pin cho app; lỗi thì mở trang chi tiết ứng dụng. */
    @PluginMethod
    public void moCaiDatPin(PluginCall call) {
        try {
            Intent it = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getContext().getPackageName()))
                : new Intent(Settings.ACTION_SETTINGS);
            // Needed to start an activity from a context that is not an Activity.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(it);
        } catch (Exception e) {
            // Fallback when starting the first screen throws, for example when no activity handles
            // that intent.
            getContext().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        call.resolve();
    }

    @PluginMethod
    public void moCaiDatThongBao(PluginCall call) {
        // Per-app notification settings exist from API 26; older versions open the app details
        // page instead.
        Intent it = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
            : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
        getContext().startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        call.resolve();
    }
}
