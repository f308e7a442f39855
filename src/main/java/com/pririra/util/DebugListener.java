package com.pririra.util;

/**
 * cqclinet debug interface 
 *
 */
public interface DebugListener {

	/**
	 * Debug Message 반환.  
	 * @param message
	 */
	public abstract void onDebugMessage(String message);
}
