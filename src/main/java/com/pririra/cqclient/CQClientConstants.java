/*
 * Collects the string keys, codes, file names and default values shared across the client as
 * static fields of a final class. CQClient uses several directly: the agreement states "A" and "N"
 * decide in runCQService whether a VOICE_DATA_LINK payload runs the service or opens the agreement
 * web view. CQ_SERVICE_CONFIG_FILE names both the download target and the stored copy that
 * initialize compares the downloaded text against before rewriting it.
 */
package com.pririra.cqclient;

public final class CQClientConstants {

	public static final String CQ_KEY_RESULT_CODE = "result_code";
	public static final String CQ_KEY_PNS_SEND_TIME = "invoke_time";
	public static final String CQ_KEY_PLATFORM_VER = "platform_version";
	public static final String DEFAULT_DEVELOPMENT_SERVER = "t.cqserver.example";

	public static final String DEFAULT_PRODUCTION_SERVER = "cqserver.example";

	public static final String LOG_TAG = "[CQS]";
	/**
	 * The CQ_CLIENT_PAYLOAD_DEST_INDEX_* constants below are positions in this array (0 "cqs", 1
	 * "VVS", 2 "chk"), so reordering or inserting entries here must be matched there.
	 */
	public static final String[] CQ_CLIENT_PL_DEST = { "cqs", "VVS", "chk" };

	/**
	 * CQClient compares these with equalsIgnoreCase, so "a" counts as "A"; in runCQService a null
	 * state runs the service just as "A" does, and states other than "A" and "N" are reported as
	 * handled without running anything.
	 */
	public static final String CQ_SERVICE_AGREE_STATE_NONE 	 	= "N";
	public static final String CQ_SERVICE_AGREE_STATE_AGREE 	= "A";
	
	public static final String CQ_SERVICE_AGREE_STATE_REJECT 	= "R";
	public static final String CQ_SERVICE_AGREE_STATE_WITHDRAW 	= "W";
	
	public static final int CQ_CLIENT_PAYLOAD_DEST_INDEX_CQS 		= 0;
	public static final int CQ_CLIENT_PAYLOAD_DEST_INDEX_VVS 		= 1;
	public static final int CQ_CLIENT_PAYLOAD_DEST_INDEX_CHECK 		= 2;

	/**
	 * Same text as the entry at CQ_CLIENT_PAYLOAD_DEST_INDEX_CHECK in CQ_CLIENT_PL_DEST.
	 */
	public static final String CQ_VALID_CHECK_DEST	= "chk";
	
	public static final String CQ_SERVICE_TYPE_WEB 			= "W";
	public static final String CQ_SERVICE_TYPE_APPLICATION 	= "T";
	public static final String CQ_SERVICE_TYPE_INFO_PUSH 	= "P";

	public static final String CQ_CLIENT_VER = "0100";

	public static final String CQ_REGISTRATION_URL = "spmr.jsp";
	public static final String CQ_ACK_URL = "spma.jsp";
	public static final String CQ_DELETE_URL = "spmd2.jsp";
	
	public static final String CQ_PROTOCOL_HTTP = "1";
	public static final String CQ_PROTOCOL_HTTPS = "2";

	// static from Payload
	public static final String CQ_KEY_PLATFORM_TYPE = "platform_type";
	public static final String CQ_KEY_PAYLOAD_VER = "payload_version";
	public static final String CQ_KEY_CQCLIENT_ID = "cq_client_id";
	public static final String CQ_KEY_PNS_TOKEN = "pns_token";
	public static final String CQ_KEY_REQUEST_CMD = "request_cmd";
	public static final String CQ_KEY_APP_PARAM = "app_param";

	public static final String CQ_KEY_SERVICE_TYPE = "service_type";
	public static final String CQ_KEY_SERVICE_AGREEMENT = "service_agreement";
	public static final String CQ_KEY_INVOKE_METHOD = "invoke_method";
	public static final String CQ_KEY_CALLED_MDN = "called_mdn";

	public static final String CQ_KEY_MODEL_NAME = "model_name";
	public static final String CQ_KEY_CQCLIENT_VER = "cq_client_version";
	public static final String CQ_KEY_OPERATOR_CODE = "operator_code";

	public static final String CQ_KEY_APP_ID = "app_id";
	public static final String CQ_KEY_CALLER_ID = "cid";
	public static final String CQ_KEY_TEXT = "text";
	public static final String CQ_KEY_URL = "url";

	public static final String CQ_KEY_CALL_STATE = "call_state";
	public static final String CQ_KEY_ACTIVE_TIME = "active_time";
	public static final String CQ_KEY_DELAY_TIME = "delay_time";
	public static final String CQ_KEY_CHECK_TIME = "state_check_time";
	public static final String CQ_KEY_SERVICE_INFOS = "service_info";

	public static final String VVS_KEY_IPS_URL = "ips_url";
	public static final String VVS_KEY_IPS_TIME = "ips_time";

	public static final String CQ_SERVICE_CONFIG_FILE 	= "cqservice.cfg";
	/**
	 * CQ_CLIENT_PL_VAILD_VERSION below is built from this constant alone, so changing it also
	 * changes the contents of that list.
	 */
	public static final String CURRENT_PAYLOAD_VER 			= "01";

	// 검증 가능한 payload version list
	public static final String[] CQ_CLIENT_PL_VAILD_VERSION = { CURRENT_PAYLOAD_VER };

	/**
	 * Values 1, 2 and 4 each set a different single bit, so states can be OR-ed into one byte and
	 * tested separately, while 0 has no bit set.
	 */
	public static final Byte CQ_INFO_PUSH_SERVICE_CALL_STATE_NONE 		= (byte) 0;
	public static final Byte CQ_INFO_PUSH_SERVICE_CALL_STATE_IDLE 		= (byte) 1;
	public static final Byte CQ_INFO_PUSH_SERVICE_CALL_STATE_RINGING 	= (byte) 2;
	public static final Byte CQ_INFO_PUSH_SERVICE_CALL_STATE_CALLING 	= (byte) 4;

	/**
	 * Each default is given both as text and as an int with the same number, e.g. "5" and 5 for
	 * the active time, so the two forms are kept equal.
	 */
	public static final String CQ_INFO_PUSH_DEFAULT_STATE_CHECK_TIME = "0"; // 체크 안함.
	public static final int CQ_INFO_PUSH_DEFAULT_STATE_CHECK_TIME_INT = 0; // 체크 안함.
	public static final String CQ_INFO_PUSH_DEFAULT_DELAY_TIME = "0"; // delay 없음.
	public static final int CQ_INFO_PUSH_DEFAULT_DELAY_TIME_INT = 0; // delay 없음.
	public static final String CQ_INFO_PUSH_DEFAULT_ACTIVE_TIME = "5"; // 5초 보여줌.
	public static final int CQ_INFO_PUSH_DEFAULT_ACTIVE_TIME_INT = 5; // 5초 보여줌.

	public static final String INVOKE_PNS = "GCM";
	public static final String CQ_GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

}
