package app.dalvorix;

public final class R {
    private R() {}
    public static final class string {
        public static int app_name = 2131492894;
        public static int app_title = 2131492895;
        public static int share = 2131493004;
        public static int share_title = 2131493007;
        public static int share_other = 2131493006;
        public static int share_failed = 2131493005;
        public static int shots_btn = 2131493009;
        public static int shots_one = 2131493010;
        public static int settings = 2131493003;
        public static int set_shots = 2131492997;
        public static int set_shots_note = 2131492998;
        public static int set_update_title = 2131493000;
        public static int set_update_note = 2131492999;
        public static int set_where = 2131493001;
        public static int set_where_note = 2131493002;
        public static int set_format = 2131492990;
        public static int set_format_note = 2131492991;
        public static int set_hold = 2131492992;
        public static int set_hold_1 = 2131492993;
        public static int set_hold_15 = 2131492994;
        public static int set_hold_2 = 2131492995;
        public static int set_hold_note = 2131492996;
        public static int about = 2131492891;
        public static int contact_email = 2131492906;
        public static int about_tagline = 2131492892;
        public static int terms = 2131493016;
        public static int err_nopaper = 2131492909;
        public static int err_nopaper_area = 2131492910;
        public static int err_capture = 2131492908;
        public static int err_save = 2131492911;
        public static int err_storage = 2131492912;
        public static int hint_shot_first = 2131492924;
        public static int hint_shot_opposite = 2131492925;
        public static int hint_shot_other = 2131492926;
        public static int hint_hold = 2131492920;
        public static int hint_taking = 2131492927;
        public static int hint_merging = 2131492921;
        public static int hint_saving = 2131492923;
        public static int hint_auto_off = 2131492917;
        public static int hint_area_find = 2131492916;
        public static int hint_find = 2131492919;
        public static int hint_draw = 2131492918;
        public static int hint_ready = 2131492922;
        public static int auto_label = 2131492896;
        public static int light_ok = 2131492932;
        public static int light_bad_info = 2131492929;
        public static int light_will_tag = 2131492934;
        public static int light_word_dark = 2131492935;
        public static int light_word_glare = 2131492936;
        public static int light_word_uneven = 2131492937;
        public static int light_dark = 2131492930;
        public static int light_glare = 2131492931;
        public static int light_uneven = 2131492933;
        public static int shutter = 2131493011;
        public static int zoom_hint = 2131493017;
        public static int shot_prefix = 2131493008;
        public static int saved_as = 2131492978;
        public static int merged_info = 2131492943;
        public static int series_taken = 2131492989;
        public static int result_info = 2131492977;
        public static int mark_area = 2131492938;
        public static int mark_off = 2131492939;
        public static int mark_restart = 2131492940;
        public static int keep = 2131492928;
        public static int merge_same_side = 2131492941;
        public static int merge_skipped = 2131492942;
        public static int redo = 2131492975;
        public static int redo_deleted = 2131492976;
        public static int series_retake = 2131492988;
        public static int series_merge_now = 2131492987;
        public static int draw_too_small = 2131492907;
        public static int series_cancel = 2131492986;
        public static int perm_title = 2131492951;
        public static int perm_text = 2131492949;
        public static int perm_allow = 2131492945;
        public static int perm_denied = 2131492946;
        public static int perm_denied_forever = 2131492947;
        public static int perm_settings = 2131492948;
        public static int perm_text_rail = 2131492950;
        public static int series_back_again = 2131492985;
        public static int screen_title = 2131492983;
        public static int screen_auto = 2131492979;
        public static int screen_note = 2131492980;
        public static int screen_phone = 2131492981;
        public static int screen_tablet = 2131492982;
        public static int rail_title = 2131492973;
        public static int rail_st_off = 2131492967;
        public static int rail_st_on = 2131492970;
        public static int rail_st_ok = 2131492969;
        public static int rail_st_badcode = 2131492965;
        public static int rail_st_nocode = 2131492966;
        public static int rail_st_offline = 2131492968;
        public static int rail_st_refused = 2131492971;
        public static int rail_st_sending = 2131492972;
        public static int rail_off = 2131492962;
        public static int rail_box = 2131492953;
        public static int rail_on = 2131492963;
        public static int rail_clear = 2131492957;
        public static int rail_clear_ask = 2131492958;
        public static int rail_paste = 2131492964;
        public static int rail_use = 2131492974;
        public static int rail_checked_later = 2131492955;
        public static int rail_hint = 2131492960;
        public static int rail_note = 2131492961;
        public static int rail_code_of = 2131492959;
        public static int rail_bad_code = 2131492952;
        public static int rail_checked_ok = 2131492956;
        public static int rail_checked_bad = 2131492954;
        public static int help = 2131492913;
        public static int help_title = 2131492915;
        public static int help_text = 2131492914;
        public static int close = 2131492905;
        public static int no_camera = 2131492944;
        public static int side_long = 2131493013;
        public static int side_short = 2131493014;
        public static int cancel = 2131492904;
        public static int side_any = 2131493012;
        private string() {}
    }

    public static final class color {
        public static int ic_bg = 2130968628;
        private color() {}
    }

    public static final class drawable {
        public static int ic_refresh = 2131099750;
        public static int ic_settings = 2131099751;
        public static int ic_back_arrow = 2131099742;
        public static int ic_fg = 2131099749;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        private mipmap() {}
    }
}
