package com.pririra.cqclient.visiblevoice;

/**
 * JSON keys and values used with VVSData. The string values must match the payload exactly,
 * whatever the constant names say.
 */
public final class VVSConstants {
	// Tags of Payload
	public static final String TAG_PACKET_TYPE = "packet_type";
	public static final String TAG_CQ_CLIENT_ID = "cq_client_id";
	public static final String TAG_SERVICE_TYPE = "service_type";
	public static final String TAG_OPERATION_CODE = "oper_code";
	public static final String TAG_OPERATION_VERSION = "oper_version";
	public static final String TAG_RESULT_CODE = "result_code";
	public static final String TAG_USER_MDN = "user_mdn";
	public static final String TAG_PACKET_ID = "packet_id";

	// Tags of Configuration
	public static final String TAG_CONFIG_DATA = "config_data";
	public static final String TAG_HEADER_TITLE = "header_title";
	public static final String TAG_TRANSPARENCY = "transparency";

	// Tags of Configuration - Header attributes
	public static final String TAG_HEADER_ATTRIBUTE = "header_attribute";

	// Tags of Configuration - Body attributes
	public static final String TAG_BODY_ATTRIBUTE = "body_attribute";
	public static final String TAG_AUTO_SCROLL_TIME = "auto_scroll_time";

	// Tags of Configuration - Attributes
	public static final String TAG_FONT_TYPE = "font_type";
	public static final String TAG_FONT_SIZE = "font_size";
	public static final String TAG_FONT_COLOR = "font_color";

	// Tags of Item
	public static final String TAG_ITEMS = "items";
	public static final String TAG_ITEM_ARS_TEXT = "text";

	// Tags of PUSH Items
	public static final String TAG_CQ_SERVICE_ITMES = "cq_svc_items"; 
	
	// Value fo Type
	public static final String VISIBLE_VOICE_SERVICE_TYPE = "VVS";

    // enable transparency 처리
    public static final boolean VVS_ENABLE_TRANSPARENCY = true;

	// Packet header length.
	public static final int HEADER_LENGTH = 9;

	// Value of Operation Version
	public static final int OPERATION_VERSION_NUMBER = 1;
	
	/**
	 * String form of OPERATION_VERSION_NUMBER; keep both equal.
	 */
	public static final String OPERATION_VERSION = "1";
	
	/**
	 * Viewer message codes; they must stay distinct from each other.
	 */
	public static final int MESSAGE_ENABLE_VIEWER = 1;
	public static final int MESSAGE_DISABLE_VIEWER = 2;
	public static final int MESSAGE_INIT_VIEWER = 3;
	

}
