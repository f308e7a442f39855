package com.pririra.cqclient;

public final class R {
    public static final class drawable {
        public static final int endding=0x7f020005;
        public static final int vvsbottomlayout_background=0x7f02000b;
        public static final int vvstoplayout_background=0x7f02000c;
        public static final int vvstoplayout_button_hide=0x7f02000d;
        public static final int vvstoplayout_button_show=0x7f02000e;
        public static final int vvstoplayout_seekbar=0x7f02000f;
        public static final int vvstoplayout_seekbar_background=0x7f020010;
        public static final int vvstoplayout_seekbar_foreground=0x7f020011;
        public static final int vvstoplayout_seekbar_thumb=0x7f020012;
        public static final int vvstoplayout_transparency_image=0x7f020013;
    }
    public static final class id {
        public static final int agree_web_view=0x7f07000c;
        public static final int btn_agree=0x7f07000d;
        public static final int btn_reject=0x7f07000e;
        public static final int vvsbottomlayout_background_imageview=0x7f07001b;
        public static final int vvsbottomlayout_textview=0x7f07001c;
        public static final int vvstoplayout_background_imageview=0x7f07001d;
        public static final int vvstoplayout_transparency_button=0x7f07001f;
        public static final int vvstoplayout_transparency_imageview=0x7f07001e;
        public static final int vvstoplayout_transparency_seekbar=0x7f070020;
    }
    public static final class layout {
        public static final int agreedialog=0x7f030004;
        public static final int vvsbottomlayout=0x7f03000a;
        public static final int vvstoplayout=0x7f03000b;
    }
    public static final class raw {
        public static final int vars = 0x7f040000;
    }
    public static final class string {
        public static final int CQ_ERROR_MSG_ACK_FAIL = 0x7f050003;
        public static final int CQ_ERROR_MSG_BAD_PARAM = 0x7f050004;
        public static final int CQ_ERROR_MSG_INVALID_CQ_CLIENT = 0x7f050002;
        public static final int CQ_ERROR_MSG_INVALID_PAYLOAD_DATA = 0x7f050007;
        public static final int CQ_ERROR_MSG_INVALID_PAYLOAD_DEST = 0x7f050008;
        public static final int CQ_ERROR_MSG_INVALID_PAYLOAD_VERSION = 0x7f050006;
        public static final int CQ_ERROR_MSG_INVALID_SERVICE = 0x7f05000a;
        public static final int CQ_ERROR_MSG_NETWORK_ERROR = 0x7f050001;
        public static final int CQ_ERROR_MSG_NONE = 0x7f05000b;
        public static final int CQ_ERROR_MSG_NOT_FOUND_USER = 0x7f050000;
        public static final int CQ_ERROR_MSG_NOT_SUPPORT_MDN = 0x7f05000d;
        public static final int CQ_ERROR_MSG_SERVICE_FAIL = 0x7f050009;
        public static final int CQ_ERROR_MSG_UNKNOWN = 0x7f05000c;
        public static final int CQ_ERROR_MSG_VALID_CHECK_FAIL = 0x7f050005;
        public static final int CQ_ERROR_NOT_FOUND_CONFIG = 0x7f05000e;
        public static final int INFO_PUSH_DEFAULT_TEXT = 0x7f050011;
        public static final int VVS_NETWORK_ERROR_MESSAGE = 0x7f050010;
        public static final int VVS_SERVICE_FAIL_MESSAGE = 0x7f05000f;
    }
}
