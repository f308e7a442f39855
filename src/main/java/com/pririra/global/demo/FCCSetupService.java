/*
 * Shows one row for each service in FCCServiceList and, when a row is tapped, makes that service
 * the current one. The tap clears the client's data, copies the chosen service's title,
 * description, URL, launcher ID, MDN size and log address into preferences, marks fccg as
 * service-changed and closes the screen. Each row's position is stored as its view tag, so one
 * listener body can tell which entry was chosen.
 */
package com.pririra.global.demo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririra.util.CGLog;

public class FCCSetupService extends Activity
{
	private FCCGlobal fccg;
	private Context fccContext;
	private String LOG_TAG = "[DEMO]";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		fccg = (FCCGlobal) getApplicationContext();
		fccContext = getApplicationContext();
		
		setContentView(R.layout.activity_setup_service);
		
		setTitlebar();
		
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.layout_content);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		
		FCCServiceList serviceList = new FCCServiceList(fccContext);
		
		// When the list has no services, no rows are added and the content area stays empty.
		for(int i = 0; i < serviceList.numberOfService(); i++)
		{
			View serviceView = layoutInflater.inflate(R.layout.listview_item_service, contentLayout, false);
			// The index is boxed as an Integer here and read back in onClick, because the
			// anonymous listener cannot capture the loop variable i, which is not final.
			serviceView.setTag(i);
			
			serviceView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					CGLog.d(LOG_TAG, "Trying to change service...");
					
					// The old client data is cleared before the new service's settings are saved,
					// so nothing from the previous service is left in the client.
					fccg.cqClient.clearCQClientData();
					
					int index = (Integer) v.getTag();
					
					// This list is built fresh on each tap, so the index from the tag is correct
					// only if it lists services in the same order as when the rows were built.
					FCCServiceList serviceList = new FCCServiceList(fccContext);
					
					FCCPreference pref = new FCCPreference(fccContext);
					// The log_email key written below is the address FCCSetupLog later uses when
					// it sends the log file.
					pref.put("service_title", serviceList.getServiceTitle(index));					
					pref.put("service_description", serviceList.getServiceDescription(index));				
					pref.put("service_url", serviceList.getServiceURL(index));				
					pref.put("launcher_id", serviceList.getLauncherID(index));
					pref.put("mdn_size", serviceList.getMDNSize(index));
					pref.put("log_email", serviceList.getLogEMail(index));
					
					//Device info. changing check value
					fccg.setServiceChanged(true);				
					
					CGLog.d(LOG_TAG, "Service Title = " + serviceList.getServiceTitle(index));				
					CGLog.d(LOG_TAG, "Service Description = " + serviceList.getServiceDescription(index));				
					CGLog.d(LOG_TAG, "Service URL = " + serviceList.getServiceURL(index));				
					CGLog.d(LOG_TAG, "Launcher ID = " + serviceList.getLauncherID(index));
					CGLog.d(LOG_TAG, "MDN Size = " + serviceList.getMDNSize(index));
					CGLog.d(LOG_TAG, "Log E-Mail = " + serviceList.getLogEMail(index));
					
					// Closing the screen right after saving returns the user to the screen that
					// opened this one.
					finish();
				}
			});
			
			TextView titleTextView = (TextView) serviceView.findViewById(R.id.textview_item_title);
			titleTextView.setText(serviceList.getServiceTitle(i));
			
			TextView descriptionTextView = (TextView) serviceView.findViewById(R.id.textview_item_description);
			descriptionTextView.setText(serviceList.getServiceDescription(i));
			
			contentLayout.addView(serviceView);
		}		
	}
	
	private void setTitlebar()
	{
		TextView titleTextView = (TextView) findViewById(R.id.common_titlebar_textview_title);
		titleTextView.setText(getString(R.string.service_title));
		
		Button leftButton = (Button) findViewById(R.id.common_titlebar_button_left);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setBackgroundResource(R.drawable.back);
		leftButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		Button rightButton = (Button) findViewById(R.id.common_titlebar_button_right);
		// The hidden right button keeps its space, so the title does not move.
		rightButton.setVisibility(View.INVISIBLE);
	}
}
