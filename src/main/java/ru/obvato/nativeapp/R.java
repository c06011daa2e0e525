package ru.obvato.nativeapp;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int splash_bg = 0x7f050052;

        public static int mymax_launcher_blue = 0x7f050041;
    }


    public static final class drawable {
        private drawable() {
        }

        public static int splash_background = 0x7f070070;

        public static int ic_launcher_background = 0x7f07005e;

        public static int ic_launcher_winter = 0x7f070060;

        public static int ic_launcher_winter_fitted = 0x7f070061;

        public static int ic_launcher_foreground = 0x7f07005f;

        public static int ic_notification = 0x7f070062;
    }


    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0d001c;
    }


    public static final class style {
        private style() {
        }

        public static int Theme_MyMAXNative = 0x7f0e010f;
    }


    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_round = 0x7f0c0001;
    }


    public static final class xml {
        private xml() {
        }

        public static int mymax_update_files = 0x7f100000;
    }

}
