/*
 * Wraps one VVS packet given as JSON text and exposes its fields as strings, numbers and arrays.
 * The constructor parses the text and caches config_data and, inside it, the body and header
 * attribute objects. Each stays null when absent, and a parse failure leaves an empty packet.
 * Top-level getters return null for a missing key, while configuration getters fall back to fixed
 * defaults. The items and cq_svc_items arrays are rebuilt into VVSItem and VDLData arrays on each
 * call, and toString renders all of it for logs.
 */
package com.pririra.cqclient.visiblevoice;

import com.pririra.cqclient.vdl.VDLData;
import com.pririra.util.CGLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VVSData {

	/**
	 * Defaults used when a configuration key or its enclosing object is missing; the size and
	 * scroll-time defaults also replace values that do not parse.
	 */
	private final static String DEFAULT_FONT_COLOR = "FFFFFF";
	private final static String DEFAULT_TRANSPARENCY = "7";
	private final static String DEFAULT_FONT_TYPE = "N";
	private final static float DEFAULT_FONT_SIZE = 24.0f;
	private final static int DEFAULT_AUTOSCROLL_TIME = 0;

	/**
	 * After construction this holds the parsed packet or an empty object; the three objects below
	 * are null whenever the packet lacks them.
	 */
	private JSONObject data = null;
	private JSONObject config_data = null;
	private JSONObject body_attr = null;
	private JSONObject header_attr = null;

	public VVSData(String strData) 
	{
		try {
			data = new JSONObject(strData);
			// config_data must be read before the two attribute lookups, which search inside it
			// and stay null without it.
			getConfigData();
			getBodyAttribute();
			getHeaderAttribute();
		} catch (JSONException e) {
			// A parse failure is only logged; no exception leaves the constructor, and the getters
			// then read an empty object.
			CGLog.printStackTrace(e);
			data = new JSONObject();
		}
	}

	public String getPacketType() {
		return getData(VVSConstants.TAG_PACKET_TYPE);
	}

	public String getCQClientID() {
		return getData(VVSConstants.TAG_CQ_CLIENT_ID);
	}	
	
	public String getOperationCode() {
		return getData(VVSConstants.TAG_OPERATION_CODE);
	}

	public String getOperationVersion() {
		return getData(VVSConstants.TAG_OPERATION_VERSION);
	}

	public String getResultCode() {
		return getData(VVSConstants.TAG_RESULT_CODE);
	}

	public String getServiceType() {
		return getData(VVSConstants.TAG_SERVICE_TYPE);
	}

	public String getUserMDN() {
		return getData(VVSConstants.TAG_USER_MDN);
	}	
	
	/**
	 * A missing or non-array items key, or any entry without text, makes the whole result null,
	 * while an empty array gives a zero-length array. E.g. [{"text":"a"},{}] gives null and []
	 * gives length 0.
	 */
	public VVSItem[] getItems() {
		VVSItem[] items = null;
		try {
			JSONArray itemString = data.getJSONArray(VVSConstants.TAG_ITEMS);
			int iLen = itemString.length();
			items = new VVSItem[iLen];
			for (int i = 0; i < iLen; i++) {
				items[i] = new VVSItem();
				items[i].setText(itemString.getJSONObject(i).getString(VVSConstants.TAG_ITEM_ARS_TEXT));
			}
		} catch (JSONException e) {
			items = null;
		}
		return items;
	}
	
	/**
	 * Unlike getItems, an empty array gives null. A missing field inside an entry only leaves that
	 * field null, because getData(obj, tag) swallows the error; only a missing array or a
	 * non-object entry makes the whole result null.
	 */
	public VDLData[] getCQServiceData() {
		VDLData[] svcData = null;
		try {
			JSONArray svcdata = data.getJSONArray(VVSConstants.TAG_CQ_SERVICE_ITMES);
			int iLen = svcdata.length();
			CGLog.d("[CQS]", "[VVSData::getCQServiceData] length = " + iLen);
			if(iLen == 0) {
				svcData = null;
			} else {
				svcData = new VDLData[iLen];
				for (int i = 0; i < iLen; i++) {
					svcData[i] = new VDLData();
					JSONObject obj = svcdata.getJSONObject(i);
					svcData[i].setServiceType(getData(obj, "service_type"));
					svcData[i].setUrl(getData(obj, "url"));
					svcData[i].setAppID(getData(obj, "app_id"));
					svcData[i].setAppParam(getData(obj, "app_param"));
					svcData[i].setText(getData(obj, "text"));
					svcData[i].setActiveTime(getData(obj, "active_time"));
					svcData[i].setDelayTime(getData(obj, "delay_time"));
					svcData[i].setCallerID(getData(obj, "cid"));
					svcData[i].setCheckTime(getData(obj, "state_check_time"));
					// call_state is the one field read as a Byte, through getByteData.
					svcData[i].setCallState(getByteData(obj, "call_state"));
				}
			}
		} catch (JSONException e) {
			svcData = null;
		}
		return svcData;
	}
		
	/* ** Configuration value */
	public String getHeaderTitle() {
		return getData(config_data, VVSConstants.TAG_HEADER_TITLE);
	}


	
	/**
	 * Returned as text, unparsed; no config_data, or one without transparency, gives "7".
	 */
	public String getTransparency() {
		String value = getData(config_data, VVSConstants.TAG_TRANSPARENCY);
		if (value == null)
			value = DEFAULT_TRANSPARENCY;
		return value;
	}

	public String getBodyFontType() {
		String value = getData(body_attr, VVSConstants.TAG_FONT_TYPE);
		if (value == null)
			value = DEFAULT_FONT_TYPE;
		return value;
	}

	/**
	 * Parsed with Float.parseFloat: "18" gives 18.0, while a missing key or "big" gives 24.0.
	 */
	public float getBodyFontSize() {
		float number = DEFAULT_FONT_SIZE;
		String value = getData(body_attr, VVSConstants.TAG_FONT_SIZE);
		if (value != null) {
			try {
				number = Float.parseFloat(value);
			} catch (NumberFormatException e) {
			}
		}
		return number;
	}

	public String getBodyFontColor() {
		String value = getData(body_attr, VVSConstants.TAG_FONT_COLOR);
		if (value == null)
			value = DEFAULT_FONT_COLOR;
		return value;
	}

	/**
	 * Parsed with Integer.parseInt, so "2.5" fails and gives 0, as does a missing key.
	 */
	public int getBodyAutoScrollTime() {
		int number = DEFAULT_AUTOSCROLL_TIME;
		String value = getData(body_attr, VVSConstants.TAG_AUTO_SCROLL_TIME);
		if (value != null) {
			try {
				number = Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
		}
		return number;
	}

	/**
	 * The header getters mirror the body ones on header_attr, with the same defaults.
	 */
	public String getHeaderFontType() {
		String value = getData(header_attr, VVSConstants.TAG_FONT_TYPE);
		if (value == null)
			value = DEFAULT_FONT_TYPE;
		return value;
	}

	public float getHeaderFontSize() {
		float number = DEFAULT_FONT_SIZE;
		String value = getData(header_attr, VVSConstants.TAG_FONT_SIZE);
		if (value != null) {
			try {
				number = Float.parseFloat(value);
			} catch (NumberFormatException e) {
			}
		}
		return number;
	}

	public String getHeaderFontColor() {
		String value = getData(header_attr, VVSConstants.TAG_FONT_COLOR);
		if (value == null)
			value = DEFAULT_FONT_COLOR;
		return value;
	}
	
	public String getPacketID() {
		return getData(VVSConstants.TAG_PACKET_ID);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("");
		sb.append(VVSConstants.TAG_PACKET_TYPE).append(" : ").append(getPacketType());
		sb.append("\n ").append(VVSConstants.TAG_SERVICE_TYPE).append(" : ").append(getServiceType());
		sb.append("\n ").append(VVSConstants.TAG_OPERATION_CODE).append(" : ").append(getOperationCode());
		sb.append("\n ").append(VVSConstants.TAG_OPERATION_VERSION).append(" : ").append(getOperationVersion());
		sb.append("\n ").append(VVSConstants.TAG_CQ_CLIENT_ID).append(" : ").append(getCQClientID());
		sb.append("\n ").append(VVSConstants.TAG_RESULT_CODE).append(" : ").append(getResultCode());
		sb.append("\n ").append(VVSConstants.TAG_USER_MDN).append(" : ").append(getUserMDN());
		sb.append("\n ").append(VVSConstants.TAG_HEADER_TITLE).append(" : ").append(getHeaderTitle());
		sb.append("\n ").append(VVSConstants.TAG_TRANSPARENCY).append(" : ").append(getTransparency());
		sb.append("\n ").append(VVSConstants.TAG_PACKET_ID).append(" : ").append(getPacketID());

		// Font lines appear only when the attribute object exists, even though the getters would
		// otherwise print defaults.
		if (header_attr != null) {
			sb.append("\n Header.").append(VVSConstants.TAG_FONT_TYPE).append(" : ").append(getHeaderFontType());
			sb.append("\n Header.").append(VVSConstants.TAG_FONT_SIZE).append(" : ").append(getHeaderFontSize());
			sb.append("\n Header.").append(VVSConstants.TAG_FONT_COLOR).append(" : ").append(getHeaderFontColor());
		}

		if (body_attr != null) {
			sb.append("\n Body.").append(VVSConstants.TAG_FONT_TYPE).append(" : ").append(getBodyFontType());
			sb.append("\n Body.").append(VVSConstants.TAG_FONT_SIZE).append(" : ").append(getBodyFontSize());
			sb.append("\n Body.").append(VVSConstants.TAG_FONT_COLOR).append(" : ").append(getBodyFontColor());
			sb.append("\n Body.").append(VVSConstants.TAG_AUTO_SCROLL_TIME).append(" : ").append(getBodyAutoScrollTime());
		}

		// Push items are listed only when the items array parses; if it does but there are no push
		// items, the string returns early without the push section.
		VVSItem[] items = getItems();
		if (items != null) {
			sb.append("\nitems length = ").append(items.length);
			for (int i = 0; i < items.length; i++) {
				sb.append("\nitem[").append(i).append("] = ").append(items[i].getText());
			}
			VDLData[] pushItems = getCQServiceData();
			
			if(pushItems == null ) {
				return sb.toString();
			}
			
			sb.append("\n").append(VVSConstants.TAG_CQ_SERVICE_ITMES).append(" length = ").append(pushItems.length);
			for (int i = 0; i< pushItems.length; i++) {
				sb.append("\n").append(VVSConstants.TAG_CQ_SERVICE_ITMES).append("[").append(i).append("] = ").append(pushItems[i].toString());
			}
		}

		return sb.toString();
	}

	/**
	 * A missing key returns null without calling getString, and any other read error also ends as
	 * null.
	 */
	private String getData(String tag) {
		String value = null;
		if (!data.has(tag))
			return value;
		try {
			value = data.getString(tag);
		} catch (JSONException e) {
		}
		return value;
	}
	
	/**
	 * The parameter shadows the data field, so this reads the given object, not the packet; a null
	 * object or a missing key gives null.
	 */
	private String getData(JSONObject data, String tag) {
		String value = null;
		if (data == null)
			return value;
		try {
			value = data.getString(tag);
		} catch (JSONException e) {
		}
		return value;
	}
	
	/**
	 * Returns null when the object or the key is absent, or the value is no decimal byte. A
	 * number and its text, 4 and "4", give the same value.
	 */
	private Byte getByteData(JSONObject data, String tag) {
		Byte value = null;
		if(data == null)
			return value;
		try {
			value = Byte.valueOf(data.getString(tag));
		} catch(JSONException e) {
		} catch(NumberFormatException e) {
		}
		return value;
	}
	
	/**
	 * Despite their get names, these three set the cached fields and return nothing; a missing or
	 * non-object config_data leaves all three null.
	 */
	private void getConfigData() {
		try {
			config_data = data.getJSONObject(VVSConstants.TAG_CONFIG_DATA);
		} catch (JSONException e) {
			config_data = null;
		}
	}
	
	private void getBodyAttribute() {
		if (config_data == null) {
			body_attr = null;
		} else {
			try {
				body_attr = config_data.getJSONObject(VVSConstants.TAG_BODY_ATTRIBUTE);
			} catch (JSONException e) {
				body_attr = null;
			}
		}
	}

	private void getHeaderAttribute() {
		if (config_data == null) {
			header_attr = null;
		} else {
			try {
				header_attr = config_data.getJSONObject(VVSConstants.TAG_HEADER_ATTRIBUTE);
			} catch (JSONException e) {
				header_attr = null;
			}
		}
	}
	
}
