/*
 * Runs as a foreground service that checks the server once per CHU_KY on its own background looper
 * thread. It turns trip changes into high-priority alerts and keeps an ongoing low-priority notice
 * showing a summary. onCreate builds the config, server client, channels, thread and wake lock.
 * onStartCommand enters the foreground and restarts pollTask, which reschedules itself after every
 * pass. Each pass reads the stored daBao map, compares per-trip signatures, posts alerts, then
 * writes the map back and records the check time or error through XeConfig.
 */
package vn.rendatix.caosukontum.xecongtac;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Dịch vụ nền: mỗi {@value #CHU_KY} ms lấy các chuyến của tài khoản từ máy chủ và báo:
 *  - trangThai da_dieu, taiXeNhanLuc rỗng: báo lệnh mới/đổi lịch khi chữ ký thay đổi.
 *  - trangThai da_dieu: nhắc trước giờ đi ({@link XeConfig#nhacTruoc()} phút, 0 = tắt).
 *  - huy: báo 1 lần nếu trước đó đã ở da_dieu/dang_chay.
 * Chữ ký đã báo lưu trong "daBao" (JSON id → "trangThai|ngayDi gioDi|bienSo"); so sánh để
 * chỉ báo khi CÓ THAY ĐỔI, qua kênh thông báo "lenh_dieu_xe".
 */
public class LenhService extends Service {
  static final String KENH_NEN = "cho_lenh";
  static final String KENH_LENH = "lenh_dieu_xe";
  /**
   * Notification id of the ongoing notice; capNhatNen reuses it, so each update replaces that
   * entry instead of adding another.
   */
  static final int ID_NEN = 1;
  /**
   * 60,000 ms is one check per minute, counted from the end of one pass, because pollTask reposts
   * itself only when it finishes.
   */
  static final long CHU_KY = 60_000;

  /**
   * Bound to luongXL's looper, so pollTask and kiem run off the main thread and one pass never
   * overlaps another.
   */
  private Handler handler;
  private HandlerThread luongXL;
  private XeConfig config;
  private XeMayChu server;
  private PowerManager.WakeLock wakeLock;

  /**
   * From Android O a service may need startForegroundService, which obliges it to call
   * startForeground soon after; onStartCommand does that first.
   */
  static void batDau(Context ctx) {
    Intent i = new Intent(ctx, LenhService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i); else ctx.startService(i);
  }

  static void dung(Context ctx) {
    ctx.stopService(new Intent(ctx, LenhService.class));
  }

  /** Gửi lệnh "kiem" cho dịch vụ. */
  static void kiemNgay(Context ctx) {
    // onStartCommand never reads the action: any start clears the pending poll and runs one at
    // once, so this forces an immediate check.
    Intent i = new Intent(ctx, LenhService.class).setAction("kiem");
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i); else ctx.startService(i);
    } catch (Exception ignored) {}
  }

  @Override
  public IBinder onBind(Intent i) { return null; }

  @Override
  public void onCreate() {
    super.onCreate();
    config = new XeConfig(this);
    server = new XeMayChu(config);
    taoKenh(this);
    luongXL = new HandlerThread("lenh-dieu-xe");
    luongXL.start();
    handler = new Handler(luongXL.getLooper());
    // Wakelock một phần: chỉ giữ CPU, không sáng màn; mỗi lần kiểm giữ tối đa 30s.
    wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "xecongtac:kiem");
  }

  @Override
  public int onStartCommand(Intent i, int flags, int id) {
    // startForeground comes before the login check so the foreground obligation is met even when
    // the service stops itself right after.
    Notification n = thongBaoNen("Đang chờ lệnh điều xe");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(ID_NEN, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    } else {
      startForeground(ID_NEN, n);
    }
    if (!config.batDau()) { stopSelf(); return START_NOT_STICKY; } // chưa đăng nhập → không chạy
    // Clearing pending callbacks first keeps a single poll chain; otherwise every extra start
    // would add another self-rescheduling pollTask.
    handler.removeCallbacksAndMessages(null);
    handler.post(pollTask); // pollTask tự lên lịch lại trên luongXL
    // START_STICKY lets the system recreate the service after it is killed, and onStartCommand
    // then restarts the loop.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    if (handler != null) handler.removeCallbacksAndMessages(null);
    if (luongXL != null) luongXL.quitSafely();
    super.onDestroy();
  }

  private final Runnable pollTask = new Runnable() {
    @Override public void run() {
      // Returning without reposting ends the loop, so after xoa clears batDau the service stops on
      // its next tick.
      if (!config.batDau()) { stopSelf(); return; }
      try {
        // The timeout releases the lock by itself if kiem runs longer than 30 seconds.
        wakeLock.acquire(30_000); // giữ CPU tối đa 30s
        kiem();
      } catch (Throwable ignored) {
      } finally {
        try { if (wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
        // Reposting in finally keeps the loop alive even when kiem throws.
        handler.postDelayed(this, CHU_KY);
      }
    }
  };

  private void kiem() {
    try {
      List<Map<String, Object>> chuyens = server.chuyenCuaToi();
      JSONObject daBao = config.daBao();
      long bayGio = System.currentTimeMillis();
      int choNhan = 0, sapDi = 0;
      for (Map<String, Object> c : chuyens) {
        String id = s(c, "id");
        String trangThai = s(c, "trangThai");
        String ngayGio = s(c, "ngayDi") + " " + s(c, "gioDi");
        String sig = trangThai + "|" + ngayGio + "|" + s(c, "bienSo");
        String truoc = daBao.optString(id, "");
        if ("da_dieu".equals(trangThai)) {
          if (s(c, "taiXeNhanLuc").isEmpty()) choNhan++; // đếm cả chuyến không đổi vẫn chờ nhận
          // Accepted trips get no alert, yet their signature is still stored at the end of the
          // loop.
          if (!truoc.equals(sig) && s(c, "taiXeNhanLuc").isEmpty()) {
            // With previous signature "da_dieu|… 07:00|…" and new gioDi 07:30, the signatures
            // differ and the old one starts with "da_dieu|", so the title is reschedule; an
            // unknown id has an empty previous value, so it is new.
            String tieuDe = truoc.startsWith("da_dieu|") ? "Lệnh điều xe ĐỔI LỊCH" : "Lệnh điều xe mới";
            String gio = gioDep(c) + " · " + s(c, "diemDi") + " → " + s(c, "diemDen");
            String chiTiet = "Xe " + s(c, "bienSo") + " · " + s(c, "mucDich")
                + (s(c, "soNguoi").isEmpty() ? "" : " · " + so(c, "soNguoi") + " người")
                + "\nBấm để mở app và NHẬN CHUYẾN.";
            // Using id.hashCode() as the notification id means a reschedule or cancel of the same
            // trip replaces its earlier alert.
            bao(id.hashCode(), tieuDe, gio, chiTiet);
          }
          // thoiDiem returns 0 for an unparseable date, which is never after now, so such a trip
          // is neither counted as upcoming nor reminded.
          long gio = thoiDiem(s(c, "ngayDi"), s(c, "gioDi"));
          int nhacTruoc = config.nhacTruoc();
          if (gio > bayGio) sapDi++;
          // Nhắc trước giờ đi: 1 lần/chuyến/giờ (ID thông báo riêng, khác lệnh)
          if (nhacTruoc > 0 && gio > bayGio && gio - bayGio <= nhacTruoc * 60000L) {
            // The key holds date and time, so a reschedule yields a new key and a fresh reminder,
            // while the same key blocks repeats on later polls.
            String key = "nhac:" + id + "|" + ngayGio;
            if (!daBao.has(key)) {
              // A different notification id from the trip alert, so the reminder does not replace
              // it.
              bao(("nhac" + id).hashCode(), "Sắp đến giờ đón (" + s(c, "gioDi") + ")",
                  s(c, "diemDi") + " → " + s(c, "diemDen"),
                  "Xe " + s(c, "bienSo") + ". Đến nơi, mở app bấm BẮT ĐẦU CHUYẾN và chụp đồng hồ km.");
              daBao.put(key, 1);
            }
          }
        } else if ("huy".equals(trangThai) && (truoc.startsWith("da_dieu|") || truoc.startsWith("dang_chay|"))) {
          // Chuyến bị huỷ sau khi đã báo → báo 1 lần
          bao(id.hashCode(), "Chuyến đã HUỶ", gioDep(c) + " · " + s(c, "diemDi") + " → " + s(c, "diemDen"),
              "Người điều xe đã huỷ chuyến này — không cần đi.");
        }
        // Trạng thái khác: không báo, chỉ ghi lại chữ ký
        daBao.put(id, sig);
      }
      // Saved once after all trips; an exception before this point skips the save, so the next
      // pass compares against the previous map.
      config.luuDaBao(daBao);
      // An empty error string records a successful check.
      config.ghiLanKiem(bayGio, "");
      // Nội dung thông báo nền: số chuyến chờ nhận, nếu không có thì số chuyến sắp tới.
      capNhatNen(choNhan > 0 ? choNhan + " chuyến chờ anh/chị nhận"
          : sapDi > 0 ? sapDi + " chuyến sắp tới" : "Đang chờ lệnh điều xe");
    } catch (XeMayChu.LoiDangNhap e) {
      // A login failure gets its own status text; the poll loop keeps running and retries each
      // period.
      config.ghiLanKiem(System.currentTimeMillis(), e.getMessage());
      capNhatNen("Cần mở app đăng nhập lại để nhận lệnh");
    } catch (Exception e) {
      // String.valueOf turns a null message into the text "null".
      config.ghiLanKiem(System.currentTimeMillis(), String.valueOf(e.getMessage()));
      capNhatNen("Mất kết nối máy chủ — sẽ thử lại");
    }
  }

  /**
   * Request code 0 with FLAG_UPDATE_CURRENT gives every notification the same intent opening
   * MainActivity; FLAG_IMMUTABLE exists only from API 23.
   */
  private PendingIntent moApp() {
    return PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
  }

  private Notification thongBaoNen(String noiDung) {
    // setOnlyAlertOnce keeps repeated updates of this ongoing notice silent.
    return new NotificationCompat.Builder(this, KENH_NEN)
        .setSmallIcon(R.drawable.ic_stat_xe).setContentTitle("Xe Công Tác Kon Tum")
        .setContentText(noiDung).setOngoing(true).setOnlyAlertOnce(true)
        .setPriority(NotificationCompat.PRIORITY_LOW).setColor(0xFF1E3A8A).setContentIntent(moApp()).build();
  }

  private void capNhatNen(String noiDung) {
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID_NEN, thongBaoNen(noiDung));
  }


  private void bao(int id, String tieuDe, String noiDung, String chiTiet) {
    // From Android O the channel's sound and vibration apply; priority and DEFAULT_ALL matter only
    // on older versions.
    Notification n = new NotificationCompat.Builder(this, KENH_LENH)
        .setSmallIcon(R.drawable.ic_stat_xe)
        .setColor(0xFFF97316) // màu cam
        .setContentTitle(tieuDe)
        .setContentText(noiDung)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(noiDung + "\n" + chiTiet))
        .setPriority(NotificationCompat.PRIORITY_HIGH) // heads-up
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // hiện trên màn khóa
        .setDefaults(NotificationCompat.DEFAULT_ALL)
        .setAutoCancel(true)
        .setContentIntent(moApp()).build();
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, n);
  }

  static void taoKenh(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    // Channels are created only when missing, since Android keeps the user-visible settings of an
    // existing channel.
    if (nm.getNotificationChannel(KENH_LENH) == null) {
      NotificationChannel k = new NotificationChannel(KENH_LENH, "Lệnh điều xe",
          NotificationManager.IMPORTANCE_HIGH);
      k.setDescription("Lệnh điều xe mới, đổi lịch, huỷ chuyến, nhắc giờ đón");
      k.enableVibration(true);
      // Wait 0 ms, buzz 400, pause 200, buzz 400, pause 200, buzz 600.
      k.setVibrationPattern(new long[] {0, 400, 200, 400, 200, 600});
      k.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
          new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
      k.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(k);
    }
    if (nm.getNotificationChannel(KENH_NEN) == null) {
      NotificationChannel k = new NotificationChannel(KENH_NEN, "Chờ lệnh (chạy nền)",
          NotificationManager.IMPORTANCE_LOW);
      k.setDescription("Thông báo thường trực để app nhận lệnh điều xe khi tắt màn hình");
      k.setShowBadge(false);
      nm.createNotificationChannel(k);
    }
  }

  private static String s(Map<String, Object> c, String khoa) {
    Object v = c.get(khoa);
    // Missing keys become "", so the texts built in kiem never show "null".
    return v == null ? "" : String.valueOf(v);
  }

  private static String so(Map<String, Object> c, String khoa) {
    Object v = c.get(khoa);
    // A Double such as 4.0 becomes "4"; any other type goes through s.
    return (v instanceof Double) ? String.valueOf(((Double) v).intValue()) : s(c, khoa);
  }

  /** Giờ đi, kèm ngày dd/MM nếu ngayDi có dạng yyyy-MM-dd. */
  private static String gioDep(Map<String, Object> c) {
    String ngay = s(c, "ngayDi");
    // For a ten-character yyyy-MM-dd value, characters 8–9 are the day and 5–6 the month, giving
    // "gioDi DD/MM"; any other length shows the time alone.
    return s(c, "gioDi") + (ngay.length() == 10 ? " " + ngay.substring(8, 10) + "/" + ngay.substring(5, 7) : "");
  }

  private static long thoiDiem(String ngay, String gio) {
    try {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
      // A fixed zone reads trip times as Vietnam local time whatever the phone's zone; an empty
      // gioDi counts as midnight.
      sdf.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
      Date d = sdf.parse(ngay + " " + (gio.isEmpty() ? "00:00" : gio));
      return d == null ? 0 : d.getTime();
    } catch (Exception e) {
      return 0;
    }
  }
}
