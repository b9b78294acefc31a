package com.brabetro.tvvoice;

public final class R {

    public static final class attr {
    }

    public static final class string {
        public static final int app_name              = 0x7f050000;
        public static final int accessibility_description = 0x7f050001;
    }

    public static final class style {
        public static final int AppTheme                = 0x7f060000;
    }

    public static final class drawable {
        public static final int ic_launcher            = 0x7f020000;
        public static final int tv_banner              = 0x7f020001;
        public static final int wechat_qr              = 0x7f020002;
    }

    public static final class xml {
        public static final int accessibility_service   = 0x7f030000;
    }

    public static final class raw {
        public static final int ambiguous_app          = 0x7f040000;
        public static final int choose_media_app       = 0x7f040001;
        public static final int command_failed         = 0x7f040002;
        public static final int control_unavailable     = 0x7f040003;
        public static final int enable_accessibility    = 0x7f040004;
        public static final int input_empty            = 0x7f040005;
        public static final int input_unsupported       = 0x7f040006;
        public static final int media_empty            = 0x7f040007;
        public static final int media_sent             = 0x7f040008;
        public static final int media_unsupported       = 0x7f040009;
        public static final int no_command             = 0x7f04000a;
        public static final int opened_app             = 0x7f04000b;
        public static final int opened_settings         = 0x7f04000c;
        public static final int power_reboot           = 0x7f04000d;
        public static final int power_shutdown         = 0x7f04000e;
        public static final int returned_home          = 0x7f04000f;
        public static final int select_input           = 0x7f040010;
        public static final int text_entered           = 0x7f040011;
        public static final int went_back             = 0x7f040012;
    }
}
