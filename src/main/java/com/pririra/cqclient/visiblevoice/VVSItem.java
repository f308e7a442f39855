/*
 * Holds one text value, null until setText is called.
 */
package com.pririra.cqclient.visiblevoice;

public class VVSItem {
	private String text = null;
	
	public void setText(String text) {
		this.text = text;
	}
	
	public String getText() {
		return text;
	}
}
