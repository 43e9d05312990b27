package com.garvano.stereorx;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_icon_background = 0x7f020004;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_launcher_monochrome = 0x7f040007;

        private drawable() {}
    }

    public static final class font {
        public static int lato_bold = 0x7f050000;
        public static int lato_light = 0x7f050001;
        public static int lato_regular = 0x7f050002;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {}
    }

    public static final class string {
        public static int action_change_receiver = 0x7f0b0000;
        public static int action_refresh = 0x7f0b0001;
        public static int app_name = 0x7f0b0002;

        private string() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int diagnostics_file_paths = 0x7f0d0002;

        private xml() {}
    }
}
