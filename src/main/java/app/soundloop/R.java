package app.soundloop;

/**
 * Resource constants for SoundLoop.
 */
public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int ic_bg                 = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_back_arrow         = 0x7f040000;
        public static int ic_fg                 = 0x7f040007;
        public static int ic_note               = 0x7f040008;
        public static int ic_settings           = 0x7f040009;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher           = 0x7f080000;
    }

    public static final class string {
        private string() {}
        public static int about                 = 0x7f090000;
        public static int about_tagline         = 0x7f090001;
        public static int app_name              = 0x7f090003;
        public static int app_title             = 0x7f090004;
        public static int btn_pause             = 0x7f090005;
        public static int btn_resume            = 0x7f090006;
        public static int btn_start             = 0x7f090007;
        public static int btn_stop              = 0x7f090008;
        public static int cancel                = 0x7f090010;
        public static int close                 = 0x7f090011;
        public static int contact_email         = 0x7f090012;
        public static int count_title           = 0x7f090013;
        public static int delete                = 0x7f090014;
        public static int delete_ask            = 0x7f090015;
        public static int err_cannot_play       = 0x7f090016;
        public static int err_mic               = 0x7f090017;
        public static int err_mic_denied        = 0x7f090018;
        public static int gap_none              = 0x7f090019;
        public static int gap_s                 = 0x7f09001a;
        public static int gap_title             = 0x7f09001b;
        public static int help                  = 0x7f09001c;
        public static int help_text             = 0x7f09001d;
        public static int help_title            = 0x7f09001e;
        public static int keep                  = 0x7f09001f;
        public static int keep_title            = 0x7f090020;
        public static int lbl_gap               = 0x7f090021;
        public static int lbl_rounds            = 0x7f090022;
        public static int list_empty            = 0x7f090023;
        public static int listen                = 0x7f090024;
        public static int note_channel          = 0x7f090025;
        public static int note_pause            = 0x7f090026;
        public static int note_paused           = 0x7f090027;
        public static int note_resume           = 0x7f090028;
        public static int note_stop             = 0x7f090029;
        public static int ok                    = 0x7f09002a;
        public static int once                  = 0x7f09002b;
        public static int rec_start             = 0x7f09002c;
        public static int rec_stop              = 0x7f09002d;
        public static int rename_title          = 0x7f09002e;
        public static int rounds_inf            = 0x7f09002f;
        public static int rounds_n              = 0x7f090030;
        public static int rounds_one            = 0x7f090031;
        public static int rounds_title          = 0x7f090032;
        public static int set_update_note       = 0x7f090033;
        public static int set_update_title      = 0x7f090034;
        public static int settings              = 0x7f090035;
        public static int st_clip               = 0x7f090036;
        public static int st_none               = 0x7f090037;
        public static int st_none_hint          = 0x7f090038;
        public static int st_play               = 0x7f090039;
        public static int st_ready              = 0x7f09003a;
        public static int st_ready_hint         = 0x7f09003b;
        public static int st_recording          = 0x7f09003c;
        public static int st_recording_hint     = 0x7f09003d;
        public static int st_round              = 0x7f09003e;
        public static int st_round_inf          = 0x7f09003f;
        public static int terms                 = 0x7f090041;
        public static int times                 = 0x7f090042;
        public static int toast_loop_running    = 0x7f090043;
        public static int toast_saved           = 0x7f090044;
        public static int toast_stop_rec        = 0x7f090045;
        public static int toast_tick            = 0x7f090046;
        public static int toast_too_short       = 0x7f090047;
        public static int terms_text            = 0x7f090048;
        public static int version_line          = 0x7f090049;
        public static int update_check          = 0x7f09004a;
        public static int update_available      = 0x7f09004b;
        public static int update_new            = 0x7f09004c;
        public static int update_get            = 0x7f09004d;
        public static int update_latest         = 0x7f09004e;
        public static int update_failed         = 0x7f09004f;
        public static int updated_to            = 0x7f090050;
        public static int pay_no_app            = 0x7f090051;
        public static int pay_failed            = 0x7f090052;
    }
}
