package vn.rendatix.caosukontum.xecongtac;

/** Mirror resource IDs Gradle sinh ra — các file Java của app tham chiếu tới đây. */
public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_stat_xe = 0x7f0700b2;
    public static int ic_launcher_background = 0x7f0700a8;
    public static int ic_launcher_foreground = 0x7f0700a9;
    public static int splash = 0x7f0700fd;
    private drawable() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;
    private layout() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e001c;
    public static int title_activity_main = 0x7f0e00bc;
    public static int package_name = 0x7f0e00af;
    public static int custom_url_scheme = 0x7f0e0041;
    private string() {}
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f05006d;
    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0002;
    public static int ic_launcher_foreground = 0x7f0d0001;
    private mipmap() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0f000b;
    public static int AppTheme_NoActionBar = 0x7f0f000c;
    public static int AppTheme_NoActionBarLaunch = 0x7f0f000d;
    private style() {}
  }

  public static final class xml {
    public static int config = 0x7f110000;
    public static int file_paths = 0x7f110001;
    private xml() {}
  }
}
