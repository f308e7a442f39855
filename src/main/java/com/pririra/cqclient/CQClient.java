package com.pririra.cqclient;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.pririra.cqclient.vdl.VDLManager;
import com.pririra.cqclient.view.CQClientWebView;
import com.pririra.cqclient.visiblevoice.VVSClientManager;
import com.pririra.util.CGLog;
import com.pririra.util.DebugListener;
import com.pririra.util.DownloadFileAsync;
import com.pririra.util.DownloadFileListener;
import com.pririra.util.FileManager;

/**
 * Entry point that feeds push intents and setup calls into VVSClientManager and VDLManager, both
 * built from the same context. Most public methods return quietly, or return false or null, when
 * vdlMgr is null.
 */
public class CQClient {
	private VVSClientManager vvsClientMgr = null;
	private VDLManager vdlMgr = null;
	private Context mContext = null;

	private boolean bAgree;
	private String cqClientID;

	public CQClient(Context activity) {
		this(activity, null);
	}

	public CQClient(Context context, CQClientListener coreListener) {
		vvsClientMgr = new VVSClientManager(context);
		vdlMgr = new VDLManager(context, coreListener);
		mContext = context;
	}

	/**
	 * CQClient 초기화를 위해서 호출하는 API
	 * 
	 * @param cqClientID
	 *            CQ Client ID 를 입력
	 * @param downloadURL
	 *            서비스 설정 파일을 받을 URL
	 */  
	public void initialize(String cqClientID, String downloadURL) {
		initialize(cqClientID, downloadURL, false);
	}

	/**
	 * CQClient 초기화를 위해서 호출하는 API
	 * 
	 * @param cqClientID
	 *            CQ Client ID 를 입력
	 * @param configFileDownloadURL
	 *            서비스 설정 파일을 받을 URL
	 * @param bAgree
	 *            CallQuest 서비스 동의 여부, 동의한 경우만 true
	 */
	public void initialize(String cqClientID, String configFileDownloadURL, boolean bAgree) {
		if (vdlMgr != null) {
			// A null or empty ID returns before any field is stored, so the previous ID and agree
			// flag remain and no download starts.
			if (cqClientID == null || cqClientID.length() == 0)
				return;

			// Kept in fields because executeServiceInit runs later from the download callback and
			// reads these, not the arguments.
			this.cqClientID = cqClientID;
			this.bAgree = bAgree;

			DownloadFileListener cgDFListener = new DownloadFileListener() {
				private FileManager cqServiceFile = new FileManager(mContext, CQClientConstants.CQ_SERVICE_CONFIG_FILE);

				@Override
				public void onDownloadStarted(String fileURL) {

				}

				@Override
				public void onDownloadFinished(String fileURL, String text) {
					// A null or empty body is ignored: no file write, no init and no error
					// callback.
					if (text != null && text.length() != 0) {

						String readData = (String) cqServiceFile.readData();

						CGLog.d(CQClientConstants.LOG_TAG, "[CQClient] read data : " + readData);
						// The cached config is rewritten only when its content differs, but
						// executeServiceInit runs in both cases.
						if (readData == null || readData.equals(text) == false) {
							CGLog.d(CQClientConstants.LOG_TAG, "[CQClient] Service Config File Change~~~");
							cqServiceFile.writeData(text, false);						
						}
						executeServiceInit();
					}
				}

				@Override
				public void onFileDownloading(String fileURL, long totalFileSize, long totalReceivedForFile) {

				}

				@Override
				public void onDownloadError(String fileURL, int errorCode, String errorMessage) {
					CQClientListener cgListener = VDLManager.getCallQuestListener();

					if (cgListener != null) {
						// Every download failure is reported as ERROR_NOT_FOUND_CONFIG with the
						// localized message, replacing the incoming errorCode and errorMessage.
						// Nothing is reported if VDLManager has no listener.
						cgListener.onRunFinish(CQClientError.ERROR_NOT_FOUND_CONFIG, mContext.getResources().getString(R.string.CQ_ERROR_NOT_FOUND_CONFIG));
					}
				}
			};

			DownloadFileAsync cgDownloadFileAsync = new DownloadFileAsync();
			cgDownloadFileAsync.setPririraDownloadFileListener(cgDFListener);
			// The task gets the URL and then the same config file name that cqServiceFile reads.
			String[] downloadInfo = { configFileDownloadURL, CQClientConstants.CQ_SERVICE_CONFIG_FILE };
			cgDownloadFileAsync.execute(downloadInfo);

		}
	}

	/**
	 * 수신받은 메시지를 읽어서 CallQuest Service 및 VisibleVoice 서비스를 구분하여 실행해주는 API
	 * 
	 * @param intent
	 *            Push Notification Service 에서 수신한 메시지 전달
	 * @return CallQuest or VisibleVoice Service 여부
	 * 
	 * */
	public boolean runService(Intent intent) {
		// Order matters because of short-circuiting: VisibleVoice is tried first, then CallQuest.
		// runCQClientValid returns true, so runService returns true whenever the first two
		// decline.
		return runVisibleVoiceService(intent) || runCQService(intent) || runCQClientValid(intent);
	}

	/**
	 * 수신받은 메시지가 CQ Service 처리 메시지 인지 확인
	 * 
	 * @param intent
	 *            Push Notification Service 에서 수신한 메시지 전달
	 * @return true 면 CallQuest의 메시지 OK
	 * */
	public boolean isPushNotificationForCallQuest(Intent intent) {
		CQClientPayloadParser plParser = new CQClientPayloadParser(intent);
		CQClientError parsingError = plParser.parse();

		// Only ERROR_PAYLOAD_INVALID_DEST means "not CallQuest"; every other parse result,
		// including other errors, returns true.
		if (parsingError == CQClientError.ERROR_PAYLOAD_INVALID_DEST)
			return false;

		return true;
	}

	/**
	 * PNS registration 을 요청하는 API
	 * 
	 * @param cqClientID
	 *            CQ Client ID 를 입력
	 * */
	public void requestPNSRegistration(String cqClientID) {
		if (vdlMgr != null) {
			// Unlike initialize, an empty ID passes here; only null is rejected.
			if (cqClientID != null) {
				VDLManager.setCallQuestClientID(cqClientID);
				vdlMgr.requestService(CQClientInterfaceType.GOOGLE_REGISTRATION);
			}
		}
	}

	/**
	 * PNS Registration 이 완료된 상태로 CQCLient init 만 실행하고 싶은 경우 사용하는 API (ACK 전송)
	 * 
	 * @param cqClientID
	 *            CQ Client ID 를 입력
	 */
	public void sendAck(String cqClientID) {
		if (vdlMgr != null) {
			// Only null is rejected here; an empty ID is still sent.
			if (cqClientID != null) {
				CGLog.d(CQClientConstants.LOG_TAG, "[initialize] cq client id : " + cqClientID);
				VDLManager.setCallQuestClientID(cqClientID);
				vdlMgr.requestService(CQClientInterfaceType.ACK_ONLY);
			}
		}
	}

	/**
	 * 서비스 동의 상태와 함께 ACK 을 전송하는 API
	 * 
	 * @param cqClientID
	 *            CQ Client ID 를 입력
	 * @param agreeState
	 *            서비스 동의 상태
	 */
	public void sendAck(String cqClientID, String agreeState) {
		if (vdlMgr != null) {
			if (cqClientID != null && cqClientID.length() != 0) {
				VDLManager.setCallQuestClientID(cqClientID);
				vdlMgr.setServiceAgreeState(agreeState);
				vdlMgr.requestService(CQClientInterfaceType.CQCLIENTACK);
			}
		}
	}

	/**
	 * PNS Registration 이 완료된 상태, ACK 이 완료된 상태로 CallQuest 등록절차만을 실행하고 싶을 경우
	 * 
	 * @param cqClientID
	 *            CQ Client ID 를 입력
	 * @param pnsRegistrationID
	 *            PNS 업체로 부터 수신받은 Registration ID
	 */
	public void requestCallQuestRegistration(String cqClientID, String pnsRegistrationID) {
		// The ID must be non-null but may be empty, while the registration ID must be non-empty.
		if (pnsRegistrationID != null && pnsRegistrationID.length() != 0 && cqClientID != null) {
			if (vdlMgr != null) {
				VDLManager.setCallQuestClientID(cqClientID);
				vdlMgr.setGoogleRegistrationID(pnsRegistrationID);
				vdlMgr.requestService(CQClientInterfaceType.REGISTRATION);
			}
		}
	}

	/**
	 * 
	 * @param listener
	 * 				디버깅 로그를 출력하기 위한 리스너
	 */
	public void setDebugListener(DebugListener listener) {
		VDLManager.setDebugListener(listener);
	}

	/**
	 * Google 로 부터 registration id 를 받아서 CallQuest 에 registration api 만 호출하는 API
	 * 
	 * @param pnsRegistrationID
	 *            PNS 업체로 부터 수신받은 Registration ID
	 */
	public void requestCallQuestRegistration(String pnsRegistrationID) {
		// Uses whatever client ID VDLManager already holds.
		if (pnsRegistrationID != null && pnsRegistrationID.length() != 0) {
			if (vdlMgr != null) {
				vdlMgr.setGoogleRegistrationID(pnsRegistrationID);
				vdlMgr.requestService(CQClientInterfaceType.REGISTRATION);
			}
		}
	}

	/**
	 * CallQuest Client 가 설정되어 있는 GCM Sender ID 를 가져오는 API
	 * 
	 * @return GCM Sender ID 값
	 * */
	public String getPNSSenderID() {
		if (vdlMgr == null) {
			return null;
		}

		return vdlMgr.getGCMSenderID();
	}

	/**
	 * CallQuest Client 에 GCM Sender ID 를 설정하는 API
	 * 
	 * @param senderID
	 *            GCM Sender id
	 * */
	public void setPNSSenderID(String senderID) {
		if (vdlMgr != null) {
			setGCMSenderID(senderID);
		}
	}

	/**
	 * CallQuest Client 가 설정되어 있는 GCMPackage 를 가져오는 API
	 * 
	 * @return GCMPackage 값
	 * */
	public String getGCMPackage() {
		if (vdlMgr == null) {
			return null;
		}

		return vdlMgr.getGCMPackage();
	}

	/**
	 * CallQuest Client 서비스 판단을 위해 GCMPackage를 설정하는 API, 비필수 설정 값
	 * 
	 * @param apkPackage
	 *            해당 App의 패키지명
	 * */
	public void setGCMPackage(String apkPackage) {
		if (vdlMgr != null) {
			vdlMgr.setGCMPackage(apkPackage);
		}
	}

	/**
	 * 수신받은 메시지를 CallQuest Service 로 실행해주는 API
	 * 
	 * @param intent
	 *            Push Notification Service 에서 수신한 메시지 전달
	 * @return CallQuest Service 실행 여부
	 * 
	 * */
	public boolean runCQService(Intent intent, String serviceAgreeState) {
		if (vdlMgr == null) {
			return false;
		}

		// new Handler() binds to the calling thread's Looper and throws on a thread without one,
		// so call this from a Looper thread such as the main thread.
		VDLManager.setHandler(new Handler());

		vdlMgr.setPayloadData(intent);
		// The caller's agree state is passed through unchecked, unlike the private overload, which
		// reads it from the payload.
		vdlMgr.setServiceAgreeState(serviceAgreeState);

		return vdlMgr.requestService(CQClientInterfaceType.SERVICE);
	}

	private boolean runCQService(Intent intent) {
		if (vdlMgr != null) {
			VDLManager.setHandler(new Handler());

			vdlMgr.setPayloadData(intent);

			CQClientPayloadData plData = vdlMgr.getCQSPayloadData();

			// PayloadData 존재.(!null)
			if (plData != null) {

				// Payloads for any other destination return false, so runService moves on to
				// runCQClientValid.
				if (plData.getPayloadDest() == CQClientServiceType.VOICE_DATA_LINK) {
					String agreeState = plData.getServiceAgreeState();

					vdlMgr.setServiceAgreeState(agreeState);
					// 동의 상태 값이 없거나 (A)이면 서비스 실행, (N)이면 동의 화면을 띄운다.
					// 그 외의 상태는 서비스를 실행하지 않고 처리된 것으로 본다.
					if (agreeState == null || agreeState.equalsIgnoreCase(CQClientConstants.CQ_SERVICE_AGREE_STATE_AGREE)) {
						return vdlMgr.requestService(CQClientInterfaceType.SERVICE);

					} else if (agreeState.equalsIgnoreCase(CQClientConstants.CQ_SERVICE_AGREE_STATE_NONE)) {
						VDLManager.setCQSPayloadIntent(intent);

						Intent tmpIntent = new Intent(mContext, CQClientWebView.class);
						tmpIntent.putExtra("SVC_TYPE", "AGREE");
						// NEW_TASK is needed because mContext may not be an Activity.
						// MULTIPLE_TASK and EXCLUDE_FROM_RECENTS are added with it.
						tmpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

						try {
							mContext.startActivity(tmpIntent);
							return true;
						} catch (ActivityNotFoundException ex) {
							return true;
						}
					}

					// Any other state, such as "R" or "W", is treated as handled without running
					// the service.
					return true;
				}
			}
		}

		return false;
	}

	private boolean runCQClientValid(Intent intent) {
		// A valid check payload (dest "chk") posts VALID to its url; the result goes to the
		// listener. Any other payload is left as handled.
		if (vdlMgr != null) {
			vdlMgr.setPayloadData(intent);
			CQClientPayloadData plData = vdlMgr.getCQSPayloadData();
			if (plData != null && plData.getPayloadDest() == CQClientServiceType.VALID_CHECK) {
				vdlMgr.requestService(CQClientInterfaceType.VALID);
			}
		}
		return true;
	}

	private boolean runVisibleVoiceService(Intent intent) {
		return vvsClientMgr.run(intent);
	}

	private void setGCMSenderID(String senderID) {
		if (vdlMgr != null) {
			vdlMgr.setGCMSenderID(senderID);
		}
	}

	private void executeServiceInit() {
		if (vdlMgr != null) {
			if (cqClientID == null || cqClientID.length() == 0)
				return;

			VDLManager.setCallQuestClientID(cqClientID);

			if (bAgree)
				VDLManager.setAgreeState(CQClientConstants.CQ_SERVICE_AGREE_STATE_AGREE);
			else
				VDLManager.setAgreeState(CQClientConstants.CQ_SERVICE_AGREE_STATE_NONE);

			CQServiceData serviceData = new CQServiceData(mContext);
			String serviceDataURL = serviceData.getCQServerUrl();

			// No ACK is sent while CQServiceData has no server URL.
			if (serviceDataURL != null) {
				// agree state값을 읽어서 넘겨주자.
				vdlMgr.setServiceAgreeState(VDLManager.getAgreeState());
				vdlMgr.setCallQuestServer(serviceDataURL);

				vdlMgr.requestService(CQClientInterfaceType.CQCLIENTACK);
			}
		}
	}

	// MDN 사이즈를 세팅한다.
	public void setMDNSize(int mdnSize) {
		// Each accessor builds a fresh CQClientData from mContext and setters save at once; no
		// instance is cached.
		CQClientData cqClientData = new CQClientData(mContext);
		cqClientData.setMDNSize(mdnSize);
		cqClientData.saveData();
	}

	// MDN 값을 강제로 넣어준다.
	public void setCustomMDN(String customMDN) {
		CQClientData cqClientData = new CQClientData(mContext);
		cqClientData.setCustomMDN(customMDN);
		cqClientData.setIsCustomMDN(true);
		cqClientData.saveData();
	}

	// 강제로 넣어준 MDN을 가져온다.
	public String getCustomMDN() {
		CQClientData cqClientData = new CQClientData(mContext);
		return cqClientData.getCustomMDN();
	}

	// Custom MDN 사용 여부를 결정한다.
	public void setIsCustomMDN(boolean isCustomUse) {
		CQClientData cqClientData = new CQClientData(mContext);
		cqClientData.setIsCustomMDN(isCustomUse);
		cqClientData.saveData();
	}

	public boolean getIsCustomMDN() {
		CQClientData cqClientData = new CQClientData(mContext);
		return cqClientData.getIsCustomMDN();
	}

	// 파일로 로그를 남길 것 인지 아닌지 결정한다.
	public void setFileLogEnabled(boolean isLogable) {
		CQClientData cqClientData = new CQClientData(mContext);
		cqClientData.setFileLogEnabled(isLogable);
		cqClientData.saveData();

		// Persists the setting and also applies it to CGLog immediately.
		CGLog.setWriteFile(isLogable);
	}

	// Screen Capture 허용 여부를 설정한다.
	public void setScreenCaptureAllowed(boolean allowCapture) {
		CQClientData cqClientData = new CQClientData(mContext);
		cqClientData.setScreenCaptureAllowed(allowCapture);
		cqClientData.saveData();
	}

	public boolean getScreenCaptureAllowed() {
		CQClientData cqClientData = new CQClientData(mContext);
		return cqClientData.getScreenCaptureAllowed();
	}

	// CQClientData를 초기화 시킨다.
	// 단, MDN사이즈, 커스텀MDN, FileLog사용여부, Screen Capture 허용 여부는 초기화 시키지 않는다.
	public void clearCQClientData() {
		CQClientData cqClientData = new CQClientData(mContext);

		// 초기화 시키지 않을 필드 값 백업
		int mdnSize = 0;

		String mdn = null;
		boolean isCustomMDN = false;
		boolean isFileLogEnabled = false;
		boolean isCaptureAllowed = false;

		// These five values are read before deleteData and written into a new instance. A new
		// preference that must survive a clear has to be added in both places.
		mdnSize = cqClientData.getMDNSize();

		mdn = cqClientData.getCustomMDN();
		isCustomMDN = cqClientData.getIsCustomMDN();
		isFileLogEnabled = cqClientData.getFileLogEnabled();
		isCaptureAllowed = cqClientData.getScreenCaptureAllowed();

		cqClientData.deleteData();

		// 다시 설정
		cqClientData = new CQClientData(mContext);
		cqClientData.setMDNSize(mdnSize);

		cqClientData.setCustomMDN(mdn);
		cqClientData.setIsCustomMDN(isCustomMDN);
		cqClientData.setFileLogEnabled(isFileLogEnabled);
		cqClientData.setScreenCaptureAllowed(isCaptureAllowed);

		cqClientData.saveData();
	}

	// 파일로그를 삭제시킨다.
	public void deleteFileLog() {
		CGLog.deleteLog();
	}
	
	
}
