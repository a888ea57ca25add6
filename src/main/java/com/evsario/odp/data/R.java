package com.evsario.odp.data;

public final class R {

    public static final class array {
        public static final int update_interval_values = 2131099648;
    }

    public static final class dimen {
        public static final int margin = 2131296330;
        public static final int margin_double = 2131296332;
        public static final int margin_half = 2131296333;
    }

    public static final class drawable {
        public static final int ic_contacts = 2130837594;
        public static final int ic_contacts_normal = 2130837595;
        public static final int ic_contacts_pressed = 2130837596;
    }

    public static final class id {
        public static final int contacts = 2131361874;
        public static final int value = 2131361873;
    }

    public static final class layout {
        public static final int field = 2130903078;
    }

    public static final class string {
        public static final int empty = 2131492933;
        public static final int format_call = 2131492941;
        public static final int format_link = 2131492942;
        public static final int format_sms = 2131492943;
        public static final int format_ussd = 2131492944;
        public static final int network_not_available = 2131492968;
        public static final int preferences_app_id_key = 2131492983;
        public static final int preferences_appid_key = 2131492984;
        public static final int preferences_default_password_expiration_period = 2131492985;
        public static final int preferences_failed_login_key = 2131492986;
        public static final int preferences_field_value = 2131492987;
        public static final int preferences_languages_key = 2131492988;
        public static final int preferences_large_widgets_ids_key = 2131492989;
        public static final int preferences_last_news_cs_key = 2131492990;
        public static final int preferences_last_update_key = 2131492991;
        public static final int preferences_last_update_news_key = 2131492992;
        public static final int preferences_last_update_operator_key = 2131492993;
        public static final int preferences_login_key = 2131492994;
        public static final int preferences_msisdn = 2131492995;
        public static final int preferences_password_expiration_period = 2131492996;
        public static final int preferences_password_key = 2131492997;
        public static final int preferences_password_key_used = 2131492998;
        public static final int preferences_password_session_limit = 2131492999;
        public static final int preferences_price_limit = 2131493000;
        public static final int preferences_selected_language_key = 2131493001;
        public static final int preferences_selected_language_prefkey = 2131493002;
        public static final int preferences_selected_region_key = 2131493003;
        public static final int preferences_selected_region_prefkey = 2131493004;
        public static final int preferences_selected_type_key = 2131493005;
        public static final int preferences_selected_type_prefkey = 2131493006;
        public static final int preferences_update_automatically_key = 2131493007;
        public static final int preferences_update_manually_key = 2131493008;
        public static final int preferences_update_now_key = 2131493009;
    }
}
