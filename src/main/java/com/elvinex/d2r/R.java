package com.elvinex.d2r;

public final class R {

    private R() {}

  public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2130968576;
    }

  public static final class drawable {
        private drawable() {}

        public static int widget_background = 2130771968;
    }

  public static final class string {
        private string() {}

        public static int d3_aspect = 2131034112;

        public static int d3_aspect_bars = 2131034113;

        public static int d3_aspect_stretch = 2131034114;

        public static int d3_aspect_wide = 2131034115;

        public static int d3_aspect_wide_note = 2131034116;

        public static int d3_cancel = 2131034117;

        public static int d3_deadzone = 2131034118;

        public static int d3_depth = 2131034119;

        public static int d3_driver = 2131034120;

        public static int d3_driver_active = 2131034121;

        public static int d3_driver_active_fallback = 2131034122;

        public static int d3_driver_hidden = 2131034123;

        public static int d3_driver_note = 2131034124;

        public static int d3_driver_system = 2131034125;

        public static int d3_driver_system_short = 2131034126;

        public static int d3_drv_glibc = 2131034127;

        public static int d3_drv_load_failed = 2131034128;

        public static int d3_drv_missing_lib = 2131034129;

        public static int d3_drv_no_adreno = 2131034130;

        public static int d3_drv_no_gpu = 2131034131;

        public static int d3_drv_no_library = 2131034132;

        public static int d3_drv_no_mali = 2131034133;

        public static int d3_drv_no_powervr = 2131034134;

        public static int d3_drv_no_xclipse = 2131034135;

        public static int d3_drv_not_taken_over = 2131034136;

        public static int d3_dz_large = 2131034137;

        public static int d3_dz_medium = 2131034138;

        public static int d3_dz_none = 2131034139;

        public static int d3_dz_small = 2131034140;

        public static int d3_edit = 2131034141;

        public static int d3_edit_note = 2131034142;

        public static int d3_fps_counter = 2131034143;

        public static int d3_fps_limit = 2131034144;

        public static int d3_fps_note = 2131034145;

        public static int d3_game_lang = 2131034146;

        public static int d3_game_lang_note = 2131034147;

        public static int d3_gear = 2131034148;

        public static int d3_gear_alpha = 2131034149;

        public static int d3_gear_faded = 2131034150;

        public static int d3_gear_normal = 2131034151;

        public static int d3_gear_note = 2131034152;

        public static int d3_hero_y = 2131034153;

        public static int d3_hide_sticks = 2131034154;

        public static int d3_high = 2131034155;

        public static int d3_label_fmt = 2131034156;

        public static int d3_layout = 2131034157;

        public static int d3_layout_gamepad = 2131034158;

        public static int d3_layout_note = 2131034159;

        public static int d3_layout_touch = 2131034160;

        public static int d3_low = 2131034161;

        public static int d3_medium = 2131034162;

        public static int d3_menu_swipe = 2131034163;

        public static int d3_menu_swipe_dpad = 2131034164;

        public static int d3_menu_swipe_stick = 2131034165;

        public static int d3_mode = 2131034166;

        public static int d3_mode_docked = 2131034167;

        public static int d3_mode_handheld = 2131034168;

        public static int d3_mode_note = 2131034169;

        public static int d3_mp_lan = 2131034170;

        public static int d3_off = 2131034171;

        public static int d3_opacity = 2131034172;

        public static int d3_pad_done = 2131034173;

        public static int d3_pad_edit_hint = 2131034174;

        public static int d3_pad_menu = 2131034175;

        public static int d3_pad_reset = 2131034176;

        public static int d3_rumble = 2131034177;

        public static int d3_save = 2131034178;

        public static int d3_scale = 2131034179;

        public static int d3_sharpen = 2131034180;

        public static int d3_skill_icons = 2131034181;

        public static int d3_skill_icons_note = 2131034182;

        public static int d3_start_missing_data = 2131034183;

        public static int d3_start_missing_modules = 2131034184;

        public static int d3_start_missing_shaders = 2131034185;

        public static int d3_start_permission = 2131034186;

        public static int d3_start_report = 2131034187;

        public static int d3_stretch_loading = 2131034188;

        public static int d3_system = 2131034189;

        public static int d3_title = 2131034190;

        public static int d3_toast_driver_crashed = 2131034191;

        public static int d3_toast_driver_fallback = 2131034192;

        public static int d3_toast_driver_unfit = 2131034193;

        public static int d3_toast_last_crash = 2131034194;

        public static int d3_touch_walk = 2131034195;

        public static int d3_touch_walk_note = 2131034196;

        public static int d3_ui_lang = 2131034197;

        public static int d3_when_next = 2131034198;

        public static int d3_when_now = 2131034199;

        public static int dmAndroidAction = 2131034200;

        public static int dmAndroidAttack = 2131034201;

        public static int dmAndroidBack = 2131034202;

        public static int dmAndroidBind = 2131034203;

        public static int dmAndroidDifficulty = 2131034204;

        public static int dmAndroidGraphicsFailed = 2131034205;

        public static int dmAndroidHostStopped = 2131034206;

        public static int dmAndroidHudLevel = 2131034207;

        public static int dmAndroidImportFailed = 2131034208;

        public static int dmAndroidImportVersion = 2131034209;

        public static int dmAndroidImporting = 2131034210;

        public static int dmAndroidInvalidOverlay = 2131034211;

        public static int dmAndroidLibrary = 2131034212;

        public static int dmAndroidMap = 2131034213;

        public static int dmAndroidMenu = 2131034214;

        public static int dmAndroidMissingConfig = 2131034215;

        public static int dmAndroidMissingData = 2131034216;

        public static int dmAndroidMissingModules = 2131034217;

        public static int dmAndroidMissingOverlay = 2131034218;

        public static int dmAndroidMissingShaders = 2131034219;

        public static int dmAndroidMove = 2131034220;

        public static int dmAndroidName = 2131034221;

        public static int dmAndroidNext = 2131034222;

        public static int dmAndroidPermission = 2131034223;

        public static int dmAndroidPortal = 2131034224;

        public static int dmAndroidPotion1 = 2131034225;

        public static int dmAndroidPotion2 = 2131034226;

        public static int dmAndroidPotion3 = 2131034227;

        public static int dmAndroidPotion4 = 2131034228;

        public static int dmAndroidQuantityRange = 2131034229;

        public static int dmAndroidSkill1 = 2131034230;

        public static int dmAndroidSkill2 = 2131034231;

        public static int dmAndroidSkill3 = 2131034232;

        public static int dmAndroidSkill4 = 2131034233;

        public static int dmAndroidStartFailed = 2131034234;

        public static int dmAndroidStorage = 2131034235;

        public static int dmAndroidSwap = 2131034236;

        public static int dmAndroidWidgetClassAmazon = 2131034237;

        public static int dmAndroidWidgetClassAssassin = 2131034238;

        public static int dmAndroidWidgetClassBarbarian = 2131034239;

        public static int dmAndroidWidgetClassDruid = 2131034240;

        public static int dmAndroidWidgetClassNecromancer = 2131034241;

        public static int dmAndroidWidgetClassPaladin = 2131034242;

        public static int dmAndroidWidgetClassSorceress = 2131034243;

        public static int dmAndroidWidgetClassWarlock = 2131034244;

        public static int dmAndroidWidgetDescription = 2131034245;

        public static int dmAndroidWidgetEmpty = 2131034246;

        public static int dmAndroidWidgetEmptyHint = 2131034247;

        public static int dmAndroidWidgetError = 2131034248;

        public static int dmAndroidWidgetErrorHint = 2131034249;

        public static int dmAndroidWidgetExp = 2131034250;

        public static int dmAndroidWidgetExpUnknown = 2131034251;

        public static int dmAndroidWidgetFooter = 2131034252;

        public static int dmAndroidWidgetGold = 2131034253;

        public static int dmAndroidWidgetGoldUnknown = 2131034254;

        public static int dmAndroidWidgetName2x2 = 2131034255;

        public static int dmAndroidWidgetName4x2 = 2131034256;

        public static int dmAndroidWidgetPartial = 2131034257;

        public static int dmAndroidWidgetRefresh = 2131034258;

        public static int dmAndroidWidgetStats = 2131034259;

        public static int dmAndroidWidgetTitle = 2131034260;

        public static int dmCancel = 2131034261;

        public static int dmConfirm = 2131034262;

        public static int dmHudLife = 2131034263;

        public static int dmHudMana = 2131034264;

        public static int dmInputTitle = 2131034265;

        public static int dmNameBlankRandom = 2131034266;

        public static int dmNameEdge = 2131034267;

        public static int dmNamePickIme = 2131034268;

        public static int dmNameRule = 2131034269;

        public static int dmNameTitle = 2131034270;

        public static int dmNameTooShort = 2131034271;

        public static int dmQtyTitle = 2131034272;

        public static int dmTcCancel = 2131034273;

        public static int folder_auto_fmt = 2131034274;

        public static int folder_bad = 2131034275;

        public static int folder_browse = 2131034276;

        public static int folder_choose = 2131034277;

        public static int folder_choose_start = 2131034278;

        public static int folder_custom_fmt = 2131034279;

        public static int folder_help = 2131034280;

        public static int folder_next_auto = 2131034281;

        public static int folder_next_fmt = 2131034282;

        public static int folder_no_picker = 2131034283;

        public static int folder_none = 2131034284;

        public static int folder_not_path = 2131034285;

        public static int folder_path_hint = 2131034286;

        public static int folder_reset = 2131034287;

        public static int folder_sd_warning = 2131034288;

        public static int folder_searched = 2131034289;

        public static int folder_set_next = 2131034290;

        public static int folder_set_now = 2131034291;

        public static int folder_title = 2131034292;

        public static int folder_unavailable = 2131034293;

        public static int folder_use_path = 2131034294;

        public static int folder_why_missing = 2131034295;

        public static int folder_why_modules = 2131034296;

        public static int folder_why_ok = 2131034297;

        public static int folder_why_romfs = 2131034298;

        public static int folder_why_shaders = 2131034299;

        public static int folder_why_unreadable = 2131034300;

        public static int gear_folder = 2131034301;

        public static int tl2_aim = 2131034302;

        public static int tl2_aim_left = 2131034303;

        public static int tl2_aim_right = 2131034304;

        public static int tl2_extras = 2131034305;

        public static int tl2_gear_controls = 2131034306;

        public static int tl2_gear_display = 2131034307;

        public static int tl2_gear_game = 2131034308;

        public static int tl2_gear_perf = 2131034309;

        public static int tl2_hold_walk = 2131034310;

        public static int tl2_iso = 2131034311;

        public static int tl2_iso_note = 2131034312;

        public static int tl2_layout_note = 2131034313;

        public static int tl2_layout_side = 2131034314;

        public static int tl2_layout_touch = 2131034315;

        public static int tl2_mod = 2131034316;

        public static int tl2_mod_note = 2131034317;

        public static int tl2_mods_bad = 2131034318;

        public static int tl2_mods_button = 2131034319;

        public static int tl2_mods_failed = 2131034320;

        public static int tl2_mods_folder = 2131034321;

        public static int tl2_mods_line = 2131034322;

        public static int tl2_mods_none = 2131034323;

        public static int tl2_mods_overridden = 2131034324;

        public static int tl2_mods_overrides = 2131034325;

        public static int tl2_mods_preparing = 2131034326;

        public static int tl2_mods_restart = 2131034327;

        public static int tl2_mods_restart_later = 2131034328;

        public static int tl2_mods_restart_now = 2131034329;

        public static int tl2_mods_restart_off = 2131034330;

        public static int tl2_mods_restart_on = 2131034331;

        public static int tl2_mods_restart_q = 2131034332;

        public static int tl2_mods_title = 2131034333;

        public static int tl2_mp_lan_note = 2131034334;

        public static int tl2_orb_numbers = 2131034335;

        public static int tl2_pointer = 2131034336;

        public static int tl2_tap = 2131034337;

        public static int tl2_tap_a = 2131034338;

        public static int tl2_tap_face = 2131034339;

        public static int tl2_touch = 2131034340;
    }

  public static final class layout {
        private layout() {}

        public static int widget_2x2 = 2130903040;

        public static int widget_4x2 = 2130903041;
    }

  public static final class xml {
        private xml() {}

        public static int widget_2x2_info = 2131099648;

        public static int widget_4x2_info = 2131099649;
    }

  public static final class id {
        private id() {}

        public static int widget_card = 2130837504;

        public static int widget_content = 2130837505;

        public static int widget_exp_0 = 2130837506;

        public static int widget_exp_1 = 2130837507;

        public static int widget_exp_2 = 2130837508;

        public static int widget_footer = 2130837509;

        public static int widget_gold_0 = 2130837510;

        public static int widget_gold_1 = 2130837511;

        public static int widget_gold_2 = 2130837512;

        public static int widget_hero_0 = 2130837513;

        public static int widget_hero_1 = 2130837514;

        public static int widget_hero_2 = 2130837515;

        public static int widget_message = 2130837516;

        public static int widget_name_0 = 2130837517;

        public static int widget_name_1 = 2130837518;

        public static int widget_name_2 = 2130837519;

        public static int widget_refresh = 2130837520;

        public static int widget_stats_0 = 2130837521;

        public static int widget_stats_1 = 2130837522;

        public static int widget_stats_2 = 2130837523;

        public static int widget_title = 2130837524;
    }
}
