package app.lanleren.opengym;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f050043;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f080075;

    public static int ic_launcher_foreground = 0x7f080076;

    public static int ic_stat_dumbbell = 0x7f080077;

    public static int rest_skip_bg = 0x7f080087;

    public static int splash = 0x7f080088;

    private drawable() {}
  }

  public static final class id {
    public static int rest_bar = 0x7f09008b;

    public static int rest_chrono = 0x7f09008c;

    public static int rest_clock = 0x7f09008d;

    public static int rest_minus = 0x7f09008e;

    public static int rest_pause = 0x7f09008f;

    public static int rest_plus = 0x7f090090;

    public static int rest_skip = 0x7f090091;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    public static int rest_countdown = 0x7f0b0028;

    public static int rest_countdown_big = 0x7f0b0029;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_background = 0x7f0c0001;

    public static int ic_launcher_foreground = 0x7f0c0002;

    public static int ic_launcher_round = 0x7f0c0003;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d001c;

    public static int custom_url_scheme = 0x7f0d0036;

    public static int package_name = 0x7f0d0038;

    public static int rest_channel_desc = 0x7f0d0039;

    public static int rest_channel_name = 0x7f0d003a;

    public static int rest_countdown_channel_name = 0x7f0d003b;

    public static int rest_quiet_channel_name = 0x7f0d003c;

    public static int title_activity_main = 0x7f0d003f;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0e0005;

    public static int AppTheme_NoActionBar = 0x7f0e0006;

    public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f100000;

    public static int config = 0x7f100001;

    public static int data_extraction_rules = 0x7f100002;

    public static int file_paths = 0x7f100003;

    public static int network_security_config = 0x7f100005;

    private xml() {}
  }
}
