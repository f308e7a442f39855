/*
 * Keeps a toast on screen longer than the platform allows by calling show again every second from
 * a countdown timer. setDuration builds that timer and must run before show or cancel, which start
 * and stop it. The showing flag keeps repeated show calls from restarting the countdown. With
 * UNLIMITED_DURATION the countdown restarts at its end while the phone is not idle.
 */
package com.pririra.cqclient.vdl.infopush;

import android.content.Context;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.widget.Toast;

public class CQViewToast extends Toast
{
	private boolean showing;
	private boolean recursive;
	private int duration;
	private CountDownTimer countDownTimer;
	private TelephonyManager telephonyManager;

	public static final int UNLIMITED_DURATION	= -1;
	
	public CQViewToast(Context context) 
	{
		super(context);

        showing 		= false;
        recursive		= false;
        countDownTimer	= null;
        duration		= 2;
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	@Override
	public void setDuration(int duration) 
	{
		// 0 is the platform's short length; the once-per-second show calls do the real timing.
		int DURATION_VALUE	= 0;
		int UPDATE_TIME		= 1000;
		final CQViewToast toast = this;
		super.setDuration(DURATION_VALUE);
		
		recursive = false;
		if (duration == UNLIMITED_DURATION) 
		{
			this.duration = 600;
			recursive = true;
		}
		else if (duration < 2) 
			this.duration = 2;
		else
			this.duration = duration;
		// Runs for duration minus two seconds: a duration of 5 gives a 3000 ms countdown that
		// ticks each second, and the minimum of 2 gives 0 ms.
		countDownTimer = new CountDownTimer((this.duration - 2) * UPDATE_TIME, UPDATE_TIME) 
		{
			@Override
			public void onTick(long millisUntilFinished) 
			{
   				toast.show();
			}

			@Override
			public void onFinish() 
			{
				toast.show();
				showing = false;
				// showing was cleared just above, so this show call starts the countdown again.
				if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
					if (recursive) 
						show();
			}
		};
	}

	@Override
	public void show() 
	{
		super.show();
		
		if (!showing) 
		{
			showing = true;
			countDownTimer.start();
		}
	}

	@Override
	public void cancel() 
	{
		super.cancel();
		
		countDownTimer.cancel();
		showing = false;
	}
}
