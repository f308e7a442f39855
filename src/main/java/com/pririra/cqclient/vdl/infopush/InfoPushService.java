/*
 * Decides when to show the banner built by CQWebView, from pushed service data and the phone's
 * call state. setServiceInformation must come first: it checks the URL, builds the banner and
 * stores both in InfoPushData. run reads that stored data and either clears it or registers a
 * call-state listener once the current state matches the service's flags, polling up to the check
 * time if it does not match yet. The listener then shows or closes the banner on each call-state
 * change.
 */
package com.pririra.cqclient.vdl.infopush;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pririra.cqclient.CQClientConstants;
import com.pririra.cqclient.vdl.VDLData;
import com.pririra.util.CGLog;

import java.util.Timer;

public class InfoPushService 
{
	private VDLData vdlData = null;
	
	private Context context;
	
	private boolean bEnableService;
	/**
	 * Volatile because the Timer thread clears it through cqNotifyListener while run polls it on
	 * another thread.
	 */
	private volatile boolean bCheckTimer;
	private boolean bShow;
	private TelephonyManager telephonyManager;

	/**
	 * Bit flags for the call states in which the banner may show; activeCallState tests them.
	 */
	private Byte serviceCallState;
	private int delayTime;

	private static boolean bDelay;
	/**
	 * Stays true while run waits for a matching state; after polling it tells a timeout from a
	 * match.
	 */
	private static boolean bCallStateWaiting;

	public static synchronized void setDelay(boolean delay) { bDelay = delay; }
	public static synchronized boolean getDelay() { return bDelay; }

	public static synchronized void setCallStateWaiting(boolean waiting) { bCallStateWaiting = waiting; }
	public static synchronized boolean getCallStateWaiting() { return bCallStateWaiting; }
	
	public InfoPushService(Context context) 
	{
		this.context = context;
		vdlData = null;
		bEnableService = false;
		telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Returns false and stores nothing when the data or its URL is null or the URL is empty;
	 * otherwise text, caller ID and active time go into a new banner.
	 */
	public boolean setServiceInformation(VDLData vdlData) 
	{
		boolean bServiceData = false;
		if (!validServiceData(vdlData)) 
		{
			bServiceData = false;
		}
		else
		{
			bServiceData = true;
			this.vdlData = vdlData;
			InfoPushData.setOptionalServiceType(CQClientConstants.CQ_SERVICE_TYPE_INFO_PUSH);
			setInfoPushView(this.vdlData);
		}
		return bServiceData;
	}

	/**
	 * Blocks the caller for up to checkTime seconds. Returns true when the data was cleared for
	 * state NONE or a negative idle active time, or when the listener was registered; returns
	 * false when nothing was stored, the wait ran out, or checkTime is 0.
	 */
	public boolean run()
	{
		final int UPDATE_TIME = 1000;
		
		boolean bNoneService = false;

		CGLog.d("[CQS]", "[InfoPushService] run~");
		setCallStateWaiting(false);

		// Reads the shared data, so this works on whatever setServiceInformation stored last.
		vdlData = InfoPushData.getVDLData();
		bShow = false;
		
		if (vdlData != null)
		{	
			delayTime		= this.vdlData.getDelayTime();
			
			int checkTime = this.vdlData.getCheckTime();
			serviceCallState = this.vdlData.getCallState();
			
			if (serviceCallState.equals(CQClientConstants.CQ_INFO_PUSH_SERVICE_CALL_STATE_NONE))
			{
				InfoPushData.init();
				bNoneService = true;
			}
			else if ((this.vdlData.getActiveTime() < 0) && (serviceCallState.equals(CQClientConstants.CQ_INFO_PUSH_SERVICE_CALL_STATE_IDLE)))
			{
				InfoPushData.init();
				bNoneService = true;
			}			
			else
			{				
				bCheckTimer = false;
		
				bEnableService	= true;				
		
				int	currentCallState = telephonyManager.getCallState();

				if (activeCallState(serviceCallState, currentCallState) == true)
				{
					telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
					bNoneService	= true;
				}
				else 
				{
					if (checkTime != 0)
					{
						bCheckTimer = true;
						CQNotifier cqNotifier = new CQNotifier();
						cqNotifier.setListener(cqNotifyListener);
						Timer timer = new Timer();	
						// A checkTime of 5 fires the notifier after 5000 ms, so the loop below
						// polls about 50 times at 100 ms.
						timer.schedule(cqNotifier, checkTime * UPDATE_TIME);
						
						setCallStateWaiting(true);
						while (bCheckTimer)
						{
							try 
							{
								Thread.sleep(100);
								currentCallState = telephonyManager.getCallState();
								if (activeCallState(serviceCallState, currentCallState) == true) 
								{
									setCallStateWaiting(false);
									bCheckTimer = false;
									// Cancelling stops the pending notifier now that a match was
									// found.
									timer.cancel();
								}
							} catch (InterruptedException e) 
							{
								bCheckTimer = false;
							}
						}
						timer.cancel();
						// Still waiting means the timer fired or the sleep was interrupted before
						// any match, so the data is cleared.
						if (getCallStateWaiting()) 
						{
							setCallStateWaiting(false);
							bNoneService	= false;
							bEnableService = false;
							InfoPushData.init();
						}
						else
						{
							bNoneService	= true;
							telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
						}						
					}
					else
					{
						// A checkTime of 0 means no waiting: a mismatch right now clears the data.
						bNoneService	= false;
						InfoPushData.init();						
						bEnableService	= false;
					}
				}
			}
		}
		else 
		{
			bNoneService	= false;
			InfoPushData.init();
		}
		return bNoneService;
	}
	
	private boolean validServiceData(VDLData vdlData)
	{	
		boolean bVDLData = false;
		if (vdlData != null) 
		{
			String url = vdlData.getUrl();
			if (url != null && url.length() != 0)
			{
				bVDLData = true;
			}
		};		
		return bVDLData;
	}
	
	private void setInfoPushView(VDLData vdlData) 
	{
		if (vdlData != null) 
		{
			CQWebView bannerWebView = new CQWebView(this.context, vdlData.getUrl());
			bannerWebView.setText(vdlData.getText());
			bannerWebView.setCallerID(vdlData.getCallerID());
			bannerWebView.setDuration(vdlData.getActiveTime());
			InfoPushData.setBannerWebView(bannerWebView);
			InfoPushData.setVDLData(vdlData);
		}
	}

	private CQNotifierListener cqNotifyListener = new CQNotifierListener()
	{
		public void onNotify() 
		{
			bCheckTimer = false;
		}
		public void onReceiveRinging() {}
		public void onChangeCallState() {}
	};

	private void releasePhoneStateListener()
	{
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Tests the flag that matches the current state. With only the ringing bit set,
	 * CALL_STATE_RINGING gives true and idle or offhook give false; any other state value gives
	 * false.
	 */
	private boolean activeCallState(Byte svcCallState, int curCallState)
	{
		boolean bActive = false;
		
		CGLog.d("[CQS]", "[activeCallState] svcCallState : " + svcCallState + ", curCallState : " + curCallState);
		
		switch(curCallState)
		{
		case TelephonyManager.CALL_STATE_IDLE :
			if((svcCallState & CQClientConstants.CQ_INFO_PUSH_SERVICE_CALL_STATE_IDLE) != 0)
				bActive = true;
			break;
		case TelephonyManager.CALL_STATE_RINGING :
			if((svcCallState & CQClientConstants.CQ_INFO_PUSH_SERVICE_CALL_STATE_RINGING) != 0)
				bActive = true;
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK :
			if((svcCallState & CQClientConstants.CQ_INFO_PUSH_SERVICE_CALL_STATE_CALLING) != 0)
				bActive = true;		
			break;
		}

		return bActive;
	}
	
	private PhoneStateListener phoneStateListener = new PhoneStateListener()
	{
		public void onCallStateChanged(int state, String incomingNumber)
		{
			// Ignored until run sets bEnableService; a state outside the flags closes the banner
			// and ends the service.
			if (bEnableService)
			{
				CQWebView bannerWebView = InfoPushData.getBannerWebView();
				if (bannerWebView != null)
				{
					if (activeCallState(serviceCallState, state) == false)
					{						
						closePushInfoView(bannerWebView);
					}
					else {
						switch (state)
						{
						case TelephonyManager.CALL_STATE_IDLE :
							showPushInfoView(bannerWebView, delayTime);
							break;
						case TelephonyManager.CALL_STATE_RINGING :
							{	
								String cid = bannerWebView.getCallerID();							
								// Ringing shows the banner only when no caller ID was set or it
								// equals the incoming number ignoring case; any other caller
								// closes it.
								if (cid == null || cid.equalsIgnoreCase(incomingNumber))
									showPushInfoView(bannerWebView, delayTime);				
								else
									closePushInfoView(bannerWebView);
							}
							break;
						case TelephonyManager.CALL_STATE_OFFHOOK :							
							showPushInfoView(bannerWebView, delayTime);
							break;
						}
					}
				}
			}
		}
		private void closePushInfoView(final CQWebView bannerWebView) 
		{
			// Unregisters first so that later state changes cannot reopen the banner, then stops
			// it and clears the shared data.
			releasePhoneStateListener();
			
			if (bannerWebView != null) 
				bannerWebView.stop();
			
			InfoPushData.init();
			
			bEnableService = false;
			bShow = false;
			
		}
		private void showPushInfoView(final CQWebView bannerWebView, final int delayTime) 
		{
			long delayedTime;
			// bShow allows one show until the banner is closed, which resets it.
			if (bannerWebView != null && !bShow)
			{
				bShow = true;
				delayedTime = delayTime * 1000;
				// An interrupt during the wait skips the show while bShow stays true.
				try
				{
					// The wait runs inside the call-state callback: a delayTime of 3 sleeps 3000
					// ms before the banner is shown.
					Thread.sleep(delayedTime);
					bannerWebView.show();
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	};

}
