package org.eldalia.splatoon;

public final class R {
  public static final class color {
    public static final int ink_background = 0x7f010000;
    public static final int ink_primary = 0x7f010001;
  }

  public static final class drawable {
    public static final int play_button = 0x7f020000;
    public static final int quest_ink = 0x7f020001;
  }

  public static final class font {
    public static final int lilita_one = 0x7f030000;
    public static final int nunito = 0x7f030001;
  }

  public static final class string {
    public static final int app_name = 0x7f040000;
    public static final int auto_updates = 0x7f040001;
    public static final int game_language = 0x7f040002;
    public static final int import_failed = 0x7f040003;
    public static final int install_required = 0x7f040004;
    public static final int interface_language = 0x7f040005;
    public static final int play = 0x7f040006;
    public static final int preparing = 0x7f040007;
    public static final int ready = 0x7f040008;
    public static final int rollback = 0x7f040009;
    public static final int settings_failed = 0x7f04000a;
    public static final int theater = 0x7f04000b;
    public static final int update_pc = 0x7f04000c;
    public static final int update_ready = 0x7f04000d;
    public static final int version = 0x7f04000e;
  }

  public static final class style {
    public static final int LauncherTheme = 0x7f050000;
  }
}
