package com.obsaria.client.callHandler;

public final class R
{

    public static final class anim
    {

        public static final int push_left_in = 0x7f040000;
        public static final int push_left_out = 0x7f040001;
        public static final int slide_in_wizard = 0x7f040002;
        public static final int slide_in_wizard_back = 0x7f040003;
        public static final int slide_left = 0x7f040004;
        public static final int slide_out_wizard = 0x7f040005;
        public static final int slide_out_wizard_back = 0x7f040006;
        public static final int slide_right = 0x7f040007;

        public anim()
        {
        }
    }

    public static final class attr
    {

        public static final int state_active = 0x7f010000;

        public attr()
        {
        }
    }

    public static final class color
    {

        public static final int background_blue = 0x7f060004;
        public static final int black = 0x7f060000;
        public static final int button_green = 0x7f06000a;
        public static final int dark_grey = 0x7f060007;
        public static final int error_message = 0x7f060003;
        public static final int help_blue = 0x7f06000c;
        public static final int hint_grey = 0x7f060006;
        public static final int light_grey = 0x7f060008;
        public static final int list_grey = 0x7f060005;
        public static final int num_color = 0x7f06000b;
        public static final int screen_background = 0x7f060002;
        public static final int transparent_red = 0x7f060009;
        public static final int white = 0x7f060001;

        public color()
        {
        }
    }

    public static final class drawable
    {

        public static final int alert_border = 0x7f020000;
        public static final int alert_border_callhandler = 0x7f020001;
        public static final int answer_button = 0x7f020002;
        public static final int answer_button_normal = 0x7f020003;
        public static final int answer_button_pressed = 0x7f020004;
        public static final int arrow_left = 0x7f020005;
        public static final int arrow_left_bg = 0x7f020006;
        public static final int arrow_left_down = 0x7f020007;
        public static final int arrow_right = 0x7f020008;
        public static final int arrow_right_bg = 0x7f020009;
        public static final int arrow_right_down = 0x7f02000a;
        public static final int bar_bg = 0x7f02000b;
        public static final int bg_box = 0x7f02000c;
        public static final int bg_image = 0x7f02000d;
        public static final int bg_notifiction_icon = 0x7f02000e;
        public static final int bg_notifiction_icon_top_trey = 0x7f02000f;
        public static final int border = 0x7f020010;
        public static final int btn_call = 0x7f020011;
        public static final int btn_change = 0x7f020012;
        public static final int btn_change_clicked = 0x7f020013;
        public static final int btn_change_disable = 0x7f020014;
        public static final int btn_close = 0x7f020015;
        public static final int btn_dismiss = 0x7f020016;
        public static final int btn_exit = 0x7f020017;
        public static final int btn_exit_clicked = 0x7f020018;
        public static final int btn_exit_disable = 0x7f020019;
        public static final int btn_hide = 0x7f02001a;
        public static final int btn_invite = 0x7f02001b;
        public static final int btn_invite_clicked = 0x7f02001c;
        public static final int btn_invite_disable = 0x7f02001d;
        public static final int btn_like = 0x7f02001e;
        public static final int btn_no = 0x7f02001f;
        public static final int btn_no_clicked = 0x7f020020;
        public static final int btn_no_disable = 0x7f020021;
        public static final int btn_ok = 0x7f020022;
        public static final int btn_ok_clicked = 0x7f020023;
        public static final int btn_ok_disable = 0x7f020024;
        public static final int btn_preview = 0x7f020025;
        public static final int btn_preview_clicked = 0x7f020026;
        public static final int btn_preview_disable = 0x7f020027;
        public static final int btn_readnow = 0x7f020028;
        public static final int btn_speaker = 0x7f020029;
        public static final int btn_speaker_off = 0x7f02002a;
        public static final int btn_unmatch = 0x7f02002b;
        public static final int btn_unmatch_clicked = 0x7f02002c;
        public static final int btn_unmatch_disable = 0x7f02002d;
        public static final int btn_yes = 0x7f02002e;
        public static final int btn_yes_clicked = 0x7f02002f;
        public static final int btn_yes_disable = 0x7f020030;
        public static final int button2 = 0x7f020031;
        public static final int button3 = 0x7f020032;
        public static final int button_background = 0x7f020033;
        public static final int button_background_callhandler = 0x7f020034;
        public static final int button_change_disable = 0x7f020035;
        public static final int button_change_selector = 0x7f020036;
        public static final int button_done = 0x7f020037;
        public static final int button_done_clicked = 0x7f020038;
        public static final int button_done_disable = 0x7f020039;
        public static final int button_done_enable = 0x7f02003a;
        public static final int button_done_mdpi = 0x7f02003b;
        public static final int button_done_small = 0x7f02003c;
        public static final int button_finish = 0x7f02003d;
        public static final int button_invite_selector = 0x7f02003e;
        public static final int button_long_match_manually_clicked = 0x7f02003f;
        public static final int button_long_match_manually_disabled = 0x7f020040;
        public static final int button_long_match_manually_enabled = 0x7f020041;
        public static final int button_long_not_now_clicked = 0x7f020042;
        public static final int button_long_not_now_disabled = 0x7f020043;
        public static final int button_long_not_now_enabled = 0x7f020044;
        public static final int button_long_show_contacts_clicked = 0x7f020045;
        public static final int button_long_show_contacts_disabled = 0x7f020046;
        public static final int button_long_show_contacts_enabled = 0x7f020047;
        public static final int button_long_show_matches_clicked = 0x7f020048;
        public static final int button_long_show_matches_disabled = 0x7f020049;
        public static final int button_long_show_matches_enabled = 0x7f02004a;
        public static final int button_long_show_suggestions_clicked = 0x7f02004b;
        public static final int button_long_show_suggestions_disabled = 0x7f02004c;
        public static final int button_long_show_suggestions_enabled = 0x7f02004d;
        public static final int button_match_manually = 0x7f02004e;
        public static final int button_next = 0x7f02004f;
        public static final int button_next_mdpi = 0x7f020050;
        public static final int button_next_small = 0x7f020051;
        public static final int button_no_selector = 0x7f020052;
        public static final int button_not_now = 0x7f020053;
        public static final int button_ok = 0x7f020054;
        public static final int button_preview_selector = 0x7f020055;
        public static final int button_short_change_clicked_small = 0x7f020056;
        public static final int button_short_change_disabled_small = 0x7f020057;
        public static final int button_short_change_enabled_small = 0x7f020058;
        public static final int button_short_done_clicked = 0x7f020059;
        public static final int button_short_done_clicked_small = 0x7f02005a;
        public static final int button_short_done_disabled = 0x7f02005b;
        public static final int button_short_done_disabled_small = 0x7f02005c;
        public static final int button_short_done_enabled = 0x7f02005d;
        public static final int button_short_done_enabled_small = 0x7f02005e;
        public static final int button_short_next = 0x7f02005f;
        public static final int button_short_next_clicked = 0x7f020060;
        public static final int button_short_next_clicked_small = 0x7f020061;
        public static final int button_short_next_disabled = 0x7f020062;
        public static final int button_short_next_disabled_small = 0x7f020063;
        public static final int button_short_next_enabled = 0x7f020064;
        public static final int button_short_next_enabled_small = 0x7f020065;
        public static final int button_short_next_small = 0x7f020066;
        public static final int button_short_preview_clicked_small = 0x7f020067;
        public static final int button_short_preview_disabled_small = 0x7f020068;
        public static final int button_short_preview_enabled_small = 0x7f020069;
        public static final int button_short_unmatch_clicked = 0x7f02006a;
        public static final int button_short_unmatch_clicked_small = 0x7f02006b;
        public static final int button_short_unmatch_disabled = 0x7f02006c;
        public static final int button_short_unmatch_disabled_small = 0x7f02006d;
        public static final int button_short_unmatch_enabled = 0x7f02006e;
        public static final int button_short_unmatch_enabled_small = 0x7f02006f;
        public static final int button_show_matches = 0x7f020070;
        public static final int button_show_suggestions = 0x7f020071;
        public static final int button_small = 0x7f020072;
        public static final int button_small2 = 0x7f020073;
        public static final int button_small2_callhandler = 0x7f020074;
        public static final int button_small2_disabled = 0x7f020075;
        public static final int button_small2_disabled_callhandler = 0x7f020076;
        public static final int button_small_hover = 0x7f020077;
        public static final int button_small_hover_callhandler = 0x7f020078;
        public static final int button_unmatch = 0x7f020079;
        public static final int button_unmatch_clicked = 0x7f02007a;
        public static final int button_unmatch_disable = 0x7f02007b;
        public static final int button_unmatch_disabled = 0x7f02007c;
        public static final int button_unmatch_enable = 0x7f02007d;
        public static final int button_unmatch_mdpi = 0x7f02007e;
        public static final int button_unmatch_selector = 0x7f02007f;
        public static final int button_unmatch_small = 0x7f020080;
        public static final int button_wizard_finish = 0x7f020081;
        public static final int button_wizard_next = 0x7f020082;
        public static final int button_wizard_next_first = 0x7f020083;
        public static final int button_wizard_prev = 0x7f020084;
        public static final int button_wizard_welcome = 0x7f020085;
        public static final int button_yes_selector = 0x7f020086;
        public static final int call_ic = 0x7f020087;
        public static final int caller_name_frame = 0x7f020088;
        public static final int caller_screen_icon = 0x7f020089;
        public static final int cancel_button = 0x7f02008a;
        public static final int cancel_button_normal = 0x7f02008b;
        public static final int carousel_bg = 0x7f02008c;
        public static final int carousel_picture_frame_54x54 = 0x7f02008d;
        public static final int carusel_bg = 0x7f02008e;
        public static final int close_button_animation = 0x7f02008f;
        public static final int close_button_animation_normal = 0x7f020090;
        public static final int dialog_refresh_result_marging = 0x7f020091;
        public static final int divider = 0x7f020092;
        public static final int done = 0x7f020093;
        public static final int done_clicked = 0x7f020094;
        public static final int done_disable = 0x7f020095;
        public static final int done_disabled = 0x7f020096;
        public static final int done_enable = 0x7f020097;
        public static final int end_call_button = 0x7f020098;
        public static final int end_call_button_small = 0x7f020099;
        public static final int exit = 0x7f02009a;
        public static final int exit_disabled = 0x7f02009b;
        public static final int facebook_icon = 0x7f02009c;
        public static final int faq_icon = 0x7f02009d;
        public static final int faq_icon_small = 0x7f02009e;
        public static final int fatal_error_bg = 0x7f02009f;
        public static final int filler = 0x7f0200a0;
        public static final int filler_bar = 0x7f0200a1;
        public static final int finish_clicked = 0x7f0200a2;
        public static final int finish_disabled = 0x7f0200a3;
        public static final int finish_enable = 0x7f0200a4;
        public static final int ft_ads_bgr_box = 0x7f0200a5;
        public static final int ft_ads_close_btn = 0x7f0200a6;
        public static final int ft_ads_get_pro_btn = 0x7f0200a7;
        public static final int gradient_blue = 0x7f0200a8;
        public static final int grey_bar = 0x7f0200a9;
        public static final int grey_bg = 0x7f0200aa;
        public static final int header = 0x7f0200ab;
        public static final int header320 = 0x7f0200ac;
        public static final int header_bg = 0x7f0200ad;
        public static final int header_bg_small = 0x7f0200ae;
        public static final int header_landscape = 0x7f0200af;
        public static final int header_suggested_320 = 0x7f0200b0;
        public static final int header_suggested_matches320 = 0x7f0200b1;
        public static final int help_bg = 0x7f0200b2;
        public static final int help_bgr_small = 0x7f0200b3;
        public static final int help_header_bgr = 0x7f0200b4;
        public static final int help_txt_bgr = 0x7f0200b5;
        public static final int hide_button = 0x7f0200b6;
        public static final int hide_button_normal = 0x7f0200b7;
        public static final int hide_button_small = 0x7f0200b8;
        public static final int hint_background = 0x7f0200b9;
        public static final int ic_fb_no_profile = 0x7f0200ba;
        public static final int ic_jog_dial_answer = 0x7f0200bb;
        public static final int ic_jog_dial_decline = 0x7f0200bc;
        public static final int ic_launcher = 0x7f0200bd;
        public static final int ic_menu_feedback = 0x7f0200be;
        public static final int ic_menu_go_pro = 0x7f0200bf;
        public static final int ic_menu_help = 0x7f0200c0;
        public static final int ic_menu_invite = 0x7f0200c1;
        public static final int ic_menu_refresh = 0x7f0200c2;
        public static final int ic_popup_sync_1 = 0x7f0200c3;
        public static final int icon = 0x7f0200c4;
        public static final int icon_for_header = 0x7f0200c5;
        public static final int icon_for_header_small = 0x7f0200c6;
        public static final int icon_launcher = 0x7f0200c7;
        public static final int icon_no_photo = 0x7f0200c8;
        public static final int icon_no_photo_40x40 = 0x7f0200c9;
        public static final int ignore_button = 0x7f0200ca;
        public static final int ignore_button_normal = 0x7f0200cb;
        public static final int ignore_button_pressed = 0x7f0200cc;
        public static final int incall_photo_border = 0x7f0200cd;
        public static final int jog_tab_bar_left_answer = 0x7f0200ce;
        public static final int jog_tab_bar_left_end_confirm_gray = 0x7f0200cf;
        public static final int jog_tab_bar_left_end_confirm_green = 0x7f0200d0;
        public static final int jog_tab_bar_left_end_normal = 0x7f0200d1;
        public static final int jog_tab_bar_left_end_pressed = 0x7f0200d2;
        public static final int jog_tab_bar_left_generic = 0x7f0200d3;
        public static final int jog_tab_bar_right_decline = 0x7f0200d4;
        public static final int jog_tab_bar_right_end_confirm_gray = 0x7f0200d5;
        public static final int jog_tab_bar_right_end_confirm_red = 0x7f0200d6;
        public static final int jog_tab_bar_right_end_normal = 0x7f0200d7;
        public static final int jog_tab_bar_right_end_pressed = 0x7f0200d8;
        public static final int jog_tab_bar_right_generic = 0x7f0200d9;
        public static final int jog_tab_left_answer = 0x7f0200da;
        public static final int jog_tab_left_confirm_gray = 0x7f0200db;
        public static final int jog_tab_left_confirm_green = 0x7f0200dc;
        public static final int jog_tab_left_generic = 0x7f0200dd;
        public static final int jog_tab_left_normal = 0x7f0200de;
        public static final int jog_tab_left_pressed = 0x7f0200df;
        public static final int jog_tab_right_confirm_gray = 0x7f0200e0;
        public static final int jog_tab_right_confirm_red = 0x7f0200e1;
        public static final int jog_tab_right_decline = 0x7f0200e2;
        public static final int jog_tab_right_generic = 0x7f0200e3;
        public static final int jog_tab_right_normal = 0x7f0200e4;
        public static final int jog_tab_right_pressed = 0x7f0200e5;
        public static final int jog_tab_target_gray = 0x7f0200e6;
        public static final int jog_tab_target_green = 0x7f0200e7;
        public static final int jog_tab_target_red = 0x7f0200e8;
        public static final int labels_background = 0x7f0200e9;
        public static final int list_item_colors = 0x7f0200ea;
        public static final int match_manually = 0x7f0200eb;
        public static final int matcher_background = 0x7f0200ec;
        public static final int message_bar = 0x7f0200ed;
        public static final int mobile_bottom_boy = 0x7f0200ee;
        public static final int mobile_left = 0x7f0200ef;
        public static final int mobile_left_95 = 0x7f0200f0;
        public static final int mobile_midle = 0x7f0200f1;
        public static final int mute = 0x7f0200f2;
        public static final int mute_btn_off = 0x7f0200f3;
        public static final int mute_btn_on = 0x7f0200f4;
        public static final int mute_disable = 0x7f0200f5;
        public static final int next = 0x7f0200f6;
        public static final int next_disabled = 0x7f0200f7;
        public static final int notification_background = 0x7f0200f8;
        public static final int number_background = 0x7f0200f9;
        public static final int pic_border = 0x7f0200fa;
        public static final int pic_border_carousel = 0x7f0200fb;
        public static final int picture_downloading = 0x7f0200fc;
        public static final int picture_frame = 0x7f0200fd;
        public static final int picture_frame_37x37 = 0x7f0200fe;
        public static final int picture_frame_94x94_suggested_matches = 0x7f0200ff;
        public static final int picture_unknown = 0x7f020100;
        public static final int picture_unknown37x37 = 0x7f020101;
        public static final int picture_unknown_large = 0x7f020102;
        public static final int popup = 0x7f020103;
        public static final int preview_picture_border = 0x7f020104;
        public static final int profile_default = 0x7f020105;
        public static final int prog_bar_blue = 0x7f020106;
        public static final int prog_bar_grey = 0x7f020107;
        public static final int progress_bg_clip = 0x7f020108;
        public static final int progress_clip = 0x7f020109;
        public static final int progress_drawable = 0x7f02010a;
        public static final int ringer_video_frame = 0x7f02010b;
        public static final int selection_bar = 0x7f02010c;
        public static final int show_all_icon = 0x7f02010d;
        public static final int show_matches = 0x7f02010e;
        public static final int show_suggestions = 0x7f02010f;
        public static final int silence_button = 0x7f020110;
        public static final int silence_button_disabled = 0x7f020111;
        public static final int silence_button_focused = 0x7f020112;
        public static final int silence_button_normal = 0x7f020113;
        public static final int silence_button_pressed = 0x7f020114;
        public static final int small_edit_text_border = 0x7f020115;
        public static final int sms_ic = 0x7f020116;
        public static final int spinner_animation = 0x7f020117;
        public static final int spinner_image = 0x7f020118;
        public static final int status_bar_icon = 0x7f020119;
        public static final int suggested_contact_frame = 0x7f02011a;
        public static final int suggested_contact_frame_small = 0x7f02011b;
        public static final int suggested_contact_icon = 0x7f02011c;
        public static final int task_bar = 0x7f02011d;
        public static final int task_bar_1px = 0x7f02011e;
        public static final int test = 0x7f02011f;
        public static final int tutorial_icon = 0x7f020120;
        public static final int unknown_contact_carousel = 0x7f020121;
        public static final int unknown_suggested_contact = 0x7f020122;
        public static final int unmatch = 0x7f020123;
        public static final int unmatch_clicked = 0x7f020124;
        public static final int unmatch_disable = 0x7f020125;
        public static final int unmatch_disabled = 0x7f020126;
        public static final int unmatch_enable = 0x7f020127;
        public static final int unmatched_icon157x157 = 0x7f020128;
        public static final int wiz_anim_bg = 0x7f020129;
        public static final int wiz_anim_mobile_bottom = 0x7f02012a;
        public static final int wiz_anim_mobile_left = 0x7f02012b;
        public static final int wiz_anim_mobile_right = 0x7f02012c;
        public static final int wiz_anim_mobile_top = 0x7f02012d;
        public static final int wiz_anim_txt_header = 0x7f02012e;
        public static final int wiz_back = 0x7f02012f;
        public static final int wiz_back_pressed = 0x7f020130;
        public static final int wiz_finish = 0x7f020131;
        public static final int wiz_finish_pressed = 0x7f020132;
        public static final int wiz_nav_bg_initial = 0x7f020133;
        public static final int wiz_nav_bg_normal = 0x7f020134;
        public static final int wiz_next = 0x7f020135;
        public static final int wiz_next_first = 0x7f020136;
        public static final int wiz_next_first_pressed = 0x7f020137;
        public static final int wiz_next_pressed = 0x7f020138;
        public static final int wiz_welcome = 0x7f020139;
        public static final int wiz_welcome_pressed = 0x7f02013a;
        public static final int wizard_1 = 0x7f02013b;
        public static final int wizard_1_from_help = 0x7f02013c;
        public static final int wizard_2 = 0x7f02013d;
        public static final int wizard_3 = 0x7f02013e;
        public static final int wizard_animation_bg = 0x7f02013f;
        public static final int wizard_animation_mobile_bottom_bg = 0x7f020140;
        public static final int wizard_animation_mobile_left_bg = 0x7f020141;
        public static final int wizard_animation_mobile_right_bg = 0x7f020142;
        public static final int wizard_animation_mobile_top_bg = 0x7f020143;
        public static final int wizard_animation_txt_header = 0x7f020144;
        public static final int wizard_wellcome_page = 0x7f020145;
        public static final int wizard_wellcome_page_intro = 0x7f020146;

        public drawable()
        {
        }
    }

    public static final class id
    {

        public static final int RingerOutLayout = 0x7f0a0018;
        public static final int ads = 0x7f0a0000;
        public static final int adview_layout = 0x7f0a0026;
        public static final int adview_layout_sms = 0x7f0a0091;
        public static final int animationLayout = 0x7f0a001f;
        public static final int animation_wizard_main = 0x7f0a001d;
        public static final int answer = 0x7f0a0017;
        public static final int askagain_checkbox = 0x7f0a0004;
        public static final int billing_supported = 0x7f0a006d;
        public static final int bottom_checkbox = 0x7f0a003a;
        public static final int bottom_section = 0x7f0a0011;
        public static final int btnOk = 0x7f0a0084;
        public static final int btn_ok = 0x7f0a0074;
        public static final int buttonLayout = 0x7f0a0027;
        public static final int buy_button = 0x7f0a006e;
        public static final int callbye_layout = 0x7f0a0025;
        public static final int cancel = 0x7f0a001c;
        public static final int centered_bottom_button = 0x7f0a003d;
        public static final int centered_button = 0x7f0a0035;
        public static final int checkbox = 0x7f0a004a;
        public static final int collection = 0x7f0a0065;
        public static final int collection_hint = 0x7f0a004e;
        public static final int contact_facebook_img = 0x7f0a0061;
        public static final int contact_image = 0x7f0a0085;
        public static final int contact_name = 0x7f0a0056;
        public static final int contact_name2 = 0x7f0a005e;
        public static final int current_ringtone_border = 0x7f0a0050;
        public static final int custom_dialog_progress_text = 0x7f0a0037;
        public static final int custom_dialog_text = 0x7f0a0039;
        public static final int custom_dialog_title = 0x7f0a002c;
        public static final int description = 0x7f0a004b;
        public static final int details = 0x7f0a0093;
        public static final int dialog_no_button = 0x7f0a0048;
        public static final int dialog_ok_button = 0x7f0a0049;
        public static final int dialog_refresh_buttonbtn = 0x7f0a0044;
        public static final int dialog_refresh_text = 0x7f0a0042;
        public static final int dialog_refresh_topbtn = 0x7f0a0043;
        public static final int dialog_yes_button = 0x7f0a0047;
        public static final int displayText = 0x7f0a0001;
        public static final int divider = 0x7f0a0068;
        public static final int donematchpicker_button = 0x7f0a005b;
        public static final int dont_ask_button = 0x7f0a0033;
        public static final int dontask_checkbox_contact = 0x7f0a000d;
        public static final int dontask_checkbox_ever = 0x7f0a000e;
        public static final int empty_view = 0x7f0a0064;
        public static final int facebook_friend_img = 0x7f0a006a;
        public static final int facebook_hint = 0x7f0a0052;
        public static final int facebook_list = 0x7f0a0054;
        public static final int facebook_list_title = 0x7f0a0063;
        public static final int facetones_purchase_ok = 0x7f0a008d;
        public static final int facetones_purchase_spinner = 0x7f0a008c;
        public static final int faq = 0x7f0a0077;
        public static final int feedback = 0x7f0a009c;
        public static final int first_name = 0x7f0a006b;
        public static final int full_container = 0x7f0a000f;
        public static final int get_pro_adbutton = 0x7f0a0028;
        public static final int goto_pro = 0x7f0a0098;
        public static final int header_text = 0x7f0a001e;
        public static final int help = 0x7f0a009b;
        public static final int help_dismiss_btn = 0x7f0a0060;
        public static final int help_text = 0x7f0a005f;
        public static final int hide_adbutton = 0x7f0a0029;
        public static final int hide_animation = 0x7f0a000b;
        public static final int hide_ringerout = 0x7f0a001a;
        public static final int ignore = 0x7f0a0016;
        public static final int image_layout = 0x7f0a0055;
        public static final int incomingCallWidget = 0x7f0a0014;
        public static final int incoming_call_label = 0x7f0a0015;
        public static final int intro_button = 0x7f0a007b;
        public static final int intro_main = 0x7f0a007a;
        public static final int invite_button = 0x7f0a0087;
        public static final int item_choices = 0x7f0a006f;
        public static final int item_name = 0x7f0a007c;
        public static final int item_quantity = 0x7f0a007d;
        public static final int last_name = 0x7f0a006c;
        public static final int layout_bg = 0x7f0a002a;
        public static final int layout_buttons = 0x7f0a002e;
        public static final int layout_buttons1 = 0x7f0a0031;
        public static final int layout_progress = 0x7f0a0036;
        public static final int layout_root = 0x7f0a002b;
        public static final int like = 0x7f0a0069;
        public static final int link_faq = 0x7f0a0078;
        public static final int link_tutorial = 0x7f0a0076;
        public static final int list_devider = 0x7f0a005d;
        public static final int loading_list = 0x7f0a0067;
        public static final int log = 0x7f0a0072;
        public static final int main_view = 0x7f0a0092;
        public static final int message = 0x7f0a0024;
        public static final int mobile_bottom = 0x7f0a0023;
        public static final int mobile_left = 0x7f0a0021;
        public static final int mobile_right = 0x7f0a0022;
        public static final int mobile_top = 0x7f0a0020;
        public static final int name = 0x7f0a0009;
        public static final int name_ringerout = 0x7f0a0019;
        public static final int navigation_fragment = 0x7f0a0097;
        public static final int negative_button = 0x7f0a0032;
        public static final int neutral_button = 0x7f0a0030;
        public static final int never_ask_button = 0x7f0a0034;
        public static final int nextmatch_button = 0x7f0a0059;
        public static final int no_button = 0x7f0a0003;
        public static final int number = 0x7f0a004f;
        public static final int ok_popup = 0x7f0a008a;
        public static final int owned_items = 0x7f0a0071;
        public static final int payload_edit_button = 0x7f0a0070;
        public static final int payload_text = 0x7f0a004c;
        public static final int phone = 0x7f0a0010;
        public static final int phone_icon = 0x7f0a0013;
        public static final int positive_button = 0x7f0a002f;
        public static final int preview_button = 0x7f0a0086;
        public static final int prevmatch_button = 0x7f0a0057;
        public static final int progress_bar = 0x7f0a003b;
        public static final int progress_image_spinner = 0x7f0a0062;
        public static final int progress_text = 0x7f0a003c;
        public static final int progressbar_Horizontal = 0x7f0a0038;
        public static final int read_sms = 0x7f0a0090;
        public static final int refresh = 0x7f0a0099;
        public static final int ringbye_root = 0x7f0a000c;
        public static final int search_txt = 0x7f0a0066;
        public static final int show_suggestions = 0x7f0a009a;
        public static final int silence = 0x7f0a0012;
        public static final int sms_from = 0x7f0a008f;
        public static final int sms_icon = 0x7f0a008e;
        public static final int speaker = 0x7f0a001b;
        public static final int status = 0x7f0a000a;
        public static final int status_icon = 0x7f0a003e;
        public static final int status_progress = 0x7f0a0040;
        public static final int status_text = 0x7f0a0041;
        public static final int strDlgSecondText = 0x7f0a0083;
        public static final int strDlgText = 0x7f0a0082;
        public static final int suggest = 0x7f0a0053;
        public static final int suggest_count = 0x7f0a005c;
        public static final int suggest_icon = 0x7f0a0058;
        public static final int text = 0x7f0a008b;
        public static final int text_popup = 0x7f0a0089;
        public static final int textView1 = 0x7f0a0073;
        public static final int thumbnail = 0x7f0a004d;
        public static final int tip_text_1 = 0x7f0a0045;
        public static final int tip_text_2 = 0x7f0a0046;
        public static final int title = 0x7f0a003f;
        public static final int title_layout = 0x7f0a0051;
        public static final int top_txt = 0x7f0a002d;
        public static final int tutorial = 0x7f0a0075;
        public static final int un_match_button = 0x7f0a0088;
        public static final int unmatch_button = 0x7f0a005a;
        public static final int video = 0x7f0a0005;
        public static final int view1 = 0x7f0a0007;
        public static final int view2 = 0x7f0a0008;
        public static final int viewflipper = 0x7f0a0006;
        public static final int webview = 0x7f0a007e;
        public static final int wiz_button_next = 0x7f0a0081;
        public static final int wiz_button_prev = 0x7f0a0080;
        public static final int wizard_image = 0x7f0a0079;
        public static final int wizard_image2 = 0x7f0a0095;
        public static final int wizard_image3 = 0x7f0a0096;
        public static final int wizard_image_intro = 0x7f0a0094;
        public static final int wizard_navigation = 0x7f0a007f;
        public static final int yes_button = 0x7f0a0002;

        public id()
        {
        }
    }

    public static final class layout
    {

        public static final int ads_ringbye = 0x7f030000;
        public static final int animation = 0x7f030001;
        public static final int animation_ringbye = 0x7f030002;
        public static final int animation_ringer = 0x7f030003;
        public static final int animation_ringerapi5 = 0x7f030004;
        public static final int animation_ringermb200 = 0x7f030005;
        public static final int animation_ringerout = 0x7f030006;
        public static final int animation_wizard = 0x7f030007;
        public static final int billing_not_supported = 0x7f030008;
        public static final int callbye = 0x7f030009;
        public static final int custom_dialog = 0x7f03000a;
        public static final int custom_notifcation = 0x7f03000b;
        public static final int custom_notification_no_progress = 0x7f03000c;
        public static final int dialog_refresh_results = 0x7f03000d;
        public static final int dialog_with_checkbox = 0x7f03000e;
        public static final int edit_payload = 0x7f03000f;
        public static final int facebook_collection_item = 0x7f030010;
        public static final int facebook_contacts_list = 0x7f030011;
        public static final int facebook_friend_picker = 0x7f030012;
        public static final int facebook_help = 0x7f030013;
        public static final int facebook_item = 0x7f030014;
        public static final int facebook_list = 0x7f030015;
        public static final int facebook_matching = 0x7f030016;
        public static final int facebook_matching_item = 0x7f030017;
        public static final int facetones_billing = 0x7f030018;
        public static final int fatal_error_dialog = 0x7f030019;
        public static final int help = 0x7f03001a;
        public static final int image_viewer_wizard_pane = 0x7f03001b;
        public static final int intro = 0x7f03001c;
        public static final int item_row = 0x7f03001d;
        public static final int like = 0x7f03001e;
        public static final int main = 0x7f03001f;
        public static final int navigator_wizard_pane = 0x7f030020;
        public static final int new_custom_dialog = 0x7f030021;
        public static final int picture_frame = 0x7f030022;
        public static final int preview_pop_up = 0x7f030023;
        public static final int purchase_popup = 0x7f030024;
        public static final int purchase_progress = 0x7f030025;
        public static final int smsin = 0x7f030026;
        public static final int video_ringbye = 0x7f030027;
        public static final int video_ringer = 0x7f030028;
        public static final int video_ringerapi5 = 0x7f030029;
        public static final int video_ringermb200 = 0x7f03002a;
        public static final int video_ringerout = 0x7f03002b;
        public static final int wizard = 0x7f03002c;

        public layout()
        {
        }
    }

    public static final class menu
    {

        public static final int facebook_matcher = 0x7f090000;

        public menu()
        {
        }
    }

    public static final class raw
    {

        public static final int diminutives = 0x7f050000;

        public raw()
        {
        }
    }

    public static final class string
    {

        public static final int Choose_friend_below_txt = 0x7f070066;
        public static final int Choose_friend_below_txt_normal = 0x7f070067;
        public static final int android_test_canceled = 0x7f070028;
        public static final int android_test_item_unavailable = 0x7f07002a;
        public static final int android_test_purchased = 0x7f070029;
        public static final int android_test_refunded = 0x7f07002b;
        public static final int app_fatal_error = 0x7f070003;
        public static final int app_name = 0x7f070001;
        public static final int background_indicate = 0x7f0700c7;
        public static final int billing_not_supported_message = 0x7f070016;
        public static final int billing_not_supported_title = 0x7f070015;
        public static final int btn_match_manualy = 0x7f0700b7;
        public static final int btn_show_matches = 0x7f0700b8;
        public static final int btn_show_suggestions = 0x7f0700b6;
        public static final int build_number = 0x7f07004e;
        public static final int buy = 0x7f07001c;
        public static final int cancel = 0x7f070076;
        public static final int cannot_connect_message = 0x7f070018;
        public static final int cannot_connect_title = 0x7f070017;
        public static final int card_title_incoming_call = 0x7f07003d;
        public static final int close_button = 0x7f070087;
        public static final int close_message_install = 0x7f070088;
        public static final int close_message_login = 0x7f070089;
        public static final int collection_hint = 0x7f070077;
        public static final int congratulations = 0x7f0700a9;
        public static final int contacts_loading = 0x7f070071;
        public static final int crash_report_dialog_message = 0x7f07005d;
        public static final int crash_report_dialog_title = 0x7f07005e;
        public static final int crash_report_subject = 0x7f07005c;
        public static final int dismiss = 0x7f07007f;
        public static final int do_not_show_again = 0x7f070013;
        public static final int do_not_show_again_contact = 0x7f070046;
        public static final int do_not_show_again_ever = 0x7f070045;
        public static final int done = 0x7f0700a5;
        public static final int edit_payload = 0x7f07001e;
        public static final int edit_payload_accept = 0x7f070020;
        public static final int edit_payload_clear = 0x7f070021;
        public static final int edit_payload_title = 0x7f07001f;
        public static final int error_general = 0x7f0700a2;
        public static final int exit = 0x7f07007b;
        public static final int expl_msg = 0x7f07008a;
        public static final int facebook_actions = 0x7f07006d;
        public static final int facebook_application_development_id = 0x7f07004d;
        public static final int facebook_application_id = 0x7f07004c;
        public static final int facebook_back_msg = 0x7f070070;
        public static final int facebook_change_btn = 0x7f070065;
        public static final int facebook_data_error = 0x7f07006f;
        public static final int facebook_downloading = 0x7f07006a;
        public static final int facebook_friend_downloading = 0x7f07006b;
        public static final int facebook_hint = 0x7f070063;
        public static final int facebook_like_description = 0x7f07009d;
        public static final int facebook_like_message = 0x7f07009a;
        public static final int facebook_like_message_match = 0x7f07009f;
        public static final int facebook_like_name = 0x7f07009b;
        public static final int facebook_like_pic_url = 0x7f07009e;
        public static final int facebook_like_url = 0x7f07009c;
        public static final int facebook_list_title = 0x7f070068;
        public static final int facebook_list_title_replace = 0x7f070097;
        public static final int facebook_login_error = 0x7f070052;
        public static final int facebook_match_btn = 0x7f070064;
        public static final int facebook_matcher = 0x7f07005f;
        public static final int facebook_photos_successfully_downloaded = 0x7f07004a;
        public static final int facebook_popup = 0x7f070060;
        public static final int facetones_help_text = 0x7f070081;
        public static final int facetones_pro = 0x7f070025;
        public static final int facetones_pro_plus = 0x7f070026;
        public static final int facetones_purchase_ok = 0x7f070027;
        public static final int faq_link = 0x7f0700cc;
        public static final int faq_url = 0x7f0700cd;
        public static final int fb_error_text = 0x7f0700d6;
        public static final int fb_error_title = 0x7f0700d5;
        public static final int fb_response_error_text = 0x7f0700d7;
        public static final int feedback = 0x7f07004b;
        public static final int feedback_mail_subject = 0x7f0700d1;
        public static final int feedback_subject = 0x7f070057;
        public static final int found_add_new_suggestions = 0x7f0700b1;
        public static final int found_add_suggestions = 0x7f0700b0;
        public static final int found_matches = 0x7f0700aa;
        public static final int found_new_matches = 0x7f0700ab;
        public static final int found_new_nothing = 0x7f0700b3;
        public static final int found_new_suggestions = 0x7f0700af;
        public static final int found_no_matches = 0x7f0700ac;
        public static final int found_no_new_matches = 0x7f0700ad;
        public static final int found_nothing = 0x7f0700b2;
        public static final int found_suggestions = 0x7f0700ae;
        public static final int general_fatal_error = 0x7f0700d4;
        public static final int general_unexpected_error = 0x7f0700ca;
        public static final int getting_friends_photos = 0x7f07006c;
        public static final int go_pro = 0x7f070053;
        public static final int hello = 0x7f070000;
        public static final int help = 0x7f07007c;
        public static final int help_hyperlinc = 0x7f0700ce;
        public static final int help_mail_body = 0x7f0700cf;
        public static final int help_mail_subject = 0x7f0700d0;
        public static final int help_url = 0x7f07001b;
        public static final int incoming_call_txt = 0x7f070048;
        public static final int init_loading = 0x7f0700c8;
        public static final int intro_message = 0x7f070082;
        public static final int items_for_sale = 0x7f070022;
        public static final int items_you_own = 0x7f070023;
        public static final int learn_more = 0x7f07001a;
        public static final int loading = 0x7f070099;
        public static final int match_manual = 0x7f0700bc;
        public static final int matching = 0x7f070059;
        public static final int matchint_title = 0x7f070096;
        public static final int multi_facetones_error = 0x7f0700d8;
        public static final int multi_player_error = 0x7f070041;
        public static final int multi_player_error_title = 0x7f070040;
        public static final int multi_player_videoTonez_error = 0x7f070042;
        public static final int neg_button = 0x7f070084;
        public static final int network_error_manual_match = 0x7f0700d9;
        public static final int network_error_title = 0x7f0700d3;
        public static final int network_unavailable = 0x7f070079;
        public static final int network_unavailable1 = 0x7f07007a;
        public static final int next = 0x7f070080;
        public static final int no = 0x7f070012;
        public static final int no_facebook_friends = 0x7f070069;
        public static final int no_friends = 0x7f0700c9;
        public static final int no_market_message = 0x7f070086;
        public static final int no_match = 0x7f070044;
        public static final int no_suggestions_message = 0x7f07007e;
        public static final int no_thanks = 0x7f070062;
        public static final int ok = 0x7f070004;
        public static final int one_hour_ago = 0x7f070009;
        public static final int one_minute_ago = 0x7f070007;
        public static final int one_month_ago = 0x7f07000d;
        public static final int one_second_ago = 0x7f070005;
        public static final int one_year_ago = 0x7f07000f;
        public static final int outgoing_call_txt = 0x7f070049;
        public static final int percentage_of_friends = 0x7f07005a;
        public static final int pos_button = 0x7f070085;
        public static final int preparing_preview = 0x7f07004f;
        public static final int preview_button = 0x7f070098;
        public static final int preview_play_error = 0x7f0700a0;
        public static final int preview_problem = 0x7f070054;
        public static final int process_done_progress = 0x7f070093;
        public static final int process_done_progress_small = 0x7f070094;
        public static final int process_wait = 0x7f070095;
        public static final int progress_downloading = 0x7f070072;
        public static final int progress_refreshing = 0x7f070073;
        public static final int purchase_notification_cancelled_body = 0x7f070035;
        public static final int purchase_notification_cancelled_title = 0x7f070034;
        public static final int purchase_notification_fail_body = 0x7f070031;
        public static final int purchase_notification_fail_title = 0x7f070030;
        public static final int purchase_notification_nobilling_body = 0x7f070037;
        public static final int purchase_notification_nobilling_title = 0x7f070036;
        public static final int purchase_notification_refunded_body = 0x7f070033;
        public static final int purchase_notification_refunded_title = 0x7f070032;
        public static final int purchase_notification_success_body = 0x7f07002f;
        public static final int purchase_notification_success_title = 0x7f07002e;
        public static final int purchase_notification_youhave_body = 0x7f070039;
        public static final int purchase_notification_youhave_title = 0x7f070038;
        public static final int put_in_background_text = 0x7f0700be;
        public static final int quit_confirmation = 0x7f070091;
        public static final int quit_tutorial_confirmation = 0x7f070092;
        public static final int recent_transactions = 0x7f070024;
        public static final int refresh = 0x7f07006e;
        public static final int remove = 0x7f070078;
        public static final int restoring_transactions = 0x7f070019;
        public static final int retry = 0x7f070074;
        public static final int ringbye_facetones = 0x7f070047;
        public static final int run_in_background = 0x7f0700c6;
        public static final int search_hint = 0x7f070075;
        public static final int see_more_suggestions = 0x7f0700b9;
        public static final int select_item = 0x7f07001d;
        public static final int send_to_bg_dialog = 0x7f0700d2;
        public static final int setup_notification_done = 0x7f0700c5;
        public static final int setup_notification_done_ticker = 0x7f0700c4;
        public static final int setup_notification_inteterminate = 0x7f0700c1;
        public static final int setup_notification_matching = 0x7f0700c3;
        public static final int setup_notification_matching_ticker = 0x7f0700c2;
        public static final int setup_notification_pictures = 0x7f0700c0;
        public static final int setup_notification_pictures_ticker = 0x7f0700bf;
        public static final int show_all = 0x7f0700a8;
        public static final int show_matches = 0x7f0700bd;
        public static final int show_suggestions = 0x7f0700bb;
        public static final int slide_to_answer_hint = 0x7f07003e;
        public static final int slide_to_decline_hint = 0x7f07003f;
        public static final int spinner_prompt = 0x7f0700ba;
        public static final int status_update = 0x7f0700da;
        public static final int storage_checking = 0x7f07008f;
        public static final int storage_error = 0x7f07008b;
        public static final int storage_removed = 0x7f07008c;
        public static final int storage_shared = 0x7f070090;
        public static final int storage_unmounted = 0x7f07008d;
        public static final int storage_unreadable = 0x7f07008e;
        public static final int suggest = 0x7f0700a3;
        public static final int suggested_hints = 0x7f0700a6;
        public static final int suggestion_counter = 0x7f0700a7;
        public static final int suggestions = 0x7f07007d;
        public static final int suggestions_error_message = 0x7f070055;
        public static final int sync_normal_timeout = 0x7f070051;
        public static final int sync_urgent_timeout = 0x7f070050;
        public static final int tip_text_1 = 0x7f0700b4;
        public static final int tip_text_2 = 0x7f0700b5;
        public static final int tool_tip_note = 0x7f070058;
        public static final int tool_tip_text = 0x7f070056;
        public static final int tutorial_link = 0x7f0700cb;
        public static final int unmatch = 0x7f0700a4;
        public static final int unknown = 0x7f07003c;
        public static final int upgrade_app_progress = 0x7f0700a1;
        public static final int upgrade_message = 0x7f070083;
        public static final int upgraded_to_go_pro_popup_fail_text = 0x7f07003b;
        public static final int upgraded_to_go_pro_popup_text = 0x7f07003a;
        public static final int upgraded_to_go_pro_text = 0x7f0700dc;
        public static final int upgraded_to_go_pro_title = 0x7f0700db;
        public static final int mivilor_package_name = 0x7f070002;
        public static final int waiting_for_purchase = 0x7f07002c;
        public static final int waiting_for_purchase_stage_two = 0x7f07002d;
        public static final int welcome = 0x7f070014;
        public static final int who_is = 0x7f07005b;
        public static final int x_days_ago = 0x7f07000c;
        public static final int x_hours_ago = 0x7f07000a;
        public static final int x_minutes_ago = 0x7f070008;
        public static final int x_months_ago = 0x7f07000e;
        public static final int x_seconds_ago = 0x7f070006;
        public static final int x_years_ago = 0x7f070010;
        public static final int yes = 0x7f070011;
        public static final int yes_match = 0x7f070043;
        public static final int yes_please = 0x7f070061;
        public static final int yesterday = 0x7f07000b;

        public string()
        {
        }
    }

    public static final class style
    {

        public static final int DialogNoTitle = 0x7f08000a;
        public static final int DialogNoTitleBlackBG = 0x7f080007;
        public static final int NotificationText = 0x7f08000b;
        public static final int NotificationTitle = 0x7f08000c;
        public static final int TextAppearance_SlidingTabActive = 0x7f080003;
        public static final int TextAppearance_SlidingTabNormal = 0x7f080002;
        public static final int ThemeCustomDialog = 0x7f080001;
        public static final int Theme_Floating = 0x7f080004;
        public static final int Theme_NoBgTransparentDialog = 0x7f080000;
        public static final int Theme_NoBgTransparentaActivity = 0x7f080006;
        public static final int Theme_TransparentDialog = 0x7f080005;
        public static final int clip_title = 0x7f080008;
        public static final int collection_label = 0x7f080009;
        public static final int small_edittext = 0x7f08000d;

        public style()
        {
        }
    }

    public static final class styleable
    {

        public static final int DrawableStates_state_active = 0x00000000;
        public static final int DrawableStates[] = { 0x7f010000 };

        public styleable()
        {
        }
    }


}
