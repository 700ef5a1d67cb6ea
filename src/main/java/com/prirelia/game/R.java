package com.prirelia.game;

/** Wrapper class for the application resource IDs. */
public final class R {
  private R() {}

  /** Color resources. */
  public static final class color {
    public static int ic_launcher_background = 0x7f050043;
    public static int splashBackground = 0x7f050060;
    private color() {}
  }

  /** Drawable resources. */
  public static final class drawable {
    public static int ic_launcher_background = 0x7f070075;
    public static int ic_launcher_foreground = 0x7f070076;
    public static int splash = 0x7f070085;
    private drawable() {}
  }

  /** Layout resources. */
  public static final class layout {
    public static int activity_main = 0x7f0b001c;
    private layout() {}
  }

  /** Mipmap resources. */
  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
    public static int ic_launcher_round = 0x7f0c0002;
    private mipmap() {}
  }

  /** String resources. */
  public static final class string {
    public static int app_name = 0x7f0e001c;
    public static int custom_url_scheme = 0x7f0e0036;
    public static int package_name = 0x7f0e0038;
    public static int title_activity_main = 0x7f0e003b;
    private string() {}
  }

  /** Style resources. */
  public static final class style {
    public static int AppTheme = 0x7f0f0005;
    public static int AppTheme_NoActionBar = 0x7f0f0006;
    public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
    private style() {}
  }

  /** XML resources. */
  public static final class xml {
    public static int config = 0x7f110001;
    public static int file_paths = 0x7f110002;
    public static int network_security_config = 0x7f110003;
    private xml() {}
  }
}
