package com.rennonix.khushoo;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int day = 2130837508;

    public static int gold = 2130837509;

    public static int icon_ground = 2130837510;

    public static int night = 2130837511;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_khushoo = 2130968582;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;

    public static int ic_launcher_foreground = 2131230721;

    public static int ic_launcher_legacy = 2131230722;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131296257;

    public static int channel_adhan = 2131296265;

    public static int channel_reminders = 2131296266;
  }

  public static final class style {
    private style() {}

    public static int Theme_Khushoo = 2131361797;
  }

  public static final class xml {
    private xml() {}

    public static int share_paths = 2131492864;
  }
}
