package com.pririra.cqclient;

/**
 * Error code
 */
public enum CQClientError {	
	/**
	 * These values reach CQClientListener.onRunFinish. The two Google entries mirror the "error"
	 * and "unregistered" registration extras, and ERROR_NONE marks success.
	 */
	ERROR_GOOGLE_REGISTRATION,			// Google.com 오류
	ERROR_GOOGLE_UNREGISTERED,
	ERROR_CQCLIENT_REGISTRATION_FAIL,	// cqclient 등록 실패
	ERROR_PAYLOAD_INVALID_DATA,			// payload 올바르지 않음
	ERROR_PAYLOAD_INVALID_DEST,			// Payload service(dest) 정보 없음 혹은 잘못	
	ERROR_PAYLOAD_INVALID_VERSION,
	ERROR_NOT_FOUND_USER,				// 일치하는 MDN이 없다(사용자 정보가 올바르지 않음)	
	ERROR_NETWORK,						// 네트워크 오류 cqclient ack fail
	ERROR_INVALID_CQCLIENTID,			// 일치하는 cqclient가 없다
	ERROR_ACK_FAIL,						// 백서버로 부터 에러값
	ERROR_BAD_PARAM,					// 넘긴 파라미터가 올바르지 않음
	ERROR_VALID_CHECK_FAIL,				// 유효성 검사 실패
	ERROR_SERVICE_FAIL,					// 해당 서비스 동작 오류
	ERROR_UNKNOWN,						// 알 수 없는 오류
	ERROR_NOT_SUPPORT_MDN,				// 지원 안되는 MDN 번호 형식
	ERROR_NOT_FOUND_CONFIG,				// config 파일이 없다
	ERROR_NONE							// 에러가 없다	
}
