package net.ixleria.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int vibe_bg = 2131099791;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_fingerprint = 2131230869;

    public static int ic_gate_eye = 2131230870;

    public static int ic_gate_eye_off = 2131230871;

    public static int ic_gate_go = 2131230872;

    public static int ic_launcher = 2131230873;

    public static int ic_mark = 2131230874;

    public static int ic_splash = 2131230875;

    public static int vibee = 2131230893;

    public static int vibee_guard = 2131230894;
  }

  public static final class font {
    private font() {}

    public static int inter_bold = 2131296256;

    public static int inter_medium = 2131296257;

    public static int inter_regular = 2131296258;

    public static int inter_semibold = 2131296259;

    public static int space_grotesk_bold = 2131296260;

    public static int space_grotesk_medium = 2131296261;
  }

  public static final class layout {
    private layout() {}

    public static int widget_loading = 2131559604;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131755036;

    public static int gcm_defaultSenderId = 2131755077;

    public static int google_api_key = 2131755084;

    public static int google_app_id = 2131755085;

    public static int google_crash_reporting_api_key = 2131755086;

    public static int google_storage_bucket = 2131755087;

    public static int help_contact = 2131755088;

    public static int help_tips_again = 2131755089;

    public static int help_title = 2131755090;

    public static int project_id = 2131755153;

    public static int widget_desc = 2131755167;
  }

  public static final class style {
    private style() {}

    public static int Theme_Vibe = 2131820857;

    public static int Theme_Vibe_Splash = 2131820858;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131951616;

    public static int data_extraction_rules = 2131951617;

    public static int file_paths = 2131951618;

    public static int network_security_config = 2131951619;

    public static int vibe_widget_info = 2131951620;
  }
}
