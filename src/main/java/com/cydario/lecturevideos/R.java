package com.cydario.lecturevideos;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int light_grayed = 0x7f010000;
        public static final int textview_dark = 0x7f010001;
        public static final int theme_actionbar_dark_background = 0x7f010002;
        public static final int theme_actionbar_light_background = 0x7f010003;
        public static final int theme_black_background = 0x7f010004;
        public static final int theme_gray_background = 0x7f010005;
        public static final int theme_info_toast_background = 0x7f010006;
        public static final int theme_light_gray_background = 0x7f010007;
        public static final int theme_navigationbar_dark_background = 0x7f010008;
        public static final int theme_navigationbar_light_background = 0x7f010009;
        public static final int theme_statusbar_dark_background = 0x7f01000a;
        public static final int theme_statusbar_light_background = 0x7f01000b;
        public static final int theme_systemui_background = 0x7f01000c;
        public static final int theme_textview_disabled_dark = 0x7f01000d;
        public static final int theme_toast_background = 0x7f01000e;
        public static final int theme_white_background = 0x7f01000f;
        public static final int white = 0x7f010010;
    }

    public static final class dimen {
        private dimen() {}

        public static final int app_defaultsize_height = 0x7f020000;
        public static final int app_defaultsize_width = 0x7f020001;
        public static final int app_minimumsize_height = 0x7f020002;
        public static final int app_minimumsize_width = 0x7f020003;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_dialog_info_dark = 0x7f030000;
        public static final int ic_menu_error_active = 0x7f030001;
        public static final int ic_menu_error_dark = 0x7f030002;
        public static final int ic_menu_fullscreen = 0x7f030003;
        public static final int ic_menu_fullscreen_dark = 0x7f030004;
        public static final int ic_menu_videocamera_dark = 0x7f030005;
        public static final int logo = 0x7f030006;
        public static final int logo_dark = 0x7f030007;
        public static final int theme_background = 0x7f030008;
        public static final int theme_systemui_background = 0x7f030009;
        public static final int toast = 0x7f03000a;
    }

    public static final class layout {
        private layout() {}

        public static final int multiplex_layout = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 0x7f050000;
    }

    public static final class string {
        private string() {}

        public static final int general_cannot_inflate_view_toast = 0x7f060000;
        public static final int general_cannot_multiplex_toast = 0x7f060001;
        public static final int general_cannot_start_activity_toast = 0x7f060002;
        public static final int lecturevideos_name = 0x7f060003;
        public static final int multiplex_message = 0x7f060004;
        public static final int multiplex_title = 0x7f060005;
        public static final int no_lecturenotes_done = 0x7f060006;
        public static final int no_lecturenotes_message = 0x7f060007;
        public static final int no_lecturenotes_title = 0x7f060008;
        public static final int notification_encoding_too_slow = 0x7f060009;
        public static final int notification_encoding_too_slow_long = 0x7f06000a;
        public static final int notification_recording_active = 0x7f06000b;
        public static final int notification_recording_failed = 0x7f06000c;
        public static final int notification_silent = 0x7f06000d;
        public static final int notification_title = 0x7f06000e;
    }

    public static final class style {
        private style() {}

        public static final int CheckableTextViewMenuItem = 0x7f070000;
        public static final int CheckableTextViewMenuItemSmall1 = 0x7f070001;
        public static final int CheckableTextViewMenuItemSmall2 = 0x7f070002;
        public static final int ColorViewMenuItem = 0x7f070003;
        public static final int ColorViewMenuItemBase = 0x7f070004;
        public static final int ColorViewMenuItemSmall1 = 0x7f070005;
        public static final int ColorViewMenuItemSmall2 = 0x7f070006;
        public static final int Dialog_Alert_FullScreen = 0x7f070007;
        public static final int Dialog_Alert_Light_FullScreen = 0x7f070008;
        public static final int Dialog_Alert_Transparent = 0x7f070009;
        public static final int Dialog_Alert_Transparent_Style = 0x7f07000a;
        public static final int Divider = 0x7f07000b;
        public static final int DividerMenu = 0x7f07000c;
        public static final int DividerMenuVertical = 0x7f07000d;
        public static final int DrawingToolViewMenuItem = 0x7f07000e;
        public static final int DrawingToolViewMenuItemBase = 0x7f07000f;
        public static final int DrawingToolViewMenuItemSmall1 = 0x7f070010;
        public static final int DrawingToolViewMenuItemSmall2 = 0x7f070011;
        public static final int IconTextViewMenuItem = 0x7f070012;
        public static final int IconTextViewMenuItemSmall1 = 0x7f070013;
        public static final int IconTextViewMenuItemSmall2 = 0x7f070014;
        public static final int ImageViewMenuItem = 0x7f070015;
        public static final int ImageViewMenuItemBase = 0x7f070016;
        public static final int ImageViewMenuItemSmall1 = 0x7f070017;
        public static final int ImageViewMenuItemSmall2 = 0x7f070018;
        public static final int LinearLayoutMenuItem = 0x7f070019;
        public static final int LinearLayoutMenuItemBase = 0x7f07001a;
        public static final int LinearLayoutMenuItemSmall1 = 0x7f07001b;
        public static final int LinearLayoutMenuItemSmall2 = 0x7f07001c;
        public static final int PencilViewMenuItem = 0x7f07001d;
        public static final int PencilViewMenuItemBase = 0x7f07001e;
        public static final int PencilViewMenuItemSmall1 = 0x7f07001f;
        public static final int PencilViewMenuItemSmall2 = 0x7f070020;
        public static final int TextViewMenuItem = 0x7f070021;
        public static final int TextViewMenuItemBase = 0x7f070022;
        public static final int TextViewMenuItemCompoundButton = 0x7f070023;
        public static final int TextViewMenuItemLinearLayout = 0x7f070024;
        public static final int TextViewMenuItemSmall1 = 0x7f070025;
        public static final int TextViewMenuItemSmall2 = 0x7f070026;
        public static final int Theme_Dark_Logo = 0x7f070027;
        public static final int Theme_Holo_Dark_Black = 0x7f070028;
        public static final int Theme_Holo_Dark_Black_Tabs = 0x7f070029;
        public static final int Theme_Holo_Light_Gray = 0x7f07002a;
        public static final int Theme_Holo_Light_Gray_Tabs = 0x7f07002b;
        public static final int Theme_Holo_Light_White = 0x7f07002c;
        public static final int Theme_Holo_Light_White_Tabs = 0x7f07002d;
        public static final int Theme_Light_Logo = 0x7f07002e;
        public static final int Theme_Material_Dialog_Alert_Blue = 0x7f07002f;
        public static final int Theme_Material_Dialog_Alert_Blue_ButtonBarStyle = 0x7f070030;
        public static final int Theme_Material_Light_Dialog_Alert_Blue = 0x7f070031;
        public static final int Widget_Holo_Dark_ActionBar = 0x7f070032;
        public static final int Widget_Holo_Light_ActionBar = 0x7f070033;
        public static final int Widget_Light_ProgressBar = 0x7f070034;
        public static final int Widget_Light_ProgressBar_Gray = 0x7f070035;
        public static final int Widget_Light_ProgressBar_Gray_Small = 0x7f070036;
        public static final int Widget_Light_ProgressBar_Small = 0x7f070037;
    }
}
