package com.garvevex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int splash_background   = 2131099748;
        public static int icon_background     = 2131099719;
        public static int brand_primary       = 2131099682;
        public static int brand_primary_light = 2131099683;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131230845;
        public static int ic_notification        = 2131230846;
        public static int logo_circle            = 2131230851;

        private drawable() {}
    }

    public static final class string {
        public static int app_name                  = 2131689502;
        public static int notification_channel_id   = 2131689612;
        public static int notification_channel_name = 2131689613;

        private string() {}
    }

    public static final class style {
        public static int Theme_Garvevex          = 2131755286;
        public static int Theme_Garvevex_Starting = 2131755287;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131886082;
        public static int file_paths              = 2131886080;

        private xml() {}
    }
}
