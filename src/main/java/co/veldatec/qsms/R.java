package co.veldatec.qsms;

/**
 * Resource IDs.
 */
public final class R {
    private R() {}

    public static final class raw {
        public static int keep = 2131558400;
        private raw() {}
    }

    public static final class drawable {
        public static int assets_icon_qsms512 = 2131165263;
        public static int ic_launcher_background = 2131165300;
        public static int ic_launcher_foreground = 2131165301;
        public static int ic_launcher_monochrome = 2131165302;
        public static int ic_stat_sms = 2131165305;
        public static int rn_edit_text_material = 2131165323;
        private drawable() {}
    }

    public static final class color {
        public static int qs_accent = 2131034200;
        public static int qs_bg = 2131034201;
        public static int qs_surface = 2131034202;
        private color() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131296261;
        private integer() {}
    }

    public static final class string {
        public static int app_name = 2131623965;
        public static int react_native_dev_server_ip = 2131624038;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 2131689479;
        private style() {}
    }
}
