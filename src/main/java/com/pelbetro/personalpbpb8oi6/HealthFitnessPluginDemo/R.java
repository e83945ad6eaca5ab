package com.pelbetro.personalpbpb8oi6.HealthFitnessPluginDemo;

public final class R {
    private R() {}

    public static final class array {
        private array() {}
        public static int health_permissions = 0x7f030000;
    }

    public static final class color {
        private color() {}
        public static int cdv_splashscreen_background = 0x7f06002f;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_cdv_splashscreen = 0x7f080074;
        public static int screen = 0x7f080083;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}
        public static int activity_name = 0x7f0e001b;
        public static int app_name = 0x7f0e001d;
        public static int background_notification_description = 0x7f0e001e;
        public static int background_notification_title = 0x7f0e001f;
        public static int launcher_name = 0x7f0e0045;
        public static int privacy_policy_url = 0x7f0e0083;
    }

    public static final class style {
        private style() {}
        public static int Theme_App_SplashScreen = 0x7f0f00fe;
    }

    public static final class xml {
        private xml() {}
        public static int config = 0x7f110000;
        public static int network_security_config = 0x7f110002;
    }
}
