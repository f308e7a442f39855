package com.pririra.global.demo;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f060008;
        public static final int gray=0x7f060003;
        public static final int green=0x7f060000;
        public static final int light_gray=0x7f060007;
        public static final int orange=0x7f060005;
        public static final int red=0x7f060002;
        public static final int text_gray=0x7f060006;
        public static final int transcolor=0x7f060009;
        public static final int white=0x7f060004;
        public static final int yellow=0x7f060001;
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int border3=0x7f020001;
        public static final int demo_description=0x7f020002;
        public static final int dot_green=0x7f020003;
        public static final int dot_red=0x7f020004;
        public static final int endding=0x7f020005;
        public static final int gear=0x7f020006;
        public static final int icon=0x7f020007;
        public static final int list_selector=0x7f020008;
        public static final int list_selector_down=0x7f020009;
        public static final int next_icon=0x7f02000a;
        public static final int vvsbottomlayout_background=0x7f02000b;
        public static final int vvstoplayout_background=0x7f02000c;
        public static final int vvstoplayout_button_hide=0x7f02000d;
        public static final int vvstoplayout_button_show=0x7f02000e;
        public static final int vvstoplayout_seekbar=0x7f02000f;
        public static final int vvstoplayout_seekbar_background=0x7f020010;
        public static final int vvstoplayout_seekbar_foreground=0x7f020011;
        public static final int vvstoplayout_seekbar_thumb=0x7f020012;
        public static final int vvstoplayout_transparency_image=0x7f020013;
        public static final int transparent=0x7f020014;
    }
    public static final class id {
        public static final int agree_web_view=0x7f07000c;
        public static final int bottombar=0x7f070005;
        public static final int btn_agree=0x7f07000d;
        public static final int btn_reject=0x7f07000e;
        public static final int button_mdn=0x7f07000b;
        public static final int checkbox_item=0x7f070017;
        public static final int common_bottombar_imageview_1=0x7f070011;
        public static final int common_bottombar_imageview_2=0x7f070012;
        public static final int common_bottombar_textview=0x7f070010;
        public static final int common_titlebar_button_left=0x7f070013;
        public static final int common_titlebar_button_right=0x7f070015;
        public static final int common_titlebar_layout=0x7f07000f;
        public static final int common_titlebar_textview_title=0x7f070014;
        public static final int edittext_mdn=0x7f07000a;
        public static final int imageview_info=0x7f070004;
        public static final int imageview_item_next=0x7f07001a;
        public static final int layout_all=0x7f070006;
        public static final int layout_content=0x7f070007;
        public static final int layout_image=0x7f070003;
        public static final int layout_mdn=0x7f070008;
        public static final int layout_text=0x7f070001;
        public static final int textview_info=0x7f070002;
        public static final int textview_item_description=0x7f070019;
        public static final int textview_item_name=0x7f070016;
        public static final int textview_item_title=0x7f070018;
        public static final int textview_mdn=0x7f070009;
        public static final int titlebar=0x7f070000;
        public static final int vvsbottomlayout_background_imageview=0x7f07001b;
        public static final int vvsbottomlayout_textview=0x7f07001c;
        public static final int vvstoplayout_background_imageview=0x7f07001d;
        public static final int vvstoplayout_transparency_button=0x7f07001f;
        public static final int vvstoplayout_transparency_imageview=0x7f07001e;
        public static final int vvstoplayout_transparency_seekbar=0x7f070020;
    }
    public static final class layout {
        public static final int activity_demo=0x7f030000;
        public static final int activity_setup=0x7f030001;
        public static final int activity_setup_log=0x7f030002;
        public static final int activity_setup_service=0x7f030003;
        public static final int agreedialog=0x7f030004;
        public static final int common_bottombar=0x7f030005;
        public static final int common_titlebar=0x7f030006;
        public static final int listview_item_check=0x7f030007;
        public static final int listview_item_service=0x7f030008;
        public static final int listview_item_setup=0x7f030009;
        public static final int vvsbottomlayout=0x7f03000a;
        public static final int vvstoplayout=0x7f03000b;
    }
    public static final class raw {
        public static final int vars=0x7f040000;
    }
    public static final class string {
        public static final int CQ_ERROR_MSG_ACK_FAIL=0x7f050003;
        public static final int CQ_ERROR_MSG_BAD_PARAM=0x7f050004;
        public static final int CQ_ERROR_MSG_INVALID_CQ_CLIENT=0x7f050002;
        public static final int CQ_ERROR_MSG_INVALID_PAYLOAD_DATA=0x7f050007;
        public static final int CQ_ERROR_MSG_INVALID_PAYLOAD_DEST=0x7f050008;
        public static final int CQ_ERROR_MSG_INVALID_PAYLOAD_VERSION=0x7f050006;
        public static final int CQ_ERROR_MSG_INVALID_SERVICE=0x7f05000a;
        public static final int CQ_ERROR_MSG_NETWORK_ERROR=0x7f050001;
        public static final int CQ_ERROR_MSG_NONE=0x7f05000b;
        public static final int CQ_ERROR_MSG_NOT_FOUND_USER=0x7f050000;
        public static final int CQ_ERROR_MSG_NOT_SUPPORT_MDN=0x7f05000d;
        public static final int CQ_ERROR_MSG_SERVICE_FAIL=0x7f050009;
        public static final int CQ_ERROR_MSG_UNKNOWN=0x7f05000c;
        public static final int CQ_ERROR_MSG_VALID_CHECK_FAIL=0x7f050005;
        public static final int CQ_ERROR_NOT_FOUND_CONFIG=0x7f05000e;
        public static final int INFO_PUSH_DEFAULT_TEXT=0x7f050011;
        public static final int VVS_NETWORK_ERROR_MESSAGE=0x7f050010;
        public static final int VVS_SERVICE_FAIL_MESSAGE=0x7f05000f;
        public static final int app_name=0x7f050012;
        public static final int common_ok=0x7f050013;
        public static final int demo_description=0x7f050014;
        public static final int demo_network_not_available=0x7f050016;
        public static final int demo_service_list_download_failure=0x7f050017;
        public static final int demo_version_title=0x7f050015;
        public static final int log_reset=0x7f050023;
        public static final int log_reset_complete=0x7f050024;
        public static final int log_save_to_file=0x7f050021;
        public static final int log_select_email_client=0x7f050025;
        public static final int log_send=0x7f050022;
        public static final int log_title=0x7f050020;
        public static final int service_title=0x7f05001f;
        public static final int setup_allow_screen_capture=0x7f05001e;
        public static final int setup_button_save=0x7f05001c;
        public static final int setup_log=0x7f050019;
        public static final int setup_phone_number=0x7f05001b;
        public static final int setup_save_complete=0x7f05001d;
        public static final int setup_service_list_not_available=0x7f05001a;
        public static final int setup_title=0x7f050018;
    }
}
