/*
 * Holds the client's registration record as one string-keyed Hashtable and persists it to a config
 * file through FileManager. The constructor loads that file when present, otherwise it seeds the
 * core keys with empty strings, and exists() reports which of the two happened. setInitInfo fills
 * the record from the device's line number (or a stored custom number), network operator, SDK
 * level, model and fixed constants, but nothing reaches disk until saveData is called. The typed
 * getters and setters all go through getValue and setValue on the same table, which getAllData and
 * setAllData expose directly.
 */
package com.pririra.cqclient;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.pririra.util.CGLog;
import com.pririra.util.FileManager;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Hashtable;
import java.util.Locale;

/**
 * cqclient 등록 정보
 */
public class CQClientData {
	
	/**
	 * Each load, save and delete in this class uses this one file name.
	 */
	private static final String CQ_CLIENT_CONFIG_DATA_FILE   = "cqdata.cfg";
	private static final String KEY_MDN                 	   = "CalledMDN";
	private static final String KEY_PTYPE                      = "PlatformType";
	private static final String KEY_PVER                       = "PlatformVersion";
	private static final String KEY_IN_METHOD                  = "InvokeMethod";
	private static final String KEY_PNS_TOKEN             	   = "PNSToken";
	private static final String KEY_CQCLIENT_ID          	   = "CQClientID";
	private static final String KEY_PAYLOAD_VER                = "PayloadVersion";
	private static final String KEY_CQCLIENT_VER               = "CQClientVersion";
	private static final String KEY_NETWORK_OP                 = "OperatorCode";
	private static final String KEY_MODEL_NAME                 = "ModelName";
	
	/**
	 * The next five keys are not seeded by init, so on a fresh record their getters give their
	 * defaults: 0, null and false.
	 */
	private static final String KEY_MDN_SIZE          		   = "MDNSize";
	private static final String KEY_CUSTOM_MDN 			       = "CustomMDN";
	private static final String KEY_IS_CUSTOM_MDN 			   = "IsCustomMDN"; 
	private static final String KEY_FILE_LOG_ENABLED 		   = "FileLogEnabled"; 
	private static final String KEY_SCREEN_CAPTURE_ALLOWED 	   = "ScreencaptureAllowed"; 
	
	/**
	 * Records whether the config file existed when this instance was built; saveData and
	 * deleteData do not update it.
	 */
	private boolean bExistData;
	/**
	 * The whole record: every getter and setter reads or writes this table, and setAllData may
	 * replace it with the caller's own table.
	 */
	private Hashtable<String, String> h = null;
	private Context context = null;
	
	
	public CQClientData(Context context) {
		h = new Hashtable<String, String>();
		this.context = context;
		// loadData runs first so a stored file wins; init only seeds empty values when no file was
		// found.
		bExistData = loadData();
		if(!bExistData) {
			init();
		}
	}
	
	public boolean exists() {
		return bExistData;
	}

	
	// Registration 에 최초 정보 셋팅한다.
	public boolean setInitInfo(String cqClientID) {
		// Returns false, leaving the table untouched, when the id is empty or no usable number or
		// operator is found.
		boolean bRet = false;
		if(cqClientID == null || cqClientID.length() == 0)
			return bRet;			
		
		String strMdn;
		// The custom-number flag is read from the table, so setIsCustomMDN (or a loaded file) must
		// come before this call to take effect.
		if(getIsCustomMDN()){
			strMdn = getCustomMDN();
		}else{
			strMdn = getTelephonyInfo();
		}
		
		
		String operator;
		if(getIsCustomMDN()){
			// With a custom number the operator code is fixed to "X" instead of being queried, so
			// the operator test below always passes on that path.
			operator = "X";
		}else{
			operator = getNetworkOperator();
		}		
		
		// isValidMdn repeats the null and empty test on strMdn, so a number of any length or
		// content passes here.
		if(strMdn != null && strMdn.length() != 0 && operator != null && operator.length()!= 0 && isValidMdn(strMdn)) {							
			h.put(KEY_MDN, strMdn);
			h.put(KEY_PTYPE, "A");
			h.put(KEY_PVER, Integer.toString(Build.VERSION.SDK_INT));		
			h.put(KEY_IN_METHOD, CQClientConstants.INVOKE_PNS);
			h.put(KEY_CQCLIENT_ID, cqClientID);
			h.put(KEY_PAYLOAD_VER, getPayloadVersion());				
			h.put(KEY_CQCLIENT_VER, CQClientConstants.CQ_CLIENT_VER);
			h.put(KEY_NETWORK_OP, operator);
			h.put(KEY_MODEL_NAME, getCurModelName());
			// Registration resets the push token to empty; it is filled later through setPNSToken.
			// Nothing here writes to disk, so saveData must follow for these values to persist.
			h.put(KEY_PNS_TOKEN, "");
			bRet = true;
		}
		return bRet;
	}
	
	// clear data
	public void clear() {
		if(h != null)
			h.clear();
	}
	
	// set all data read from config file
	public void setAllData(Hashtable<String, String> hData) {
		// Adopts the caller's table itself, not a copy, so later changes through either reference
		// are shared; when h is already null the call does nothing.
		if(h != null)
			h = hData;
	}
	
	// set mdn
	public void setMdn(String value) {
		setValue(KEY_MDN, value);
	}
	
	// set platform version
	public void setPlatformVer(String value) {
		setValue(KEY_PVER, value);
	}
	
	// set invoke method
	public void setInvokeMethod(String value) {
		setValue(KEY_IN_METHOD, value);
	}
	
	// set pns token
	public void setPNSToken(String value) {
		setValue(KEY_PNS_TOKEN, value);
	}
	
	// set cqclientId
	public void setCQClientID(String value) {
		setValue(KEY_CQCLIENT_ID, value);
	}
	
	// set payload ver
	public void setPayloadVer(String value) {
		setValue(KEY_PAYLOAD_VER, value);
	}
	
	// set cqclient ver
	public void setCQClientVer(String value) {
		setValue(KEY_CQCLIENT_VER, value);
	}
		
	// set model name
	public void setModelName(String value) {
		setValue(KEY_MODEL_NAME, value);
	}
	
	// set mdn size
	public void setMDNSize(int value){
		// Stored as decimal text, e.g. 10 becomes "10", which getMDNSize parses back.
		setValue(KEY_MDN_SIZE, "" + value);
	}
	
	// set custom mdn
	public void setCustomMDN(String value){
		setValue(KEY_CUSTOM_MDN, value);
	}
	
	// set isCustom mdn
	public void setIsCustomMDN(boolean value){
		// Booleans are stored as the text "true" or "false"; the matching getters treat any other
		// text, or a missing key, as false.
		if(value) setValue(KEY_IS_CUSTOM_MDN, "true");
		else setValue(KEY_IS_CUSTOM_MDN, "false");
	}
	
	// set file log enabled
	public void setFileLogEnabled(boolean value){
		if(value) setValue(KEY_FILE_LOG_ENABLED, "true");
		else setValue(KEY_FILE_LOG_ENABLED, "false");
	}
	
	// set screen_capture_allowed
	public void setScreenCaptureAllowed(boolean value){
		if(value) setValue(KEY_SCREEN_CAPTURE_ALLOWED, "true");
		else setValue(KEY_SCREEN_CAPTURE_ALLOWED, "false");
	}
	
	
	// get all data
	public Hashtable<String, String> getAllData() {
		// Returns the live table, not a copy; saveData writes exactly this table.
		return h;
	}
	
	// get Mdn, trimmed to the last MDN size digits when a size is set
	public String getMdn() {
		// Example: stored "14155550100" with size 10 has length 11 > 10, so substring(1) gives
		// "4155550100". A size of 0 or less, or a shorter number, returns the stored value
		// unchanged; getOriginalMDN always returns it untrimmed.
		String mdn = getValue(KEY_MDN);
		if (mdn != null) {
			int size = getMDNSize();
			if (size > 0 && mdn.length() > size) {
				mdn = mdn.substring(mdn.length() - size);
			}
		}
		return mdn;
	}
	
	// get Original Mdn
	public String getOriginalMDN(){
		return getValue(KEY_MDN);
	}
	
	// get platform type
	public String getPlatformType() {
		return getValue(KEY_PTYPE);
	}
	
	// get platform version
	public String getPlatformVer() {
		return getValue(KEY_PVER);
	}
	
	// get invoke method
	public String getInvokeMethod() {
		return getValue(KEY_IN_METHOD);
	}
	
	// get pns token
	public String getPNSToken() {
		return getValue(KEY_PNS_TOKEN);
	}
	
	// get cqclientID
	public String getCQClientID() {
		return getValue(KEY_CQCLIENT_ID);
	}
	
	// get payload version
	public String getPayloadVer() {
		return getValue(KEY_PAYLOAD_VER);
	}
	
	// get cqclient version
	public String getCQClientVer() {
		return getValue(KEY_CQCLIENT_VER);
	}
	
	// get operator code
	public String getOperatorCode() {
		return getValue(KEY_NETWORK_OP);
	}
	
	// get model name
	public String getModelName() {
		return getValue(KEY_MODEL_NAME);
	}
	
	// get MDN size
	public int getMDNSize(){
		int mdnSize = 0;
		String value = getValue(KEY_MDN_SIZE);
		if(value != null)
		{
			// Text that is not a decimal integer makes parseInt throw NumberFormatException, which
			// is not caught here.
			mdnSize = Integer.parseInt(value);
		}
		return mdnSize;
	}
	
	// get custom MDN
	public String getCustomMDN(){
		return getValue(KEY_CUSTOM_MDN);
	}
	
	// get is custom mdn
	public boolean getIsCustomMDN(){
		boolean isCustomMDN = false;
		
		String value = getValue(KEY_IS_CUSTOM_MDN);
		if(value != null && value.equals("true"))
		{
			isCustomMDN = true;
		}
		return isCustomMDN;
	}

	// get is file log enabled
	public boolean getFileLogEnabled(){
		boolean isFileLogEnabled = false;
		
		String value = getValue(KEY_FILE_LOG_ENABLED);
		if(value != null && value.equals("true"))
		{
			isFileLogEnabled = true;
		}
		return isFileLogEnabled;
	}

	// get is screen_capture_allowed
	public boolean getScreenCaptureAllowed(){
		boolean isScreenCaptureAllowed = false;
		
		String value = getValue(KEY_SCREEN_CAPTURE_ALLOWED);
		if(value != null && value.equals("true"))
		{
			isScreenCaptureAllowed = true;
		}
		return isScreenCaptureAllowed;
	}
	// delete config file
	public boolean deleteData() {
		FileManager cqConfigFileMgr = new FileManager(context, CQ_CLIENT_CONFIG_DATA_FILE);
		// Reports success when there is no file to delete; the in-memory table and exists() are
		// left as they are.
		boolean bRet = true;
		if(cqConfigFileMgr.existFile()) {			
			bRet = cqConfigFileMgr.deleteFile();
		}
		return bRet;
	}
	
	// save config data	
	public boolean saveData() {
		FileManager cqConfigFileMgr = new FileManager(context, CQ_CLIENT_CONFIG_DATA_FILE);
		Hashtable<String, String> output = getAllData();
		return cqConfigFileMgr.writeData(output, false);		
	}
	
	// for test string cqclient data
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("");
		// Uses getMdn, so the printed number is the trimmed one when an MDN size is set.
		sb.append(KEY_MDN).append(" : ").append(getMdn());
		sb.append(", ").append(KEY_PTYPE).append(" : ").append(getPlatformType());
		sb.append(", ").append(KEY_PVER).append(" : ").append(getPlatformVer());
		sb.append(", ").append(KEY_IN_METHOD).append(" : ").append(getInvokeMethod());
		sb.append(", ").append(KEY_PNS_TOKEN).append(" : ").append(getPNSToken());
		sb.append(", ").append(KEY_CQCLIENT_ID).append(" : ").append(getCQClientID());
		sb.append(", ").append(KEY_PAYLOAD_VER).append(" : ").append(getPayloadVer());
		sb.append(", ").append(KEY_CQCLIENT_VER).append(" : ").append(getCQClientVer());
		sb.append(", ").append(KEY_NETWORK_OP).append(" : ").append(getOperatorCode());
		sb.append(", ").append(KEY_MODEL_NAME).append(" : ").append(getModelName());
		sb.append(", ").append(KEY_MDN_SIZE).append(" : ").append(getMDNSize());
		sb.append(", ").append(KEY_CUSTOM_MDN).append(" : ").append(getCustomMDN());
		sb.append(", ").append(KEY_IS_CUSTOM_MDN).append(" : ").append(getIsCustomMDN());
		sb.append(", ").append(KEY_FILE_LOG_ENABLED).append(" : ").append(getFileLogEnabled());
		sb.append(", ").append(KEY_SCREEN_CAPTURE_ALLOWED).append(" : ").append(getScreenCaptureAllowed());
		return sb.toString();
	}
		
	/************* private **************/	
	private String getNetworkOperator() {
		// Returns null without a telephony service; otherwise the operator code from
		// TelephonyManager, which can be empty, and setInitInfo then returns false.
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return null;
		}
		return telephonyManager.getNetworkOperator();
	}
	
	// line number in E.164 form without the leading '+'
	private String getTelephonyInfo() {
		// Stays null when the SIM is absent, the line number is empty, or the network country ISO
		// is null.
		String strMdn = null;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
			String mdn = telephonyManager.getLine1Number();
			if(mdn != null && mdn.length() !=0 ) {

				String iso = telephonyManager.getNetworkCountryIso();
				if (iso != null) {
					CGLog.d("[CQS]", "CQClientData getTelephonyInfo");
					CGLog.d("[CQS]", "num = " + mdn);
					CGLog.d("[CQS]", "iso = " + iso);

					try
					{
						PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
						// TelephonyManager gives the country ISO in lowercase, so it is
						// upper-cased for libphonenumber's region code, with Locale.US keeping the
						// conversion independent of the device locale. Example: "(415) 555-0100"
						// with iso "us" formats to "+14155550100" and is stored as "14155550100".
						Phonenumber.PhoneNumber numberProto = phoneUtil.parse(mdn, iso.toUpperCase(Locale.US));
						CGLog.d("[CQS]", "numberProto.getCountryCode() = " + numberProto.getCountryCode());
						CGLog.d("[CQS]", "numberProto.getExtension() = " + numberProto.getExtension());
						CGLog.d("[CQS]", "numberProto.getNationalNumber() = " + numberProto.getNationalNumber());
						CGLog.d("[CQS]", "numberProto.getNumberOfLeadingZeros() = " + numberProto.getNumberOfLeadingZeros());
						CGLog.d("[CQS]", "numberProto.getPreferredDomesticCarrierCode() = " + numberProto.getPreferredDomesticCarrierCode());
						
						String e164Number = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
						CGLog.d("[CQS]", "e164Number = " + e164Number);
						
						if (e164Number.startsWith("+"))
						{
							// replace removes every '+', not only a leading one; E.164 output
							// contains just the leading one.
							e164Number = e164Number.replace("+", "");
						}
						strMdn = e164Number;
					} 
					catch (NumberParseException e) 
					{
						CGLog.d("[CQS]", "NumberParseException: " + e.toString());
					}
					
					// If parsing failed, falls back to the raw line number with its '+' characters
					// removed, so a number libphonenumber rejects is still used.
					if(strMdn == null){
						if (mdn.startsWith("+")){
							mdn = mdn.replace("+", "");
						}
						strMdn = mdn;
					}					
				}				
			}
		}
		return strMdn;
	}

	
	private boolean isValidMdn(String strMdn) {	
		return strMdn !=null && strMdn.length() != 0;
	}
	
	private String getValue(String key) {
		// Gives "" when the table is null but null for an absent key, so callers must test for
		// both null and empty.
		return (h == null) ? "" : h.get(key);
	}
	
	private void setValue(String key, String value) {
		// Null values are dropped because Hashtable rejects them; as a result no setter can remove
		// a key.
		if(h != null) {
			if(value != null)
				h.put(key, value);
		}
	}

	/**
	 * Seeds only the ten core keys with empty strings, so their getters return "" rather than null
	 * on a new record.
	 */
	private void init() {
		if(h != null) {
			setValue(KEY_MDN, "");
			setValue(KEY_PTYPE, "");
			setValue(KEY_PVER, "");				
			setValue(KEY_IN_METHOD, "");
			setValue(KEY_PNS_TOKEN, "");
			setValue(KEY_CQCLIENT_ID, "");
			setValue(KEY_PAYLOAD_VER, "");
			setValue(KEY_CQCLIENT_VER, "");
			setValue(KEY_NETWORK_OP, "");
			setValue(KEY_MODEL_NAME, "");
		}		
	}
	
	private boolean loadData() {
		// Clearing first means a missing file leaves no stale entries from an earlier state.
		clear();
		boolean bRet = true;
		FileManager cqConfigFileMgr = new FileManager(context, CQ_CLIENT_CONFIG_DATA_FILE);
		if(!cqConfigFileMgr.existFile()) {
			bRet = false;
		}
		else {
			@SuppressWarnings("unchecked")
			Hashtable<String, String> data = (Hashtable<String, String>)cqConfigFileMgr.readData();
			setAllData(data);
		}
		return bRet;
	}
	
	
	// get payloadversion
	private String getPayloadVersion() {
		return CQClientConstants.CURRENT_PAYLOAD_VER;
	}
	
	// get current model name
	private String getCurModelName() {
		return Build.MODEL;
	}
}
