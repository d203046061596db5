package com.zalnovik.app;

public final class R {
  private R() {
  }

  public static final class color {
    public static int black = 0x7f060022;

    public static int focused_highlight = 0x7f060073;

    public static int ic_launcher_background = 0x7f060078;

    public static int purple_200 = 0x7f06030f;

    public static int purple_500 = 0x7f060310;

    public static int purple_700 = 0x7f060311;

    public static int teal_200 = 0x7f06031e;

    public static int teal_700 = 0x7f06031f;

    public static int white = 0x7f060324;

    private color() {
    }
  }

  public static final class drawable {
    public static int ava = 0x7f08007b;

    public static int genre_action = 0x7f0800f1;

    public static int genre_adventure = 0x7f0800f2;

    public static int genre_comedy = 0x7f0800f3;

    public static int genre_detective = 0x7f0800f4;

    public static int genre_drama = 0x7f0800f5;

    public static int genre_family = 0x7f0800f6;

    public static int genre_horror = 0x7f0800f7;

    public static int genre_melodrama = 0x7f0800f8;

    public static int genre_random_movie = 0x7f0800f9;

    public static int genre_scifi = 0x7f0800fa;

    public static int genre_thriller = 0x7f0800fb;

    public static int ic_launcher_background = 0x7f080108;

    public static int ic_launcher_foreground = 0x7f080109;

    public static int logo = 0x7f080113;

    public static int noposter = 0x7f08014f;

    public static int tv_banner = 0x7f080160;

    public static int tv_wall_bg = 0x7f080161;

    private drawable() {
    }
  }

  public static final class id {
    public static int btnBack = 0x7f0a0062;

    public static int fullscreenContainer = 0x7f0a00f8;

    public static int mainLayout = 0x7f0a0126;

    public static int mpv_probe_view = 0x7f0a014b;

    public static int toolbarLayout = 0x7f0a0206;

    public static int tvTitle = 0x7f0a0212;

    public static int webView = 0x7f0a0220;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_official_mpv_probe = 0x7f0d001c;

    public static int activity_player = 0x7f0d001d;

    public static int activity_player_fullscreen = 0x7f0d001e;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f12001e;

    public static int default_web_client_id = 0x7f12004a;

    public static int gcm_defaultSenderId = 0x7f120090;

    public static int google_api_key = 0x7f120094;

    public static int google_app_id = 0x7f120095;

    public static int google_crash_reporting_api_key = 0x7f120096;

    public static int google_storage_bucket = 0x7f120097;

    public static int onesignal_google_project_number = 0x7f120142;

    public static int project_id = 0x7f12014b;

    public static int sc_player_all = 0x7f12014e;

    public static int sc_player_audio_auto_description = 0x7f12014f;

    public static int sc_player_audio_close = 0x7f120150;

    public static int sc_player_audio_language_prefix = 0x7f120151;

    public static int sc_player_audio_selected = 0x7f120152;

    public static int sc_player_audio_title = 0x7f120153;

    public static int sc_player_auto_label = 0x7f120154;

    public static int sc_player_category_clear_search_description = 0x7f120155;

    public static int sc_player_cd_back = 0x7f120156;

    public static int sc_player_cd_logo = 0x7f120157;

    public static int sc_player_channel_search_placeholder = 0x7f120158;

    public static int sc_player_channels_no_epg_available = 0x7f120159;

    public static int sc_player_epg_channel = 0x7f12015a;

    public static int sc_player_error_retry = 0x7f12015b;

    public static int sc_player_error_title = 0x7f12015c;

    public static int sc_player_input_channel_number = 0x7f12015d;

    public static int sc_player_live_channels_title = 0x7f12015e;

    public static int sc_player_live_indicator = 0x7f12015f;

    public static int sc_player_nav_back = 0x7f120160;

    public static int sc_player_open_channel_list = 0x7f120161;

    public static int sc_player_player_backward = 0x7f120162;

    public static int sc_player_player_forward = 0x7f120163;

    public static int sc_player_player_live_tv = 0x7f12016e;

    public static int sc_player_player_no_subtitles = 0x7f120164;

    public static int sc_player_player_pause = 0x7f120165;

    public static int sc_player_player_play = 0x7f120166;

    public static int sc_player_player_select_audio = 0x7f120167;

    public static int sc_player_player_select_language = 0x7f120168;

    public static int sc_player_player_select_quality = 0x7f120169;

    public static int sc_player_player_select_subtitles = 0x7f12016a;

    public static int sc_player_player_subtitle_off = 0x7f12016b;

    public static int sc_player_player_subtitle_off_desc = 0x7f12016c;

    public static int sc_player_player_subtitle_settings = 0x7f12016d;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_Zalnovik = 0x7f130235;

    public static int Theme_ZalnovikApp = 0x7f130236;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 0x7f150000;

    public static int data_extraction_rules = 0x7f150001;

    public static int file_paths = 0x7f150002;

    public static int network_security_config = 0x7f150004;

    private xml() {
    }
  }
}
