package com.drarevel.blinkup;

public final class R {
    public static final class dimen {
        public static final int __bu_lbl_width = 2131099648;
        public static final int __bu_padding = 2131099649;
    }

    public static final class drawable {
        public static final int __bu_border_background = 2130837504;
    }

    public static final class id {
        public static final int __bu_blinkup_button = 2131558407;
        public static final int __bu_blinkup_desc = 2131558406;
        public static final int __bu_clear_wifi_header = 2131558405;
        public static final int __bu_interstitial = 2131558408;
        public static final int __bu_legacy_mode = 2131558409;
        public static final int __bu_legacy_mode_checkbox = 2131558410;
        public static final int __bu_network_list = 2131558415;
        public static final int __bu_remember_password = 2131558413;
        public static final int __bu_show_password = 2131558414;
        public static final int __bu_wifi_password = 2131558412;
        public static final int __bu_wifi_select_header = 2131558416;
        public static final int __bu_wifi_ssid = 2131558411;
        public static final int __bu_wps_info = 2131558418;
        public static final int __bu_wps_pin_optional = 2131558417;
    }

    public static final class layout {
        public static final int __bu_clear_wifi = 2130903040;
        public static final int __bu_interstitial = 2130903041;
        public static final int __bu_legacy_mode = 2130903042;
        public static final int __bu_network_list_item = 2130903043;
        public static final int __bu_wifi = 2130903044;
        public static final int __bu_wifi_select = 2130903045;
        public static final int __bu_wifi_select_header = 2130903046;
        public static final int __bu_wps = 2130903047;
    }

    public static final class string {
        public static final int __bu_blinkup_desc = 2131165184;
        public static final int __bu_blinkup_footer = 2131165191;
        public static final int __bu_change_network = 2131165198;
        public static final int __bu_choose_wifi_network = 2131165190;
        public static final int __bu_clear_device_settings = 2131165200;
        public static final int __bu_clear_wireless = 2131165186;
        public static final int __bu_connect_using_wps = 2131165199;
        public static final int __bu_countdown_desc = 2131165201;
        public static final int __bu_interstitial_image = 2131165203;
        public static final int __bu_legacy_mode = 2131165187;
        public static final int __bu_legacy_mode_desc = 2131165188;
        public static final int __bu_legacy_mode_link = 2131165202;
        public static final int __bu_logged_in_as = 2131165209;
        public static final int __bu_low_frame_rate_desc = 2131165206;
        public static final int __bu_low_frame_rate_go_to_settings = 2131165207;
        public static final int __bu_low_frame_rate_proceed_anyway = 2131165208;
        public static final int __bu_low_frame_rate_title = 2131165205;
        public static final int __bu_next = 2131165204;
        public static final int __bu_ok = 2131165189;
        public static final int __bu_password = 2131165192;
        public static final int __bu_remember_password = 2131165193;
        public static final int __bu_send_blinkup = 2131165195;
        public static final int __bu_show_password = 2131165194;
        public static final int __bu_ssid = 2131165196;
        public static final int __bu_wps_info = 2131165185;
        public static final int __bu_wps_pin = 2131165197;
    }

    public static final class style {
        public static final int BlinkUp_Header = 2131230720;
        public static final int BlinkUp_SelectableText = 2131230721;
    }
}
