/*
 * Runs push-driven client work on the IntentService worker thread while a shared partial wake lock
 * keeps the CPU awake. runInterfaceInService acquires the lock and redirects the caller's intent
 * to this service; onHandleIntent dispatches registration and receive actions and releases the
 * lock in its finally block, so each start made through runInterfaceInService pairs one acquire
 * with one release. Registration results either report an error to the listener from VDLManager or
 * hand the new registration id to a fresh CQClient, and received messages go to
 * CQClient.runService.
 */
package com.pririra.cqclient;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.pririra.cqclient.vdl.VDLManager;
import com.pririra.util.CGLog;

/**
 * cqclient 실행 서비스
 */
public class CQClientIntentService extends IntentService {
	
	/**
	 * The class object serves as the monitor guarding creation and release of the static wake
	 * lock.
	 */
	private static final Object LOCK = CQClientIntentService.class;
	/**
	 * One wake lock shared by all starts; PowerManager wake locks are reference-counted by
	 * default, so overlapping acquires each need their own release.
	 */
	private static PowerManager.WakeLock sWakeLock;
	private static final String GCM_ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";	
	private static final String GCM_ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String GOOGLE_REGISTRATION_ERROR = "error";
	private static final String GOOGLE_UNREGISTERED = "unregistered";
	private static final String GOOGLE_REGISTRATION_ID = "registration_id";
	private CQClient cqclient = null;
	
	public CQClientIntentService() {
		super("CQClientIntentService");
	}
	
	/*package*/ static void runInterfaceInService(Context context, Intent intent) {
		synchronized(LOCK) {
			// Created lazily on first use and kept for the life of the process.
			if(sWakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "callquest_wakelock");
			}
		}
		sWakeLock.acquire();
		// Replaces the intent's target component so the same action and extras are delivered to
		// this service.
		intent.setClassName(context, CQClientIntentService.class.getName());
		context.startService(intent);
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		
		try {
			Context context = getApplicationContext();
			String action = intent.getAction();
			// Actions other than these two do nothing beyond releasing the wake lock.
			if(action.equals(GCM_ACTION_REGISTRATION)) {
				// cqclient 등록
				handleRegistration(context, intent);
			}
			else if(action.equals(GCM_ACTION_RECEIVE)) {
				// cqclient 실행
				handleMessage(context, intent);
			}						
		} finally {
			synchronized (LOCK) {
				sWakeLock.release();
			}
		}			
	}
	
	private void handleRegistration(final Context context, Intent intent) {
		CGLog.d("[CQS]", "[CQClientIntentService] " + "handleRegistration");
		
		CQClientListener cqClientListener = VDLManager.getCallQuestListener();
		// The error extra is checked first, then unregistered; only when neither is present is the
		// intent treated as carrying a new registration id.
		String error = intent.getStringExtra(GOOGLE_REGISTRATION_ERROR);
		if (error != null) {
			CGLog.d("[CQS]", "Registration failed, should try again later");
			if(cqClientListener != null) {
				cqClientListener.onRunFinish(CQClientError.ERROR_GOOGLE_REGISTRATION, "Registration failed, should try again later");
			}				
		} else {			
			String unregistered = intent.getStringExtra(GOOGLE_UNREGISTERED);
			if (unregistered != null) {				
				CGLog.d("[CQS]", "Unregistration done, new messages from the authorized sender will be rejected");
				if(cqClientListener != null) {
					cqClientListener.onRunFinish(CQClientError.ERROR_GOOGLE_UNREGISTERED, "Unregistration done, new messages from the authorized sender will be rejected");
				}
			} else {
				// Send the registration id to the CallQuest server.
				if(!VDLManager.existCallQuestRegistration()) {
					// Without an existing client registration the id is not forwarded, and the
					// listener gets ERROR_CQCLIENT_REGISTRATION_FAIL.
					if(cqClientListener != null) {
						cqClientListener.onRunFinish(CQClientError.ERROR_CQCLIENT_REGISTRATION_FAIL, "StaticManager.existCallQuestRegistration() = false");
					}
					return;
				}
				final String regID = intent.getStringExtra(GOOGLE_REGISTRATION_ID);
				cqclient = new CQClient(context, VDLManager.getCallQuestListener());
				String senderID = cqclient.getPNSSenderID();
				// An empty sender id ends the call without any listener callback.
				if (senderID == null || senderID.length() == 0) {
					CGLog.d("[CQS]", "[CQClientIntentService] " + "gcm sender id is none ");
					return;
				}						
				cqclient.requestCallQuestRegistration(regID);
			}
		}
	}

	private void handleMessage(Context context, Intent intent) {		
		CGLog.d("[CQS]", "[CQClientIntentService] " + "handleMessage");
		// A new CQClient is built for each message and replaces the one held in the field.
		cqclient = new CQClient(context, VDLManager.getCallQuestListener());
		String senderID = cqclient.getPNSSenderID();
		if (senderID == null || senderID.length() == 0) {
			CGLog.d("[CQS]", "[CQClientIntentService] " + "gcm sender id is none ");
			return;
		}
		cqclient.runService(intent);
	}
}
