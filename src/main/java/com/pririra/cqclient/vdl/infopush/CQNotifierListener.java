/*
 * Callbacks for timer and call events; the shown code only ever calls onNotify.
 */
package com.pririra.cqclient.vdl.infopush;

public interface CQNotifierListener 
{
	public void onNotify();
	public void onReceiveRinging();
	public void onChangeCallState();
}
