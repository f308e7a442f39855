/*
 * Activity that runs in one of two modes, chosen by the service-type extra compared without case.
 * In the VVS mode it reads the host, port, service code and info-push extras, makes the window
 * keep the screen on and ignore touches, and shows an empty relative layout. It then starts a
 * VVSSocketClientAsyncTask that is handed a VVSViewer's handler. The task's finish callback
 * finishes the activity, and onDestroy cancels the task. In the AGREE mode it shows an AgreeDialog
 * built from the receiver extra and a URL from CQServiceData; back finishes the activity in every
 * mode but VVS.
 */
package com.pririra.cqclient.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.pririra.cqclient.CQServiceData;
import com.pririra.cqclient.visiblevoice.VVSSocketClientAsyncTask;
import com.pririra.cqclient.visiblevoice.VVSSocketClientListener;
import com.pririra.cqclient.visiblevoice.VVSViewer;
import com.pririra.util.AgreeDialog;
import com.pririra.util.CGLog;

public class CQClientWebView extends Activity {

	private static final int ID_LAYOUT_MAIN = 1000;

	// intent extra keys & values.
	public static final String KEY_SERVICE_TYPE = "SVC_TYPE";
	/**
	 * Extra keys for the VVS mode; VVSClientManager writes them and onCreate reads each back with
	 * getString.
	 */
	public static final String KEY_VVS_PARAMS_HOST = "HOST";
	public static final String KEY_VVS_PARAMS_PORT = "PORT";
	public static final String KEY_VVS_PARAMS_SVC_CODE = "SVCCODE";
	public static final String KEY_VVS_PARAMS_IPS_URL = "URL";
	public static final String KEY_VVS_PARAMS_IPS_TIME = "TIME";
	
	/**
	 * Read only in the AGREE mode.
	 */
	public static final String KEY_AGREE_PARAMS_RXMDN = "RXMDN";
	
	public static final String CQ_VVS_SERVICE = "VVS";
	public static final String CQ_SERVICE_AGREE = "AGREE";

	public static final String VIEW_TYPE_DEFAULT		= "1";
	public static final String VIEW_TYPE_WEB_BROWSER	= "2";
	public static final String VIEW_TYPE_BOTH			= "3";

	private RelativeLayout layoutMain = null;

	private String svcType;
	private String host;
	private String port;
	private String svcCode;
	private String ipsURL;
	private String ipsTime;
	
	private VVSViewer varsViewer;
	private VVSSocketClientAsyncTask varsTask;
	
	/**
	 * Called when the socket task reports the service is over; finishing the activity leads to
	 * onDestroy, which cancels the task.
	 */
	private VVSSocketClientListener vvslistener = new VVSSocketClientListener() {
		@Override
		public void onFinishService() {
			CGLog.i("[CQS]", "[CQClientWebView] onFinishService");
			stopVisibleVoiceService();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle paramSet = this.getIntent().getExtras();

		// With no extras, or a type matching neither mode, no content view is set and nothing
		// starts; the back key then finishes the activity.
		if (paramSet != null) {
			svcType = paramSet.getString(CQClientWebView.KEY_SERVICE_TYPE);
			CGLog.d("[CQS]", "service type = " + svcType);
			if (svcType != null && svcType.equalsIgnoreCase(CQClientWebView.CQ_VVS_SERVICE)) {
				host = paramSet.getString(CQClientWebView.KEY_VVS_PARAMS_HOST);
				port = paramSet.getString(CQClientWebView.KEY_VVS_PARAMS_PORT);
				svcCode = paramSet.getString(CQClientWebView.KEY_VVS_PARAMS_SVC_CODE);
				ipsURL = paramSet.getString(CQClientWebView.KEY_VVS_PARAMS_IPS_URL);
				ipsTime = paramSet.getString(CQClientWebView.KEY_VVS_PARAMS_IPS_TIME);
				
				// start may finish the activity at once when host, port or service code is null,
				// after the window has already been set up.
				initVisibleVoiceService();
				startVisibleVoiceService();
			} else  if (svcType != null && svcType.equalsIgnoreCase(CQClientWebView.CQ_SERVICE_AGREE)) {
				String rxMdn = paramSet.getString(CQClientWebView.KEY_AGREE_PARAMS_RXMDN);				
				String url = (new CQServiceData(getApplicationContext())).getAgreeContentUrl();
				// Without an agreement URL no dialog appears and the activity stays open with no
				// content.
				if(url != null) {
					AgreeDialog dialog = new AgreeDialog(this, rxMdn, url);
					dialog.show();
				}
			}
		}

	}

	@Override
	public void onBackPressed() {
		// In the VVS mode back is ignored, so only the socket task's finish callback closes the
		// screen. Calling equalsIgnoreCase on the constant copes with a null type: it gives false,
		// so back finishes.
		if (CQClientWebView.CQ_VVS_SERVICE.equalsIgnoreCase(svcType) == false) {
			destroyActivity();
		}
	}

	private void destroyActivity() {
		CGLog.d("[CQS]", "[CQClientWebView] destroyActivity");
		finish();
	}

	private void initVisibleVoiceService() {
		layoutMain = new RelativeLayout(this);
		layoutMain.setId(ID_LAYOUT_MAIN);

		// FLAG_KEEP_SCREEN_ON keeps the display on while this window is visible;
		// FLAG_NOT_TOUCHABLE stops this window from receiving touch events.
		int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		getWindow().addFlags(flag);
		setContentView(layoutMain);
	}

	public void startVisibleVoiceService() {
		// Cleared first so that, if the required values are missing and the activity finishes,
		// onDestroy finds no task to cancel.
		varsTask = null;
		CGLog.d("[CQS]", "[startVARS] host : " + host + ", port : " + port + ", svcCode : " + svcCode);

		if (host == null || port == null || svcCode == null) {
			destroyActivity();
			return;
		} else {
			varsViewer = new VVSViewer(getApplicationContext());
			varsTask = new VVSSocketClientAsyncTask(varsViewer.getVARSHandler(), getApplicationContext(), host, port, svcCode, vvslistener);
			// Info-push data is passed only when a URL was given; the time may still be null.
			if (ipsURL != null) {
				varsTask.setInfoPushServiceData(ipsURL, ipsTime);
			}
			varsTask.execute();
		}
	}

	/**
	 * A screen that goes, e.g. to be re-created on a configuration change, stops its socket task.
	 */
	@Override
	protected void onDestroy() {
		if (varsTask != null) {
			varsTask.cancel(true);
		}
		super.onDestroy();
	}

	public void stopVisibleVoiceService() {
		CGLog.d("LOG_TAG", "stop ARSService- destory activity");
		destroyActivity();
	}

}
