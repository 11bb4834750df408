package com.welrovio;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int logo_fade_in = 2130837537;

    public static int logo_pulse = 2130837538;

    public static int rotate_update = 2130837550;

    public static int splash_animation = 2130837551;

    public static int text_fade_in = 2130837552;
  }

  public static final class color {
    private color() {}

    public static int black = 2131034145;

    public static int ic_channel_background = 2131034208;

    public static int ic_launcher_background = 2131034209;

    public static int white = 2131035074;
  }

  public static final class dimen {
    private dimen() {}

    public static int splash_gear_height = 2131100764;

    public static int splash_gear_padding = 2131100765;

    public static int splash_gear_width = 2131100766;

    public static int splash_letter_text_size = 2131100767;

    public static int splash_loading_label_margin_bottom = 2131100768;

    public static int splash_loading_label_text_size = 2131100769;

    public static int splash_loading_text_size = 2131100770;

    public static int splash_logo_width = 2131100771;

    public static int splash_progress_height = 2131100772;

    public static int splash_progress_margin_bottom = 2131100773;

    public static int splash_progress_width = 2131100774;

    public static int splash_text_container_margin_top = 2131100775;

    public static int splash_version_margin_start = 2131100776;

    public static int splash_version_margin_top = 2131100777;

    public static int splash_version_padding_horizontal = 2131100778;

    public static int splash_version_padding_vertical = 2131100779;

    public static int splash_version_text_size = 2131100780;
  }

  public static final class drawable {
    private drawable() {}

    public static int akkym = 2131165304;

    public static int bg_grey_rounded = 2131165307;

    public static int btn_black_round = 2131165308;

    public static int custom_progress_bar = 2131165317;

    public static int dialog_bg = 2131165323;

    public static int fon_zagryska = 2131165324;

    public static int ic_launcher_background = 2131165337;

    public static int ic_launcher_foreground = 2131165338;

    public static int ic_stat_name = 2131165348;

    public static int klyh = 2131165349;

    public static int lampa = 2131165350;

    public static int oshibka = 2131165483;

    public static int porzellan = 2131165484;

    public static int pyjina = 2131165485;

    public static int version_bg = 2131165489;

    public static int zag_logo = 2131165490;

    public static int zagryska_omnovlene = 2131165491;
  }

  public static final class id {
    private id() {}

    public static int btnDownload = 2131230825;

    public static int btnExit = 2131230826;

    public static int btnRetry = 2131230827;

    public static int ivError = 2131230965;

    public static int ivGearProgress = 2131230966;

    public static int ivUpdate = 2131230967;

    public static int logo = 2131230980;

    public static int mainLogoContainer = 2131230982;

    public static int mainProgress = 2131230983;

    public static int mainWebView = 2131230984;

    public static int main_root = 2131230985;

    public static int nsvChangelog = 2131231070;

    public static int progressBar = 2131231111;

    public static int progressFrame = 2131231112;

    public static int textContainer = 2131231208;

    public static int tvChangelog = 2131231243;

    public static int tvLoading = 2131231244;

    public static int tvLoadingLabel = 2131231245;

    public static int tvMessage = 2131231246;

    public static int tvTitle = 2131231247;

    public static int tvUpdateMessage = 2131231248;

    public static int tvUpdateTitle = 2131231249;

    public static int tvVersion = 2131231250;

    public static int tvWhatsNewTitle = 2131231251;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;

    public static int activity_splash = 2131427357;

    public static int dialog_no_internet = 2131427374;

    public static int dialog_update = 2131427375;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_channel = 2131558400;

    public static int ic_channel_foreground = 2131558401;

    public static int ic_launcher = 2131558402;

    public static int ic_launcher_foreground = 2131558403;

    public static int ic_launcher_round = 2131558404;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_Welrovio = 2131755096;

    public static int Theme_Welrovio = 2131755694;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;

    public static int file_paths = 2131886082;
  }
}
