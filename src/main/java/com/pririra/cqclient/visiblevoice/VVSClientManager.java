/*
 * Decides what to do with an incoming VVS push intent and, when the checks pass, launches
 * CQClientWebView in its VVS mode. run parses the payload, logs it and stores it as the debug
 * message, then sorts it. A payload for another destination gives false, and a visible-voice
 * payload with invalid data or version gives true. Otherwise the debug message goes to any
 * VDLManager debug listener and the payload MDN is compared with the locally stored client data. A
 * mismatch requests a DELETE through VDLManager; a match passes the payload's connection values to
 * the activity as extras.
 */
package com.pririra.cqclient.visiblevoice;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.pririra.cqclient.CQClientData;
import com.pririra.cqclient.CQClientError;
import com.pririra.cqclient.CQClientInterfaceType;
import com.pririra.cqclient.CQClientPayloadData;
import com.pririra.cqclient.CQClientPayloadParser;
import com.pririra.cqclient.CQClientServiceType;
import com.pririra.cqclient.vdl.VDLManager;
import com.pririra.cqclient.view.CQClientWebView;
import com.pririra.util.CGLog;
import com.pririra.util.DebugListener;

public class VVSClientManager {
	private Context context = null;

	public VVSClientManager(Context context) {
		this.context = context;
	}

	public boolean run(Intent intent) {
		boolean retValue = false;
		CQClientPayloadParser plParser = new CQClientPayloadParser(intent);
		CQClientError err = plParser.parse();
		CGLog.d("[CQS]", "[VVSClientManager] run - error : " + err.name());
		CGLog.d("[CQS]", "[VVSClientManager] PayloadData : " + plParser.getPayloadData().toString());
		
		// Clearing first keeps only this payload in the debug message that is forwarded below.
		CGLog.clearDebugMessage();
		CGLog.setDebugMessage("\n\n[VVS Payload]" + "\n" + plParser.getPayloadData().toString());
		
		
		// Checked before the destination, so an invalid destination returns false without reading
		// the payload data further.
		if (err == CQClientError.ERROR_PAYLOAD_INVALID_DEST) {
			// Not VVS Service
			
		} else {
			// VVS Service
			CQClientPayloadData plData = plParser.getPayloadData();
					
			// A payload that parsed but is for another service also returns false.
			if (plData.getPayloadDest() == CQClientServiceType.VISIBLE_VOICE) {
				if (err == CQClientError.ERROR_PAYLOAD_INVALID_DATA
						|| err == CQClientError.ERROR_PAYLOAD_INVALID_VERSION) {
					// Returns true, yet neither forwards the debug message nor opens the screen.
					retValue = true;
				} else {
                    // forward the collected debug message
                    DebugListener vdlListener = VDLManager.getDebugListener();
                    if(vdlListener != null) {
                        CGLog.d("[CQS]", CGLog.getDebugMessage());
                        vdlListener.onDebugMessage(CGLog.getDebugMessage());
                    }

                    //Payload의 VisibleVoice MDN과 App Server에 등록된 MDN비교.
                    CQClientData ld = new CQClientData(context);

                    // With no stored client data there is nothing to compare against, and run
                    // returns true without opening a screen.
                    if(ld.exists() == false) {
                        retValue = true;
                    } else {
                        CGLog.d("[CQS]", "ld.Mdn : " + ld.getMdn() + ", userMDN : "+ plData.getMDN() + ", CQClientID : " + ld.getCQClientID() );
                        // The comparison ignores case; differing values lead to a DELETE request
                        // for the payload's MDN and a true result without a screen.
                        if(ld.getMdn().equalsIgnoreCase(plData.getMDN()) == false) {

                            VDLManager vdlMgr = new VDLManager(context, VDLManager.getCallQuestListener());
                            vdlMgr.setDeleteUserMdn(plData.getMDN());
                            vdlMgr.requestService(CQClientInterfaceType.DELETE);
                            retValue = true;
                        } else {
                            // Only on this path does the result depend on whether the launch
                            // succeeds.
                            retValue = runVVSActivity(plData);
                        }
                    }
				}
			}
		}
		return retValue;
	}

	/**
	 * Returns false only for null data or when no activity matches the intent.
	 */
	private boolean runVVSActivity(CQClientPayloadData plData) {

		boolean retValue = false;
		
		if (plData != null) {
			CGLog.d("[CQS]", "payload data : " + plData.toString());
			String host = plData.getIP(); 
			String port = plData.getPort(); 
			String svcCode = plData.getServiceCode();
			String ips_url = plData.getInfoPushURL();
			String ips_time = plData.getInfoPushTime();
			

			Intent intent = new Intent(context, CQClientWebView.class);

			
		    intent.putExtra(CQClientWebView.KEY_SERVICE_TYPE, CQClientWebView.CQ_VVS_SERVICE);
		    intent.putExtra(CQClientWebView.KEY_VVS_PARAMS_HOST, host);
		    intent.putExtra(CQClientWebView.KEY_VVS_PARAMS_PORT, port);
		    intent.putExtra(CQClientWebView.KEY_VVS_PARAMS_SVC_CODE, svcCode);
		    intent.putExtra(CQClientWebView.KEY_VVS_PARAMS_IPS_URL, ips_url);
		    intent.putExtra(CQClientWebView.KEY_VVS_PARAMS_IPS_TIME, ips_time);
		    
		    // NEW_TASK is needed because context need not be an Activity; with MULTIPLE_TASK each
		    // launch starts a fresh task, and EXCLUDE_FROM_RECENTS keeps these tasks out of the
		    // recent-apps list.
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
		    		Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
		    		Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            try {
                context.startActivity(intent);
                retValue = true;

            } catch (ActivityNotFoundException e) {
                retValue = false;
            }
		}
		return retValue;
	}
}
