package id.valvaria.pemilik;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_account = 2131034133;
    public static int ic_app = 2131034134;
    public static int ic_back = 2131034135;
    public static int ic_calendar = 2131034136;
    public static int ic_computer = 2131034143;
    public static int ic_home = 2131034144;
    public static int ic_info = 2131034145;
    public static int ic_messages = 2131034146;
    public static int ic_notification = 2131034147;
    public static int ic_refresh = 2131034151;

    private drawable() {}
  }

  public static final class style {
    public static int AppTheme = 2131427328;
    public static int BaseAppTheme = 2131427329;

    private style() {}
  }

  public static final class xml {
    public static int device_admin = 2131558400;
    public static int update_paths = 2131558402;

    private xml() {}
  }

  public static final class string {
    public static int admin_description = 2131361792;
    public static int admin_label = 2131361793;
    public static int app_name = 2131361797;
    public static int gcm_defaultSenderId = 2131361828;
    public static int google_api_key = 2131361829;
    public static int google_app_id = 2131361830;
    public static int google_crash_reporting_api_key = 2131361831;
    public static int google_storage_bucket = 2131361832;
    public static int project_id = 2131361833;

    private string() {}
  }

  public static final class raw {
    public static int release_notes = 2131296258;
    public static int message_horn = 2131296257;

    private raw() {}
  }
}
