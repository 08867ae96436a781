package app.torsarix.mobile;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary = 2131099702;
    public static int iconBackground = 2131099809;
    public static int splashscreen_background = 2131100652;

    private color() {}
  }

  public static final class drawable {
    public static int __node_modules_pnpm_exporouter57029_fb1f74de9414fffffb998a0ccc2f401c_node_modules_exporouter_assets_arrow_down = 2131230762;
    public static int __node_modules_pnpm_exporouter57029_fb1f74de9414fffffb998a0ccc2f401c_node_modules_exporouter_assets_arrow_right = 2131230763;
    public static int __node_modules_pnpm_exporouter57029_fb1f74de9414fffffb998a0ccc2f401c_node_modules_exporouter_assets_checkmark = 2131230764;
    public static int __node_modules_pnpm_exporouter57029_fb1f74de9414fffffb998a0ccc2f401c_node_modules_exporouter_assets_error = 2131230765;
    public static int __node_modules_pnpm_exporouter57029_fb1f74de9414fffffb998a0ccc2f401c_node_modules_exporouter_assets_file = 2131230766;
    public static int __node_modules_pnpm_exporouter57029_fb1f74de9414fffffb998a0ccc2f401c_node_modules_exporouter_assets_forward = 2131230767;
    public static int __node_modules_pnpm_exporouter57029_fb1f74de9414fffffb998a0ccc2f401c_node_modules_exporouter_assets_pkg = 2131230768;
    public static int __node_modules_pnpm_exporouter57029_fb1f74de9414fffffb998a0ccc2f401c_node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131230769;
    public static int __node_modules_pnpm_exporouter57029_fb1f74de9414fffffb998a0ccc2f401c_node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131230770;
    public static int __node_modules_pnpm_exporouter57029_fb1f74de9414fffffb998a0ccc2f401c_node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131230771;
    public static int __node_modules_pnpm_exporouter57029_fb1f74de9414fffffb998a0ccc2f401c_node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131230772;
    public static int __node_modules_pnpm_exporouter57029_fb1f74de9414fffffb998a0ccc2f401c_node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131230773;
    public static int __node_modules_pnpm_exporouter57029_fb1f74de9414fffffb998a0ccc2f401c_node_modules_exporouter_assets_sitemap = 2131230774;
    public static int __node_modules_pnpm_exporouter57029_fb1f74de9414fffffb998a0ccc2f401c_node_modules_exporouter_assets_unmatched = 2131230775;
    public static int assets_announcements_kaireport = 2131230855;
    public static int assets_announcements_peachreport = 2131230856;
    public static int assets_battle_vstrophybeds = 2131230857;
    public static int assets_brand_snoozrlogo = 2131230858;
    public static int assets_cast_duosleeping = 2131230859;
    public static int assets_cast_kaisticker = 2131230860;
    public static int assets_cast_peachsticker = 2131230861;
    public static int assets_challenge_kaiready = 2131230862;
    public static int assets_challenge_peachready = 2131230863;
    public static int assets_companion_cottoncandymachine = 2131230864;
    public static int assets_highlight_waveform = 2131230865;
    public static int assets_home_homeafternoon = 2131230866;
    public static int assets_home_homeevening = 2131230867;
    public static int assets_home_homemorning = 2131230868;
    public static int assets_home_kaisleeping = 2131230869;
    public static int assets_home_peachsleeping = 2131230870;
    public static int assets_images_splash = 2131230871;
    public static int assets_launch_dormfriends = 2131230872;
    public static int assets_leaderboard_kaitrophy = 2131230873;
    public static int assets_recipecovers_aurora = 2131230874;
    public static int assets_recipecovers_dusk = 2131230875;
    public static int assets_recipecovers_moonclouds = 2131230876;
    public static int assets_recipecovers_shootingstar = 2131230877;
    public static int assets_recipecovers_starryclouds = 2131230878;
    public static int assets_scenes_ipbadnight = 2131230879;
    public static int assets_scenes_ipcheckinlevelup = 2131230880;
    public static int assets_scenes_ipdaytimeimpact = 2131230881;
    public static int assets_scenes_ipleaderboard = 2131230882;
    public static int assets_scenes_ipsleepingbeds = 2131230883;
    public static int assets_share_snoozrmeqr = 2131230884;
    public static int ic_launcher_background = 2131231049;
    public static int rn_edit_text_material = 2131231215;
    public static int splashscreen_logo = 2131231222;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427402;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;
    public static int ic_launcher_foreground = 2131689473;
    public static int ic_launcher_round = 2131689474;

    private mipmap() {}
  }

  public static final class raw {
    public static int __node_modules_pnpm_expogooglefontsmaterialsymbols0447_node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131820544;
    public static int assets_brand_googleg = 2131820545;
    public static int assets_health_badgehealth = 2131820546;
    public static int assets_health_badgering = 2131820547;
    public static int assets_health_badgewatch = 2131820548;
    public static int assets_health_deviceplaceholder = 2131820549;
    public static int assets_sounds_birds = 2131820550;
    public static int assets_sounds_bowl = 2131820551;
    public static int assets_sounds_brown = 2131820552;
    public static int assets_sounds_crickets = 2131820553;
    public static int assets_sounds_drizzle = 2131820554;
    public static int assets_sounds_fan = 2131820555;
    public static int assets_sounds_fire = 2131820556;
    public static int assets_sounds_heartbeat = 2131820557;
    public static int assets_sounds_ocean = 2131820558;
    public static int assets_sounds_pink = 2131820559;
    public static int assets_sounds_rain = 2131820560;
    public static int assets_sounds_storm = 2131820561;
    public static int keep = 2131820566;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131886113;
    public static int expo_runtime_version = 2131886268;
    public static int expo_splash_screen_resize_mode = 2131886269;
    public static int expo_system_ui_user_interface_style = 2131886270;
    public static int gcm_defaultSenderId = 2131886285;
    public static int google_api_key = 2131886292;
    public static int google_app_id = 2131886293;
    public static int google_crash_reporting_api_key = 2131886294;
    public static int google_storage_bucket = 2131886295;
    public static int project_id = 2131886501;
    public static int react_native_dev_server_ip = 2131886505;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131951629;
    public static int Theme_App_SplashScreen = 2131952298;

    private style() {}
  }

  public static final class xml {
    public static int locales_config = 2132082692;

    private xml() {}
  }
}
