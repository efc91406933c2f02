package vn.rendatix.caosukontum.xecongtac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Tự chạy lại dịch vụ nền khi nhận broadcast (ví dụ khởi động máy), nếu đã bật.
public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent i) {
    if (!new XeConfig(ctx).batDau()) return; // chưa đăng nhập/chưa bật → không tự chạy
    try {
      // Any start failure is swallowed, so this broadcast just leaves the service stopped.
      LenhService.batDau(ctx);
    } catch (Exception ignored) {}
  }
}
