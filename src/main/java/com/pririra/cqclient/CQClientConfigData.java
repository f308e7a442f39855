/*
 * Keeps the client's GCM sender ID, server address, app version and GCM package as string pairs in
 * a Hashtable that is saved as one object in the file cq_client.cfg through FileManager. The
 * constructor loads that file and, when it is absent, seeds defaults through init(). Setters
 * change only the in-memory table, so saveData must be called to persist them, and deleteData
 * removes the file without touching the values already loaded.
 */
package com.pririra.cqclient;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pririra.util.FileManager;

import java.util.Hashtable;

public class CQClientConfigData {

	private static final String CQ_CONFIG_DATA_FILE = "cq_client.cfg";
	private static final String KEY_GCM_SENDER_ID = "GCMSenderID";
	private static final String KEY_CQ_SERVER = "CQServer";
	private static final String KEY_APP_VERSION = "AppVer";
	private static final String KEY_GCM_PACKAGE = "GCMPackage";

	private static final String CQ_DEFAULT_GCM_SENDERID = "";
	private Context context = null;
	/**
	 * True only when the constructor found and read the file; it stays false after init() seeds
	 * defaults, even once saveData has written the file, until a new instance is created.
	 */
	private boolean bExistData = false;

	private Hashtable<String, String> h = null;

	public CQClientConfigData(Context context) {
		h = new Hashtable<String, String>();
		this.context = context;
		bExistData = loadData();
		
		if(!bExistData)
			init();
	}

	public boolean exists() {
		return bExistData;
	}

	public void clear() {
		if (h != null) {
			h.clear();
		}
	}
	
	public void setAppVersion(String appVer) {
		setValue(KEY_APP_VERSION, appVer);
	}
	
	public String getAppVersion() {
		return getValue(KEY_APP_VERSION);
	}
	
	public void setGCMSenderID(String gcmSenderID) {
		setValue(KEY_GCM_SENDER_ID, gcmSenderID);
	}
	
	public String getGCMSenderID() {
		return getValue(KEY_GCM_SENDER_ID);
	}
		
	public void setCQServer(String cqServer) {
		setValue(KEY_CQ_SERVER, cqServer);
	}
	
	public String getCQServer() {
		return getValue(KEY_CQ_SERVER);
	}
	
	public void setGCMPackage(String gcmPackage) {
		setValue(KEY_GCM_PACKAGE, gcmPackage);
	}
	
	public String getGCMPackage() {
		return getValue(KEY_GCM_PACKAGE);
	}
	

	/**
	 * A key that was never set gives null from Hashtable.get rather than an empty string; for
	 * example, getGCMPackage() on freshly seeded defaults returns null.
	 */
	private String getValue(String key) {
		if (h == null) {
			return "";
		}
		
		return h.get(key);
	}
	
	private void setValue(String key, String value) {
		if (h != null) {
			// Hashtable throws NullPointerException on a null value, so a null is skipped and any
			// earlier value for the key stays; setGCMPackage(null) therefore cannot clear a stored
			// package.
			if (value != null) {
				h.put(key, value);
			}
		}
	}
	
	private void init() {
		if (h != null) {
			setValue(KEY_GCM_SENDER_ID, CQ_DEFAULT_GCM_SENDERID);
			setValue(KEY_CQ_SERVER, "");
			setValue(KEY_APP_VERSION, getCurrentAppVersion());
			// Because setValue ignores null, the package key starts absent rather than holding an
			// entry.
			setValue(KEY_GCM_PACKAGE, null);
		}
	}
	
	private String getCurrentAppVersion() {
		String ver = "";
		// A NameNotFoundException leaves ver at its initial empty value instead of failing
		// construction.
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			ver = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}

		return ver;
	}
	
	private Hashtable<String, String> getAllData() {
		return h;
	}
	

	
	private void setAllData(Hashtable<String, String> hData) {
		if(h != null) {
			h = hData;
		}
	} 
	
	private boolean loadData() {
		// The table is emptied first; when the file is missing the method returns false with the
		// table still empty, and the constructor then fills defaults.
		clear();
		
		FileManager cqConfigFileMgr = new FileManager(context, CQ_CONFIG_DATA_FILE);
		
		if(cqConfigFileMgr.existFile() == false) {
			return false;
		}
		
		@SuppressWarnings("unchecked")
		Hashtable<String, String> data = (Hashtable<String, String>) cqConfigFileMgr.readData();
		
		setAllData(data);
		
		return true;			
	}
	
	public boolean deleteData() {
		FileManager cqConfigFileMgr = new FileManager(context, CQ_CONFIG_DATA_FILE);
		
		// A missing file counts as already deleted, so true is returned; otherwise the result is
		// whatever FileManager.deleteFile reports.
		if(cqConfigFileMgr.existFile() == false) {
			return true;
		}
		
		return cqConfigFileMgr.deleteFile();					
	}

	public boolean saveData() {
		FileManager cqConfigFileMgr = new FileManager(context, CQ_CONFIG_DATA_FILE);		
		Hashtable<String, String> output = getAllData();
		
		// Writes the entire current table, so keys that were never set are simply absent from the
		// saved file.
		return cqConfigFileMgr.writeData(output, false);		
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("");

		sb.append(KEY_GCM_SENDER_ID).append(" : ").append(getGCMSenderID());
		sb.append(", ").append(KEY_CQ_SERVER).append(" : ").append(getCQServer());
		sb.append(", ").append(KEY_APP_VERSION).append(" : ").append(getAppVersion());
		sb.append(", ").append(KEY_GCM_PACKAGE).append(" : ").append(getGCMPackage());

		return sb.toString();
	}
}
