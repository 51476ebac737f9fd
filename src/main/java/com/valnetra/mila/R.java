package com.valnetra.mila;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f05004a;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f070076;
    public static int ic_launcher_monochrome = 0x7f070077;
    public static int rn_edit_text_material = 0x7f070090;
    public static int src_assets_nav_chat = 0x7f070091;
    public static int src_assets_nav_discover = 0x7f070092;
    public static int src_assets_nav_matches = 0x7f070093;
    public static int src_assets_nav_profile = 0x7f070094;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f090005;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f0d0004;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001f;
    public static int default_web_client_id = 0x7f0e005d;
    public static int gcm_defaultSenderId = 0x7f0e0062;
    public static int google_api_key = 0x7f0e0063;
    public static int google_app_id = 0x7f0e0064;
    public static int google_crash_reporting_api_key = 0x7f0e0065;
    public static int google_play_license_key = 0x7f0e0066;
    public static int google_storage_bucket = 0x7f0e0067;
    public static int project_id = 0x7f0e0087;
    public static int react_native_dev_server_ip = 0x7f0e0089;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0f0007;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f110001;
    public static int network_security_config = 0x7f110004;
  }
}
