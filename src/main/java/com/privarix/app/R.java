package com.privarix.app;

/** The app's resource ids (strings, plurals, xml, mipmap, drawables). */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131361800;
        public static int version_label = 2131361921;
        public static int notification_title = 2131361890;
        public static int notification_voice = 2131361891;
        public static int notification_connected = 2131361889;
        public static int action_mute_mic = 2131361795;
        public static int action_unmute_mic = 2131361798;
        public static int action_leave = 2131361792;
        public static int action_mute = 2131361794;
        public static int action_unmute = 2131361797;
        public static int action_louder = 2131361793;
        public static int action_quieter = 2131361796;
        public static int quality_high = 2131361893;
        public static int quality_high_description = 2131361894;
        public static int quality_voice = 2131361895;
        public static int quality_voice_description = 2131361896;
        public static int audio_bluetooth_connected = 2131361802;
        public static int audio_bluetooth_none = 2131361803;
        public static int radio_play = 2131361898;
        public static int radio_stop = 2131361899;
        public static int percent = 2131361892;
        public static int join_connecting = 2131361826;
        public static int join_button = 2131361825;
        public static int room_participants = 2131361905;
        public static int join_subtitle = 2131361829;
        public static int join_room_token = 2131361828;
        public static int default_room_name = 2131361820;
        public static int join_player_name = 2131361827;
        public static int room_label = 2131361903;
        public static int room_muted = 2131361904;
        public static int room_reconnecting = 2131361906;
        public static int volume_voice = 2131361923;
        public static int radio_stream = 2131361900;
        public static int audio_done = 2131361805;
        public static int audio_quality = 2131361806;
        public static int audio_bluetooth = 2131361801;
        public static int audio_bluetooth_settings = 2131361804;
        public static int audio_settings_title = 2131361808;
        public static int volume_radio = 2131361922;
        public static int radio_default_name = 2131361897;
        public static int route_output = 2131361910;
        public static int route_change = 2131361908;
        public static int route_input = 2131361909;
        public static int route_bluetooth_prefix = 2131361907;
        public static int audio_reconnect_note = 2131361807;
    }

    public static final class plurals {
        private plurals() {}
        public static int room_connected_count = 2131296256;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131558400;
        public static int network_security_config = 2131558401;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_notification = 2130968586;
        public static int ic_mic_off = 2130968585;
        public static int ic_call_end = 2130968582;
        public static int ic_settings = 2130968587;
        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
    }
}
