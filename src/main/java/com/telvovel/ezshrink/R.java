package com.telvovel.ezshrink;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_bg = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_stat_shrink = 0x7f040008;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
        public static int tagline = 0x7f09005f;
    }

    public static final class style {
        private style() {}
        public static int Theme_EzShrink = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0c0000;
    }
}
