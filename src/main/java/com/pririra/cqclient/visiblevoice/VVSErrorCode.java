/*
 * Maps each VVS error to a four-digit code string. ERROR_NONE's "0000" equals the success code
 * VVSDataBuilder writes into result_code by default.
 */
package com.pririra.cqclient.visiblevoice;

public enum VVSErrorCode {
	ERROR_NONE("0000"),
	ERROR_NOT_FOUND_PAYLOAD_VERSION("9000"),
	ERROR_INVALID_PAYLOAD_VERSION("9001"),
	ERROR_INVALID_PAYLOAD_DATA("9002"),
	ERROR_INVALID_PAYLOAD_DEST("9003"),
	ERROR_INVALID_SERVICE("9011"),
	ERROR_BAD_COMMAND("9012"),
	ERROR_INVALID_SERVICE_TARGET("9013"),
	ERROR_SERVICE_FAIL("9014"),
	ERROR_NOT_FOUND_USER("9015"),
	ERROR_NETWORK("9016"),
	ERROR_BAD_PARAM("9017"),
	ERROR_USER_FULL("9018"),
	ERROR_CONNECTION_FAIL("9019"),
	ERROR_INVALID_DATA("9020");
	
	/**
	 * Set once per constant and returned unchanged by getCode.
	 */
	private final String mErrorCode;

	private VVSErrorCode(String code) {
			this.mErrorCode = code;
	}	
	
	public String getCode() {
		return mErrorCode;
	}
}
