package com.ralmedor.connect;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int colorPrimary = 0x7f06002e;
        public static int colorPrimaryDark = 0x7f06002f;
        public static int iconBackground = 0x7f06004b;
        public static int notification_icon_color = 0x7f06005a;
        public static int splashscreen_background = 0x7f06006a;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 0x7f08007b;
        public static int notification_icon = 0x7f080088;
        public static int rn_edit_text_material = 0x7f080093;
        public static int splashscreen_logo = 0x7f080094;
    }

    public static final class integer {
        private integer() {
        }

        public static int react_native_dev_server_port = 0x7f0a0006;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class raw {
        private raw() {
        }

        public static int ringtone = 0x7f0e0001;
        public static int ringtone_beacon = 0x7f0e0002;
        public static int ringtone_chime = 0x7f0e0003;
        public static int ringtone_classic = 0x7f0e0004;
        public static int ringtone_marimba = 0x7f0e0005;
        public static int ringtone_pulse = 0x7f0e0006;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0f001f;
        public static int expo_splash_screen_resize_mode = 0x7f0f0061;
        public static int expo_splash_screen_status_bar_translucent = 0x7f0f0062;
        public static int expo_system_ui_user_interface_style = 0x7f0f0063;
        public static int gcm_defaultSenderId = 0x7f0f006c;
        public static int google_api_key = 0x7f0f0070;
        public static int google_app_id = 0x7f0f0071;
        public static int google_crash_reporting_api_key = 0x7f0f0072;
        public static int google_storage_bucket = 0x7f0f0073;
        public static int project_id = 0x7f0f007c;
        public static int react_native_dev_server_ip = 0x7f0f007e;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f100007;
        public static int Theme_App_SplashScreen = 0x7f10010b;
    }
}
