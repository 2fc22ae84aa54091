package com.jalnotia.museumplayer;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_ralrodor = 0x7f010000;
    }

    public static final class id {
        private id() {
        }

        public static int bundle_next = 0x7f020000;
        public static int bundle_play = 0x7f020001;
        public static int bundle_previous = 0x7f020002;
        public static int bundle_status = 0x7f020003;
        public static int diagnostics = 0x7f020004;
        public static int maintenance_mode_banner = 0x7f020005;
        public static int maintenance_pin_input = 0x7f020006;
        public static int maintenance_pin_overlay = 0x7f020007;
        public static int maintenance_pin_submit = 0x7f020008;
        public static int maintenance_relock_button = 0x7f020009;
        public static int media_pause = 0x7f02000a;
        public static int media_replay = 0x7f02000b;
        public static int media_seek = 0x7f02000c;
        public static int pairing_code_input = 0x7f02000d;
        public static int pairing_status = 0x7f02000e;
        public static int pairing_submit_button = 0x7f02000f;
        public static int touch_nav_back = 0x7f020010;
        public static int touch_nav_bar = 0x7f020011;
        public static int touch_nav_forward = 0x7f020012;
        public static int touch_nav_home = 0x7f020013;
        public static int touch_nav_system_back = 0x7f020014;
        public static int touch_nav_system_home = 0x7f020015;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f030000;
        public static int device_admin_description = 0x7f030001;
        public static int foreground_guard_description = 0x7f030002;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f040000;
    }

    public static final class xml {
        private xml() {
        }

        public static int ralrodor_device_admin = 0x7f050000;
        public static int guard_config = 0x7f050001;
        public static int network_security_config = 0x7f050002;
    }
}
