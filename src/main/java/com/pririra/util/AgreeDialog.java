/*
 * Shows a titleless dialog whose WebView loads the URL given at construction, above agree and
 * reject buttons labelled with strings read from CQServiceData. Agree takes the pending payload
 * intent held by VDLManager, clears it and runs the CQ service with the agree state. Reject or the
 * back key clear that intent and send a reject acknowledgement. Every outcome dismisses the dialog
 * and finishes the activity that hosts it.
 */
package com.pririra.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.pririra.cqclient.CQClient;
import com.pririra.cqclient.CQClientConstants;
import com.pririra.cqclient.CQClientData;
import com.pririra.cqclient.CQServiceData;
import com.pririra.cqclient.R;
import com.pririra.cqclient.vdl.VDLManager;

/**
 * 동의 버튼과 거부 버튼 팝업을 출력하기 위한 클래스
 *
 */
public class AgreeDialog extends Dialog implements android.view.View.OnClickListener {
	private Button btnAgree;
	private Button btnReject;
	
	private WebView webView;
	private String url;
	
	/**
	 * The activity that hosts the dialog. It is finished whenever the dialog closes, and it also
	 * launches the browser when a page fails to load.
	 */
	private Activity transparentActivity = null;
	
	public AgreeDialog(Activity context, String mdn, String _url) {
		
		super(context);
		url = _url;
		CGLog.d("[CQS]", "Agree Web URL : " + url);
		transparentActivity = context;
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.agreedialog);
		
		webView = (WebView)findViewById(R.id.agree_web_view);
		webView.loadUrl(url);
		webView.setWebViewClient(new AgreeWebViewClient());
		
		btnAgree = (Button)findViewById(R.id.btn_agree);
		btnReject = (Button)findViewById(R.id.btn_reject);
		btnAgree.setOnClickListener(this);
		btnReject.setOnClickListener(this);
		
		CQServiceData serviceData = new CQServiceData(getContext());
		String agreeString = serviceData.getAgreeButtonString();
		String rejectString = serviceData.getRejectButtonString();
		
		btnAgree.setText(agreeString);
		btnReject.setText(rejectString);
	}
	
	@Override
	public void onClick(View v) {
		int resID = v.getId();
		
		if(resID == R.id.btn_agree) { //동의 버튼
			CQClient cqClient = new CQClient(getContext(), VDLManager.getCallQuestListener());
			
			Intent intent = VDLManager.getCQSPayloadIntent();
			if(intent != null)
			{
				// Clearing the stored intent before running it means a later agree finds null and
				// runs nothing.
				VDLManager.setCQSPayloadIntent(null);
				cqClient.runCQService(intent, CQClientConstants.CQ_SERVICE_AGREE_STATE_AGREE);
			}
		} else if(resID == R.id.btn_reject) { //거부 버튼
			CQClient cqClient = new CQClient(getContext(), VDLManager.getCallQuestListener());
			
			CQClientData cqClientData = new CQClientData(getContext());
			String cqClientID = cqClientData.getCQClientID();
			
			// The payload is dropped even when no client ID is stored; the reject acknowledgement
			// goes out only for a non-empty ID.
			VDLManager.setCQSPayloadIntent(null);
			if(cqClientID != null && cqClientID.length() > 0) cqClient.sendAck(cqClientID, CQClientConstants.CQ_SERVICE_AGREE_STATE_REJECT);
		}
		
		// Reached for both buttons and for any other clicked view, so the dialog always closes
		// together with its activity.
		dismiss();
		transparentActivity.finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//의도적으로 백버튼입력에 대해서는 거부한것으로 처리함
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is handled exactly like the reject button.
			CQClient cqClient = new CQClient(getContext(), VDLManager.getCallQuestListener());
			
			CQClientData cqClientData = new CQClientData(getContext());
			String cqClientID = cqClientData.getCQClientID();
			
			VDLManager.setCQSPayloadIntent(null);
			if(cqClientID != null && cqClientID.length() > 0) cqClient.sendAck(cqClientID, CQClientConstants.CQ_SERVICE_AGREE_STATE_REJECT);
			
			dismiss();
			transparentActivity.finish();
			
			// Returning true consumes the key, so the dialog's default back handling does not also
			// run.
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	class AgreeWebViewClient extends WebViewClient  {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// A null URL is left to the WebView's default handling.
			if (url == null) return false;
			
			view.loadUrl(url);
			
			// Links load in this same WebView instead of leaving the dialog.
			return true;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			
			// When a page fails to load, the failing URL is handed to a browsable activity tagged
			// with this app's package name, while the dialog stays open.
			Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(failingUrl));
			browseIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			browseIntent.putExtra("com.android.browser.application_id", transparentActivity.getPackageName());
			transparentActivity.startActivity(browseIntent);
		}
	}
}
