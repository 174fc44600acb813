package com.example.onebook;

public final class R {

  private R() {}

  public static final class color {

    public static int black = 2131099682;

    public static int purple_200 = 2131100454;

    public static int purple_500 = 2131100455;

    public static int purple_700 = 2131100456;

    public static int teal_200 = 2131100470;

    public static int teal_700 = 2131100471;

    public static int white = 2131100479;

    private color() {}
  }

  public static final class drawable {

    public static int ic_launcher_background = 2131230993;

    public static int ic_launcher_foreground = 2131230994;

    public static int img_copy_api_key = 2131231022;

    public static int img_find_api_key = 2131231023;

    public static int img_register = 2131231024;

    private drawable() {}
  }

  public static final class id {

    public static int overlay_container = 2131362290;

    public static int readium_container = 2131362323;

    private id() {}
  }

  public static final class layout {

    public static int activity_readium_epub = 2131558431;

    private layout() {}
  }

  public static final class mipmap {

    public static int ic_launcher = 2131755008;

    public static int ic_launcher_round = 2131755009;

    private mipmap() {}
  }

  public static final class string {

    public static int app_name = 2131951650;

    private string() {}
  }

  public static final class style {

    public static int Theme_OneBook = 2132017850;

    public static int Theme_OneBook_Folio = 2132017851;

    public static int Theme_OneBook_Readium = 2132017852;

    public static int Theme_Transparent = 2132017853;

    private style() {}
  }

  public static final class xml {

    public static int backup_rules = 2132148224;

    public static int data_extraction_rules = 2132148225;

    public static int network_security_config = 2132148226;

    private xml() {}
  }
}
