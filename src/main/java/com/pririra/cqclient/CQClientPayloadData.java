package com.pririra.cqclient;

import com.pririra.util.CGLog;

import java.util.Hashtable;

/**
 * Holds push payload fields as strings under short keys. Getters return null for absent keys
 * unless they supply a default.
 */
public class CQClientPayloadData {
	private static final String KEY_DEST 		= "dest";
	private static final String KEY_VER  		= "ver";
	private static final String KEY_SVC_URL 	= "url";
	private static final String KEY_PNS_TIME 	= "tm";
	private static final String KEY_AGREE_STATE = "agree";
	private static final String KEY_MDN 		= "mdn";
	private static final String KEY_SVC_CODE 	= "svc_code";
	private static final String KEY_IP	 		= "ip";
	private static final String KEY_PORT 		= "port";
	
	
	private static final String KEY_INFO_PUSH_URL = "ips_url";
	private static final String KEY_INFO_PUSH_REDIRECTION = "ips_redirection";
	private static final String KEY_INFO_PUSH_TIME = "ips_time";	
	private static final String KEY_INFO_PUSH_DELAY_TIME = "ips_delay_time";
	private static final String KEY_INFO_PUSH_TEXT = "ips_text";
	private static final String KEY_INFO_PUSH_STATE_CHECK_TIME = "ips_state_check_time";
	private static final String KEY_INFO_PUSH_CALL_STATE = "ips_call_state";
	
	Hashtable<String, String> h = new Hashtable<String, String>();
	
	// clear data
	public void clear() {
		if(h != null)
			h.clear();
	}
	
	// set payload dest
	public void setDest(String value) {
		setValue(KEY_DEST, value);
	}
	
	// set payload ver
	public void setVer(String value) {
		setValue(KEY_VER, value);
	}
	
	// set service info url
	public void setServiceInfoURL(String value) {
		setValue(KEY_SVC_URL, value);
	}
	
	// set payload pns time
	public void setPNSTime(String value) {
		setValue(KEY_PNS_TIME, value);
	}
	
	// set service agree state
	public void setServiceAgreeState(String value) {
		setValue(KEY_AGREE_STATE, value);
	}
	
	// set payload mdn
	public void setMDN(String value) {
		setValue(KEY_MDN, value);
	}
	
	// set payload service code
	public void setServiceCode(String value) {
		setValue(KEY_SVC_CODE, value);
	}
	
	// set payload ip
	public void setIP(String value) {
		setValue(KEY_IP, value);
	}
	
	// set payload port
	public void setPort(String value) {
		setValue(KEY_PORT, value);
	}
	
	// set info push url
	public void setInfoPushURL(String value) {
		setValue(KEY_INFO_PUSH_URL, value);
	}
	
	// set info push redirection
	public void setInfoPushRedirection(String value) {
		setValue(KEY_INFO_PUSH_REDIRECTION, value);
	}
	
	// set info  push time
	public void setInfoPushTime(String value) {
		setValue(KEY_INFO_PUSH_TIME, value);
	}
	
	// set info push delay time
	public void setInfoPushDelayTime(String value) {
		setValue(KEY_INFO_PUSH_DELAY_TIME, value);
	}
	
	// set info push text
	public void setInfoPushText(String value) {
		setValue(KEY_INFO_PUSH_TEXT, value);
	}
	
	// set info push state check time
	public void setInfoPushCheckTime(String value) {
		setValue(KEY_INFO_PUSH_STATE_CHECK_TIME, value);
	}
	
	// set info push call state
	public void setInfoPushCallState(String value) {
		setValue(KEY_INFO_PUSH_CALL_STATE, value);
	}
	
	
	/*****************************************/
	
	// get payload dest
	public String getDest() {
		return getValue(KEY_DEST);
	}
	
	// get payload ver
	public String getVer() {
		return getValue(KEY_VER);
	}
	
	// get service info url
	public String getServiceInfoURL() {
		return getValue(KEY_SVC_URL);
	}
	
	// get payload pns time
	public String getPNSTime() {
		return getValue(KEY_PNS_TIME);
	}
	
	// get service agree state
	public String getServiceAgreeState() {
		return getValue(KEY_AGREE_STATE);
	}
	
	// get payload mdn
	public String getMDN() {
		return getValue(KEY_MDN);
	}
	
	// get payload service code
	public String getServiceCode() {
		return getValue(KEY_SVC_CODE);
	}
	
	// get payload ip
	public String getIP() {
		return getValue(KEY_IP);
	}
	
	// get payload port
	public String getPort() {
		return getValue(KEY_PORT);
	}
	
	// get info push url
	public String getInfoPushURL() {
		return getValue(KEY_INFO_PUSH_URL);
	}

	
	// get info push redirect
	public String getInfoPushRedirection() {
		return getValue(KEY_INFO_PUSH_REDIRECTION);
	}
	
	// get info  push time
	public String getInfoPushTime() {
		String timer = getValue(KEY_INFO_PUSH_TIME);
		// A missing or empty time falls back to "5".
		if(timer == null || timer.length() == 0) {
			timer = CQClientConstants.CQ_INFO_PUSH_DEFAULT_ACTIVE_TIME;
		}
		return timer;
	}
	
	// get payload service type
	public CQClientServiceType getPayloadDest() {
		// Matches case-insensitively against the CQ_CLIENT_PAYLOAD_DEST_INDEX_* entries of
		// CQ_CLIENT_PL_DEST, so reordering that array changes which type each value maps to. Null or
		// unmatched values give NONE.
		String strType = getDest();
		CGLog.d("[CQS]",  "[CQClientPayloadData] getPayloadDest" + " " + " : " + strType);
		CQClientServiceType returnType = CQClientServiceType.NONE;  
		if(strType == null) {
			returnType = CQClientServiceType.NONE;
		}
		else if(strType.equalsIgnoreCase(CQClientConstants.CQ_CLIENT_PL_DEST[CQClientConstants.CQ_CLIENT_PAYLOAD_DEST_INDEX_CQS])) {
			returnType = CQClientServiceType.VOICE_DATA_LINK; 
		}
		else if(strType.equalsIgnoreCase(CQClientConstants.CQ_CLIENT_PL_DEST[CQClientConstants.CQ_CLIENT_PAYLOAD_DEST_INDEX_VVS])) {
			returnType = CQClientServiceType.VISIBLE_VOICE; 
		}
		else if(strType.equalsIgnoreCase(CQClientConstants.CQ_CLIENT_PL_DEST[CQClientConstants.CQ_CLIENT_PAYLOAD_DEST_INDEX_CHECK])) {
			returnType = CQClientServiceType.VALID_CHECK; 
        }
		
		return returnType;
	}

	// get info push delay time
	public String getInfoPushDelayTime() {
		String delayTime = getValue(KEY_INFO_PUSH_DELAY_TIME);
		// A missing or empty delay becomes "0".
		if(delayTime == null || delayTime.length() == 0) {
			delayTime = CQClientConstants.CQ_INFO_PUSH_DEFAULT_DELAY_TIME;
		}
		return delayTime;
	}
	
	// get info push text
	public String getInfoPushText() {		
		return getValue(KEY_INFO_PUSH_TEXT);
	}
	
	// get info push state check time
	public String getInfoPushCheckTime() {		
		String checkTime = getValue(KEY_INFO_PUSH_STATE_CHECK_TIME);
		// A missing or empty check time becomes "0".
		if(checkTime == null || checkTime.length() == 0) {
			checkTime = CQClientConstants.CQ_INFO_PUSH_DEFAULT_STATE_CHECK_TIME;
		}
		return checkTime;
	}
	
	// get info push call state
	public Byte getInfoPushCallState() {
		String callState = getValue(KEY_INFO_PUSH_CALL_STATE);
		// An absent or empty state gives the NONE constant. Otherwise the text is parsed as a
		// decimal byte, so "2" gives 2, while text outside -128..127 or non-numeric text also
		// gives NONE.
		Byte retValue = CQClientConstants.CQ_INFO_PUSH_SERVICE_CALL_STATE_NONE;
		
		if(callState != null && callState.length() > 0) {
			try {
				retValue = new Byte(callState);
			} catch (NumberFormatException e) {}
		}		
		
		return retValue;
	}
	
	/*****************************************/
	
	private String getValue(String key) {
		// An absent key gives null; "" only when the map itself is null.
		return (h == null) ? "" : h.get(key);
	}
	
	private void setValue(String key, String value) {
		// Null values are dropped because Hashtable cannot store them, so an earlier value stays.
		if(h != null) {
			if(value != null)
				h.put(key, value);
		}
	}
	
	// for test toString payload data
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("");
		sb.append(KEY_DEST).append(" : ").append(getDest());
		sb.append(", ").append(KEY_VER).append(" : ").append(getVer());
		sb.append(", ").append(KEY_SVC_URL).append(" : ").append(getServiceInfoURL());
		sb.append(", ").append(KEY_PNS_TIME).append(" : ").append(getPNSTime());
		sb.append(", ").append(KEY_AGREE_STATE).append(" : ").append(getServiceAgreeState());
		sb.append(", ").append(KEY_MDN).append(" : ").append(getMDN());
		sb.append(", ").append(KEY_SVC_CODE).append(" : ").append(getServiceCode());
		sb.append(", ").append(KEY_IP).append(" : ").append(getIP());
		sb.append(", ").append(KEY_PORT).append(" : ").append(getPort());
		
		sb.append(", ").append(KEY_INFO_PUSH_URL).append(" : ").append(getInfoPushURL());
		sb.append(", ").append(KEY_INFO_PUSH_REDIRECTION).append(" : ").append(getInfoPushRedirection());
		// Time, delay, check time and call state print their defaults when unset. The call-state
		// default keeps the toString() call below from hitting null.
		sb.append(", ").append(KEY_INFO_PUSH_TIME).append(" : ").append(getInfoPushTime());
		sb.append(", ").append(KEY_INFO_PUSH_DELAY_TIME).append(" : ").append(getInfoPushDelayTime());
		sb.append(", ").append(KEY_INFO_PUSH_TEXT).append(" : ").append(getInfoPushText());
		sb.append(", ").append(KEY_INFO_PUSH_STATE_CHECK_TIME).append(" : ").append(getInfoPushCheckTime());
		sb.append(", ").append(KEY_INFO_PUSH_CALL_STATE).append(" : ").append(getInfoPushCallState().toString());
				
		return sb.toString();
	}
	
}
