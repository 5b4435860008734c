package com.android.databinding.library;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099941;
        public static final int notification_icon_bg_color = 2131099942;
        public static final int ripple_material_light = 2131099961;
        public static final int secondary_text_default_material_light = 2131099964;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165302;
        public static final int compat_button_inset_vertical_material = 2131165303;
        public static final int compat_button_padding_horizontal_material = 2131165304;
        public static final int compat_button_padding_vertical_material = 2131165305;
        public static final int compat_control_corner_material = 2131165306;
        public static final int notification_action_icon_size = 2131165544;
        public static final int notification_action_text_size = 2131165545;
        public static final int notification_big_circle_margin = 2131165546;
        public static final int notification_content_margin_start = 2131165547;
        public static final int notification_large_icon_height = 2131165548;
        public static final int notification_large_icon_width = 2131165549;
        public static final int notification_main_column_padding_top = 2131165550;
        public static final int notification_media_narrow_margin = 2131165551;
        public static final int notification_right_icon_size = 2131165552;
        public static final int notification_right_side_padding_top = 2131165553;
        public static final int notification_small_icon_background_padding = 2131165554;
        public static final int notification_small_icon_size_as_large = 2131165555;
        public static final int notification_subtext_size = 2131165556;
        public static final int notification_top_pad = 2131165557;
        public static final int notification_top_pad_large_text = 2131165558;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231811;
        public static final int notification_bg = 2131231812;
        public static final int notification_bg_low = 2131231813;
        public static final int notification_bg_low_normal = 2131231814;
        public static final int notification_bg_low_pressed = 2131231815;
        public static final int notification_bg_normal = 2131231816;
        public static final int notification_bg_normal_pressed = 2131231817;
        public static final int notification_icon_background = 2131231818;
        public static final int notification_template_icon_bg = 2131231819;
        public static final int notification_template_icon_low_bg = 2131231820;
        public static final int notification_tile_bg = 2131231821;
        public static final int notify_panel_notification_icon_bg = 2131231823;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131296270;
        public static final int action_divider = 2131296272;
        public static final int action_image = 2131296273;
        public static final int action_text = 2131296279;
        public static final int actions = 2131296287;
        public static final int async = 2131296303;
        public static final int blocking = 2131296323;
        public static final int chronometer = 2131296534;
        public static final int dataBinding = 2131296580;
        public static final int forever = 2131296675;
        public static final int icon = 2131296742;
        public static final int icon_group = 2131296743;
        public static final int info = 2131296811;
        public static final int italic = 2131296818;
        public static final int line1 = 2131296909;
        public static final int line3 = 2131296910;
        public static final int normal = 2131297060;
        public static final int notification_background = 2131297067;
        public static final int notification_main_column = 2131297068;
        public static final int notification_main_column_container = 2131297069;
        public static final int right_icon = 2131297187;
        public static final int right_side = 2131297188;
        public static final int text = 2131297322;
        public static final int text2 = 2131297323;
        public static final int time = 2131297341;
        public static final int title = 2131297348;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361814;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131493173;
        public static final int notification_action_tombstone = 2131493174;
        public static final int notification_template_custom_big = 2131493181;
        public static final int notification_template_icon_group = 2131493182;
        public static final int notification_template_part_chronometer = 2131493186;
        public static final int notification_template_part_time = 2131493187;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131625028;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131689768;
        public static final int TextAppearance_Compat_Notification_Info = 2131689769;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689771;
        public static final int TextAppearance_Compat_Notification_Time = 2131689774;
        public static final int TextAppearance_Compat_Notification_Title = 2131689776;
        public static final int Widget_Compat_NotificationActionContainer = 2131689945;
        public static final int Widget_Compat_NotificationActionText = 2131689946;

        private style() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;

        private bool() {
        }
    }

    public static final class attr {
        public static final int font = 2130968830;
        public static final int fontProviderAuthority = 2130968832;
        public static final int fontProviderCerts = 2130968833;
        public static final int fontProviderFetchStrategy = 2130968834;
        public static final int fontProviderFetchTimeout = 2130968835;
        public static final int fontProviderPackage = 2130968836;
        public static final int fontProviderQuery = 2130968837;
        public static final int fontStyle = 2130968838;
        public static final int fontWeight = 2130968840;

        private attr() {
        }
    }

    public static final class styleable {
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, R.attr.font, R.attr.fontStyle, 2130968839, R.attr.fontWeight, 2130969235};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int[] FontFamily = {R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};

        private styleable() {
        }
    }
}
