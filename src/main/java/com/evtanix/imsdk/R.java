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
}
