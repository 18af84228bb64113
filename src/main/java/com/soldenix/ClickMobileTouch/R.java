package com.soldenix.ClickMobileTouch;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int slide_in_left = 2130771993;
        public static int slide_in_right = 2130771994;
        public static int slide_out_left = 2130771995;
        public static int slide_out_right = 2130771996;

        private anim() {
        }
    }

    public static final class color {
        public static int cdv_splashscreen_background = 2131099693;

        private color() {
        }
    }

    public static final class drawable {
        public static int click_icon = 2131230807;
        public static int fcm_push_icon = 2131230829;
        public static int ic_action_next_item = 2131230833;
        public static int ic_action_previous_item = 2131230834;
        public static int ic_action_remove = 2131230835;
        public static int ic_cdv_splashscreen = 2131230836;
        public static int ic_stat_myticon = 2131230837;
        public static int notification_icon = 2131230847;
        public static int screen = 2131230853;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int icon = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int activity_name = 2131755035;
        public static int app_name = 2131755037;
        public static int default_web_client_id = 2131755088;
        public static int firebase_database_url = 2131755093;
        public static int gcm_defaultSenderId = 2131755094;
        public static int google_api_key = 2131755095;
        public static int google_app_id = 2131755096;
        public static int google_crash_reporting_api_key = 2131755097;
        public static int google_storage_bucket = 2131755098;
        public static int launcher_name = 2131755106;
        public static int project_id = 2131755180;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_App_SplashScreen = 2131820803;

        private style() {
        }
    }

    public static final class xml {
        public static int camera_provider_paths = 2131951616;
        public static int cdv_core_file_provider_paths = 2131951617;
        public static int config = 2131951618;
        public static int opener_paths = 2131951620;

        private xml() {
        }
    }
}
