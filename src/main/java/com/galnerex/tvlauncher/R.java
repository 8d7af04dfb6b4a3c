package com.galnerex.tvlauncher;

public final class R {

    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034164;
        public static int purple_200 = 2131034187;
        public static int purple_500 = 2131034188;
        public static int purple_700 = 2131034189;
        public static int teal_200 = 2131034202;
        public static int teal_700 = 2131034203;
        public static int white = 2131034206;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165271;
        private drawable() {}
    }

    public static final class id {
        public static int webview = 2131230895;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_Fullscreen = 2131623942;
        private style() {}
    }

    public static final class xml {
        public static int device_admin = 2131755008;
        private xml() {}
    }
}
