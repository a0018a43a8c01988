package com.norbenor.os;

public final class R {
  private R() {}

  public static final class color {
    public static int heat_widget_background = 0x7f020004;

    private color() {}
  }

  public static final class drawable {
    public static int cando_brand = 0x7f040000;

    public static int ic_launcher_foreground = 0x7f040007;

    public static int ic_launcher_monochrome = 0x7f040008;

    public static int ms_add = 0x7f040009;

    public static int ms_alternate_email = 0x7f04000a;

    public static int ms_apartment = 0x7f04000b;

    public static int ms_arrow_back = 0x7f04000c;

    public static int ms_arrow_downward = 0x7f04000d;

    public static int ms_arrow_upward = 0x7f04000e;

    public static int ms_auto_awesome = 0x7f04000f;

    public static int ms_bookmark = 0x7f040010;

    public static int ms_build = 0x7f040011;

    public static int ms_calendar_month = 0x7f040012;

    public static int ms_call_merge = 0x7f040013;

    public static int ms_chat_bubble = 0x7f040014;

    public static int ms_check = 0x7f040015;

    public static int ms_check_box = 0x7f040016;

    public static int ms_chevron_right = 0x7f040017;

    public static int ms_close = 0x7f040018;

    public static int ms_cloud_alert = 0x7f040019;

    public static int ms_cloud_done = 0x7f04001a;

    public static int ms_cloud_off = 0x7f04001b;

    public static int ms_cloud_sync = 0x7f04001c;

    public static int ms_cloud_upload = 0x7f04001d;

    public static int ms_code = 0x7f04001e;

    public static int ms_content_copy = 0x7f04001f;

    public static int ms_dashboard = 0x7f040020;

    public static int ms_date_range = 0x7f040021;

    public static int ms_delete = 0x7f040022;

    public static int ms_deployed_code = 0x7f040023;

    public static int ms_description = 0x7f040024;

    public static int ms_download = 0x7f040025;

    public static int ms_draft = 0x7f040026;

    public static int ms_edit_square = 0x7f040027;

    public static int ms_error = 0x7f040028;

    public static int ms_expand_less = 0x7f040029;

    public static int ms_expand_more = 0x7f04002a;

    public static int ms_favorite = 0x7f04002b;

    public static int ms_filter_list = 0x7f04002c;

    public static int ms_folder_open = 0x7f04002d;

    public static int ms_format_bold = 0x7f04002e;

    public static int ms_format_color_text = 0x7f04002f;

    public static int ms_format_indent_decrease = 0x7f040030;

    public static int ms_format_indent_increase = 0x7f040031;

    public static int ms_format_italic = 0x7f040032;

    public static int ms_format_list_bulleted = 0x7f040033;

    public static int ms_format_paragraph = 0x7f040034;

    public static int ms_format_quote = 0x7f040035;

    public static int ms_format_strikethrough = 0x7f040036;

    public static int ms_format_underlined = 0x7f040037;

    public static int ms_grid_view = 0x7f040038;

    public static int ms_group = 0x7f040039;

    public static int ms_help = 0x7f04003a;

    public static int ms_history = 0x7f04003b;

    public static int ms_keyboard_hide = 0x7f04003c;

    public static int ms_language = 0x7f04003d;

    public static int ms_lightbulb = 0x7f04003e;

    public static int ms_link = 0x7f04003f;

    public static int ms_location_on = 0x7f040040;

    public static int ms_login = 0x7f040041;

    public static int ms_logout = 0x7f040042;

    public static int ms_menu = 0x7f040043;

    public static int ms_menu_book = 0x7f040044;

    public static int ms_mood = 0x7f040045;

    public static int ms_more_vert = 0x7f040046;

    public static int ms_movie = 0x7f040047;

    public static int ms_music_note = 0x7f040048;

    public static int ms_newspaper = 0x7f040049;

    public static int ms_package_2 = 0x7f04004a;

    public static int ms_palette = 0x7f04004b;

    public static int ms_person = 0x7f04004c;

    public static int ms_redo = 0x7f04004d;

    public static int ms_schedule = 0x7f04004e;

    public static int ms_school = 0x7f04004f;

    public static int ms_science = 0x7f040050;

    public static int ms_search = 0x7f040051;

    public static int ms_settings = 0x7f040052;

    public static int ms_share = 0x7f040053;

    public static int ms_stacks = 0x7f040054;

    public static int ms_star = 0x7f040055;

    public static int ms_star_fill = 0x7f040056;

    public static int ms_subject = 0x7f040057;

    public static int ms_swap_horiz = 0x7f040058;

    public static int ms_sync = 0x7f040059;

    public static int ms_system_update = 0x7f04005a;

    public static int ms_table_chart = 0x7f04005b;

    public static int ms_tag = 0x7f04005c;

    public static int ms_track_changes = 0x7f04005d;

    public static int ms_tune = 0x7f04005e;

    public static int ms_undo = 0x7f04005f;

    public static int ms_wallpaper = 0x7f040060;

    public static int ms_work = 0x7f040061;

    public static int ms_zoom_in = 0x7f040062;

    public static int widget_heat_background = 0x7f040074;

    private drawable() {}
  }

  public static final class id {
    public static int heat_dark = 0x7f05003a;

    public static int heat_light = 0x7f05003b;

    public static int heat_root = 0x7f05003c;

    private id() {}
  }

  public static final class layout {
    public static int widget_heat = 0x7f07000a;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f090003;

    public static int heat_widget_description = 0x7f090010;

    public static int heat_widget_label = 0x7f090011;

    public static int sentry_android_dsn = 0x7f09005b;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0a0000;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0c0000;

    public static int data_extraction_rules = 0x7f0c0001;

    public static int network_security_config = 0x7f0c0002;

    public static int share_paths = 0x7f0c0003;

    public static int widget_heat_info = 0x7f0c0004;

    private xml() {}
  }
}
