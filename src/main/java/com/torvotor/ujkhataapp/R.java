package com.torvotor.ujkhataapp;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f060022;

    public static int purple_200 = 0x7f06005c;

    public static int purple_500 = 0x7f06005d;

    public static int purple_700 = 0x7f06005e;

    public static int teal_200 = 0x7f06006b;

    public static int teal_700 = 0x7f06006c;

    public static int white = 0x7f06007e;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f080079;

    public static int ic_launcher_foreground = 0x7f08007a;

    public static int ic_launcher_foreground_bahi = 0x7f08007b;

    public static int ic_launcher_foreground_book = 0x7f08007c;

    public static int ic_launcher_monochrome = 0x7f08007d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f0020;

    public static int default_web_client_id = 0x7f0f0041;

    public static int gcm_defaultSenderId = 0x7f0f004d;

    public static int google_api_key = 0x7f0f0051;

    public static int google_app_id = 0x7f0f0052;

    public static int google_crash_reporting_api_key = 0x7f0f0053;

    public static int google_storage_bucket = 0x7f0f0054;

    public static int project_id = 0x7f0f009c;
  }

  public static final class style {
    private style() {}

    public static int Theme_UJKhataApp = 0x7f100111;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f120000;

    public static int data_extraction_rules = 0x7f120001;

    public static int file_paths = 0x7f120002;
  }
}
