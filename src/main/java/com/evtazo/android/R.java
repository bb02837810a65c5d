package com.evtazo.android;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_notification_evtazo = 0x7f05001b;
        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0c0000;
        private style() {}
    }

    public static final class string {
        public static int gcm_defaultSenderId = 0x7f0b001b;
        public static int google_api_key = 0x7f0b001c;
        public static int google_app_id = 0x7f0b001d;
        public static int google_crash_reporting_api_key = 0x7f0b001e;
        public static int google_storage_bucket = 0x7f0b001f;
        public static int project_id = 0x7f0b0030;
        public static int notifications_channel_chat = 0x7f0b0022;
        public static int notifications_channel_feed = 0x7f0b0026;
        public static int notifications_channel_events = 0x7f0b0025;
        public static int notifications_channel_market = 0x7f0b0029;
        public static int notifications_channel_meydan = 0x7f0b002a;
        public static int notifications_channel_forum = 0x7f0b0027;
        public static int notifications_channel_circles = 0x7f0b0023;
        public static int notifications_channel_work = 0x7f0b002c;
        public static int notifications_channel_business = 0x7f0b0021;
        public static int notifications_channel_education = 0x7f0b0024;
        public static int notifications_channel_library = 0x7f0b0028;
        public static int notifications_channel_people = 0x7f0b002b;
        public static int notifications_generic = 0x7f0b002d;
        public static int notifications_opening = 0x7f0b002e;
        public static int notifications_unavailable = 0x7f0b002f;
        private string() {}
    }
}
