package com.bralelin.depthhunter;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 2130837506;
        public static int ic_launcher_background = 2130837509;
        public static int purple_200 = 2130837512;
        public static int purple_500 = 2130837513;
        public static int purple_700 = 2130837514;
        public static int teal_200 = 2130837515;
        public static int teal_700 = 2130837516;
        public static int white = 2130837519;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_ocean = 2130968576;
        public static int bomb = 2130968577;
        public static int explosion_1 = 2130968578;
        public static int explosion_2 = 2130968579;
        public static int explosion_3 = 2130968580;
        public static int explosion_4 = 2130968581;
        public static int player_ship = 2130968601;
        public static int sub_basic = 2130968602;
        public static int sub_torpedo = 2130968603;
        public static int torpedo = 2130968604;
        public static int water_surface = 2130968605;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
    }

    public static final class raw {
        private raw() {}
        public static int bomb_drop = 2131296256;
        public static int explosion = 2131296257;
        public static int game_over = 2131296258;
        public static int hit_player = 2131296259;
        public static int level_clear = 2131296260;
        public static int torpedo_launch = 2131296261;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131361795;
    }

    public static final class style {
        private style() {}
        public static int Theme_DepthHunter = 2131427337;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;
    }
}
