/*
 * Splits a received packet string into its fixed-length header and a body, and wraps the body in a
 * VVSData that getVARSData returns. The parsed header value is only logged. Null input leaves
 * getVARSData returning null.
 */
package com.pririra.cqclient.visiblevoice;

import android.util.Log;

public class VVSDataParser {
	private String body = null;
	private VVSData varsData = null;
	
	public VVSDataParser(String data) {
		handleReceiveData(data);
	}
	
	public VVSData getVARSData() {
		return varsData;
	}
	
	private boolean handleReceiveData(String data) {
		boolean handled = false;
		if (data != null) {
			// Input must be at least HEADER_LENGTH characters with a numeric header once spaces
			// are removed, or substring or Long.valueOf throws from the constructor.
			String strHeader = data.substring(0, VVSConstants.HEADER_LENGTH);
			String removedSpaceHeaderStr = strHeader.replaceAll(" ", "");
			long headerLen = Long.valueOf(removedSpaceHeaderStr);
			
			this.body = data.substring(VVSConstants.HEADER_LENGTH);
			
			Log.d("[CQS]", "header data = " + headerLen + ", body len = " + body.length());
			Log.d("[CQS]", "body data = " + body);
			
			varsData = new VVSData(body);
			handled = true;
		}
		
		return handled;
	}
}
