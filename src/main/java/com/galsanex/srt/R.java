package com.galsanex.srt;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static int cdv_splashscreen_background = 0x7f05002b;
    }
    public static final class drawable {
        private drawable() {}

        public static int ic_action_next_item = 0x7f07006e;
        public static int ic_action_previous_item = 0x7f07006f;
        public static int ic_action_remove = 0x7f070070;
        public static int ic_cdv_splashscreen = 0x7f070077;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int icon = 0x7f0c0001;
    }
    public static final class string {
        private string() {}

        public static int VCS_CODE = 0x7f0e0000;
        public static int VCS_HASH = 0x7f0e0001;
        public static int activity_name = 0x7f0e001d;
        public static int app_name = 0x7f0e001f;
        public static int launcher_name = 0x7f0e0039;
        public static int screen_lock_dialog_message = 0x7f0e003a;
    }
    public static final class style {
        private style() {}

        public static int Theme_App_SplashScreen = 0x7f0f00fb;
    }
    public static final class xml {
        private xml() {}

        public static int cdv_core_file_provider_paths = 0x7f110000;
        public static int config = 0x7f110002;
        public static int filepaths = 0x7f110003;
        public static int network_security_config = 0x7f110004;
    }
}
