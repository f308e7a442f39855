/*
 * Runs one client command on a background daemon thread against a remote service and reports the
 * outcome to a listener. Callers set the command type and its inputs through setters and then
 * start the thread. run() picks the registration, service, acknowledgement, delete or
 * validity-check path; each path builds a JSON body with VDLDataBuilder, posts it through
 * VDLNetworkHandler and maps the server's result code to a VDLErrorCode. Outcomes meaning the
 * server no longer knows this device can clear the stored client data and send a fresh push
 * registration intent. Successful service replies become device actions (launch an app, send a
 * broadcast, open a browser, or hand data to InfoPushService), and sendCQServiceResult turns the
 * final code into a CQClientError plus localized message for the listener.
 */
package com.pririra.cqclient.vdl;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.pririra.cqclient.CQClientConfigData;
import com.pririra.cqclient.CQClientConstants;
import com.pririra.cqclient.CQClientData;
import com.pririra.cqclient.CQClientError;
import com.pririra.cqclient.CQClientInterfaceType;
import com.pririra.cqclient.CQClientListener;
import com.pririra.cqclient.CQClientPayloadData;
import com.pririra.cqclient.CQClientPayloadParser;
import com.pririra.cqclient.R;
import com.pririra.cqclient.vdl.infopush.InfoPushData;
import com.pririra.cqclient.vdl.infopush.InfoPushService;
import com.pririra.util.CGLog;
import com.pririra.util.DebugListener;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * All inputs live in fields that run() reads once it starts, so every setter must be called before
 * start(); a Java Thread can be started only once, so each command needs a new instance.
 */
public class VDLCore extends Thread {
    /**
     * An app ID ending in this suffix is treated as a broadcast action rather than a package to
     * launch; viewApplication cuts the suffix off to find the package part.
     */
    private final static String CQ_RECEIVER_FOR_SUB_ACTIVITY = ".ReceiveCQClientMessage"; 
    /**
     * Extra key under which the server-supplied app parameter is attached, both to launcher
     * intents and to broadcast intents.
     */
    private final static String CQ_TARGET_APP_PARAM = "CQDATA";
    /**
     * Vibration length in milliseconds, used only before app or browser actions that come from a
     * service response list.
     */
    private final static long CQ_VIBRATE_TIME = 300;

    private Context context;

    private CQClientListener listener;
    private CQClientInterfaceType cqCommandType;
    private CQClientPayloadData payloadData;

    private String registrationID;
    private String cqServerURL;
    private String cqClientID;
    /**
     * Number whose registration is removed by the DELETE command; null or empty makes
     * requestCQDelete return ERROR_BAD_PARAM without any network call.
     */
    private String delUserMdn;

    /**
     * Push intent kept unparsed until SERVICE or VALID runs, where CQClientPayloadParser reads it.
     */
    private Intent mIntent;
    
    private DebugListener debugListener;
    private CQClientData cqClientData;
    /**
     * Passed into the registration, ACK and service request bodies; stays null until setAgreeState
     * is called.
     */
    private String agreeState;
    
    public VDLCore(Context context, CQClientListener listener){
        this.context = context;
        this.listener = listener;

        this.cqCommandType = CQClientInterfaceType.NONE;
        this.payloadData = null;
        this.registrationID = null;
        this.cqServerURL = "cq.example";
        
        this.debugListener = VDLManager.getDebugListener();
        this.cqClientData = new CQClientData(context);
        // Must precede start(), because Thread.setDaemon throws IllegalThreadStateException on a
        // thread that is already running; as a daemon the thread does not keep the process alive.
        this.setDaemon(true);
        
        this.agreeState = null;
    }

    public void setAgreeState(String state) {
    	this.agreeState = state;
    }
    
    public String getAgreeState() {
    	return this.agreeState;
    }

    /**
     * A null argument is ignored, so the previous value (initially the constructor default) is
     * kept.
     */
    public void setCQServerURL(String url){
        if(url != null){
            this.cqServerURL = url;
        }
    }

    public String getCQServerURL(){
        return this.cqServerURL;
    }

    public void setServiceType(CQClientInterfaceType type){
        this.cqCommandType = type;
    }
    
    public CQClientInterfaceType getServiceType(){
    	return this.cqCommandType;
    }

    /**
     * Null is ignored here, leaving registrationID null until a real token is given;
     * requestCQServiceRegistration then fails with ERROR_BAD_PARAM.
     */
    public void setRegistrationID(String regID){
        if(regID != null){
            this.registrationID = regID;
        }
    }
    
    public String getRegistrationID() {
    	return this.registrationID;
    }
    
    public void setCQClientID(String cqClientID){
    	if(cqClientID != null){
    		this.cqClientID = cqClientID;
    	}
    }
    
    public String getCQClientID(){
    	return this.cqClientID;
    }

    /**
     * Only stores the intent; the payload is parsed later on the worker thread.
     */
    public void setPayloadData(Intent intent){
    	if(intent != null){
	        this.mIntent = intent;
    	}
    }
    
    /**
     * Unlike the other setters this accepts null, which simply clears the number.
     */
    public void setDeleteUserMdn(String delMdn){
    	this.delUserMdn = delMdn;
    }
    
	/**
	 * Each branch produces at most one listener callback; branches that send a new push
	 * registration report nothing themselves.
	 */
	public void run(){
    	CGLog.d("[CQS]", "[VDLCore run] servie_type : " + this.cqCommandType.name());
    	VDLErrorCode result = VDLErrorCode.ERROR_NONE;
    	String curCQClientID;
    	
    	// The registration flag is reset at the start of every command and set to true again only
    	// inside requestGoogleRegistration.
    	VDLManager.setCallQuestRegistration(false);
    	// Debug text is cleared per command, so the debug listener later receives only this run's
    	// messages.
    	CGLog.clearDebugMessage();
    	CGLog.setDebugMessage("\n[" + this.cqCommandType.name() + "]");
    	
    	switch(this.cqCommandType) {
	    	case REGISTRATION:
	    		result = requestCQServiceRegistration();
	    		sendCQServiceResult(result);
	    		break;
	    	case SERVICE:
	    		result = requestCQService();
	    		// The server does not know this device. The current client ID is copied into
	    		// VDLManager before deleteData wipes it, because requestCQServiceRegistration
	    		// reads the ID from VDLManager when the new registration completes.
	    		if(result == VDLErrorCode.ERROR_NOT_FOUND_USER) {
	    			curCQClientID = this.cqClientData.getCQClientID();
	    			VDLManager.setCallQuestClientID(curCQClientID);
	    			
	            	//missing user data
	            	this.cqClientData.deleteData();
	            	requestGoogleRegistration();
	            }
	            else {
	            	sendCQServiceResult(result);
	            }
	            
	    		break;
	    	case GOOGLE_REGISTRATION:
	    		requestGoogleRegistration();
	    		break;
	    	case CQCLIENTACK:
	    		result = sendACK();
	    		// Unlike the SERVICE branch, this path re-registers without saving the client ID
	    		// or deleting stored data.
	    		if(result == VDLErrorCode.ERROR_NOT_FOUND_USER) {
	    			requestGoogleRegistration();
	    		}
	    		else {
	    			sendCQServiceResult(result);
	    		}
	    		
	    		break;
	    	case DELETE:
	    		result = requestCQDelete(this.delUserMdn);
	    		// A successful delete is followed by the same save-ID, wipe and re-register
	    		// sequence as a missing user in SERVICE.
	    		if(result == VDLErrorCode.ERROR_NONE) {
	    			curCQClientID = this.cqClientData.getCQClientID();
	    			VDLManager.setCallQuestClientID(curCQClientID);
	    			
	    			//user delete alway clear data 
	            	this.cqClientData.deleteData();
	            	requestGoogleRegistration();
	    		}
	    		else {
	    			sendCQServiceResult(result);
	    		}
	    		break;
	    	// Same request as CQCLIENTACK, but ERROR_NOT_FOUND_USER is passed to the listener
	    	// instead of triggering re-registration.
	    	case ACK_ONLY:
	    		result = sendACK();
	    		sendCQServiceResult(result);
	    		break;
	    	case VALID:
	    		result = sendValidCheck();
	    		sendCQServiceResult(result);
	    		break;
	    	// NONE and any unhandled type do nothing and produce no listener callback.
	    	default:
	    		break;
    	}
    }
	
    /**
     * Runs a single action without vibration; a null argument gives ERROR_SERVICE_FAIL.
     */
    public VDLErrorCode runCQService(VDLData data) {
    	VDLErrorCode ret_code = VDLErrorCode.ERROR_SERVICE_FAIL;
    	
    	if(data != null) {
    		ret_code = executeService(data, false);
    	}
    	
    	return ret_code;
    }
    
	/**
	 * Executes every action in order with vibration enabled and returns only the last item's code,
	 * so earlier failures are overwritten. For example, a failed web item followed by a successful
	 * app item returns ERROR_NONE. Null items are passed on and yield ERROR_SERVICE_FAIL from
	 * executeService.
	 */
	private VDLErrorCode runCQService(VDLData[] vdldata) {
		VDLErrorCode ret_code = VDLErrorCode.ERROR_SERVICE_FAIL;
		boolean bCallPrepare = false;
		
		CGLog.d("[CQS]", "[runCQService]");
		
		if(vdldata == null || vdldata.length == 0) {
			ret_code = VDLErrorCode.ERROR_SERVICE_FAIL;
			return ret_code;
		}
		
		//InfoPushService initialize 
		InfoPushData.init();
		
		ret_code = VDLErrorCode.ERROR_INVALID_SERVICE;
		
		CGLog.d("[CQS]", "[runCQService] VDL Data Nums : " + vdldata.length);
		for(int i = 0; i < vdldata.length; i++) {
			VDLData data = vdldata[i];
			if(data != null) {
				CGLog.d("[CQS]", "[runCQService] VDL DATA : " + data.toString());
			}
			
			// Looper.prepare throws if called twice on the same thread, so the flag limits it to
			// the first info-push item; batches without info-push items never prepare a looper.
			if(data != null && data.getServiceType().equalsIgnoreCase(CQClientConstants.CQ_SERVICE_TYPE_INFO_PUSH)) {
				if(bCallPrepare == false) {
			    	Looper.prepare();
			    	bCallPrepare = true;
				}
			}
			ret_code = executeService(data, true); 
		}
		
		return ret_code;
	}

    /**
     * Sends the C2DM/GCM REGISTER intent with the configured sender ID, optionally pinned to the
     * configured package when that name is non-empty. The result arrives asynchronously, outside
     * this method, which returns nothing.
     */
    public void requestGoogleRegistration() {        
        CQClientConfigData cfgData = new CQClientConfigData(this.context);
        CGLog.d("[CQS]", "[VDLCore::requestGoogleRegistration] \n config data : " + cfgData.toString());
        
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        
		String packageName = cfgData.getGCMPackage();
		CGLog.d("[CQS]", "[VDLCore::requestGoogleRegistration]packageName: " + packageName);
		if(packageName != null && packageName.length() > 0){
			registrationIntent.setPackage(packageName);
		}
        
        // The "app" extra is a broadcast PendingIntent that tells the registrar which application
        // is asking.
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(
    			this.context, 0, new Intent(), 0));
        
        String gcmSenderID = cfgData.getGCMSenderID();
        String curAppVer = getCurAppVersion();
        
        // Recording the current version here means a later updateAppVersion call reports no change
        // until the app is upgraded, so an ACK does not loop back into re-registration.
        cfgData.setAppVersion(curAppVer);
        cfgData.saveData();
        
        registrationIntent.putExtra("sender", gcmSenderID);
        
        // Set immediately before the service is started, after the config has been saved.
        VDLManager.setCallQuestRegistration(true);
        this.context.startService(registrationIntent);
    }
    
    /**
     * Checks run in this order: stored client data exists, a device number is known, it matches
     * the registered number, and the app version is unchanged. Only then is the ACK posted. Every
     * failed check returns ERROR_NOT_FOUND_USER except a missing number, which returns
     * ERROR_INVALID_DEVICE_INFO.
     */
    private VDLErrorCode sendACK(){
    	VDLErrorCode ret_code = VDLErrorCode.ERROR_NONE;
        if(!this.cqClientData.exists()){
            return VDLErrorCode.ERROR_NOT_FOUND_USER;
        }
        
        boolean isCustomMDN = this.cqClientData.getIsCustomMDN();
        String deviceMdn;
        String cqRegMdn;
        
        CGLog.d("[CQS]", "cqClientData = " + cqClientData.toString());
        
        // A user-entered number overrides the SIM's number for the comparison.
        if(isCustomMDN){
        	deviceMdn = this.cqClientData.getCustomMDN();
        } else {
            deviceMdn = this.getDevicePhoneNumber();
        }
        cqRegMdn = this.cqClientData.getOriginalMDN();
        
        CGLog.d("[CQS]", "[sendACK] device mdn : " + deviceMdn + ", reg mdn : " + cqRegMdn);
        if(deviceMdn == null || deviceMdn.length() == 0){
            return VDLErrorCode.ERROR_INVALID_DEVICE_INFO;
        }
        
        // Compared case-insensitively. On a mismatch the old registration is deleted on the server
        // (its result ignored) unless the registered number is null or empty, and the caller is
        // told to re-register.
        if(!deviceMdn.equalsIgnoreCase(cqRegMdn)){
        	if(cqRegMdn != null && cqRegMdn.length() > 0) {
        		//delete
        		requestCQDelete(cqRegMdn);
        	}
            return VDLErrorCode.ERROR_NOT_FOUND_USER;
        }
        
        // updateAppVersion both detects and records a change, so the first ACK after an upgrade
        // forces re-registration and the next one passes this check.
        boolean isUpdateVer = updateAppVersion();
        
        if(isUpdateVer) {
        	return VDLErrorCode.ERROR_NOT_FOUND_USER;
        }
        
        String jsonData = VDLDataBuilder.getACKData(this.cqClientData, agreeState);
        String url = String.format("%s/%s", this.cqServerURL, CQClientConstants.CQ_ACK_URL);
        
        VDLNetworkHandler netHandler = new VDLNetworkHandler();
        
        if(!netHandler.requestCQService(url, jsonData)){
        	return VDLErrorCode.ERROR_NETWORK;
        }
        
        String cqResult = netHandler.getResultCode();
        CGLog.d("[CQS]", "[sendACK] ack result code : " + cqResult);
        
        // Any code not matched below, including a null result code, ends as ERROR_ACK_FAIL.
        ret_code = VDLErrorCode.ERROR_ACK_FAIL;
        if(VDLErrorCode.ERROR_INVALID_CQ_CLIENT.getCode().equals(cqResult)){
        	ret_code = VDLErrorCode.ERROR_INVALID_CQ_CLIENT;
        }
        else if(isCQServiceReRegistration(cqResult)) {
        	ret_code = VDLErrorCode.ERROR_NOT_FOUND_USER;
        }
        else if(VDLErrorCode.ERROR_NONE.getCode().equals(cqResult)){
        	ret_code = VDLErrorCode.ERROR_NONE;
        }

        return ret_code;
    }
    
    /**
     * Requires a push token in registrationID and a client ID in VDLManager. The ID and token are
     * saved to stored client data only when the server's code counts as success.
     */
    private VDLErrorCode requestCQServiceRegistration(){
        if(this.registrationID == null){
            return VDLErrorCode.ERROR_BAD_PARAM;
        }
        
        this.cqClientID = VDLManager.getCallQuestClientID();
        if(this.cqClientID == null){
            return VDLErrorCode.ERROR_BAD_PARAM;
        }
        
        // A false return means the device details could not be collected, which is reported as
        // ERROR_INVALID_DEVICE_INFO.
        if(!this.cqClientData.setInitInfo(this.cqClientID)) {
    		return VDLErrorCode.ERROR_INVALID_DEVICE_INFO;
    	}
        
        CGLog.d("[CQS]", "[CQClient Data]\n" + this.cqClientData.toString());
        
        String jsonData = VDLDataBuilder.getRegistrationData(this.cqClientData, this.registrationID, this.cqClientID, agreeState);
        String url = String.format("%s/%s", this.cqServerURL, CQClientConstants.CQ_REGISTRATION_URL);
        
        VDLNetworkHandler netHandler = new VDLNetworkHandler();
        
        if(!netHandler.requestCQService(url, jsonData)){
            return VDLErrorCode.ERROR_NETWORK;
        }
        
        netHandler.getVDLServiceDatas();
        String cqsResult = netHandler.getResultCode();
        VDLErrorCode ret_code = VDLErrorCode.ERROR_UNKNOWN;
        
        CGLog.d("[CQS]", "cqsResult : " + cqsResult);
        
        // Any code not matched below leaves ERROR_UNKNOWN, which sendCQServiceResult reports
        // through its default case as CQClientError.ERROR_UNKNOWN.
        if(VDLErrorCode.ERROR_INVALID_CQ_CLIENT.getCode().equals(cqsResult)){
        	ret_code = VDLErrorCode.ERROR_INVALID_CQ_CLIENT;
        }
        else if(VDLErrorCode.ERROR_INVALID_USER_INFO.getCode().equals(cqsResult)){
        	ret_code = VDLErrorCode.ERROR_NOT_FOUND_USER;
        }
        else if(successServiceRegistration(cqsResult)) {
        	ret_code = VDLErrorCode.ERROR_NONE;
        	this.cqClientData.setCQClientID(this.cqClientID);
            this.cqClientData.setPNSToken(this.registrationID);
            
            this.cqClientData.saveData();
        }

        return ret_code;
    }
    
    /**
     * Null or empty numbers fail before any request is made; every server code other than success
     * becomes ERROR_DELETE_FAIL.
     */
    private VDLErrorCode requestCQDelete(String delUserNum){
        if(delUserNum == null || delUserNum.length() == 0){
            return VDLErrorCode.ERROR_BAD_PARAM;
        }
        
        String jsonData = VDLDataBuilder.getDeleteData(this.cqClientData, delUserNum);
        String url = String.format("%s/%s", this.cqServerURL, CQClientConstants.CQ_DELETE_URL);
        
        VDLNetworkHandler netHandler = new VDLNetworkHandler();
        
        if(!netHandler.requestCQService(url, jsonData)){
        	return VDLErrorCode.ERROR_NETWORK;
        }
        
        String cqResult = netHandler.getResultCode();
        CGLog.d("[CQS]", "[requestDelete] delete result code : " + cqResult);
        
        VDLErrorCode ret_code = VDLErrorCode.ERROR_DELETE_FAIL;
        if(VDLErrorCode.ERROR_NONE.getCode().equals(cqResult)){
        	ret_code = VDLErrorCode.ERROR_NONE;
        }

        return ret_code;
    }
    
    /**
     * Posts to a URL taken from the push payload, not to cqServerURL; a null URL gives
     * ERROR_BAD_PARAM.
     */
    private VDLErrorCode sendValidCQClientInformation(String con_url) {
    	if(con_url == null) {
    		return VDLErrorCode.ERROR_BAD_PARAM;
    	}
    	
        String jsonData = VDLDataBuilder.getValidData(this.cqClientData);
        
        VDLNetworkHandler netHandler = new VDLNetworkHandler();
        
        if(!netHandler.requestCQService(con_url, jsonData)){
        	return VDLErrorCode.ERROR_NETWORK;
        }
        
        String cqResult = netHandler.getResultCode();
        CGLog.d("[CQS]", "[sendValidCQClientInformation] result code : " + cqResult);
        
        VDLErrorCode ret_code = VDLErrorCode.ERROR_VALID_CHECK_FAIL;
        if(VDLErrorCode.ERROR_NONE.getCode().equals(cqResult)){
        	ret_code = VDLErrorCode.ERROR_NONE;
        }

        return ret_code;
    }

    /**
     * Parses the stored push intent the same way as requestCQService, but answers with a validity
     * report instead of fetching service actions.
     */
    private VDLErrorCode sendValidCheck(){
    	VDLErrorCode ret_code = VDLErrorCode.ERROR_NONE;
    	
        CQClientPayloadParser cqPayloadParser = new CQClientPayloadParser(this.mIntent);
        CQClientError payloadParseError = cqPayloadParser.parse();
        
    	// An invalid destination ends the check at once, before the payload data is even read.
    	if(payloadParseError == CQClientError.ERROR_PAYLOAD_INVALID_DEST) {	//invalid dest
    		ret_code = VDLErrorCode.ERROR_INVALID_PAYLOAD_DEST;
    		return ret_code;
    	}
    	
    	this.payloadData = cqPayloadParser.getPayloadData();
        if(this.payloadData == null){
        	ret_code = VDLErrorCode.ERROR_INVALID_PAYLOAD_DATA;
        }
        else if(payloadParseError == CQClientError.ERROR_PAYLOAD_INVALID_VERSION){
            // For a payload version mismatch the device falls back to an ACK. Its
            // ERROR_NOT_FOUND_USER reaches the listener unchanged, because run's VALID branch does
            // not re-register.
            ret_code = sendACK();
        }
        else {
        	CGLog.d("[CQS]", "payload data \n" + this.payloadData.toString());
        	CGLog.setDebugMessage("\n\n[CQ Payload Data]\n" + this.payloadData.toString());
            
        	ret_code = sendValidCQClientInformation(this.payloadData.getServiceInfoURL());
        	return ret_code;
        }
        
        return ret_code;
    }
    
    /**
     * Parses the push payload, requests the service actions from the payload's URL and executes
     * them. A payload version mismatch is answered with an ACK instead.
     */
    private VDLErrorCode requestCQService(){
    	
    	VDLErrorCode ret_code = VDLErrorCode.ERROR_NONE;
    	
        CQClientPayloadParser cqPayloadParser = new CQClientPayloadParser(this.mIntent);
        CQClientError payloadParseError = cqPayloadParser.parse();
        
    	if(payloadParseError == CQClientError.ERROR_PAYLOAD_INVALID_DEST) {	//invalid dest
    		ret_code = VDLErrorCode.ERROR_INVALID_PAYLOAD_DEST;
    		return ret_code;
    	}
    	
    	this.payloadData = cqPayloadParser.getPayloadData();
        if(this.payloadData == null){
        	ret_code = VDLErrorCode.ERROR_INVALID_PAYLOAD_DATA;
        }
        else if(payloadParseError == CQClientError.ERROR_PAYLOAD_INVALID_VERSION){
            // An ERROR_NOT_FOUND_USER from this fallback ACK makes run's SERVICE branch wipe
            // stored data and re-register.
            ret_code = sendACK();
        }
        else {
        	CGLog.d("[CQS]", "payload data \n" + this.payloadData.toString());
        	CGLog.setDebugMessage("\n\n[CQ Payload Data]\n" + this.payloadData.toString());
            
        	String jsonData = VDLDataBuilder.getServiceData(this.cqClientData, this.payloadData, this.agreeState);
            VDLNetworkHandler netHandler = new VDLNetworkHandler();
            
            // The service URL comes from the push payload, not from cqServerURL.
            if(!netHandler.requestCQService(this.payloadData.getServiceInfoURL(), jsonData)){
            	return VDLErrorCode.ERROR_NETWORK;
            }
            
            
            VDLData[] vdlData = netHandler.getVDLServiceDatas();
            String cqResult = netHandler.getResultCode();
            
            CGLog.d("[CQS]", "cqResult : " + cqResult);
            ret_code = VDLErrorCode.ERROR_SERVICE_FAIL;
            
            // Re-registration codes are checked first; only an exact success code executes the
            // returned actions, and every other code becomes ERROR_SERVICE_FAIL.
            if(isCQServiceReRegistration(cqResult)){
            	ret_code = VDLErrorCode.ERROR_NOT_FOUND_USER;
            }
            else if(VDLErrorCode.ERROR_NONE.getCode().equals(cqResult)){
            	ret_code = runCQService(vdlData);
            }

            return ret_code;
        }
        
        return ret_code;
    }
	
    /**
     * Dispatches on the service type. Application and web types are matched case-sensitively,
     * info-push case-insensitively, and any other type gives ERROR_INVALID_SERVICE. Vibration
     * happens only for app or web items with a non-empty target, and only when bVibrate is set.
     */
    private VDLErrorCode executeService(VDLData vdlData, boolean bVibrate) {
    	VDLErrorCode ret_code = VDLErrorCode.ERROR_NONE;
    	
    	if(vdlData == null) {
    		return VDLErrorCode.ERROR_SERVICE_FAIL;
    	}
    	
    	String cqServiceType = vdlData.getServiceType();
        if(cqServiceType.equals(CQClientConstants.CQ_SERVICE_TYPE_APPLICATION)){
        	String app_info = vdlData.getAppID();
        	if(app_info == null || app_info.length() == 0) {
        		ret_code = VDLErrorCode.ERROR_SERVICE_FAIL;
        			
        	}
        	else {
        		if(bVibrate) {
        			vibrate(CQ_VIBRATE_TIME);
        		}
        		
        		ret_code = viewApplication(app_info, vdlData.getAppParam(), vdlData.getUrl());
        	}
        }
        else if(cqServiceType.equals(CQClientConstants.CQ_SERVICE_TYPE_WEB)){
        	String url = vdlData.getUrl();
        	if(url == null || url.length() == 0) {
        		ret_code = VDLErrorCode.ERROR_SERVICE_FAIL;
        	}
        	else {
        		if(bVibrate) {
        			vibrate(CQ_VIBRATE_TIME);
        		}
        		ret_code = viewBrowser(url);
        	}
        }
        else if(cqServiceType.equalsIgnoreCase(CQClientConstants.CQ_SERVICE_TYPE_INFO_PUSH)) {
        	//infoPush
        	String url = vdlData.getUrl();
        	if(url == null || url.length() == 0) {
        		ret_code = VDLErrorCode.ERROR_SERVICE_FAIL;
        	}
        	else {
        		InfoPushService infoPushService = new InfoPushService(this.context);
        		
        		// Success of an info-push item depends only on whether InfoPushService accepts the
        		// data; nothing is shown or vibrated here.
        		boolean bret = infoPushService.setServiceInformation(vdlData);
        		if(bret == false) {
        			ret_code = VDLErrorCode.ERROR_SERVICE_FAIL;
        		}
        		else {
        			ret_code = VDLErrorCode.ERROR_NONE;
        		}
        	}
        }
        else {
        	ret_code = VDLErrorCode.ERROR_INVALID_SERVICE;
        }
        
    	return ret_code;
    }

    /**
     * Starts the system vibrator for the given duration; executeService passes CQ_VIBRATE_TIME,
     * 300 ms.
     */
    private void vibrate(long milliseconds){
        Vibrator v = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(milliseconds);
    }
    
    /**
     * Does nothing, not even the debug callback, when no listener is set. ERROR_INVALID_SERVICE
     * and ERROR_SERVICE_FAIL share one public error but keep separate messages.
     * ERROR_INVALID_DEVICE_INFO is reported as ERROR_NOT_SUPPORT_MDN, and codes with no case, such
     * as ERROR_DELETE_FAIL or ERROR_UNKNOWN, fall to the default.
     */
    private void sendCQServiceResult(VDLErrorCode errorCode){
        // notify result
        if(this.listener != null){
            CQClientError error = CQClientError.ERROR_NONE;
            String message;
            
            switch(errorCode){
                case ERROR_NOT_FOUND_USER:
                	error = CQClientError.ERROR_NOT_FOUND_USER;
                	message = this.context.getResources().getString(R.string.CQ_ERROR_MSG_NOT_FOUND_USER);
                	break;
            	case ERROR_INVALID_CQ_CLIENT:
            		error = CQClientError.ERROR_INVALID_CQCLIENTID;
                	message = this.context.getResources().getString(R.string.CQ_ERROR_MSG_INVALID_CQ_CLIENT);
                	break;
            	case ERROR_INVALID_PAYLOAD_VERSION:
            		error = CQClientError.ERROR_PAYLOAD_INVALID_VERSION;
                	message = this.context.getResources().getString(R.string.CQ_ERROR_MSG_INVALID_PAYLOAD_VERSION);
                	break;
            	case ERROR_INVALID_PAYLOAD_DATA:
            		error = CQClientError.ERROR_PAYLOAD_INVALID_DATA;
                	message = this.context.getResources().getString(R.string.CQ_ERROR_MSG_INVALID_PAYLOAD_DATA);
                	break;
            	case ERROR_INVALID_PAYLOAD_DEST:
            		error = CQClientError.ERROR_PAYLOAD_INVALID_DEST;
                	message = this.context.getResources().getString(R.string.CQ_ERROR_MSG_INVALID_PAYLOAD_DEST);
            		break;
            	case ERROR_INVALID_SERVICE:
            		error = CQClientError.ERROR_SERVICE_FAIL;
                	message = this.context.getResources().getString(R.string.CQ_ERROR_MSG_INVALID_SERVICE);
                	break;
            	case ERROR_SERVICE_FAIL:
            		error = CQClientError.ERROR_SERVICE_FAIL;
                	message = this.context.getResources().getString(R.string.CQ_ERROR_MSG_SERVICE_FAIL);
                	break;
            	case ERROR_NETWORK:
            		error = CQClientError.ERROR_NETWORK;
                	message = this.context.getResources().getString(R.string.CQ_ERROR_MSG_NETWORK_ERROR);
                	break;
            	case ERROR_BAD_PARAM:
            		error = CQClientError.ERROR_BAD_PARAM;
                	message = this.context.getResources().getString(R.string.CQ_ERROR_MSG_BAD_PARAM);
                	break;
            	case ERROR_ACK_FAIL:
            		error = CQClientError.ERROR_ACK_FAIL;
                	message = this.context.getResources().getString(R.string.CQ_ERROR_MSG_ACK_FAIL);
                	break;
            	case ERROR_VALID_CHECK_FAIL:
            		error = CQClientError.ERROR_VALID_CHECK_FAIL;
                    message = this.context.getResources().getString(R.string.CQ_ERROR_MSG_VALID_CHECK_FAIL);
                    break;
            	case ERROR_INVALID_DEVICE_INFO:
            		error = CQClientError.ERROR_NOT_SUPPORT_MDN;
                	message = this.context.getResources().getString(R.string.CQ_ERROR_MSG_NOT_SUPPORT_MDN);
                	break;
                case ERROR_NONE:
                	error = CQClientError.ERROR_NONE;
                	message = this.context.getResources().getString(R.string.CQ_ERROR_MSG_NONE);
                	break;
                default:
                	error = CQClientError.ERROR_UNKNOWN;
                	message = this.context.getResources().getString(R.string.CQ_ERROR_MSG_UNKNOWN);
                	break;
            }
            
            listener.onRunFinish(error, message);
            
            // The accumulated debug text is delivered after the listener has received the result.
            if(this.debugListener != null){
                debugListener.onDebugMessage(CGLog.getDebugMessage());
            }
        }
    }
    
    /**
     * Registration success set: a plain success plus codes showing the server stored the device
     * but has no service, node, message code or download history for it.
     */
    private boolean successServiceRegistration(String result_code) {
    	return (VDLErrorCode.ERROR_NONE.getCode().equals(result_code) ||
    		VDLErrorCode.ERROR_NOT_FOUND_SERVICE_NODE.getCode().equals(result_code) ||
    		VDLErrorCode.ERROR_NOT_PROVIDE_SERVICE_NODE.getCode().equals(result_code) ||
    		VDLErrorCode.ERROR_NOT_FOUND_MENT_CODE.getCode().equals(result_code) ||
    		VDLErrorCode.ERROR_NOT_FOUND_MENT_CODE_FOR_WAP.getCode().equals(result_code) ||
    		VDLErrorCode.ERROR_NOT_FOUND_MENT_CODE_FOR_APP.getCode().equals(result_code) ||
    		VDLErrorCode.ERROR_NOT_FOUND_MENT_CODE_FOR_VTS.getCode().equals(result_code) ||
    		VDLErrorCode.ERROR_NOT_PROVIDE_SERVICE.getCode().equals(result_code) ||
    		VDLErrorCode.ERROR_NOT_FOUND_DOWNLOAD_HISTORY.getCode().equals(result_code) ||
    		VDLErrorCode.ERROR_NOT_FOUND_SERVICE.getCode().equals(result_code));
    }
    
    /**
     * Codes that mean the server lacks a usable record for this device or client and the device
     * must register again.
     */
    private boolean isCQServiceReRegistration(String result_code) {
        return (VDLErrorCode.ERROR_NOT_FOUND_USER.getCode().equals(result_code) ||
        	VDLErrorCode.ERROR_NOT_FOUND_USER_CQ_CLIENT.getCode().equals(result_code) ||
        	VDLErrorCode.ERROR_INVALID_USER_INFO.getCode().equals(result_code));
    }
    
    /**
     * Opens the URL with ACTION_VIEW; a NullPointerException, such as from a null URL, is turned
     * into ERROR_SERVICE_FAIL.
     */
    private VDLErrorCode viewBrowser(String url){
    	VDLErrorCode ret_code = VDLErrorCode.ERROR_NONE;
    	
    	try {
	    	Uri uri = Uri.parse(url);
	        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
	        ret_code = startView(browserIntent);
    	} catch(NullPointerException npe) {
    		ret_code = VDLErrorCode.ERROR_SERVICE_FAIL;
    	}
    	
        return ret_code;
    }
    
    /**
     * An app ID ending in the receiver suffix is sent as a broadcast whose action is the whole ID.
     * For example "com.a.b.ReceiveCQClientMessage" gives package part "com.a.b", and the
     * broadcast's result is not checked. Otherwise the ID is launched as a package, and if it is
     * not installed the download URL is opened instead.
     */
    private VDLErrorCode viewApplication(String app_name, String app_param, String download_url){
    	VDLErrorCode ret_code = VDLErrorCode.ERROR_NONE;
    	
    	if(app_name.endsWith(CQ_RECEIVER_FOR_SUB_ACTIVITY)){
    		int endIndex = app_name.indexOf(CQ_RECEIVER_FOR_SUB_ACTIVITY);
    		String package_name = app_name.substring(0, endIndex);
    		
    		// The ID is only the suffix itself, leaving nothing before it, so the download URL is
    		// opened if one was supplied.
    		if(package_name == null || package_name.length() == 0) {
    			if(download_url != null && download_url.length() != 0) {
    				ret_code = viewBrowser(download_url);
    			}
    			else {
    				ret_code = VDLErrorCode.ERROR_SERVICE_FAIL;
    			}
    		}
    		else {
    			Intent appIntent = new Intent(app_name);
    	        if(app_param != null && app_param.length() != 0){
    	        	appIntent.putExtra(CQ_TARGET_APP_PARAM, app_param);
    	        }
    	        
    	        this.context.sendBroadcast(appIntent);
    		}
    		
    	} else {
	    	ret_code = startApplication(app_name, app_param);
	    	if(ret_code == VDLErrorCode.ERROR_NOT_FOUND_APP) {
	    		if(download_url != null && download_url.length() != 0) {
    				ret_code = viewBrowser(download_url);
    			}
	    		else {
	    			// With the app missing and no download URL, the action still reports
	    			// ERROR_NONE.
	    			ret_code = VDLErrorCode.ERROR_NONE;
	    		}
	    	}
    	}
    	
    	return ret_code;
    }
    
    /**
     * Resolves the package's launcher activity, confirms it exists, then launches it with an
     * explicit MAIN/LAUNCHER intent. An unresolved package gives ERROR_NOT_FOUND_APP, which
     * viewApplication treats as the download-page case.
     */
    private VDLErrorCode startApplication(String pkgFullName, String param) {
    	VDLErrorCode ret_code = VDLErrorCode.ERROR_NONE;
    	String pkgName = pkgFullName.trim();
    	String appName = getAppName(pkgName);
    	
    	if(appName == null || appName.length() == 0) {
    		ret_code = VDLErrorCode.ERROR_NOT_FOUND_APP;
    		return ret_code;
    	}
    	
    	ComponentName compName = new ComponentName(pkgName, appName);
        
        if(!preloadApplication(compName)){
            return VDLErrorCode.ERROR_NOT_FOUND_APP;
        }
        
        Intent target_intent = new Intent(Intent.ACTION_MAIN);
        target_intent.addCategory(Intent.CATEGORY_LAUNCHER);
        
        if(param != null && param.length() > 0){
            target_intent.putExtra(CQ_TARGET_APP_PARAM, param);
        }
        target_intent.setComponent(compName);

        ret_code = startView(target_intent);
        
        return ret_code;
    }
    
    /**
     * Only tests that the activity is known to the package manager; a NameNotFoundException means
     * false.
     */
    private boolean preloadApplication(ComponentName compName){
        boolean isExist = false;
        try{
            this.context.getPackageManager().getActivityInfo(compName, PackageManager.GET_INTENT_FILTERS);
            isExist = true;
        } catch(PackageManager.NameNotFoundException ne){
        }
        
        return isExist;
    }
    
    /**
     * Returns an empty string when the package is not installed or has no launcher intent, since
     * getLaunchIntentForPackage then returns null.
     */
    private String getAppName(String pkgName){
    	String appName = "";
    	PackageManager pm = this.context.getPackageManager();
    	
    	Intent intent = pm.getLaunchIntentForPackage(pkgName);
            
    	if(intent != null)
    	{
    		ComponentName cname = intent.getComponent();
	    	if(cname != null){
				appName = cname.getClassName();
	    	}
		}

        return appName;
    }
    
    /**
     * Fires the intent through a one-shot activity PendingIntent; a null PendingIntent or a
     * CanceledException from send() becomes ERROR_SERVICE_FAIL.
     */
    private VDLErrorCode startView(Intent intent){
    	VDLErrorCode ret_code = VDLErrorCode.ERROR_NONE;
    	
        PendingIntent pi = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        if(pi == null){
            ret_code = VDLErrorCode.ERROR_SERVICE_FAIL;
        }
        else {
        	try {
        		pi.send();
        	} catch (PendingIntent.CanceledException ce) {
        		ret_code = VDLErrorCode.ERROR_SERVICE_FAIL;
        	}
        }

        return ret_code;
    }
    
    /**
     * Returns null when the SIM is absent, the line number is empty or the network country is
     * unknown. Otherwise it returns the E.164 form without '+'; for example "5551234567" with ISO
     * "us" becomes "+15551234567" and then "15551234567". If parsing fails, the raw number with
     * every '+' removed is used.
     */
    private String getDevicePhoneNumber() {
        TelephonyManager tm = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
        String dstRegionISOCode = null;
        String normalizeE164PhoneNumber = null;
        boolean checkSim = true;
        
        if(tm != null) {
        	// With no TelephonyManager the SIM is assumed present, but the number then stays null,
        	// so the result is null.
        	checkSim = (tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT);
        }
        
        if(checkSim) {
            String num = tm == null? null : tm.getLine1Number();

            if(num != null && num.length() != 0) {
                dstRegionISOCode = tm.getNetworkCountryIso();                  
                
                if(dstRegionISOCode != null) {
                	CGLog.d("[CQS]", "num = " + num);
                	CGLog.d("[CQS]", "iso = " + dstRegionISOCode);
                	
                	try {
                		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                		// The network ISO code is upper-cased because PhoneNumberUtil expects
                		// upper-case region codes such as "US".
                		Phonenumber.PhoneNumber numberProto = phoneUtil.parse(num, dstRegionISOCode.toUpperCase(Locale.US));
                		
                		CGLog.d("[CQS]", "numberProto.getCountryCode() = " + numberProto.getCountryCode());
                		CGLog.d("[CQS]", "numberProto.getExtension() = " + numberProto.getExtension());
                		CGLog.d("[CQS]", "numberProto.getNationalNumber() = " + numberProto.getNationalNumber());
                		CGLog.d("[CQS]", "numberProto.getNumberOfLeadingZeros() = " + numberProto.getNumberOfLeadingZeros());
                		CGLog.d("[CQS]", "numberProto.getPreferredDomesticCarrierCode() = " + numberProto.getPreferredDomesticCarrierCode());

                		normalizeE164PhoneNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164 );
                		CGLog.d("[CQS]", "e164Number = " + normalizeE164PhoneNumber);
                		
                		// strip the leading "+"
                		if(normalizeE164PhoneNumber.startsWith("+")){
                  		  // replace removes every '+' in the string, not just the leading one.
                  		  normalizeE164PhoneNumber = normalizeE164PhoneNumber.replace("+","");
                  	  }
                	}
                	catch(NumberParseException e) {
                		CGLog.d("[CQS]", "NumberParseException: " + e.toString());
                	}
                	
                	if(normalizeE164PhoneNumber == null) {
                		if(num.startsWith("+")){
                			num = num.replace("+","");
                		}
                		normalizeE164PhoneNumber = num;
                	}
                }
            }
        }
        
        return normalizeE164PhoneNumber;
    }
    
    /**
     * Returns an empty string if the app's own package info cannot be read.
     */
    private String getCurAppVersion(){
        String curAppVer = "";
        
        try {
            PackageInfo info = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            curAppVer = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        return curAppVer;
    }
    
    /**
     * Compares the installed version with the one stored at registration, case-insensitively; a
     * missing stored version counts as changed. A new version is saved immediately, so only the
     * first call after an upgrade returns true.
     */
    private boolean updateAppVersion() {
    	CQClientConfigData cfgData = new CQClientConfigData(this.context);
    	boolean isUpdateVer = false;
    	String curAppVer = getCurAppVersion();
    	String regAppVer = cfgData.getAppVersion();
    	
    	if(!curAppVer.equalsIgnoreCase(regAppVer)) {
    		cfgData.setAppVersion(curAppVer);
        	cfgData.saveData();
        	isUpdateVer = true;
    	}
    	
    	return isUpdateVer;
    }
}
