package tw.galrolin.navigator;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_google_navigation = 0x7f04001e;
        public static int ic_launcher_background = 0x7f04001f;
        public static int ic_launcher_foreground = 0x7f040020;
        public static int ic_map_pin_logo = 0x7f040021;
        public static int ic_taiwan = 0x7f040026;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class raw {
        private raw() {
        }

        public static int silvati_avatar = 0x7f090000;
    }
}
