/*
 * Builds JSON request bodies as strings, one static method per request command, each setting
 * "request_cmd" to the name of a CQClientInterfaceType constant. Device fields come from
 * CQClientData, and client and payload versions come from CQClientConstants. Each method returns
 * null when a required argument is null or when JSONObject.put throws, after logging the
 * exception. They differ in which fields they carry: the registration body takes the token and
 * client ID from its arguments, while the other bodies read the client ID from clientData.
 */
package com.pririra.cqclient.vdl;

import com.pririra.cqclient.CQClientConstants;
import com.pririra.cqclient.CQClientData;
import com.pririra.cqclient.CQClientInterfaceType;
import com.pririra.cqclient.CQClientPayloadData;
import com.pririra.util.CGLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class VDLDataBuilder {

	/**
	 * Only this body carries operator_code and model_name. service_agreement is added only when
	 * agreeState is non-null, and with org.json a null value from a clientData getter removes the
	 * key rather than writing null.
	 */
	public static String getRegistrationData(CQClientData clientData, String registrationID, String cqClientID, String agreeState) {
		if(clientData == null || registrationID == null || cqClientID == null) {
			return null;
		}
		String registrationData = null;
		try {
			JSONObject json = new JSONObject();
			json.put("request_cmd", CQClientInterfaceType.REGISTRATION.name());
			json.put("called_mdn", clientData.getMdn());
			json.put("platform_type", clientData.getPlatformType());
			json.put("platform_version", clientData.getPlatformVer());
			json.put("invoke_method", clientData.getInvokeMethod());
			json.put("pns_token", registrationID);
			json.put("cq_client_id", cqClientID);
			json.put("cq_client_version", CQClientConstants.CQ_CLIENT_VER);
			json.put("payload_version", CQClientConstants.CURRENT_PAYLOAD_VER);
			json.put("operator_code", clientData.getOperatorCode());
			json.put("model_name", clientData.getModelName());
			if(agreeState != null) {
				json.put("service_agreement", agreeState);
			}

			registrationData = json.toString();
		} catch (JSONException jsone) {
			CGLog.printStackTrace(jsone);
			return null;
		}
		return registrationData;
	}

	/**
	 * Same device fields as registration, but pns_token and cq_client_id are read from clientData,
	 * and operator and model are left out.
	 */
	public static String getACKData(CQClientData clientData, String agreeState) {
		if(clientData == null) {
			return null;
		}
		String ackData = null;
		try {
			JSONObject json = new JSONObject();
			json.put("request_cmd", CQClientInterfaceType.CQCLIENTACK.name());
			json.put("called_mdn", clientData.getMdn());
			json.put("platform_type", clientData.getPlatformType());
			json.put("platform_version", clientData.getPlatformVer());
			json.put("invoke_method", clientData.getInvokeMethod());
			json.put("pns_token", clientData.getPNSToken());
			json.put("cq_client_id", clientData.getCQClientID());
			json.put("cq_client_version", CQClientConstants.CQ_CLIENT_VER);
			json.put("payload_version", CQClientConstants.CURRENT_PAYLOAD_VER);
			if(agreeState != null) {
				json.put("service_agreement", agreeState);
			}

			ackData = json.toString();
		} catch (JSONException jsone) {
			CGLog.printStackTrace(jsone);
			return null;
		}
		return ackData;
	}

	public static String getServiceData(CQClientData clientData, CQClientPayloadData payloadData, String agreeState) {
		// Unlike registration and ACK, agreeState is required here and is always written. This
		// body has no pns_token or invoke_method.
		if(clientData == null || payloadData == null || agreeState == null) {
			return null;
		}
		String serviceData = null;
		try {
			JSONObject json = new JSONObject();
			json.put("request_cmd", CQClientInterfaceType.SERVICEINFO.name());
			json.put("called_mdn", clientData.getMdn());
			json.put("platform_type", clientData.getPlatformType());
			json.put("platform_version", clientData.getPlatformVer());
			json.put("cq_client_id", clientData.getCQClientID());
			json.put("cq_client_version", CQClientConstants.CQ_CLIENT_VER);
			json.put("payload_version", CQClientConstants.CURRENT_PAYLOAD_VER);
			json.put("service_agreement", agreeState);
			String pnsTime = payloadData.getPNSTime();
			// invoke_time is added only when the payload's PNS time is non-empty; both branches
			// serialise the same object, so that key is the only difference.
			if(pnsTime != null && pnsTime.length() != 0) {
				json.put("invoke_time", pnsTime);
				serviceData = json.toString();
			} else {
				serviceData = json.toString();
			}
		} catch (JSONException jsone) {
			CGLog.printStackTrace(jsone);
			return null;
		}
		return serviceData;
	}

	/**
	 * called_mdn is set from the deleteMdn argument, not clientData's own number; platform_version
	 * and payload_version are not sent.
	 */
	public static String getDeleteData(CQClientData clientData, String deleteMdn) {
		if(clientData == null || deleteMdn == null) {
			return null;
		}
		String deleteData = null;
		try {
			JSONObject json = new JSONObject();
			json.put("request_cmd", CQClientInterfaceType.DELETE.name());
			json.put("called_mdn", deleteMdn);
			json.put("platform_type", clientData.getPlatformType());
			json.put("cq_client_id", clientData.getCQClientID());
			json.put("cq_client_version", CQClientConstants.CQ_CLIENT_VER);

			deleteData = json.toString();
		} catch (JSONException jsone) {
			CGLog.printStackTrace(jsone);
			return null;
		}
		return deleteData;
	}

	/**
	 * Minimal body with the same keys as the delete request, but called_mdn comes from clientData.
	 */
	public static String getValidData(CQClientData clientData) {
		if(clientData == null) {
			return null;
		}

		String validData = null;

		try {
			JSONObject json = new JSONObject();
			json.put("request_cmd", CQClientInterfaceType.VALID.name());
			json.put("called_mdn", clientData.getMdn());
			json.put("platform_type", clientData.getPlatformType());
			json.put("cq_client_id", clientData.getCQClientID());
			json.put("cq_client_version", CQClientConstants.CQ_CLIENT_VER);

			validData = json.toString();
		} catch (JSONException jsone) {
			CGLog.printStackTrace(jsone);
			return null;
		}

		return validData;
	}
}
