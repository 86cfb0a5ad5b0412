package com.evtatec.calculator.legal;

public final class R
{
  private R()
  {
  }

  public static final class layout
  {
    public static int credits_activity = 2131492894;
    public static int credits_button = 2131492895;
    public static int credit_detail = 2131492892;
    public static int credit_detail_activity = 2131492893;
    public static int eula_activity = 2131492915;

    private layout()
    {
    }
  }

  public static final class id
  {
    public static int credits_list = 2131296405;
    public static int credit_item = 2131296404;
    public static int credit_detail_container = 2131296402;
    public static int credit_details_content = 2131296403;
    public static int eula_content = 2131296469;

    private id()
    {
    }
  }

  public static final class dimen
  {
    public static int about_row_button_height = 2131165267;

    private dimen()
    {
    }
  }

  public static final class string
  {
    public static int credits_activity_name = 2131886126;
    public static int credits_aosp_title = 2131886128;
    public static int credits_aosp_content = 2131886127;
    public static int credits_crashlytics_title = 2131886130;
    public static int credits_crashlytics_content = 2131886129;
    public static int credits_dtoa_title = 2131886132;
    public static int credits_dtoa_content = 2131886131;
    public static int credits_ejml_title = 2131886134;
    public static int credits_ejml_content = 2131886133;
    public static int credits_firebase_title = 2131886136;
    public static int credits_firebase_content = 2131886135;
    public static int credits_gson_title = 2131886138;
    public static int credits_gson_content = 2131886137;
    public static int credits_kotlin_title = 2131886140;
    public static int credits_kotlin_content = 2131886139;
    public static int credits_leakcanary_title = 2131886142;
    public static int credits_leakcanary_content = 2131886141;
    public static int credits_libc_title = 2131886144;
    public static int credits_libc_content = 2131886143;
    public static int credits_libffi_title = 2131886146;
    public static int credits_libffi_content = 2131886145;
    public static int credits_mdc_title = 2131886148;
    public static int credits_mdc_content = 2131886147;
    public static int credits_miniz_title = 2131886150;
    public static int credits_miniz_content = 2131886149;
    public static int credits_roboto_title = 2131886152;
    public static int credits_roboto_content = 2131886151;
    public static int credits_xxhash_title = 2131886154;
    public static int credits_xxhash_content = 2131886153;
    public static int eula_activity_name = 2131886167;
    public static int calculator_eula = 2131886116;

    private string()
    {
    }
  }

  public static final class drawable
  {
    public static int credit_item_list_background = 2131230863;

    private drawable()
    {
    }
  }

  public static final class style
  {
    public static int AboutTheme_RowButton = 2131951616;

    private style()
    {
    }
  }
}
