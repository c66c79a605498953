package com.game.pawpaw_play;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int purple_200 = 2131034188;
        public static int purple_500 = 2131034189;
        public static int purple_700 = 2131034190;
        public static int teal_200 = 2131034203;
        public static int teal_700 = 2131034204;
        public static int white = 2131034209;
    }

    public static final class drawable {
        private drawable() {}

        public static int arr_left = 2131165263;
        public static int btn_back_selector = 2131165264;
        public static int ic_check = 2131165279;
        public static int icon_item_background = 2131165281;
        public static int launch_bg = 2131165282;
        public static int loading_spinner = 2131165283;
        public static int mgw = 2131165284;
    }

    public static final class id {
        private id() {}

        public static int btn_back = 2131230813;
        public static int grid_icons = 2131230876;
        public static int icon_check = 2131230887;
        public static int icon_image = 2131230889;
        public static int icon_name = 2131230890;
    }

    public static final class layout {
        private layout() {}

        public static int activity_icon_selector = 2131427356;
        public static int item_icon = 2131427361;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int alias2 = 2131492864;
        public static int alias3 = 2131492865;
        public static int alias4 = 2131492866;
        public static int alias5 = 2131492867;
        public static int alias6 = 2131492868;
        public static int app_icon = 2131492869;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558429;
    }

    public static final class style {
        private style() {}

        public static int Theme_Pawpaw_play = 2131624207;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
    }
}
