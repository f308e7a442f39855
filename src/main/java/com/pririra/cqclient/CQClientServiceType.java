package com.pririra.cqclient;

public enum CQClientServiceType {
	VOICE_DATA_LINK, // Group Call/CQ 데이콜 Link
	VISIBLE_VOICE, // VVS
	VALID_CHECK, // 가입자 유효성 체크
	/**
	 * The payload parser rejects NONE with ERROR_PAYLOAD_INVALID_DEST.
	 */
	NONE
}
