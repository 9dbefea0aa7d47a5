package com.valradex.mobile;

public final class R {
    public static final class layout {
        public static final int abc_action_bar_title_item = 0x7f090000;
        public static final int abc_action_bar_up_container = 0x7f090001;
        public static final int abc_action_bar_view_list_nav_layout = 0x7f090002;
        public static final int abc_action_menu_item_layout = 0x7f090003;
        public static final int abc_action_menu_layout = 0x7f090004;
        public static final int abc_action_mode_bar = 0x7f090005;
        public static final int abc_action_mode_close_item_material = 0x7f090006;
        public static final int abc_activity_chooser_view = 0x7f090007;
        public static final int abc_activity_chooser_view_list_item = 0x7f090008;
        public static final int abc_alert_dialog_button_bar_material = 0x7f090009;
        public static final int abc_alert_dialog_material = 0x7f09000a;
        public static final int abc_alert_dialog_title_material = 0x7f09000b;
        public static final int abc_dialog_title_material = 0x7f09000c;
        public static final int abc_expanded_menu_layout = 0x7f09000d;
        public static final int abc_list_menu_item_checkbox = 0x7f09000e;
        public static final int abc_list_menu_item_icon = 0x7f09000f;
        public static final int abc_list_menu_item_layout = 0x7f090010;
        public static final int abc_list_menu_item_radio = 0x7f090011;
        public static final int abc_popup_menu_header_item_layout = 0x7f090012;
        public static final int abc_popup_menu_item_layout = 0x7f090013;
        public static final int abc_screen_content_include = 0x7f090014;
        public static final int abc_screen_simple = 0x7f090015;
        public static final int abc_screen_simple_overlay_action_mode = 0x7f090016;
        public static final int abc_screen_toolbar = 0x7f090017;
        public static final int abc_search_dropdown_item_icons_2line = 0x7f090018;
        public static final int abc_search_view = 0x7f090019;
        public static final int abc_select_dialog_material = 0x7f09001a;
        public static final int dev_loading_view = 0x7f090023;
        public static final int fps_view = 0x7f090025;
        public static final int layout_datepicker = 0x7f090033;
        public static final int notification_action = 0x7f090035;
        public static final int notification_action_tombstone = 0x7f090036;
        public static final int notification_media_action = 0x7f090037;
        public static final int notification_media_cancel_action = 0x7f090038;
        public static final int notification_template_big_media = 0x7f090039;
        public static final int notification_template_big_media_custom = 0x7f09003a;
        public static final int notification_template_big_media_narrow = 0x7f09003b;
        public static final int notification_template_big_media_narrow_custom = 0x7f09003c;
        public static final int notification_template_custom_big = 0x7f09003d;
        public static final int notification_template_icon_group = 0x7f09003e;
        public static final int notification_template_lines_media = 0x7f09003f;
        public static final int notification_template_media = 0x7f090040;
        public static final int notification_template_media_custom = 0x7f090041;
        public static final int notification_template_part_chronometer = 0x7f090042;
        public static final int notification_template_part_time = 0x7f090043;
        public static final int redbox_item_frame = 0x7f090044;
        public static final int redbox_item_title = 0x7f090045;
        public static final int redbox_view = 0x7f090046;
        public static final int select_dialog_item_material = 0x7f090047;
        public static final int select_dialog_multichoice_material = 0x7f090048;
        public static final int select_dialog_singlechoice_material = 0x7f090049;
        public static final int support_simple_spinner_dropdown_item = 0x7f09004a;
        public static final int tooltip = 0x7f09004c;
    }
}
