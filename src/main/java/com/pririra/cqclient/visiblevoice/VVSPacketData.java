/*
 * Reassembles one received packet from separate header and body byte arrays. setHeader must come
 * first, because getBodyLength and setBody decode the header's space-padded decimal value. A
 * header value of 120 means a body of 120 minus HEADER_LENGTH bytes. setBody then records how many
 * body bytes are still missing.
 */
package com.pririra.cqclient.visiblevoice;

import android.util.Log;

import com.pririra.util.CGLog;

public class VVSPacketData {
	private byte[] header = null;
	private byte[] body = null;
	private int bodyLen = 0;
	/**
	 * Negative values mark a header shorter than HEADER_LENGTH (-1) or more body bytes than the
	 * header declared.
	 */
	private int remainder;
		
	public void setBodyLength(int len) {
		this.bodyLen = len;
	}
	
	public void setHeader(byte[] header) {
		this.header = header;
		Log.d("[CQS", "header.length = " + this.header.length);
		if (this.header.length < VVSConstants.HEADER_LENGTH) {
			remainder = -1;
		}
	}
	
	public byte[] getHeader() {
		return header;
	}
	
	public void setBody(byte[] data) {
		this.body = data;
		// Overwrites any value given to setBodyLength with the length decoded from the header.
		this.bodyLen = this.getBodyLength();
		
		remainder = bodyLen - data.length;
		CGLog.d("[CQS]", "[setBody] bodyLen=" + bodyLen + ",data.length =" + data.length + ", remainder=" + remainder);
	}
	
	public byte[] getBody() {
		return body;
	}
	
	public int getRemainderLength() {
		return remainder;
	}
	
	public void setRemainderLength(int len) {
		this.remainder = len;
	}
		
	public int getBodyLength() {
		int headerlen = 0;
			
		String headerData = new String(this.header);
		String replaceString = headerData.replaceAll(" ", "");
			
		headerlen = Integer.valueOf(replaceString);
		int bodyLen = headerlen - VVSConstants.HEADER_LENGTH;
		CGLog.d("[CQS]", "[getBodyLength] header Len=" + headerlen + ", bodyLen=" + bodyLen);
		return bodyLen;	
	}

}
