package com.melnerel.statisticslib;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int buttonSize = 2130968648;
        public static final int circleCrop = 2130968662;
        public static final int colorScheme = 2130968679;
        public static final int imageAspectRatio = 2130968773;
        public static final int imageAspectRatioAdjust = 2130968774;
        public static final int scopeUris = 2130968908;

        private attr() {
        }
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131099723;
        public static final int common_google_signin_btn_text_dark_default = 2131099724;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099725;
        public static final int common_google_signin_btn_text_dark_focused = 2131099726;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099727;
        public static final int common_google_signin_btn_text_light = 2131099728;
        public static final int common_google_signin_btn_text_light_default = 2131099729;
        public static final int common_google_signin_btn_text_light_disabled = 2131099730;
        public static final int common_google_signin_btn_text_light_focused = 2131099731;
        public static final int common_google_signin_btn_text_light_pressed = 2131099732;

        private color() {
        }
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131230827;
        public static final int common_google_signin_btn_icon_dark = 2131230828;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230829;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230830;
        public static final int common_google_signin_btn_icon_light = 2131230833;
        public static final int common_google_signin_btn_icon_light_focused = 2131230834;
        public static final int common_google_signin_btn_icon_light_normal = 2131230835;
        public static final int common_google_signin_btn_text_dark = 2131230837;
        public static final int common_google_signin_btn_text_dark_focused = 2131230838;
        public static final int common_google_signin_btn_text_dark_normal = 2131230839;
        public static final int common_google_signin_btn_text_light = 2131230842;
        public static final int common_google_signin_btn_text_light_focused = 2131230843;
        public static final int common_google_signin_btn_text_light_normal = 2131230844;

        private drawable() {
        }
    }

    public static final class id {
        public static final int adjust_height = 2131296286;
        public static final int adjust_width = 2131296287;
        public static final int auto = 2131296297;
        public static final int dark = 2131296369;
        public static final int icon_only = 2131296419;
        public static final int light = 2131296462;
        public static final int none = 2131296559;
        public static final int standard = 2131296726;
        public static final int wide = 2131296848;

        private id() {
        }
    }

    public static final class integer {
        public static final int google_play_services_version = 2131361806;

        private integer() {
        }
    }

    public static final class string {
        public static final int app_name = 2131558448;
        public static final int common_google_play_services_enable_button = 2131558502;
        public static final int common_google_play_services_enable_text = 2131558503;
        public static final int common_google_play_services_enable_title = 2131558504;
        public static final int common_google_play_services_install_button = 2131558505;
        public static final int common_google_play_services_install_title = 2131558507;
        public static final int common_google_play_services_notification_ticker = 2131558509;
        public static final int common_google_play_services_unknown_issue = 2131558510;
        public static final int common_google_play_services_unsupported_text = 2131558511;
        public static final int common_google_play_services_update_button = 2131558512;
        public static final int common_google_play_services_update_text = 2131558513;
        public static final int common_google_play_services_update_title = 2131558514;
        public static final int common_google_play_services_updating_text = 2131558515;
        public static final int common_google_play_services_wear_update_text = 2131558516;
        public static final int common_open_on_phone = 2131558517;
        public static final int common_signin_button_text = 2131558518;
        public static final int common_signin_button_text_long = 2131558519;

        private string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131623942;
        public static final int AppTheme = 2131623949;

        private style() {
        }
    }

    public static final class styleable {
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] LoadingImageView = {R.attr.circleCrop, R.attr.imageAspectRatio, 
                R.attr.imageAspectRatioAdjust};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] SignInButton = {R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};

        private styleable() {
        }
    }
}
