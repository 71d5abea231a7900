package games.teatime.unity;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static final int app_banner = 0x7f060056;
    }

    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher_background = 0x7f0b0003;

        public static final int ic_launcher_foreground = 0x7f0b0004;

        public static final int app_icon = 0x7f0b0000;

        public static final int app_icon_round = 0x7f0b0001;
    }

    public static final class string {
        private string() {}
        public static final int app_name = 0x7f0d001f;

        public static final int game_view_content_description = 0x7f0d0069;
    }

    public static final class style {
        private style() {}
        public static final int UnityThemeSelector = 0x7f0e0152;

        public static final int UnityThemeSelector_Translucent = 0x7f0e0153;

        public static final int BaseUnityTheme = 0x7f0e00a4;
    }
}
