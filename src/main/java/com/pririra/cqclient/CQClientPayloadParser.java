/*
 * Checks the extras of a push Intent and copies them into a CQClientPayloadData record, returning
 * a CQClientError code. A caller builds the parser with the Intent, calls parse(), then reads
 * getPayloadData(). The dest, version and agree-state fields are checked in order, and the first
 * failure returns at once. After that every field is copied, and the service type taken from the
 * data object picks one per-service check. Voice data link and valid check need a non-empty
 * service URL, while visible voice needs non-empty MDN, service code, IP and port.
 */
package com.pririra.cqclient;

import android.content.Intent;
import android.os.Bundle;

import com.pririra.util.CGLog;

public class CQClientPayloadParser {
	/**
	 * <PRE>
	 * 	payload 항목들.
	 * </PRE>
	 */	
	private static final String PL_KEY_DEST = "dest";
	private static final String PL_KEY_VERSION = "ver";
	private static final String PL_KEY_AGREE_STATE = "agree";
	private static final String PL_KEY_PNS_SEND_TIME = "tm";
	private static final String PL_KEY_SERVICE_URL = "url";
	private static final String PL_KEY_MDN = "mdn";
	private static final String PL_KEY_SVC_CODE = "svc_code";
	private static final String PL_KEY_CQCGW_IP = "ip";
	private static final String PL_KEY_CQCGW_PORT = "port";
	private static final String PL_KEY_INFO_PUSH_URL = "ips_url";
	private static final String PL_KEY_INFO_PUSH_REDIRECTION = "ips_redirection";
	private static final String PL_KEY_INFO_PUSH_VIEW_TIME = "ips_time";
	private static final String PL_KEY_INFO_PUSH_DELAY_TIME = "ips_delay_time";	
	private static final String PL_KEY_INFO_PUSH_TEXT = "ips_text";
	private static final String PL_KEY_INFO_PUSH_CHECK_TIME = "ips_state_check_time";
	private static final String PL_KEY_INFO_PUSH_CALL_STATE = "ips_call_state";	
	
	private Intent intent = null;
	/**
	 * getPayloadData returns this object even after a failed parse, when it may hold only dest or
	 * no fields at all.
	 */
	private CQClientPayloadData plData = null;

	/**
	 * No parsing happens here, so the data object stays empty until parse() runs.
	 */
	public CQClientPayloadParser(Intent intent) {
		this.intent = intent;
		this.plData = new CQClientPayloadData();
	}
	
	public CQClientError parse() {
		if (intent == null) {
			return CQClientError.ERROR_PAYLOAD_INVALID_DATA;
		}

		// Intent.getExtras() returns null when the Intent carries no extras, and parseByAllService
		// reports that case as invalid data.
		return parseByAllService(intent.getExtras());		
	}

	public CQClientPayloadData getPayloadData(){
		return plData;
	}


	/**
	 * <PRE>
	 * CallQuest Service payload 분기
	 * Parameter 
	 *    bundle(Bundle)-CallQuest payload data.
	 * return
	 *    CQClientError - CallQuest payload 오류코드.
	 * </PRE>
	 */	
	private CQClientError parseByAllService(Bundle bundle) {
		CQClientError error = CQClientError.ERROR_NONE;

		if (bundle == null) {
			return CQClientError.ERROR_PAYLOAD_INVALID_DATA;
		}

		String dest = bundle.getString(PL_KEY_DEST);
		CGLog.d("[CQS]", "[CQClientPayloadParser] dest : " + dest);

		// Dest is stored before it is validated, so after an invalid-dest result the data object
		// still holds the rejected value.
		plData.setDest(dest);
		if (!isValidServiceDest(dest)) {
			return CQClientError.ERROR_PAYLOAD_INVALID_DEST;
		}

		// The version must match an entry in CQ_CLIENT_PL_VAILD_VERSION, ignoring case.
		String ver = bundle.getString(PL_KEY_VERSION);
		if (!isValidPayloadVersion(ver)) {
			return CQClientError.ERROR_PAYLOAD_INVALID_VERSION;
		}

		String agreeState = bundle.getString(PL_KEY_AGREE_STATE);
		CGLog.d("[CQS]", "[CQClientPayloadParser] agreeState : " + agreeState);

		// Only presence is checked here; the content of the agree state is not checked at any
		// point in this class.
		if (agreeState == null || agreeState.length() == 0) {
			return CQClientError.ERROR_PAYLOAD_INVALID_DATA;
		}

		// The remaining keys are not required at this point: Bundle.getString gives null for an
		// absent key, and the per-service checks below decide which nulls fail.
		String pns_send_time = bundle.getString(PL_KEY_PNS_SEND_TIME);
		String mdn = bundle.getString(PL_KEY_MDN);
		String svc_code = bundle.getString(PL_KEY_SVC_CODE);

		String cqcgw_ip = bundle.getString(PL_KEY_CQCGW_IP);
		String cqcgw_port = bundle.getString(PL_KEY_CQCGW_PORT);

		String info_push_url = bundle.getString(PL_KEY_INFO_PUSH_URL);
		String info_push_redirection = bundle.getString(PL_KEY_INFO_PUSH_REDIRECTION);
		String info_push_view_time = bundle.getString(PL_KEY_INFO_PUSH_VIEW_TIME);
		String info_push_delay_time = bundle.getString(PL_KEY_INFO_PUSH_DELAY_TIME);
		String info_push_text = bundle.getString(PL_KEY_INFO_PUSH_TEXT);	
		
		String info_push_state_check_time = bundle.getString(PL_KEY_INFO_PUSH_CHECK_TIME);	
		String info_push_call_state = bundle.getString(PL_KEY_INFO_PUSH_CALL_STATE);	

		// The "url" key becomes the service info URL, which is the field the CQS and CHK checks
		// read.
		String agree_url = bundle.getString(PL_KEY_SERVICE_URL);

		plData.setDest(dest);
		plData.setVer(ver);
		plData.setServiceAgreeState(agreeState);
		plData.setPNSTime(pns_send_time);
		plData.setServiceInfoURL(agree_url);

		plData.setMDN(mdn);
		plData.setServiceCode(svc_code);
		plData.setIP(cqcgw_ip);
		plData.setPort(cqcgw_port);

		plData.setInfoPushURL(info_push_url);
		plData.setInfoPushRedirection(info_push_redirection);
		plData.setInfoPushTime(info_push_view_time);
		plData.setInfoPushDelayTime(info_push_delay_time);
		plData.setInfoPushText(info_push_text);		
		plData.setInfoPushCheckTime(info_push_state_check_time);
		plData.setInfoPushCallState(info_push_call_state);

		CGLog.d("[CQS]", "[CQClientPayloadParser] PayloadData : " + plData.toString());

		// The service type comes from the data object rather than from the raw dest string.
		CQClientServiceType serviceType = plData.getPayloadDest();

		if (serviceType == CQClientServiceType.VOICE_DATA_LINK) {
			error = validPayloadForCQS();
		}
		else if (serviceType == CQClientServiceType.VISIBLE_VOICE){
			error = validPayloadForVVS();
		}
		else if (serviceType == CQClientServiceType.VALID_CHECK){
			error = validPayloadForCHK();
		}
		else {
			error = CQClientError.ERROR_PAYLOAD_INVALID_DEST;
		}

		return error;
	}

	/**
	 * <PRE>
	 * Group Call/CQ Service payload 유효성 검사.
	 * return
	 *    CQClientError - CallQuest payload 오류코드.
	 * </PRE>
	 */
	private CQClientError validPayloadForCQS() {
		// Voice data link payloads are accepted only when the "url" value is non-null and
		// non-empty.
		String url = plData.getServiceInfoURL();

		if (url == null || url.length() == 0) {
			return CQClientError.ERROR_PAYLOAD_INVALID_DATA;
		}

		return CQClientError.ERROR_NONE;
	}
	
	/**
	 * <PRE>
	 * 단말 유효성 체크 payload 유효성 검사.
	 * return
	 *    CQClientError - CallQuest payload 오류코드.
	 * </PRE>
	 */
	private CQClientError validPayloadForCHK() {
		// Valid-check payloads follow the same rule as voice data link: only a non-empty "url" is
		// required.
		String url = plData.getServiceInfoURL();

		if (url == null || url.length() == 0) {
			return CQClientError.ERROR_PAYLOAD_INVALID_DATA;
		}

		return CQClientError.ERROR_NONE;
	}
	
	/**
	 * <PRE>
	 * VVS payload 유효성 검사.
	 * return
	 *    CQClientError - CallQuest payload 오류코드.
	 * </PRE>
	 */
	private CQClientError validPayloadForVVS() {
		// The fields are checked in order, and the first empty one returns. For example, a payload
		// with an MDN but an empty svc_code returns invalid data without looking at ip or port.
		String mdn = plData.getMDN();

		if (mdn == null || mdn.length() == 0) {
			return CQClientError.ERROR_PAYLOAD_INVALID_DATA;
		}

		String svc_code = plData.getServiceCode();

		if (svc_code == null || svc_code.length() == 0) {
			return CQClientError.ERROR_PAYLOAD_INVALID_DATA;
		}

		String ip = plData.getIP();

		if (ip == null || ip.length() == 0) {
			return CQClientError.ERROR_PAYLOAD_INVALID_DATA;
		}

		String port = plData.getPort();

		if (port == null || port.length() == 0) {
			return CQClientError.ERROR_PAYLOAD_INVALID_DATA;
		}

		return CQClientError.ERROR_NONE;
	}

	/**
	 * <PRE>
	 * 서비스 구분명이 유효한지 검사.
	 * </PRE>
	 */
	private boolean isValidServiceDest(String dest) {
		// Null or empty input is rejected before the loop, so equalsIgnoreCase is always called on
		// a constant entry. A dest that differs from an entry only in letter case still passes.
		if (dest == null || dest.length() == 0) {
			return false;
		}

		for (int i = 0; i < CQClientConstants.CQ_CLIENT_PL_DEST.length; i++) {
			if (CQClientConstants.CQ_CLIENT_PL_DEST[i].equalsIgnoreCase(dest)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Same rule as isValidServiceDest, applied to the CQ_CLIENT_PL_VAILD_VERSION list.
	 */
	private boolean isValidPayloadVersion(String ver) {
		if (ver == null || ver.length() == 0) {
			return false;
		}

		for (int i = 0; i < CQClientConstants.CQ_CLIENT_PL_VAILD_VERSION.length; i++) {
			if (CQClientConstants.CQ_CLIENT_PL_VAILD_VERSION[i].equalsIgnoreCase(ver)) {
				return true;
			}
		}

		return false;
	}


}
