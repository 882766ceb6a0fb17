package net.lorvevex.client;

public final class R {
    private R() {}

    public static final class drawable {
        public static int boot_splash = 0x7f010000;
        public static int ic_bg = 0x7f010001;
        public static int ic_fg = 0x7f010002;
        public static int mu_logo = 0x7f010003;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_round = 0x7f020001;

        private mipmap() {}
    }

    public static final class raw {
        public static int isrg_root_x1 = 0x7f030000;
        public static int isrg_root_x2 = 0x7f030001;
        public static int isrg_root_yr = 0x7f030002;

        private raw() {}
    }

    public static final class xml {
        public static int game_mode_config = 0x7f040000;
        public static int network_security_config = 0x7f040001;

        private xml() {}
    }
}
