package com.evtatec.calculator;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int fade_in_short = 2130771996;
        public static int fade_out_short = 2130771997;
        public static int slide_in_left = 2130772012;
        public static int slide_out_left = 2130772013;
    }

    public static final class array {
        private array() {
        }

        public static int approximationIndexes = 2130903040;
        public static int approximationNames = 2130903041;
        public static int decimalsIndexes = 2130903042;
        public static int decimalsNames = 2130903043;
        public static int palmRejectionIndexes = 2130903044;
        public static int palmRejectionNames = 2130903045;
    }

    public static final class bool {
        private bool() {
        }

        public static int displayBanners = 2131034115;
        public static int displayRateMe = 2131034116;
        public static int editor_allow_ink_recording = 2131034117;
        public static int editor_show_debug = 2131034118;
        public static int enable_analytics = 2131034119;
        public static int enable_app_rating = 2131034120;
        public static int enable_instrumented_features = 2131034121;
        public static int is_phone = 2131034122;
        public static int is_tablet = 2131034123;
        public static int pref_defaultAppAnalytics = 2131034127;
        public static int pref_defaultAutomaticCalculation = 2131034128;
        public static int pref_defaultCrashReports = 2131034129;
        public static int pref_defaultMiddleDot = 2131034130;
        public static int pref_defaultUsePen = 2131034131;
        public static int side_by_side = 2131034132;
        public static int side_nav_opened_default = 2131034133;
        public static int tutorial_fullscreen = 2131034134;
        public static int use_export_all_types = 2131034135;
    }

    public static final class color {
        private color() {
        }

        public static int CalculatorBlue = 2131099648;
        public static int CalculatorBlueDark = 2131099649;
        public static int colorAccent = 2131099697;
        public static int colorAccent_disabled = 2131099698;
        public static int colorPrimary = 2131099699;
        public static int colorPrimaryDark = 2131099700;
        public static int dnd_negative_feedback_color = 2131099745;
        public static int dnd_positive_feedback_color = 2131099746;
        public static int extra_action_foreground_color = 2131099749;
        public static int greyMedium = 2131099753;
        public static int greyMediumDarken = 2131099754;
        public static int history_delete_color = 2131099758;
        public static int history_empty_state_icon_color = 2131099759;
        public static int history_selection_background_color = 2131099760;
        public static int history_selection_background_color_focused = 2131099761;
        public static int history_selection_color = 2131099762;
        public static int history_selection_color_selected = 2131099763;
        public static int history_selection_color_unselected = 2131099764;
        public static int history_selection_status_bar_color = 2131099765;
        public static int history_share_color = 2131099766;
        public static int ic_launcher_background = 2131099767;
        public static int inkColor = 2131099769;
        public static int memory_background_color_disabled = 2131100338;
        public static int memory_background_color_enabled = 2131100339;
        public static int memory_item_background_color = 2131100340;
        public static int memory_item_text_color = 2131100341;
        public static int transientColor = 2131100424;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int _fading_edge_size = 2131165184;
        public static int _scrollbar_size = 2131165185;
        public static int app_defaultsize_h = 2131165268;
        public static int app_defaultsize_w = 2131165269;
        public static int app_minimumsize_h = 2131165270;
        public static int app_minimumsize_w = 2131165271;
        public static int dnd_big_shadow_height = 2131165336;
        public static int dnd_feedback_size = 2131165337;
        public static int dnd_small_shadow_height = 2131165338;
        public static int help_row_button_height = 2131165342;
        public static int history_delete_text_margin = 2131165350;
        public static int history_delete_text_size = 2131165351;
        public static int history_empty_state_margin = 2131165352;
        public static int history_empty_state_text_padding = 2131165353;
        public static int history_entry_height = 2131165354;
        public static int history_fading_edge_size = 2131165355;
        public static int history_icon_size = 2131165356;
        public static int history_selection_checkmark_margin = 2131165357;
        public static int history_thumbnail_begin = 2131165358;
        public static int memory_fading_edge_size = 2131165762;
        public static int memory_panel_height = 2131165763;
        public static int memory_scrollbar_size = 2131165764;
        public static int navigation_menu_elevation = 2131165961;
        public static int side_panel_width = 2131165986;
        public static int toolbar_button_radius = 2131165987;
        public static int toolbar_icon_size = 2131165988;
        public static int user_consent_illustration_size = 2131166006;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int analytics_illustration = 2131230851;
        public static int background_splash = 2131230854;
        public static int drag_shadow_background = 2131230869;
        public static int history_checkbox_selector = 2131230870;
        public static int history_item_background_selector = 2131230871;
        public static int ic_add = 2131230872;
        public static int ic_arrow_back = 2131230873;
        public static int ic_block = 2131230876;
        public static int ic_bug = 2131230877;
        public static int ic_check_circled_32 = 2131230878;
        public static int ic_close = 2131230881;
        public static int ic_delete = 2131230882;
        public static int ic_dnd_negative_feedback = 2131230883;
        public static int ic_hamburger = 2131230884;
        public static int ic_help = 2131230885;
        public static int ic_history = 2131230886;
        public static int ic_info_outline = 2131230887;
        public static int ic_launcher_foreground = 2131230889;
        public static int ic_list = 2131230890;
        public static int ic_open_in_new = 2131230899;
        public static int ic_radio_button_unchecked = 2131230901;
        public static int ic_redo = 2131230902;
        public static int ic_settings = 2131230904;
        public static int ic_share = 2131230905;
        public static int ic_undo = 2131230906;
        public static int memory_item_background = 2131230928;
        public static int nav_back_to_close_avd = 2131230966;
        public static int nav_close_to_back_avd = 2131230967;
        public static int record_to_stop_avd = 2131230982;
        public static int splashscreen = 2131230983;
        public static int stop_to_record_avd = 2131230984;
    }

    public static final class id {
        private id() {
        }

        public static int activity_main = 2131296330;
        public static int app_info_block = 2131296342;
        public static int app_logo = 2131296343;
        public static int app_name = 2131296344;
        public static int app_version = 2131296345;
        public static int copy_as_text = 2131296398;
        public static int drop_zone = 2131296438;
        public static int editing_fraction_mode_toggler = 2131296446;
        public static int editor_angleunit_toggle = 2131296447;
        public static int editor_calculate_trigger = 2131296448;
        public static int editor_clear = 2131296449;
        public static int editor_container = 2131296450;
        public static int editor_item_partId = 2131296451;
        public static int editor_popup_anchor = 2131296452;
        public static int editor_record = 2131296453;
        public static int editor_redo = 2131296454;
        public static int editor_undo = 2131296455;
        public static int editor_util_area = 2131296456;
        public static int editor_util_area_bottom = 2131296457;
        public static int editor_util_area_left = 2131296458;
        public static int editor_util_area_right = 2131296459;
        public static int editor_util_area_top = 2131296460;
        public static int editor_view_parent = 2131296462;
        public static int fraction_decimal = 2131296487;
        public static int fraction_mixed = 2131296488;
        public static int fraction_rational = 2131296489;
        public static int help_about_block = 2131296502;
        public static int help_block = 2131296503;
        public static int help_copyright = 2131296504;
        public static int help_credits_button = 2131296505;
        public static int help_license_button = 2131296506;
        public static int help_more_block = 2131296507;
        public static int help_scrollable = 2131296508;
        public static int help_support_button = 2131296509;
        public static int help_symbols_button = 2131296510;
        public static int help_tutorial_button = 2131296511;
        public static int help_website_button = 2131296512;
        public static int history_date_slice = 2131296514;
        public static int history_delete_selection = 2131296515;
        public static int history_empty_state = 2131296516;
        public static int history_empty_state_explanation = 2131296517;
        public static int history_empty_state_image = 2131296518;
        public static int history_empty_state_title = 2131296519;
        public static int history_entry_selection_indicator = 2131296520;
        public static int history_item_id = 2131296521;
        public static int history_item_timestamp_tag = 2131296522;
        public static int history_list = 2131296523;
        public static int history_select_all = 2131296524;
        public static int history_share_selection = 2131296525;
        public static int history_snackbar_coordinator = 2131296526;
        public static int history_thumbnail = 2131296527;
        public static int history_timestamp = 2131296528;
        public static int history_unselect_all = 2131296529;
        public static int invalid_certificate_goto_store = 2131296545;
        public static int invalid_certificate_instruction = 2131296546;
        public static int invalid_certificate_title = 2131296547;
        public static int main_appbar = 2131296572;
        public static int main_progressbar = 2131296573;
        public static int main_toolbar = 2131296574;
        public static int main_touch_interceptor = 2131296575;
        public static int memory_empty_drop_area_label = 2131296602;
        public static int memory_item_action_copy = 2131296603;
        public static int memory_item_action_delete = 2131296604;
        public static int memory_item_action_delete_all = 2131296605;
        public static int memory_item_label = 2131296606;
        public static int memory_item_latex_data = 2131296607;
        public static int memory_list = 2131296608;
        public static int memory_panel = 2131296609;
        public static int menu_about = 2131296610;
        public static int menu_crash = 2131296611;
        public static int menu_help = 2131296612;
        public static int menu_settings = 2131296613;
        public static int menu_share = 2131296614;
        public static int middle_guideline = 2131296617;
        public static int nav_appbar = 2131296650;
        public static int nav_bottom_menu = 2131296651;
        public static int nav_layout = 2131296652;
        public static int nav_menu_help_item = 2131296653;
        public static int nav_menu_history_item = 2131296654;
        public static int nav_menu_settings_item = 2131296655;
        public static int navigation_fragment_container = 2131296662;
        public static int navigation_fullscreen_fragment_container = 2131296663;
        public static int navigation_panel = 2131296665;
        public static int navigation_toolbar = 2131296666;
        public static int selection_mode_toolbar = 2131296755;
        public static int side_by_side_layout = 2131296763;
        public static int side_navigation_divider = 2131296764;
        public static int thumbnail_start_guideline = 2131296832;
        public static int user_consent_app_analytics_switch = 2131296867;
        public static int user_consent_cancel_button = 2131296868;
        public static int user_consent_content_container = 2131296869;
        public static int user_consent_crash_analytics_switch = 2131296870;
        public static int user_consent_explanation = 2131296871;
        public static int user_consent_explanation1 = 2131296872;
        public static int user_consent_explanation2 = 2131296873;
        public static int user_consent_i_understand_button = 2131296874;
        public static int user_consent_personalize_button = 2131296875;
        public static int user_consent_save_button = 2131296876;
        public static int user_consent_text = 2131296877;
    }

    public static final class integer {
        private integer() {
        }

        public static int BUILD_NUMBER = 2131361792;
        public static int busy_duration = 2131361797;
        public static int dnd_animation_duration = 2131361802;
        public static int history_size_limit = 2131361805;
        public static int history_undo_snackbar_duration = 2131361806;
        public static int memory_animation_duration = 2131361842;
        public static int nav_fade_duration = 2131361864;
        public static int selection_mode_fade_out_duration = 2131361867;
        public static int selection_mode_ripple_duration = 2131361868;
        public static int sibe_by_side_animation_duration = 2131361870;
        public static int side_panel_slide_duration = 2131361871;
    }

    public static final class layout {
        private layout() {
        }

        public static int editor_debug = 2131492912;
        public static int editor_fragment = 2131492913;
        public static int fraction_mode_popup_menu = 2131492917;
        public static int help_fragment_layout = 2131492918;
        public static int history_date_slice = 2131492919;
        public static int history_item_layout = 2131492920;
        public static int history_item_layout_extra = 2131492921;
        public static int history_layout = 2131492922;
        public static int history_selection_mode_layout = 2131492923;
        public static int invalid_certificate_activity = 2131492925;
        public static int main_activity = 2131492931;
        public static int memory_item_layout = 2131492946;
        public static int memory_layout = 2131492947;
        public static int navigation_menu_layout = 2131492980;
        public static int user_consent_analytics_layout = 2131493014;
        public static int user_consent_layout = 2131493015;
        public static int user_consent_personalize_layout = 2131493016;
    }

    public static final class menu {
        private menu() {
        }

        public static int activity_main = 2131623936;
        public static int editor_contextual_menu = 2131623937;
        public static int history_selection_menu = 2131623938;
        public static int memory_item_actions = 2131623939;
        public static int navigation_menu = 2131623940;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
    }

    public static final class plurals {
        private plurals() {
        }

        public static int history_selected_count = 2131755008;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131886108;
        public static int calculator_support_url = 2131886117;
        public static int calculator_website_url = 2131886118;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131886123;
        public static int default_web_client_id = 2131886155;
        public static int dnd_duplicate_memory_entry = 2131886156;
        public static int dnd_invalid_source = 2131886157;
        public static int editor_angle_degrees = 2131886158;
        public static int editor_angle_radians = 2131886159;
        public static int editor_calculate = 2131886160;
        public static int editor_clear = 2131886161;
        public static int editor_copy_action = 2131886162;
        public static int editor_ink_recording_error = 2131886163;
        public static int error_no_app_installed_to_open_url = 2131886166;
        public static int exportProviderAuthority = 2131886169;
        public static int export_as_image = 2131886170;
        public static int export_format_choose_cancel = 2131886171;
        public static int export_format_choose_valid = 2131886172;
        public static int export_format_dialog_title = 2131886173;
        public static int firebase_database_url = 2131886177;
        public static int gcm_defaultSenderId = 2131886178;
        public static int google_api_key = 2131886179;
        public static int google_app_id = 2131886180;
        public static int google_crash_reporting_api_key = 2131886181;
        public static int google_storage_bucket = 2131886182;
        public static int help_app_version = 2131886183;
        public static int help_category_about = 2131886184;
        public static int help_category_more = 2131886185;
        public static int help_copyright = 2131886186;
        public static int help_menu_credits = 2131886187;
        public static int help_menu_license = 2131886188;
        public static int help_menu_support = 2131886189;
        public static int help_menu_symbols = 2131886190;
        public static int help_menu_website = 2131886191;
        public static int history_date_future = 2131886193;
        public static int history_date_lastmonth = 2131886194;
        public static int history_date_lastweek = 2131886195;
        public static int history_date_older = 2131886196;
        public static int history_date_thismonth = 2131886197;
        public static int history_date_thisweek = 2131886198;
        public static int history_date_thisyear = 2131886199;
        public static int history_date_today = 2131886200;
        public static int history_date_yesterday = 2131886201;
        public static int history_delete_selection = 2131886202;
        public static int history_deselect = 2131886203;
        public static int history_directory_name = 2131886204;
        public static int history_empty_state_explanation = 2131886205;
        public static int history_empty_state_title = 2131886206;
        public static int history_item_delete = 2131886207;
        public static int history_item_deleted = 2131886208;
        public static int history_select_all = 2131886209;
        public static int history_share = 2131886210;
        public static int history_share_selection = 2131886211;
        public static int history_undo = 2131886212;
        public static int invalid_certificate_goto_store = 2131886214;
        public static int invalid_certificate_instruction = 2131886215;
        public static int invalid_certificate_title = 2131886216;
        public static int launcher_name = 2131886218;
        public static int memory_directory_name = 2131886256;
        public static int memory_drop_here = 2131886257;
        public static int memory_item_copy = 2131886258;
        public static int memory_item_delete = 2131886259;
        public static int memory_item_delete_all = 2131886260;
        public static int menu_crash = 2131886261;
        public static int menu_credits = 2131886262;
        public static int menu_delete = 2131886263;
        public static int menu_help = 2131886264;
        public static int menu_history = 2131886265;
        public static int menu_settings = 2131886266;
        public static int menu_share = 2131886267;
        public static int menu_tutorial = 2131886268;
        public static int middle_dot_popup_body = 2131886269;
        public static int middle_dot_popup_enable = 2131886270;
        public static int middle_dot_popup_title = 2131886271;
        public static int nav_help_tab_title = 2131886334;
        public static int nav_history_tab_title = 2131886335;
        public static int nav_settings_tab_title = 2131886336;
        public static int pref_angle_unit_key = 2131886343;
        public static int pref_angular_visibility_key = 2131886344;
        public static int pref_app_analytics_key = 2131886345;
        public static int pref_app_analytics_summary = 2131886346;
        public static int pref_app_analytics_title = 2131886347;
        public static int pref_approximation_key = 2131886348;
        public static int pref_approximation_rounded = 2131886349;
        public static int pref_approximation_title = 2131886350;
        public static int pref_approximation_truncated = 2131886351;
        public static int pref_automatic_calculation_key = 2131886352;
        public static int pref_automatic_calculation_off_summary = 2131886353;
        public static int pref_automatic_calculation_on_summary = 2131886354;
        public static int pref_automatic_calculation_title = 2131886355;
        public static int pref_calculation_category = 2131886356;
        public static int pref_crash_reports_key = 2131886357;
        public static int pref_crash_reports_summary = 2131886358;
        public static int pref_crash_reports_summary_off = 2131886359;
        public static int pref_crash_reports_title = 2131886360;
        public static int pref_decimals_shown_key = 2131886361;
        public static int pref_decimals_title = 2131886362;
        public static int pref_defaultApproximationIndex = 2131886363;
        public static int pref_defaultDecimalsIndex = 2131886364;
        public static int pref_defaultPalmRejectionIndex = 2131886365;
        public static int pref_fraction_mode_key = 2131886366;
        public static int pref_middle_dot_key = 2131886367;
        public static int pref_middle_dot_off_summary = 2131886368;
        public static int pref_middle_dot_on_summary = 2131886369;
        public static int pref_middle_dot_title = 2131886370;
        public static int pref_mode_decimal_label = 2131886371;
        public static int pref_mode_mixed_label = 2131886372;
        public static int pref_mode_rational_label = 2131886373;
        public static int pref_palm_rejection_key = 2131886374;
        public static int pref_palm_rejection_left = 2131886375;
        public static int pref_palm_rejection_right = 2131886376;
        public static int pref_palm_rejection_title = 2131886377;
        public static int pref_palm_title = 2131886378;
        public static int pref_privacy = 2131886379;
        public static int pref_privacy_policy = 2131886380;
        public static int pref_privacy_policy_key = 2131886381;
        public static int pref_privacy_policy_url = 2131886382;
        public static int pref_recognition = 2131886383;
        public static int pref_result_category = 2131886384;
        public static int pref_use_pen_key = 2131886385;
        public static int pref_use_pen_off_summary = 2131886386;
        public static int pref_use_pen_on_summary = 2131886387;
        public static int pref_use_pen_title = 2131886388;
        public static int pref_writing = 2131886389;
        public static int project_id = 2131886391;
        public static int share_chooser_title = 2131886401;
        public static int share_error_action = 2131886402;
        public static int share_error_body = 2131886403;
        public static int share_error_title = 2131886404;
        public static int share_hashtag = 2131886405;
        public static int share_platform = 2131886406;
        public static int share_text = 2131886407;
        public static int share_url = 2131886408;
        public static int uri_type_clipboard_name = 2131886437;
        public static int user_consent_explanation = 2131886438;
        public static int user_consent_explanation1 = 2131886439;
        public static int user_consent_explanation2 = 2131886440;
        public static int user_consent_personalize = 2131886441;
        public static int user_consent_preferences_dialog_app_analytics = 2131886442;
        public static int user_consent_preferences_dialog_cancel = 2131886443;
        public static int user_consent_preferences_dialog_crash_analytics = 2131886444;
        public static int user_consent_preferences_dialog_i_understand = 2131886445;
        public static int user_consent_preferences_dialog_save = 2131886446;
        public static int user_consent_title = 2131886447;
        public static int widgetVersion = 2131886450;
    }

    public static final class style {
        private style() {
        }

        public static int DebugView = 2131951903;
        public static int HelpTheme_RowButton = 2131951904;
        public static int MainTheme_Memory_Item = 2131951905;
        public static int MainTheme_PopupWindow_Item = 2131951906;
        public static int Theme_Calculator = 2131952190;
        public static int Theme_Calculator_AppBarOverlay = 2131952191;
        public static int Theme_Calculator_BottomNavigationView = 2131952192;
        public static int Theme_Calculator_Dialog = 2131952198;
        public static int Theme_Calculator_NoActionBar = 2131952199;
        public static int Theme_Calculator_Preferences = 2131952200;
        public static int Theme_Calculator_Selection_ActionBar = 2131952201;
        public static int Theme_Calculator_Settings = 2131952202;
        public static int Theme_Calculator_SplashScreen = 2131952203;
        public static int Theme_Calculator_Toolbar = 2131952204;
        public static int Theme_Calculator_Tutorial = 2131952205;
        public static int Widget_Calculator_CheckBox_History = 2131952472;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_provider_paths = 2132082688;
        public static int preferences = 2132082689;
    }
}
