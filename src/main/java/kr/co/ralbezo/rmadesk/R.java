package kr.co.ralbezo.rmadesk;

public final class R {
    private R() {}

    public static final class style {
        public static int AppTheme = 2131755019;
        public static int AppTheme_Dark = 2131755020;
        private style() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165349;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        private string() {}
    }

    public static final class xml {
        public static int file_paths = 2131886080;
        private xml() {}
    }

    public static final class color {
        public static int navy = 2131034874;
        public static int brand = 2131034145;
        public static int page_bg = 2131034877;
        public static int icon_bg = 2131034219;
        private color() {}
    }
}
