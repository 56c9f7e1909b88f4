package com.zenvaren.twog;

public final class R {
    private R() {
    }

    public static final class color {
        public static int launcher_background = 0x7f020004;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_camera_flip = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_microphone_vintage = 0x7f040008;
        public static int ic_phone_call = 0x7f040009;
        public static int ic_phone_hangup = 0x7f04000a;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Holographic2G = 0x7f0a000a;

        private style() {
        }
    }
}
