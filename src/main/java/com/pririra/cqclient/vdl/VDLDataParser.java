/*
 * Parses a JSON response string once, in the constructor, into a result code, model name, operator
 * code and an array of VDLData, one per element of "service_info". Getters then return these
 * stored results without parsing again. Input that is not a JSON object leaves every field null. A
 * missing top-level key gives null for that string, and a missing, empty or malformed service list
 * gives a null array.
 */
package com.pririra.cqclient.vdl;

import com.pririra.util.CGLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VDLDataParser {
	private JSONObject data = null;
	private VDLData[] vdlData = null;
	private String resultCode = null;
	private String modelName = null;
	private String operatorCode = null;

	public VDLDataParser(String input) {
        try {
            // Construction is where all parsing happens; a JSONException from the input leaves
            // every getter returning null.
            data = new JSONObject(input);
			if (!parser()) {
				resultCode = null;
				vdlData = null;
			}
        } catch (JSONException e) {
            data = null;
            CGLog.printStackTrace(e);
        }
	}

	public VDLData[] getVDLServiceData() {
		return vdlData;
	}

	public String getResultCode() {
		return this.resultCode;
	}

	public String getModelName() {
		return this.modelName;
	}

	public String getOperatorCode() {
		return this.operatorCode;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("");
		sb.append("result_code").append(" : ").append(getResultCode());
		sb.append(", ").append("model_name").append(" : ").append(getModelName());
		sb.append(", ").append("operator_code").append(" : ").append(getOperatorCode());
		if (vdlData != null) {
			int vdlDataNums = vdlData.length;
			for (int idx = 0; idx < vdlDataNums; idx++) {
				sb.append(",\n ").append("service_type").append("[" + idx + "] : ").append(vdlData[idx].getServiceType());
				sb.append(", ").append("url").append("[" + idx + "] : ").append(vdlData[idx].getUrl());
				sb.append(", ").append("app_id").append("[" + idx + "] : ").append(vdlData[idx].getAppID());
				sb.append(", ").append("app_param").append("[" + idx + "] : ").append(vdlData[idx].getAppParam());
				sb.append(", ").append("text").append("[" + idx + "] : ").append(vdlData[idx].getText());
				sb.append(", ").append("active_time").append("[" + idx + "] : ").append(vdlData[idx].getActiveTime());
				sb.append(", ").append("delay_time").append("[" + idx + "] : ").append(vdlData[idx].getDelayTime());
				sb.append(", ").append("cid").append("[" + idx + "] : ").append(vdlData[idx].getCallerID());
				sb.append(", ").append("state_check_time").append("[" + idx + "] : ").append(vdlData[idx].getCheckTime());
				sb.append(", ").append("call_state").append("[" + idx + "] : ").append(vdlData[idx].getCallState());
			}
		}
		return sb.toString();
	}

    private VDLData[] getServiceInfos() {
        VDLData[] datas;
        try {
            // getJSONArray throws when the key is missing or not an array, and a non-object
            // element anywhere makes the whole array null, not just that entry.
            JSONArray svcInfos = data.getJSONArray("service_info");
            int svcInfoNums = svcInfos.length();
            CGLog.d("[CQS]","svcInfoNums : "+svcInfoNums);
            if (svcInfoNums == 0) {
                // An empty list gives null rather than a zero-length array, so callers need only a
                // null check.
                datas = null;
            } else {
                datas = new VDLData[svcInfoNums];
                for (int idx=0; idx < svcInfoNums; idx++) {
					JSONObject jsonObj = svcInfos.getJSONObject(idx);
					// Fields go through the VDLData setters, which ignore nulls, so keys missing
					// from the response stay absent and the VDLData getters supply defaults.
					datas[idx] = new VDLData();
					datas[idx].setServiceType(getData(jsonObj, "service_type"));
					datas[idx].setUrl(getData(jsonObj, "url"));
					datas[idx].setAppID(getData(jsonObj, "app_id"));
					datas[idx].setAppParam(getData(jsonObj, "app_param"));
					datas[idx].setText(getData(jsonObj, "text"));
					datas[idx].setActiveTime(getData(jsonObj, "active_time"));
					datas[idx].setDelayTime(getData(jsonObj, "delay_time"));
					datas[idx].setCallerID(getData(jsonObj, "cid"));
					datas[idx].setCheckTime(getData(jsonObj, "state_check_time"));
					datas[idx].setCallState(getByteData(jsonObj, "call_state"));
				}
            }
        } catch(JSONException e) {
            datas = null;
        }
		return datas;
	}

	private boolean parser() {
		// Service entries are read first; their failure yields a null array but does not stop the
		// top-level strings below from being read.
		vdlData = getServiceInfos();
		resultCode = getData("result_code");
		modelName = getData("model_name");
		operatorCode = getData("operator_code");
		return true;
	}

	private String getData(String key) {
		// A missing key gives null; a present key whose value getString rejects also gives null,
		// not an exception.
		if(!data.has(key)) {
			return null;
		}

		String ret = null;
		try {
			ret = data.getString(key);
		} catch (JSONException e) {}

		return ret;
	}

	private String getData(JSONObject json, String key) {
		// Same rules as the top-level lookup, applied to one service entry; a null entry is
		// accepted and gives null.
		if(json == null || !json.has(key)) {
			return null;
		}

		String ret = null;
		try {
			ret = json.getString(key);
		} catch (JSONException e) {}

		return ret;
	}

	/**
	 * An absent key or a value that is not a decimal byte gives null, which VDLData ignores, so
	 * the call state then reads as CALLING.
	 */
	private Byte getByteData(JSONObject json, String key) {
		if(json == null || !json.has(key)) {
			return null;
		}

		Byte ret = null;
        try {
			String tmp = json.getString(key);
			ret = new Byte(tmp);
        } catch (JSONException e) {
		} catch (NumberFormatException e) {
		}

		return ret;
	}
}
