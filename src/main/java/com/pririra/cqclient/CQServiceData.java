package com.pririra.cqclient;

import android.content.Context;

import com.pririra.util.FileManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings come from the JSON file "cqservice.cfg", which is read once in the constructor.
 */
public class CQServiceData {
	private static final String KEY_VISUAL_VOICE 			= "visual_voice";
	private static final String KEY_VV_WAKEUP_DELAY 		= "wakeup_delay";
	private static final String KEY_VV_CONNECT_RETRY_COUNT 	= "connect_retry_count";
	private static final String KEY_VV_NETWORK_CONNECT_RETRY= "network_connect_retry";
	private static final String KEY_VV_NETWORK_CONNECT_INTERVAL= "network_connect_interval";
	private static final String KEY_VV_KEEPALIVE_COUNT 		= "keepalive_count";
	
	private static final String KEY_LOCALIZATION			= "localization";
	private static final String KEY_L10N_AGREE_BUTTON		= "string_agree_button";
	private static final String KEY_L10N_REJECT_BUTTON		= "string_reject_button";
	private static final String KEY_DEBUG					= "debug";
	private static final String KEY_AGREE_CONTENTS_URL		= "agree_contents_url";
	private static final String KEY_SERVER_URL				= "server_url";
	
	private static final String L10N_AGREE_BUTTON_DEFAULT		= "Agree";
	private static final String L10N_REJECT_BUTTON_DEFAULT		= "Reject";
	
	private static final int VV_WAKEUP_DELAY_DEFAULT			= 3000;			// 3 초
	private static final int VV_CONNECT_RETRY_COUNT_DEFAULT	= 2;				// 2 회
	private static final int VV_NETWORK_CONNECT_RETRY_DEFAULT= 3;				// 3 회
	private static final int VV_NETWORK_CONNECT_INTERVAL_DEFAULT= 3000;			// 3 초
	private static final int VV_KEEPALIVE_COUNT_DEFAULT		= 5;				// 5 회	
	
	private JSONObject data = null;
	private Context context = null;
	private boolean bExistData = false;
	
	public CQServiceData(Context context) {
		this.context = context;
		// loadData only checks that the file exists. parser reads it again and builds the
		// JSONObject.
		this.bExistData = loadData();			
		if( bExistData ) {
			parser();
		}
	}
	
	/**
	 * <PRE>
	 * 동의서 컨텐츠를 위한 URL을 얻는다.
	 * return
	 *    String 얻은 URL값
	 * </PRE>
	 */	
	public String getAgreeContentUrl() {
		return getData(KEY_AGREE_CONTENTS_URL);
	}
	
	/**
	 * <PRE>
	 * 로그수집 및 KeepAlive용 서버 URL을 얻어온다.
	 * return
	 *    String 서버 URL
	 * </PRE>
	 */	
	public String getCQServerUrl() {
		return getData(KEY_SERVER_URL);
	}
	
	public boolean getDebugMode() {
		// The result is true only for "true" in any letter case. Any other value, or no key, gives
		// false.
		String strDebugMode = getData(KEY_DEBUG);
		if( strDebugMode == null)
			return false;
		else
			return Boolean.parseBoolean(strDebugMode);
	}	
	
	/**
	 * <PRE>
	 * VVS 모드에서 단말이 3G/4G Call 수신시 LTE 모드 전환후 Sip Stack 초기화 IP Layer 감시 시작 까지 Delay Time 설정값
	 * return
	 *    int Delay Time 설정값
	 * </PRE>
	 */		
	public int getVVWakeupDelay() {
		int nWakeupDelay;
		// The 3000 ms default applies only when the visual_voice object is absent. Once that
		// object exists, wakeup_delay must hold an integer string.
		JSONObject jsonVVS = getJSONObject(KEY_VISUAL_VOICE);
		if( jsonVVS == null) {
			nWakeupDelay = VV_WAKEUP_DELAY_DEFAULT;
		}
		else {
			String strTemp = getData(jsonVVS, KEY_VV_WAKEUP_DELAY);
			nWakeupDelay = Integer.valueOf(strTemp);
		}
			
		return nWakeupDelay;
	}
	
	/**
	 * <PRE>
	 * CallQuest Service에서 TAS와 연결을 위해 재시도 할 Link Layer 시도 수 설정값
	 * return
	 *    int Link Layer 수립 재시도 설정값
	 * </PRE>
	 */		
	public int getVVConnectRetryCount() {
		int nCount;
		// The default applies only when visual_voice is absent. If the object is present, the key
		// must hold an integer string.
		JSONObject jsonVVS = getJSONObject(KEY_VISUAL_VOICE);
		if( jsonVVS == null) {
			nCount = VV_CONNECT_RETRY_COUNT_DEFAULT;
		}
		else {
			String strTemp = getData(jsonVVS, KEY_VV_CONNECT_RETRY_COUNT);
			nCount = Integer.valueOf(strTemp);
		}
		
		return nCount;
	}
	
	/**
	 * <PRE>
	 * TAS 연결시 단말에 CallQuest Network Connect Option 사용중 실패시 CallQuest Client에서 반복 시도 Network Connect 수 설정값
	 * return
	 *    int CallQuest Network Connect 반복 시도 횟수
	 * </PRE>
	 */		
	public int getVVNetworkConnectRetryCount() {
		int nCount;
		// The default applies only when visual_voice is absent. If the object is present, the key
		// must hold an integer string.
		JSONObject jsonVVS = getJSONObject(KEY_VISUAL_VOICE);
		if( jsonVVS == null) {
			nCount = VV_NETWORK_CONNECT_RETRY_DEFAULT;
		}
		else {
			String strTemp = getData(jsonVVS, KEY_VV_NETWORK_CONNECT_RETRY);
			nCount = Integer.valueOf(strTemp);
		}
		
		return nCount;
	}
	
	/**
	 * <PRE>
	 * 단말에 CallQuest Network Connect 사용하는 경우 반복 시도를 위해 시도 간 고정 시간(mSec)
	 * return
	 *    int CallQuest Network Connect를 위한 시도 간 고정 시간 Time 설정값
	 * </PRE>
	 */		
	public int getVVNetworkConnectInterval() {
		int nInterval;
		// The interval is in milliseconds. The default applies only when visual_voice is absent,
		// and otherwise the key must hold an integer string.
		JSONObject jsonVVS = getJSONObject(KEY_VISUAL_VOICE);
		if( jsonVVS == null) {
			nInterval = VV_NETWORK_CONNECT_INTERVAL_DEFAULT;
		}
		else {
			String strTemp = getData(jsonVVS, KEY_VV_NETWORK_CONNECT_INTERVAL);
			nInterval = Integer.valueOf(strTemp);
		}
		
		return nInterval;
	}	
	
	/**
	 * <PRE>
	 * Keep Alive 를 위해 보내지는 최대 Count 설정 값
	 * return
	 *    int Keep Alive 최대 Count
	 * </PRE>
	 */		
	public int getVVKeepaliveCount() {
		int nCount;
		// The default applies only when visual_voice is absent. If the object is present, the key
		// must hold an integer string.
		JSONObject jsonVVS = getJSONObject(KEY_VISUAL_VOICE);
		if( jsonVVS == null) {
			nCount = VV_KEEPALIVE_COUNT_DEFAULT;
		}
		else {
			String strTemp = getData(jsonVVS, KEY_VV_KEEPALIVE_COUNT);
			nCount = Integer.valueOf(strTemp);
		}
			
		return nCount;
	}		
	
	/**
	 * <PRE>
	 * 동의서 동의 버튼에 표시될 문자열을 얻어온다.
	 * return
	 *    String 동의 버튼에 표시될 값
	 * </PRE>
	 */	
	public String getAgreeButtonString() {
		String string;
		JSONObject jsonL10N = getJSONObject(KEY_LOCALIZATION);
		if( jsonL10N == null ) {
			string = L10N_AGREE_BUTTON_DEFAULT;
		}
		else {
			string = getData(jsonL10N, KEY_L10N_AGREE_BUTTON);
			// A missing or empty label falls back to "Agree", even when the localization object
			// exists.
			if (string == null || string.length() == 0) {
				string = L10N_AGREE_BUTTON_DEFAULT;
			}
		}
		
		return string;
	}
	
	/**
	 * <PRE>
	 * 동의서 거절 버튼에 표시될 문자열을 얻어온다.
	 * return
	 *    String 거절 버튼에 표시될 값
	 * </PRE>
	 */	
	public String getRejectButtonString() {
		String string;
		JSONObject jsonL10N = getJSONObject(KEY_LOCALIZATION);
		if( jsonL10N == null ) {
			string = L10N_REJECT_BUTTON_DEFAULT;
		}
		else {
			string = getData(jsonL10N, KEY_L10N_REJECT_BUTTON);
			// A missing or empty label falls back to "Reject", even when the localization object
			// exists.
			if (string == null || string.length() == 0) {
				string = L10N_REJECT_BUTTON_DEFAULT;
			}
		}
				
		return string;
	}	
	
	private void parser() {
		//CallQuest Service 설정 파일을 읽어온 데이터를 통해 JSONObject를 생성한다.
		FileManager cqServiceFileMgr = new FileManager( context, CQClientConstants.CQ_SERVICE_CONFIG_FILE );
		String strData = (String) cqServiceFileMgr.readData();
		
		try {
			data = new JSONObject(strData);
		} catch (JSONException e) {
			data = null;
		} 
	}
	
	private boolean loadData() {
		boolean bExistFile = false;
		//CallQuest Service 설정 파일이 존재하는지 확인한다.
		FileManager cqServiceFileMgr = new FileManager( context, CQClientConstants.CQ_SERVICE_CONFIG_FILE );
		bExistFile = cqServiceFileMgr.existFile();
		return bExistFile;
	}
	
	private String getData(String strKey) {
		// Returns null when no config was loaded, when the key is absent, or when getString
		// throws.
		String string = null;

		if( data == null )
			return string;			

		if( data.has(strKey) ) {
			try {
				string = data.getString(strKey);
			} catch (JSONException e) {
				string = null;
			}
		}
		
		return string;
	}
	
	private String getData(JSONObject json, String strKey) {
		String string = null;
		
		if( json == null )
			return string;
			
		if( json.has(strKey) ) {
			try {
				string = json.getString(strKey);
			} catch (JSONException e) {
				string = null;
			}
		}
		
		return string;
	}	

	private JSONObject getJSONObject( String strKey) {
		JSONObject json = null;
		
		if( data == null )
			return json;			
	
		if( data.has(strKey) ) {
			try {
				// The value is taken as text and parsed again. This accepts both a nested object
				// and a string holding JSON, while a malformed one gives null.
				String string = data.getString(strKey);
				json = new JSONObject(string);
			} catch (JSONException e) {
				json = null;
			}
		}
		
		return json;
	}
	
}
