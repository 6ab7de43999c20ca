package com.sollalio.harness;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int kara_accent = 2131034163;

        public static int kara_bad = 2131034164;

        public static int kara_bg = 2131034165;

        public static int kara_live = 2131034166;

        public static int kara_muted = 2131034167;

        public static int kara_ok = 2131034168;

        public static int kara_surface = 2131034169;

        public static int kara_surface2 = 2131034170;

        public static int kara_text = 2131034171;

        public static int kara_warn = 2131034172;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_pill_active = 2131165263;

        public static int bg_pill_idle = 2131165264;

        public static int ic_kara_icon = 2131165273;

        public static int kara_brand_logo = 2131165274;
    }

    public static final class id {
        private id() {
        }

        public static int bottomNav = 2131230785;

        public static int brandLogo = 2131230786;

        public static int btnConfigureNow = 2131230787;

        public static int btnManage = 2131230788;

        public static int btnSplit = 2131230789;

        public static int chatTab = 2131230792;

        public static int emptyHint = 2131230806;

        public static int emptySetupCard = 2131230807;

        public static int emptyTitle = 2131230808;

        public static int instanceTabs = 2131230822;

        public static int otherTab = 2131230839;

        public static int stageContainer = 2131230871;

        public static int topBar = 2131230897;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;

        public static int ic_launcher_foreground = 2131492865;

        public static int ic_launcher_round = 2131492866;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Kara = 2131624202;

        public static int Theme_Kara_Panel = 2131624203;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131755008;
    }
}
