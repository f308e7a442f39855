package com.pririra.cqclient.vdl;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.pririra.cqclient.CQClientConfigData;
import com.pririra.cqclient.CQClientConstants;
import com.pririra.cqclient.CQClientError;
import com.pririra.cqclient.CQClientInterfaceType;
import com.pririra.cqclient.CQClientListener;
import com.pririra.cqclient.CQClientPayloadData;
import com.pririra.cqclient.CQClientPayloadParser;
import com.pririra.cqclient.vdl.infopush.InfoPushData;
import com.pririra.cqclient.vdl.infopush.InfoPushService;
import com.pririra.util.CGLog;
import com.pririra.util.DebugListener;

import java.util.Arrays;
import java.util.List;

/* 
 * <pre>
 * 설  명 : VDL 서비스 관리를 위한 클래스
 * </pre>
 */

public class VDLManager 
{
	private static final String CALLQUEST_RECEIVER = "CallQuestReceiver";

	private Intent vdlIntent;
	
	private Context context = null;
	
	/**
	 * Static and guarded by the class lock, so it is shared across all instances, unlike the
	 * per-instance vdlIntent used by getCQSPayloadData.
	 */
	private static Intent cqPayload = null;
	
	private String googleRegistrationID;
	
	private static String agreeState;
	
	private static Handler optHandler;
	private static CQClientListener listener;
	private static DebugListener debugListener;
	
	private String delUserMdn;
	
	private static String cqClientID = null;
	
	private static String linker = null;
	
	private String serviceAgreeState;
	
    public VDLManager(Context ctx)	{
    	this(ctx, null);
    }
    
	/**
	 * Sets the static listener shared by every instance, so each new manager replaces the previous
	 * one's listener, and the one-argument constructor clears it to null.
	 */
	public VDLManager(Context appContext, CQClientListener cqListener) 
	{
		this.context = appContext;
		
		this.delUserMdn = null;
		
		setCallQuestListener(cqListener);
	}
	
	/**
	 * CallQuest 서비스 payload intent를 설정한다.
	 * @param intent - payload intent
	 */
	public static synchronized void setCQSPayloadIntent(final Intent intent)
	{
		cqPayload = intent;
	}
	
	public static synchronized Intent getCQSPayloadIntent()
	{
		return cqPayload;
	}
	
	public static synchronized void setAgreeState(String state)
	{
		agreeState = state;
	}
	
	public static synchronized String getAgreeState()
	{
		return agreeState;
	}
	
	public static synchronized void setHandler(Handler handler)
	{
		optHandler = null;
		if (handler != null)
		{
			optHandler = handler;
		}
	}
	
	public static synchronized Handler getHandler()
	{
		return optHandler;
	}

	public static synchronized void setCallQuestListener(CQClientListener cqClientlistener)
	{
		listener = null;
		if (cqClientlistener != null)
			listener = cqClientlistener;
	}
	
	public static synchronized CQClientListener getCallQuestListener()
	{
		return listener;
	}
	
	public static synchronized void setDebugListener(DebugListener dbgListener)
	{
		debugListener = null;
		if (dbgListener != null)
			debugListener = dbgListener;
	}
	
	public static synchronized DebugListener getDebugListener()
	{
		return debugListener;
	}
	
	public static synchronized void setCallQuestClientID(String clientID)
	{
		cqClientID = null;
		if (clientID != null)
		{
			cqClientID = new String(clientID);
		}
	}
	
	public static synchronized String getCallQuestClientID()
	{
		return cqClientID;
	}
	
	/**
	 * Registration is recorded only by linker holding CALLQUEST_RECEIVER, compared ignoring case,
	 * and it is cleared by setCallQuestRegistration(false).
	 */
	public static synchronized boolean existCallQuestRegistration()
	{
		boolean result = false;
		
		if (VDLManager.linker != null)
		{
			if (linker.equalsIgnoreCase(CALLQUEST_RECEIVER))
			{
				result = true;
			}
		}
		
		return result;
	}
	
	public static synchronized void setCallQuestRegistration(boolean bReg)
	{
		VDLManager.linker = null;
		if (bReg)
		{
			VDLManager.linker = new String(CALLQUEST_RECEIVER);
		}
	}
	
	/*
	 * <pre>
	 * 기  능 : 설정된 CallQuest 서버 주소를 반환한다.
	 * </pre>
	 */	
	public String getConnectServer()
	{        
		// Builds a new CQClientConfigData on each call, so the server URL is read again every
		// time.
		CQClientConfigData cfgData = new CQClientConfigData(context);

		CGLog.d("[CQS]", "[getConnectServer] config data : " + cfgData.toString());
				
		return cfgData.getCQServer();
	}
    
	/*
	 * <pre>
	 * 기  능 : 전달 받은 intent를 vdl intent에 설정한다.
	 * </pre>
	 */
	public void setPayloadData(final Intent intent)
	{
		this.vdlIntent = intent;
	}
	
	/*
	 * <pre>
	 * 기  능 : vdl intent를 반환한다. 설정 데이터를 얻기 위해 사용한다.
	 * </pre>
	 */
	public Intent getPayloadData()
	{
		return this.vdlIntent;
	}
	
	/*
	 * <pre>
	 * 기  능 : 등록 id를 설정한다.
	 * @param regID - 설정하고 등록 동록아이디 값
	 * </pre>
	 */
	public void setGoogleRegistrationID(final String regID)
	{
		this.googleRegistrationID = regID;
	}
	
	/*
	 * <pre>
	 * 기  능 : 등록 id 값을 반환한다.
	 * </pre>
	 */
	public String getGoogleRegistrationID()
	{		
		return this.googleRegistrationID;
	}

	/*
	 * <pre>
	 * 기  능 : CallQuest 서버 URL설정한다.
	 * </pre>
	 */
	public void setCallQuestServer(final String serverURL)
	{
		CQClientConfigData cfgData = new CQClientConfigData(context);
		CGLog.d("[CQS]", "[VDLManager:setCallQuestServer] cfgData : " + cfgData.toString());
		
		String oldValue = cfgData.getCQServer();
		
		// Saves only when no server is stored or the URL really differs, and the comparison
		// ignores case, so a URL that differs only in case is not saved.
		if((oldValue == null) || (oldValue.length() == 0))
		{
			cfgData.setCQServer(serverURL);
			cfgData.saveData();
		}
		else
		{
			if(!oldValue.equalsIgnoreCase(serverURL))
			{
				cfgData.setCQServer(serverURL);
				cfgData.saveData();				
			}
		}
	}	
	
	/*
	 * <pre>
	 * 기  능 : 구글 아이디를 설정한다.
	 * </pre>
	 */
	public void setGCMSenderID(String senderID)
	{
		CQClientConfigData cfgData = new CQClientConfigData(context);
		String oldValue = cfgData.getGCMSenderID(); 
		String newValue;
		
		// The fixed suffix is always kept, so "abc" is stored as "abc,YOUR_GCM_SENDER_ID", and a
		// null or empty ID stores the suffix alone.
		if ((senderID != null) && (senderID.length() != 0))
			newValue = senderID + "," + CQClientConstants.CQ_GCM_SENDER_ID;
		else 
			newValue = CQClientConstants.CQ_GCM_SENDER_ID;
		
		CGLog.i("[CQS]", "[setGCMSenderID] new value : " + newValue + ", old value : " + oldValue);
						
		// oldValue != newValue
		if (!oldValue.equals(newValue))
		{
			CGLog.i("[CQS]", "[VDLManager::setGCMSenderID] saved data !!");
			cfgData.setGCMSenderID(newValue);
			cfgData.saveData();
		}
	}
	
	/*
	 * <pre>
	 * 기  능 : 구글 아이디를 반환한다.
	 * </pre>
	 */
	public String getGCMSenderID()
	{
		CQClientConfigData cfgData = new CQClientConfigData(context);
		return cfgData.getGCMSenderID();
	}

	/*
	 * <pre>
	 * 기  능 : 구글 패키지를 설정한다.
	 * </pre>
	 */
	public void setGCMPackage(String packageName)
	{
		CQClientConfigData cfgData = new CQClientConfigData(context);
		String oldValue = cfgData.getGCMPackage(); 
		
		CGLog.i("[CQS]", "[setGCMPackage] new value : " + packageName + ", old value : " + oldValue);
		
		// A null stored package counts as changed, and this comparison is case-sensitive, unlike
		// setCallQuestServer.
		if ((oldValue == null) || (!oldValue.equals(packageName)))
		{
			CGLog.i("[CQS]", "[VDLManager::setGCMPackage] saved data !!");
			cfgData.setGCMPackage(packageName);
			cfgData.saveData();
		}
	}

	/*
	 * <pre>
	 * 기  능 : 구글 패키지 값을 반환한다.
	 * </pre>
	 */
	public String getGCMPackage()
	{		
		CQClientConfigData cfgData = new CQClientConfigData(context);
		return cfgData.getGCMPackage();	
	}
	
	/**
	 * 삭제할 사용자 번호 설정
	 * @param delMdn - 사용자 번호
	 */
	public void setDeleteUserMdn(String delMdn)
	{
		this.delUserMdn = delMdn;
	}
	
	/**
	 * 동의 상태 설정
	 * @param state
	 */
	public void setServiceAgreeState(String state)
	{
		this.serviceAgreeState = state;
	}
	
	/**
	 * 동의 상태 반환
	 * @return
	 */
	public String getServiceAgreeState()
	{
		return this.serviceAgreeState;
	}
	
	/**
	 * CallQuest Service Payload Intent 데이터를 Parsing한다. 
	 * @return CQClientPayloadData 객체
	 */
	public CQClientPayloadData getCQSPayloadData()
	{
		Intent payloadIntent = this.getPayloadData();
		
		CQClientPayloadParser cqPayloadParser = new CQClientPayloadParser(payloadIntent);
		CQClientError result = cqPayloadParser.parse();
		// Any parser error yields null, not a partial payload.
		if (result != CQClientError.ERROR_NONE)
			return null;
		
		CQClientPayloadData payload = cqPayloadParser.getPayloadData(); 
		return payload;
	}
	
	/*
	 * <pre>
	 * 기  능 : 서비스에 대한 요청 기능을 제공한다.
	 * @param 서비스 타입
	 * </pre>
	 */
	public boolean requestService(CQClientInterfaceType serviceType)
	{
		boolean result = false;		// 서비스 제공 실패  
		
	    // The core takes the static listener current at call time, not one bound to this instance.
	    VDLCore vdlCore = new VDLCore(context, listener);

        // CallQuest 서버의 정보를 얻는다.
	    String cqServerURL = this.getConnectServer();
        	        	    	
    	CGLog.i("[CQS]", "[requestService] service type : " + serviceType.name() + ", cq server url : " + cqServerURL);
    	
	    switch (serviceType)
	    {
	    	// CallQuest 서버에 등록한다.
	    	case REGISTRATION:
	    		// Google id가 없으면 등록을 할 수 없기 때문에 
	    		String googleRegID = this.getGoogleRegistrationID(); 
				// Returns false without starting anything, because registration cannot proceed
				// without the registration ID.
				if (googleRegID == null)
        			return result;
				
        		vdlCore.setRegistrationID(this.getGoogleRegistrationID());
        		// Registration sends the static agree state, while ACK and SERVICE send this
        		// instance's serviceAgreeState.
        		vdlCore.setAgreeState(getAgreeState());
        		break;

    		case GOOGLE_REGISTRATION :
    			break;
    			
	    	// 서비스 처리결과 CallQuest 서버에 전송한다.
	    	case CQCLIENTACK :
    		case ACK_ONLY :
    		{
    			String cqClientID = getCallQuestClientID();
    			// Both ACK types need a client ID set earlier through setCallQuestClientID, or
    			// nothing is sent.
    			if (cqClientID == null)
    				return false;
    			
        		vdlCore.setAgreeState(this.serviceAgreeState);
				vdlCore.setCQClientID(cqClientID);

        		break;
    		}
    		
	    	// 퍼시스턴스 서비스를 요청한다.
	    	case SERVICE:
	    	case VALID:
	    		vdlCore.setAgreeState(this.serviceAgreeState);
	    		vdlCore.setPayloadData(this.getPayloadData());
	    		break;

	    	case DELETE:
	    		// Delete needs a non-empty number, so null and "" both return false.
	    		if (this.delUserMdn == null || this.delUserMdn.length() == 0)
	    			return result;
	    		
	    		vdlCore.setDeleteUserMdn(this.delUserMdn);
	    		break;
	    		
	    	default: 
	    		// Service types not listed here are refused with false.
	    		return result;
	    }
	    
	    if (vdlCore == null)
	    	return true;
	    
	    vdlCore.setServiceType(serviceType);
	    
	    // CallQuest 서버 URL을 설정한다.
    	vdlCore.setCQServerURL(cqServerURL);
	    
    	// True means the request was started, not that it succeeded; only SERVICE blocks the
    	// caller until the core finishes.
    	vdlCore.start();
    	if (serviceType == CQClientInterfaceType.SERVICE) 
    	{
    		try
    		{
    			vdlCore.join();
    			
    			CGLog.i("[CQS]", "[VDLManager-requestService] Main Thread Return");
    			
    			// Runs after join so the optional service type set from the server's reply is
    			// available; if interrupted, the optional service is skipped and true is still
    			// returned.
    			runOptionalService();
    		}
    		catch (InterruptedException ie)
    		{
    			CGLog.i("[CQS]", "[VDLManager-requestService] InterruptedException");
    			CGLog.printStackTrace(ie);
    		}
    	}
    	
    	return true;
	}
	
	/**
	 * 선택 서비스 여부 반환
	 * @param serviceCode
	 * @return
	 */
	private boolean isOptionalServiceType(String serviceCode)
	{
		if ((serviceCode == null) || (serviceCode.length() == 0))
			return false;
		
		// Only "P" is recognised, matched case-sensitively here, so with this list the else branch
		// in runOptionalService is never reached.
		String []optService = {CQClientConstants.CQ_SERVICE_TYPE_INFO_PUSH};
		
		List<String> optList = Arrays.asList(optService);
		for (String code : optList)
		{
			if (serviceCode.equals(code))
				return true;
		}
		
		return false;
	}
	
	private boolean runOptionalService()
	{
		boolean result = true; 
		// 서비스 코드 처리(CallQuest 서버 서비스 처리 결과 데이터로 서비스 코드 설정)
					
		String optionType = InfoPushData.getOptionalServiceType();
		if (this.isOptionalServiceType(optionType))
		{
			if (optionType.equalsIgnoreCase(CQClientConstants.CQ_SERVICE_TYPE_INFO_PUSH))
			{
				InfoPushService infoPushService = new InfoPushService(this.context);
				infoPushService.run();
			}
			else
			{
				result = false;
			}
		}
		
		return result;
	}
	
}
