/*
 * Pairs a viewer config with received VVS data. Both setters ignore null, so a stored value cannot
 * be cleared back to null.
 */
package com.pririra.cqclient.visiblevoice;

public class VVSServiceData {
	private VVSViewerConfig config = null;
	private VVSData data = null;
	
	public VVSServiceData() {
		
	}
	
	public void setConfig(VVSViewerConfig config) {
		if (config != null) {
			this.config = config;
		}
	}
	
	public VVSViewerConfig getConfig() {
		return config;
	}
	
	public void setData(VVSData data) {
		if (data != null) {
			this.data = data;
		}
	}
	
	public VVSData getData() {
		return data;
	}
}
