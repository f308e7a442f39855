/*
 * Builds outgoing VVS packets as a JSON body behind a 9-character header that holds the total
 * packet length. The constructor fixes the client ID, MDN and service code, and setPacketID
 * supplies the id that getData requires. getData picks a request or response body builder, then
 * sizes the header from that body. A null at any step is logged and makes getData return null.
 */
package com.pririra.cqclient.visiblevoice;

import com.pririra.cqclient.CQClientData;
import com.pririra.util.CGLog;

import org.json.JSONException;
import org.json.JSONObject;

public class VVSDataBuilder {
	private static final String PACKET_TYPE_REQUEST = "R";
	private static final String PACKET_TYPE_RESPONSE = "S";
	private static final String SERVICE_TYPE_VALUE = "VVS";
	private static final String RESULT_SUCCESS_CODE = "0000";
	private static final int HEADER_LENGTH = 9;
	
	private String cqClientID = null;
	private String userMDN = null;
	private String packet_id = null;
	private String svcCode = null;
	
	/**
	 * Copies the client ID and MDN out of CQClientData once, at construction.
	 */
	public VVSDataBuilder(CQClientData data, String svcCode) {
		this(data.getCQClientID(), data.getMdn(), svcCode);
	}
	
	public VVSDataBuilder(String clientID, String mdn, String svcCode) {
		this.cqClientID = clientID;
		this.userMDN = mdn;
		this.svcCode = svcCode;
	}
	
	/**
	 * Must be called before getData, or getData returns null. Every body built afterwards carries
	 * this id until it is set again.
	 */
	public void setPacketID(String id) {
		this.packet_id = id;
	}
	
	/**
	 * Defaults to a request, so the operation code alone picks the body shape.
	 */
	public String getData(VVSOperationCode opCode) {
		return getData(opCode, true);
	}
	
	/**
	 * Responses built through this overload report result_code "0000", the success value.
	 */
	public String getData(VVSOperationCode opCode, boolean bRequest) {
		return getData(opCode, bRequest, RESULT_SUCCESS_CODE);
	}
	
	/**
	 * Order is packet id check, then body, then header, because the header length is computed from
	 * the finished body. For example, a 91-character body gives a header of "100" plus six spaces,
	 * and the result is that header followed by the body.
	 */
	public String getData(VVSOperationCode opCode, boolean bRequest, String resultCode) {
		String data = null;
		if (packet_id == null) {
			CGLog.d("[CQS]", "[getData] packet id is null");
		} else {
			String bodyData = getBody(opCode, bRequest, resultCode);
			if (bodyData == null) {
				CGLog.d("[CQS]", "[getData] body data is null");
			} else {
				String headerData = getHeader(bodyData);
				if (headerData == null) {
					CGLog.d("[CQS]", "[getData] header is null");
				} else {
					data = headerData + bodyData;
					CGLog.d("[CQS]", "[getData] data = " + data);
				}
			}			
		}
		return data;
	}
	
	/**
	 * Responses use one shape for any opCode. Requests exist only for CONNECT, RECONNECT,
	 * DISCONNECT and KEEPALIVE, so other codes leave the body null and getData returns null.
	 */
	private String getBody(VVSOperationCode opCode, boolean bRequest, String resultCode) {
		String body = null;
		if (!bRequest) {
			body = buildResponse(opCode, resultCode);
		} else {
			switch (opCode) {
			case CONNECT:
				body = buildConnectionRequest(false);
				break;
				
			case RECONNECT:
				body = buildConnectionRequest(true);
				break;

			case DISCONNECT:
				body = buildDisconnectRequest();
				break;
				
			case KEEPALIVE:
				body = buildKeepAliveRequest();
				break;

			default:
				break;
			}
		}
		
		return body;
	}
	
	/**
	 * The value is the body's character count plus HEADER_LENGTH, written in decimal and
	 * left-aligned. A body of 991 characters gives "1000" followed by five spaces.
	 */
	private String getHeader(String body) {
		int bodyLength = body.length();
		int totalLength = bodyLength + HEADER_LENGTH;
		String headerLength = Long.toString(totalLength);
		int headerValueLength = headerLength.length();
		if (headerValueLength > HEADER_LENGTH) {
			// body 데이터 길이 오류
			headerLength = null;
		} else if (headerValueLength < HEADER_LENGTH) {
			// Pads on the right so the header is always exactly HEADER_LENGTH characters and the
			// body starts at a fixed offset.
			int spaceLength = HEADER_LENGTH - headerValueLength;
			for (int i=0; i<spaceLength; i++) {
				headerLength += " ";
			}
		}
		return headerLength;
	}
	
	/**
	 * Writes oper_code as the enum name and adds result_code, but carries none of the user_mdn,
	 * svc_code or cq_client_id fields that requests use.
	 */
	private String buildResponse(VVSOperationCode opCode, String resultCode) {
		String body = null;
		try
		{
			JSONObject jsonData = new JSONObject();
			jsonData.put("packet_type", PACKET_TYPE_RESPONSE);
			jsonData.put("service_type", SERVICE_TYPE_VALUE);
			jsonData.put("oper_code", opCode.name());
			jsonData.put("oper_version", VVSConstants.OPERATION_VERSION);
			jsonData.put("result_code", resultCode);
			jsonData.put("packet_id", packet_id);
			body = jsonData.toString();
		}
		catch (JSONException e)
		{
			CGLog.printStackTrace(e);
		}
		
		return body;
	}
	
	/**
	 * Only connect and reconnect requests carry svc_code and cq_client_id. The flag just switches
	 * the oper_code value.
	 */
	private String buildConnectionRequest(boolean bReconnection) {
		String body = null;
		try {
			JSONObject jsonData = new JSONObject();
			jsonData.put("packet_type", PACKET_TYPE_REQUEST);
			jsonData.put("service_type", SERVICE_TYPE_VALUE);
			if (bReconnection) {
				jsonData.put("oper_code", VVSOperationCode.RECONNECT);
			} else {
				jsonData.put("oper_code", VVSOperationCode.CONNECT);				
			}
			jsonData.put("oper_version", VVSConstants.OPERATION_VERSION);
			jsonData.put("user_mdn", userMDN);
			jsonData.put("svc_code", svcCode);
			jsonData.put("cq_client_id", cqClientID);
			jsonData.put("packet_id", packet_id);
			body = jsonData.toString();
		} catch (JSONException e) {
			CGLog.printStackTrace(e);
		}
		
		return body;
	}
	
	/**
	 * Carries user_mdn and packet_id but no service code or client ID.
	 */
	private String buildDisconnectRequest() {
		String body = null;
		try
		{
			JSONObject jsonData = new JSONObject();
			jsonData.put("packet_type", PACKET_TYPE_REQUEST);
			jsonData.put("service_type", SERVICE_TYPE_VALUE);
			jsonData.put("oper_code", VVSOperationCode.DISCONNECT);
			jsonData.put("oper_version", VVSConstants.OPERATION_VERSION);
			jsonData.put("user_mdn", userMDN);
			jsonData.put("packet_id", packet_id);
			body = jsonData.toString();
		}
		catch (JSONException e)
		{
			CGLog.printStackTrace(e);
		}
		
		return body;
	}

	/**
	 * Has the same field set as the disconnect request and differs only in oper_code.
	 */
	private String buildKeepAliveRequest() {
		String body = null;
		try
		{
			JSONObject jsonData = new JSONObject();
			jsonData.put("packet_type", PACKET_TYPE_REQUEST);
			jsonData.put("service_type", SERVICE_TYPE_VALUE);
			jsonData.put("oper_code", VVSOperationCode.KEEPALIVE);
			jsonData.put("oper_version", VVSConstants.OPERATION_VERSION);
			jsonData.put("user_mdn", userMDN);
			jsonData.put("packet_id", packet_id);
			body = jsonData.toString();
		}
		catch (JSONException e)
		{
			CGLog.printStackTrace(e);
		}
		
		return body;
	}
}
