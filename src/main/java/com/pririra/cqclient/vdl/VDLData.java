/*
 * Holds one service entry as string key/value pairs in a Hashtable, written through typed setters
 * and read back through getters that apply defaults and normalisation. Setters drop null values,
 * so passing null never erases a value already stored. The int getters parse their text and fall
 * back to constants from CQClientConstants when the value is absent, empty or not a number, and
 * the URL getter adds an http prefix when no known scheme is present. The table can be swapped
 * wholesale with setDataAll; when it is null, string reads return an empty string and the other
 * getters return their defaults.
 */
package com.pririra.cqclient.vdl;

import com.pririra.cqclient.CQClientConstants;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class VDLData {

	private static final String KEY_ACTIVE_TIME = "active_time";
	private static final String KEY_APPID = "app_id";
	private static final String KEY_APPPARAM = "app_param";
	private static final String KEY_CALLER_ID = "cid";
	private static final String KEY_CALL_STATE = "call_state";
	private static final String KEY_CHECK_TIME = "state_check_time";
	private static final String KEY_DELAY_TIME = "delay_time";
	private static final String KEY_TEXT = "text";
	private static final String KEY_TYPE = "service_type";
	private static final String KEY_URL = "url";

	/**
	 * Backing store for every field. setDataAll may replace it, including with null, which is why
	 * each accessor null-checks it; getDataAll hands out this live table.
	 */
	Hashtable<String, String> values = new Hashtable<String, String>();

	public VDLData() {
	}

	public void clear() {
		if(values != null) {
			values.clear();
		}
	}

	public boolean isEmpty() {
		if(values == null) {
			return true;
		} else {
			return values.isEmpty();
		}
	}

	/**
	 * Keeps the caller's table by reference, so later changes on either side are seen by both;
	 * null is accepted and makes isEmpty return true.
	 */
	public void setDataAll(Hashtable<String, String> hData) {
		this.values = hData;
	}

	public Hashtable<String, String> getDataAll() {
		return this.values;
	}

	public void setServiceType(String value) {
		setValue(KEY_TYPE, value);
	}

	public void setUrl(String value) {
		setValue(KEY_URL, value);
	}

	public void setAppID(String value) {
		setValue(KEY_APPID, value);
	}

	public void setAppParam(String value) {
		setValue(KEY_APPPARAM, value);
	}

	public void setText(String value) {
		setValue(KEY_TEXT, value);
	}

	public void setActiveTime(String value) {
		setValue(KEY_ACTIVE_TIME, value);
	}

	public void setDelayTime(String value) {
		setValue(KEY_DELAY_TIME, value);
	}

	public void setCallerID(String value) {
		setValue(KEY_CALLER_ID, value);
	}

	public void setCheckTime(String value) {
		setValue(KEY_CHECK_TIME, value);
	}

	/**
	 * A null argument is passed through to setValue, which ignores it, so an earlier call state
	 * survives. Byte.toString stores decimal text, for example 3 becomes "3", which getCallState
	 * parses back.
	 */
	public void setCallState(Byte value) {
		if(value == null) {
			setValue(KEY_CALL_STATE, null);
		} else {
			setValue(KEY_CALL_STATE, value.toString());
		}
	}

	public String getServiceType() {
		return getValue(KEY_TYPE);
	}

	public String getUrl() {
		String url = getValue(KEY_URL);
		return getValidURI(url);
	}

	public String getAppID() {
		return getValue(KEY_APPID);
	}

	public String getAppParam() {
		return getValue(KEY_APPPARAM);
	}

	public String getText() {
		return getValue(KEY_TEXT);
	}

	public int getActiveTime() {
		// An absent or empty value is replaced by the default string constant before parsing;
		// stored text that is not an int, such as "12s", makes parseInt throw and the _INT default
		// is returned instead. getDelayTime and getCheckTime follow the same steps.
		String time = getValue(KEY_ACTIVE_TIME);
		int retValue = CQClientConstants.CQ_INFO_PUSH_DEFAULT_ACTIVE_TIME_INT;
		if (time == null || time.length() == 0) {
			time = CQClientConstants.CQ_INFO_PUSH_DEFAULT_ACTIVE_TIME;
		}
		try {
			retValue = Integer.parseInt(time);
		} catch (NumberFormatException ex) {
		}
		return retValue;
	}

	public int getDelayTime() {
		String delayTime = getValue(KEY_DELAY_TIME);
		int retValue = CQClientConstants.CQ_INFO_PUSH_DEFAULT_DELAY_TIME_INT;
		if (delayTime == null || delayTime.length() == 0) {
			delayTime = CQClientConstants.CQ_INFO_PUSH_DEFAULT_DELAY_TIME;
		}
		try {
			retValue = Integer.parseInt(delayTime);
		} catch (NumberFormatException ex) {
		}
		return retValue;
	}

	public String getCallerID() {
		String cid = getValue(KEY_CALLER_ID);
		if (cid != null) {
			// Trimming is used only to detect a blank ID: "   " gives null, while a non-blank
			// value is re-read, so " 123 " is returned with its spaces.
			cid = cid.trim();
			if (cid.length() == 0) {
				cid = null;
			} else {
				cid = getValue(KEY_CALLER_ID);
			}
		}
		return cid;
	}

	public int getCheckTime() {
		String checkTime = getValue(KEY_CHECK_TIME);
		int retValue = CQClientConstants.CQ_INFO_PUSH_DEFAULT_STATE_CHECK_TIME_INT;
		if (checkTime == null || checkTime.length() == 0) {
			checkTime = CQClientConstants.CQ_INFO_PUSH_DEFAULT_STATE_CHECK_TIME;
		}
		try {
			retValue = Integer.parseInt(checkTime);
		} catch (NumberFormatException ex) {
		}
		return retValue;
	}

	public Byte getCallState() {
		String callState = getValue(KEY_CALL_STATE);
		// Missing or empty text reads as CALLING; anything else goes to the Byte constructor, so
		// text outside -128..127 or not decimal, such as "300", throws NumberFormatException to
		// the caller.
		if(callState == null || callState.length() == 0) {
			return CQClientConstants.CQ_INFO_PUSH_SERVICE_CALL_STATE_CALLING;
		} else {
			return new Byte(callState);
		}
	}

	private String getValue(String key) {
		// With no table, an empty string is returned rather than null; with a table, a missing key
		// gives null. Callers handle both.
		if(values == null) {
			return "";
		}
		return values.get(key);
	}

	private void setValue(String key, String value) {
		// Hashtable rejects null values, so nulls are skipped here instead of being stored.
		if(values == null || value == null)
			return;

		values.put(key, value);
	}

	// Values without a supported scheme are treated as plain http addresses.
	private String getValidURI(String data) {
		if(data == null || data.length() == 0) {
			return data;
		}

		String[] supportURI = new String[]{"http://", "https://", "market://", "geo:", "tel:"};
		List<String> uriList = Arrays.asList(supportURI);

		Iterator<String> iterator = uriList.iterator();
		while (iterator.hasNext()) {
			String e = iterator.next();
			if (data.startsWith(e)) {
				return data;
			}
		}

		StringBuffer sb = new StringBuffer("http://");
		sb.append(data);
		data = sb.toString();

		return data;
	}

	@Override
	public String toString() {
		// Built from the getters, so it shows the normalised URL and default times rather than the
		// raw stored text.
		StringBuffer sb = new StringBuffer("");
		sb.append(KEY_TYPE).append(" : ").append(getServiceType());
		sb.append(", ").append(KEY_URL).append(" : ").append(getUrl());
		sb.append(", ").append(KEY_APPID).append(" : ").append(getAppID());
		sb.append(", ").append(KEY_APPPARAM).append(" : ").append(getAppParam());
		sb.append(", ").append(KEY_TEXT).append(" : ").append(getText());
		sb.append(", ").append(KEY_ACTIVE_TIME).append(" : ").append(getActiveTime());
		sb.append(", ").append(KEY_DELAY_TIME).append(" : ").append(getDelayTime());
		sb.append(", ").append(KEY_CALLER_ID).append(" : ").append(getCallerID());
		sb.append(", ").append(KEY_CALL_STATE).append(" : ").append(getCallState());
		sb.append(", ").append(KEY_CHECK_TIME).append(" : ").append(getCheckTime());
		return sb.toString();
	}
}
