/*
 * A timer task that calls onNotify on the listener set beforehand when its timer fires.
 */
package com.pririra.cqclient.vdl.infopush;

import java.util.TimerTask;

public class CQNotifier extends TimerTask 
{
	private CQNotifierListener listener;
	
	public void setListener(CQNotifierListener listener)
	{
		this.listener = listener;
	}

	public void run() 
	{
		this.listener.onNotify();
	}
}
