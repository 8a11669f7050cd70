package com.privaria.tv;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2131165322;

        public static int ic_logo_transparent = 2131165323;

        public static int tv_banner = 2131165406;
    }

    public static final class id {
        private id() {}

        public static int fullscreen_custom_content = 2131230917;

        public static int loading_screen = 2131230959;

        public static int webview = 2131231206;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689481;
    }
}
