/*
 * Receives Google C2DM broadcasts and dispatches them by action. Each broadcast first applies the
 * stored file-logging setting. A cloud message is handed to a new CQClient. A registration
 * response either reports an error or unregistration to the listener from VDLManager, or passes
 * the new registration ID to CQClient. The listener may be null, so every report to it is guarded.
 */
package com.pririra.cqclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pririra.cqclient.vdl.VDLManager;
import com.pririra.util.CGLog;

public class CQClientReceiver extends BroadcastReceiver {
	private static final String GOOGLE_RECEIVE_REGISTRATION_RESPONSE 	= "com.google.android.c2dm.intent.REGISTRATION";
	private static final String GOOGLE_RECEIVE_CLOUD_MESSAGE 			= "com.google.android.c2dm.intent.RECEIVE";
	private static final String GOOGLE_REGISTRATION_ID					= "registration_id";
	private static final String GOOGLE_REGISTRATION_ERROR				= "error";
	private static final String GOOGLE_UNREGISTERED						= "unregistered";
	
	/**
	 * Holds the CQClient created for the broadcast currently being handled and is replaced on each
	 * one.
	 */
	private CQClient cqclient			= null;
	
    @Override
	public void onReceive(Context context, Intent intent)	{
		// File logging is set before any other log call, so the rest of this broadcast follows the
		// stored setting.
		CQClientData cqData		= new CQClientData(context);
		boolean bFileLog 		= cqData.getFileLogEnabled();
		CGLog.setWriteFile(bFileLog);
		
		CGLog.d("[CQS]", "CQClient Name: " + context.getPackageName() );
		if ( intent.getAction().equals(GOOGLE_RECEIVE_CLOUD_MESSAGE)  ) {
			CGLog.d("[CQS]", "Receive C2DM");
			handleReceiveCloudMessage(context, intent);
		} else if (intent.getAction().equals(GOOGLE_RECEIVE_REGISTRATION_RESPONSE) ) {
			CGLog.d("[CQS]", "Receive Registration Intent");
			handleRegistration(context, intent);
		} else {
			CGLog.d("[CQS]", "Unknown Message Receive");
		}
		
	}

	private void handleReceiveCloudMessage(Context context, Intent intent) {
		// The whole Intent goes to runService, and the listener passed in may be null.
		cqclient = new CQClient(context, VDLManager.getCallQuestListener());
		cqclient.runService(intent);
	}

	private void handleRegistration(Context context, Intent intent) {

		CQClientListener listener = VDLManager.getCallQuestListener();

		// Checks run in order: error, then unregistered, then local registration, then forwarding.
		// An Intent carrying both an error and a registration_id is reported as a failure, and its
		// ID is dropped.
		String responseExtra =  intent.getStringExtra(GOOGLE_REGISTRATION_ERROR);
		if(responseExtra != null){
			
			//Try again later
			CGLog.d("[CQS]", "Registration failed, should try again later");
			if( listener != null ){
				listener.onRunFinish(CQClientError.ERROR_GOOGLE_REGISTRATION, "Registration failed, should try again later");
			}
		} else if((responseExtra = intent.getStringExtra(GOOGLE_UNREGISTERED)) != null) {

			//Done unregistration
			CGLog.d("[CQS]", "Unregistration done, new messages from the authorized sender will be rejected");
			if( listener != null ){
				listener.onRunFinish(CQClientError.ERROR_GOOGLE_UNREGISTERED, "Unregistration done, new messages from the authorized sender will be rejected");
			}
		} else if ( !VDLManager.existCallQuestRegistration() ) {
			
			//Register Fail
			CGLog.d("[CQS]", "StaticManager.existCallQuestRegistration() = false");
			if( listener != null ){
				listener.onRunFinish(CQClientError.ERROR_GOOGLE_UNREGISTERED, "StaticManager.existCallQuestRegistration() = false");
			}
		} else {

			//Register the received ID with CallQuest
			String strRegistrationID = intent.getStringExtra(GOOGLE_REGISTRATION_ID);
			cqclient = new CQClient(context, VDLManager.getCallQuestListener());
			cqclient.requestCallQuestRegistration(strRegistrationID);
		}		
	}
	
}
