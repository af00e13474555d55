package com.cydelor.lbf;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2130837506;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2130968576;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131361797;

        private string() {
        }
    }
}
