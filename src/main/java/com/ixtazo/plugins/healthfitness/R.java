package com.ixtazo.plugins.healthfitness;

public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {
        }

        public static int default_privacy_policy_content = 2131623998;
        public static int no_valid_privacy_policy_url = 2131624063;
    }

    public static final class style {
        private style() {
        }

        public static int TransparentTheme = 2131689761;
    }
}
