package com.evtanix.imsdk;

public final class R {
    public static final class string {
        public static final int app_name = 2131492897;
        public static final int notify_audio = 2131492968;
        public static final int notify_file = 2131492969;
        public static final int notify_img = 2131492970;
        public static final int notify_robot_msg = 2131492971;
        public static final int notify_video = 2131492972;
    }

    public static final class id {
        public static final int progress_text = 0x7f070100;
        public static final int progress_view = 0x7f070101;
        public static final int text_bury_clear_text = 0x7f070102;
        public static final int image_bury_delete = 0x7f070103;
        public static final int image_bury_scale = 0x7f070104;
        public static final int listview_bury_content = 0x7f070105;
        public static final int view_holder_tag = 0x7f070106;
    }

    public static final class layout {
        public static final int app_upgrade_notification_view = 0x7f090060;
        public static final int view_bury_window_layout = 0x7f090061;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f060284;
    }

    public static final class color {
        public static final int color_c8 = 0x7f040101;
    }
}
