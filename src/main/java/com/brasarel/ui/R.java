package com.brasarel.ui;

public final class R {
    public static final class attr {
        public static final int slBadgeText = 2130903263;
        public static final int slBadgeType = 2130903264;
        public static final int slHeroCompactHeader = 2130903265;
        public static final int slHeroIcon = 2130903266;
        public static final int slHeroLargeIcon = 2130903267;
        public static final int slHeroStatus = 2130903268;
        public static final int slHeroSubtitle = 2130903269;
        public static final int slHeroTitle = 2130903270;
        public static final int slProtectionEnabled = 2130903271;
        public static final int slProtectionIcon = 2130903272;
        public static final int slProtectionSubtitle = 2130903273;
        public static final int slProtectionTitle = 2130903274;
        public static final int slRowCopyable = 2130903275;
        public static final int slRowIcon = 2130903276;
        public static final int slRowLabel = 2130903277;
        public static final int slRowValue = 2130903278;
        public static final int slTileCopyable = 2130903279;
        public static final int slTileDescription = 2130903280;
        public static final int slTileLabel = 2130903281;
        public static final int slTileValue = 2130903282;
    }

    public static final class color {
        public static final int sl_color_background = 2131034207;
        public static final int sl_color_background_deep = 2131034208;
        public static final int sl_color_blue = 2131034209;
        public static final int sl_color_blue_light = 2131034210;
        public static final int sl_color_blue_pale = 2131034211;
        public static final int sl_color_blue_soft = 2131034212;
        public static final int sl_color_border = 2131034213;
        public static final int sl_color_border_blue = 2131034214;
        public static final int sl_color_border_strong = 2131034215;
        public static final int sl_color_danger = 2131034216;
        public static final int sl_color_danger_border = 2131034217;
        public static final int sl_color_danger_soft = 2131034218;
        public static final int sl_color_danger_surface = 2131034219;
        public static final int sl_color_info_border = 2131034220;
        public static final int sl_color_info_surface = 2131034221;
        public static final int sl_color_pressed = 2131034222;
        public static final int sl_color_ripple = 2131034223;
        public static final int sl_color_scrim = 2131034224;
        public static final int sl_color_success = 2131034225;
        public static final int sl_color_success_border = 2131034226;
        public static final int sl_color_success_surface = 2131034227;
        public static final int sl_color_surface = 2131034228;
        public static final int sl_color_surface_blue = 2131034229;
        public static final int sl_color_surface_elevated = 2131034230;
        public static final int sl_color_text_disabled = 2131034231;
        public static final int sl_color_text_muted = 2131034232;
        public static final int sl_color_text_on_brand = 2131034233;
        public static final int sl_color_text_primary = 2131034234;
        public static final int sl_color_text_secondary = 2131034235;
        public static final int sl_color_warning = 2131034236;
        public static final int sl_color_warning_border = 2131034237;
        public static final int sl_color_warning_surface = 2131034238;
    }

    public static final class dimen {
        public static final int sl_border_width = 2131099761;
        public static final int sl_button_height = 2131099762;
        public static final int sl_card_gap = 2131099763;
        public static final int sl_card_padding = 2131099764;
        public static final int sl_icon_container = 2131099765;
        public static final int sl_icon_size = 2131099766;
        public static final int sl_radius_hero = 2131099767;
        public static final int sl_radius_large = 2131099768;
        public static final int sl_radius_medium = 2131099769;
        public static final int sl_radius_pill = 2131099770;
        public static final int sl_radius_small = 2131099771;
        public static final int sl_row_min_height = 2131099772;
        public static final int sl_screen_padding_horizontal = 2131099773;
        public static final int sl_screen_padding_top = 2131099774;
        public static final int sl_section_gap = 2131099775;
        public static final int sl_space_1 = 2131099776;
        public static final int sl_space_10 = 2131099777;
        public static final int sl_space_12 = 2131099778;
        public static final int sl_space_16 = 2131099779;
        public static final int sl_space_2 = 2131099780;
        public static final int sl_space_3 = 2131099781;
        public static final int sl_space_4 = 2131099782;
        public static final int sl_space_5 = 2131099783;
        public static final int sl_space_6 = 2131099784;
        public static final int sl_space_7 = 2131099785;
        public static final int sl_space_8 = 2131099786;
        public static final int sl_space_9 = 2131099787;
        public static final int sl_text_body = 2131099788;
        public static final int sl_text_body_small = 2131099789;
        public static final int sl_text_caption = 2131099790;
        public static final int sl_text_display = 2131099791;
        public static final int sl_text_heading = 2131099792;
        public static final int sl_text_label = 2131099793;
        public static final int sl_text_title = 2131099794;
        public static final int sl_text_title_large = 2131099795;
    }

    public static final class drawable {
        public static final int sl_button_danger = 2131165309;
        public static final int sl_button_primary = 2131165310;
        public static final int sl_button_read_more = 2131165311;
        public static final int sl_button_secondary = 2131165312;
        public static final int sl_card_background = 2131165313;
        public static final int sl_card_danger = 2131165314;
        public static final int sl_card_info = 2131165315;
        public static final int sl_card_warning = 2131165316;
        public static final int sl_dashboard_tile_background = 2131165317;
        public static final int sl_detail_dot = 2131165318;
        public static final int sl_detail_rail = 2131165319;
        public static final int sl_detail_step = 2131165320;
        public static final int sl_dialog_background = 2131165321;
        public static final int sl_divider = 2131165322;
        public static final int sl_hero_security_background = 2131165323;
        public static final int sl_ic_chevron_right = 2131165324;
        public static final int sl_ic_chevron_right_blue = 2131165325;
        public static final int sl_ic_copy = 2131165326;
        public static final int sl_ic_info = 2131165327;
        public static final int sl_ic_shield = 2131165328;
        public static final int sl_ic_warning = 2131165329;
        public static final int sl_icon_container = 2131165330;
        public static final int sl_icon_container_premium = 2131165331;
        public static final int sl_logo_glow = 2131165332;
        public static final int sl_logo_platform = 2131165333;
        public static final int sl_protection_card = 2131165334;
        public static final int sl_read_more_row = 2131165335;
        public static final int sl_status_pill = 2131165336;
        public static final int sl_switch_thumb = 2131165337;
        public static final int sl_switch_track = 2131165338;
    }

    public static final class id {
        public static final int active = 2131230779;
        public static final int danger = 2131230802;
        public static final int info = 2131230840;
        public static final int neutral = 2131230872;
        public static final int sl_info_body = 2131230923;
        public static final int sl_info_title = 2131230924;
        public static final int warning = 2131230976;
    }

    public static final class layout {
        public static final int sl_info_card = 2131427370;
        public static final int sl_section_header = 2131427371;
    }

    public static final class string {
        public static final int sl_copy_value = 2131558562;
        public static final int sl_disabled = 2131558563;
        public static final int sl_enabled = 2131558564;
        public static final int sl_off = 2131558565;
        public static final int sl_on = 2131558566;
        public static final int sl_read_more = 2131558567;
        public static final int sl_status_prefix = 2131558568;
    }

    public static final class style {
        public static final int BrasaRelUI_Button_Base = 2131624126;
        public static final int BrasaRelUI_Button_Danger = 2131624127;
        public static final int BrasaRelUI_Button_Primary = 2131624128;
        public static final int BrasaRelUI_Button_Secondary = 2131624129;
        public static final int BrasaRelUI_Dialog = 2131624130;
        public static final int BrasaRelUI_Switch = 2131624131;
        public static final int BrasaRelUI_Text_Body = 2131624132;
        public static final int BrasaRelUI_Text_BodySmall = 2131624133;
        public static final int BrasaRelUI_Text_Display = 2131624134;
        public static final int BrasaRelUI_Text_Heading = 2131624135;
        public static final int BrasaRelUI_Text_Label = 2131624136;
        public static final int BrasaRelUI_Text_Title = 2131624137;
        public static final int BrasaRelUI_Text_TitleLarge = 2131624138;
        public static final int BrasaRelUI_Theme = 2131624139;
    }

    public static final class styleable {
        public static final int[] BrasaRelDashboardRow = { 2130903275, 2130903276, 2130903277, 2130903278 };
        public static final int BrasaRelDashboardRow_slRowCopyable = 0;
        public static final int BrasaRelDashboardRow_slRowIcon = 1;
        public static final int BrasaRelDashboardRow_slRowLabel = 2;
        public static final int BrasaRelDashboardRow_slRowValue = 3;
        public static final int[] BrasaRelDashboardTile = { 2130903279, 2130903280, 2130903281, 2130903282 };
        public static final int BrasaRelDashboardTile_slTileCopyable = 0;
        public static final int BrasaRelDashboardTile_slTileDescription = 1;
        public static final int BrasaRelDashboardTile_slTileLabel = 2;
        public static final int BrasaRelDashboardTile_slTileValue = 3;
        public static final int[] BrasaRelHeroView = { 2130903265, 2130903266, 2130903267, 2130903268, 2130903269,
                2130903270 };
        public static final int BrasaRelHeroView_slHeroCompactHeader = 0;
        public static final int BrasaRelHeroView_slHeroIcon = 1;
        public static final int BrasaRelHeroView_slHeroLargeIcon = 2;
        public static final int BrasaRelHeroView_slHeroStatus = 3;
        public static final int BrasaRelHeroView_slHeroSubtitle = 4;
        public static final int BrasaRelHeroView_slHeroTitle = 5;
        public static final int[] BrasaRelProtectionRow = { 2130903271, 2130903272, 2130903273, 2130903274 };
        public static final int BrasaRelProtectionRow_slProtectionEnabled = 0;
        public static final int BrasaRelProtectionRow_slProtectionIcon = 1;
        public static final int BrasaRelProtectionRow_slProtectionSubtitle = 2;
        public static final int BrasaRelProtectionRow_slProtectionTitle = 3;
        public static final int[] BrasaRelStatusBadge = { 2130903263, 2130903264 };
        public static final int BrasaRelStatusBadge_slBadgeText = 0;
        public static final int BrasaRelStatusBadge_slBadgeType = 1;
    }
}
