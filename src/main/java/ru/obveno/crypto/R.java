package ru.obveno.crypto;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class menu {
        private menu() {}
        public static int main_menu = 0x7f0d0000;
    }

    public static final class id {
        private id() {}
        public static int action_reload = 0x7f080040;
        public static int action_updates = 0x7f080042;
        public static int offline = 0x7f080121;
        public static int offline_message = 0x7f080122;
        public static int offline_title = 0x7f080123;
        public static int progress = 0x7f080144;
        public static int retry = 0x7f08014b;
        public static int root = 0x7f080151;
        public static int swipe = 0x7f08018b;
        public static int toolbar = 0x7f0801af;
        public static int web = 0x7f0801ca;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
        public static int check_updates = 0x7f10002e;
        public static int checking_updates = 0x7f10002f;
        public static int download_failed = 0x7f100031;
        public static int downloading_update = 0x7f100032;
        public static int install_error = 0x7f10003a;
        public static int install_permission_message = 0x7f10003b;
        public static int install_permission_title = 0x7f10003c;
        public static int later = 0x7f10003e;
        public static int loading = 0x7f10003f;
        public static int menu_reload = 0x7f100066;
        public static int menu_updates = 0x7f100067;
        public static int offline_message = 0x7f1000a6;
        public static int offline_title = 0x7f1000a7;
        public static int open_in_browser = 0x7f1000a8;
        public static int open_settings = 0x7f1000a9;
        public static int retry = 0x7f1000af;
        public static int skip_version = 0x7f1000b6;
        public static int subtitle = 0x7f1000b8;
        public static int title = 0x7f1000b9;
        public static int up_to_date = 0x7f1000ba;
        public static int update_available_message = 0x7f1000bb;
        public static int update_available_title = 0x7f1000bc;
        public static int update_check_failed = 0x7f1000bd;
        public static int update_notes = 0x7f1000be;
        public static int update_now = 0x7f1000bf;
        public static int version_format = 0x7f1000c0;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070091;
        public static int ic_launcher_foreground = 0x7f070092;
        public static int ic_reload = 0x7f07009a;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f130000;
    }

    public static final class color {
        private color() {}
        public static int accent = 0x7f050019;
        public static int bg_screen = 0x7f050022;
        public static int brand = 0x7f050023;
        public static int brand_dark = 0x7f050024;
        public static int brand_light = 0x7f050025;
        public static int divider = 0x7f05005e;
        public static int down = 0x7f05005f;
        public static int text_primary = 0x7f05030a;
        public static int text_secondary = 0x7f05030b;
        public static int up = 0x7f05030e;
    }

    public static final class style {
        private style() {}
        public static int Theme_CryptoPulse = 0x7f110221;
    }
}
