package io.tormera.sdk;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int pg_banner_background_color = 2131099883;
        public static int pg_banner_on_background_color = 2131099884;
        public static int pg_banner_on_primary_color = 2131099885;
        public static int pg_banner_primary_color = 2131099886;
    }

    public static final class dimen {
        private dimen() {}

        public static int banner_ad_height = 2131165285;
        public static int banner_ad_view_get_text_size = 2131165286;
        public static int banner_ad_view_get_vertical_margin = 2131165287;
        public static int banner_ad_view_icon_size = 2131165288;
        public static int banner_ad_view_margin = 2131165289;
        public static int banner_ad_view_rounded_corners = 2131165290;
        public static int banner_ad_view_text_size = 2131165291;
        public static int banner_ad_width = 2131165292;
    }

    public static final class drawable {
        private drawable() {}

        public static int baseline_chevron_left = 2131230867;
        public static int baseline_close = 2131230868;
        public static int baseline_double_arrow_right = 2131230869;
        public static int baseline_notification = 2131230870;
        public static int close = 2131230880;
        public static int info = 2131231053;
        public static int tormera_ad_rounded = 2131231222;
        public static int reward = 2131231223;
        public static int round_button_bg = 2131231224;
        public static int rounded_outline = 2131231225;
        public static int skip = 2131231226;
        public static int sound = 2131231251;
        public static int sound_off = 2131231252;
    }

    public static final class id {
        private id() {}

        public static int app_icon_tv = 2131361885;
        public static int app_name_tv = 2131361886;
        public static int get_fl = 2131362090;
        public static int get_iv = 2131362091;
        public static int get_tv = 2131362092;
        public static int pg_banner_root_view = 2131362429;
    }

    public static final class layout {
        private layout() {}

        public static int tormera_ad_view = 2131558554;
    }

    public static final class plurals {
        private plurals() {}

        public static int claim_rewards = 2131755008;
    }

    public static final class raw {
        private raw() {}

        public static int confetti = 2131820547;
        public static int confetti_landscape = 2131820548;
    }

    public static final class string {
        private string() {}

        public static int browser_no_connection = 2131886127;
        public static int claim_reward_online = 2131886138;
        public static int claim_reward_unavailable_message = 2131886139;
        public static int claim_reward_unavailable_title = 2131886140;
        public static int claim_rewards_error_ad_showing = 2131886141;
        public static int claim_rewards_error_force_closed_by_application = 2131886142;
        public static int claim_rewards_error_force_closed_by_system = 2131886143;
        public static int claim_rewards_error_internal_error = 2131886144;
        public static int claim_rewards_error_no_connection = 2131886145;
        public static int claim_rewards_error_no_unclaimed_rewards = 2131886146;
        public static int claim_rewards_error_not_initialized = 2131886147;
        public static int close_and_lose_reward = 2131886148;
        public static int continue_watching = 2131886192;
        public static int device_type = 2131886199;
        public static int init_error_internal_error = 2131886293;
        public static int init_error_invalid_api_key_for_bundle_id = 2131886294;
        public static int init_error_invalid_api_key_format = 2131886295;
        public static int install = 2131886296;
        public static int lose_reward = 2131886297;
        public static int ok = 2131886364;
        public static int privacy_first = 2131886366;
        public static int privacy_last = 2131886367;
        public static int privacy_policy = 2131886368;
        public static int privacy_policy_link = 2131886369;
        public static int show_error_already_showing = 2131886380;
        public static int show_error_claim_reward_screen_showing = 2131886381;
        public static int show_error_error_while_showing = 2131886382;
        public static int show_error_force_closed_by_application = 2131886383;
        public static int show_error_force_closed_by_system = 2131886384;
        public static int show_error_internal_error = 2131886385;
        public static int show_error_media_file_not_found = 2131886386;
        public static int show_error_media_player_error = 2131886387;
        public static int show_error_no_ad_available = 2131886388;
        public static int show_error_not_initialized = 2131886389;
        public static int show_error_skipped = 2131886390;
        public static int watch_to_end = 2131886529;
        public static int welcome_back_online = 2131886531;
    }
}
