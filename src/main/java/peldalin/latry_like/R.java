package peldalin.latry_like;

public final class R {
    private R() {}

    public static final class array {
        public static int bundled_libs = 2130903040;
        public static int load_local_libs = 2130903042;
        public static int qt_libs = 2130903043;

        private array() {}
    }

    public static final class drawable {
        public static int ic_mic_tx = 2131230813;
        public static int ic_radio_idle = 2131230814;
        public static int ic_speaker_rx = 2131230815;
        public static int widget_glass_reflection = 2131230832;
        public static int widget_item = 2131230833;
        public static int widget_ptt_bg = 2131230834;
        public static int widget_round_bg = 2131230835;
        public static int widget_selection_overlay = 2131230836;
        public static int widget_shape = 2131230837;

        private drawable() {}
    }

    public static final class id {
        public static int header = 2131296414;
        public static int item_text = 2131296431;
        public static int slot_machine_area = 2131296507;
        public static int widget_callsign = 2131296572;
        public static int widget_network_list = 2131296573;
        public static int widget_ptt_button = 2131296574;
        public static int widget_status_led = 2131296575;
        public static int widget_tg = 2131296576;

        private id() {}
    }

    public static final class layout {
        public static int qsolink_widget = 2131492910;
        public static int widget_item = 2131492915;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_monochrome = 2131558403;

        private mipmap() {}
    }

    public static final class string {
        public static int accessibility_description = 2131623963;
        public static int app_name = 2131623965;
        public static int bundle_local_qt_libs = 2131623966;
        public static int fatal_error_msg = 2131623975;
        public static int system_libs_prefix = 2131623978;
        public static int use_local_qt_libs = 2131623979;

        private string() {}
    }

    public static final class style {
        public static int NormalTheme = 2131689633;

        private style() {}
    }

    public static final class xml {
        public static int accessibility_config = 2131820544;
        public static int automotive_app_desc = 2131820545;
        public static int qtprovider_paths = 2131820546;
        public static int widget_info = 2131820547;

        private xml() {}
    }
}
