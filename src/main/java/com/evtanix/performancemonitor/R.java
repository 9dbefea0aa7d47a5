package com.evtanix.performancemonitor;

public final class R {
    public static final class layout {
        public static final int layout_dialog = 0x7f090034;
        public static final int view_fps_line_view = 0x7f09004f;
    }

    public static final class id {
        public static final int cancel = 0x7f07002d;
        public static final int ok = 0x7f070083;
        public static final int tv_fps = 0x7f0700d6;
    }

    public static final class dimen {
        public static final int font_24 = 0x7f050123;
    }

    public static final class color {
        public static final int colorAccent = 0x7f0400ee;
        public static final int colorPrimary = 0x7f0400ef;
        public static final int colorPrimaryDark = 0x7f0400f0;
        public static final int black_know = 0x7f040085;
        public static final int green = 0x7f04035e;
        public static final int white = 0x7f0407f4;
    }
}
