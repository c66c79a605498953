package com.example.fataar;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2131165280;
    }

    public static final class id {
        private id() {}

        public static int iv_icon = 2131230902;
        public static int tv_app_name = 2131231027;
    }

    public static final class layout {
        private layout() {}

        public static int activity_launcher = 2131427357;
    }

    public static final class string {
        private string() {}

        public static int app_icon = 2131558428;
        public static int black_box_service_name = 2131558430;
    }

    public static final class style {
        private style() {}

        public static int BTheme = 2131623941;
        public static int LauncherTheme = 2131624101;
    }

    public static final class xml {
        private xml() {}

        public static int filepath = 2131755010;
    }
}
