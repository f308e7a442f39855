/*
 * Builds a settings screen with three rows inflated into layout_content: a checkbox that turns
 * file logging on or off, a row that emails the client log file, and a row that deletes it. The
 * checkbox handler reads the stored "log_enabled" value, flips it, saves it, and then applies it
 * to both the checkbox and fccg.cqClient, so all three stay in step. The send row reads the
 * "log_email" preference, builds one fixed path on external storage, and hands both to email,
 * which opens a chooser for a multi-attachment send. setTitlebar makes the left title-bar button
 * close the screen.
 */
package com.pririra.global.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririra.util.CGLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FCCSetupLog extends Activity
{
	/**
	 * Application object cast to FCCGlobal; its cqClient is where logging changes take effect.
	 */
	private FCCGlobal fccg;
	private Context fccContext;
	private String LOG_TAG = "[DEMO]";
	private CheckBox logStatusCheckBox;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// The cast works only when the application object is an FCCGlobal; otherwise onCreate
		// throws ClassCastException.
		fccg = (FCCGlobal) getApplicationContext();
		fccContext = getApplicationContext();
		
		setContentView(R.layout.activity_setup_log);
		
		setTitlebar();
		
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.layout_content);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		
		// Add Log Status Layout
		// Get saved data from preference
		FCCPreference pref = new FCCPreference(fccg);
		boolean logEnabled = pref.getValue("log_enabled", false);
		
		// Passing contentLayout with attachToRoot false gives the row that parent's layout params
		// without attaching it; addView attaches it afterwards.
		View logStatusView = layoutInflater.inflate(R.layout.listview_item_check, contentLayout, false);		
		
		TextView logStatusTextView = (TextView) logStatusView.findViewById(R.id.textview_item_name);
		logStatusTextView.setText(getString(R.string.log_save_to_file));
		
		logStatusCheckBox = (CheckBox) logStatusView.findViewById(R.id.checkbox_item);
		logStatusCheckBox.setChecked(logEnabled);
		logStatusCheckBox.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				FCCPreference pref = new FCCPreference(fccg);
				// The new value is worked out from the saved value, not from the checkbox state.
				// For example, a stored false becomes true, is written back, and only then is
				// applied to the checkbox.
				boolean logEnabled = pref.getValue("log_enabled", false);
				if(logEnabled == true)
				{
					logEnabled = false;	
				}
				else
				{
					logEnabled = true;
				}
				
				pref.put("log_enabled", logEnabled);
				
				CGLog.d(LOG_TAG, "Save log to file setting is changed: " + logEnabled);
				
				// The click has already toggled the checkbox by itself, so it is set again here to
				// match what was saved.
				logStatusCheckBox.setChecked(logEnabled);
				
				// The client is updated only after the preference is written, so the client and
				// the saved setting hold the same value.
				fccg.cqClient.setFileLogEnabled(logEnabled);
			}
		});
		contentLayout.addView(logStatusView);
		
		// Add Log Send Layout
		View logSendView = layoutInflater.inflate(R.layout.listview_item_setup, contentLayout, false);
		
		TextView logSendTextView = (TextView) logSendView.findViewById(R.id.textview_item_name);
		logSendTextView.setText(getString(R.string.log_send));
		
		logSendView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				CGLog.d(LOG_TAG, "Trying to send log...");
				
				FCCPreference pref = new FCCPreference(fccg);
				// FCCSetupService writes this key when the user picks a service, so the recipient
				// follows the selected service.
				String logEMail = pref.getValue("log_email", "log@mail.example");				
				String pathname=Environment.getExternalStorageDirectory().getAbsolutePath();
				
				List<String> filePaths	= new ArrayList<String>();
				// Only the client log file in the Pririra folder of external storage is attached.
				filePaths.add(pathname + "/Pririra/cqclient_log.txt");
				
				// The empty CC string is still sent, as a one-element array.
				email(getApplicationContext(), logEMail, "", "Pririra log message", "Pririra log message file is attached.", filePaths);			
			}
		});
		contentLayout.addView(logSendView);
		
		// Add Log Reset Layout
		View logResetView = layoutInflater.inflate(R.layout.listview_item_setup, contentLayout, false);
		
		TextView logResetTextView = (TextView) logResetView.findViewById(R.id.textview_item_name);
		logResetTextView.setText(getString(R.string.log_reset));
		
		logResetView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				CGLog.d(LOG_TAG, "Trying to delete log...");
				
				fccg.cqClient.deleteFileLog();
				
				String toastMessage = getString(R.string.log_reset_complete);
				// The toast appears as soon as deleteFileLog returns; nothing here checks whether
				// the delete worked.
				Toast.makeText(getApplicationContext(), 
						toastMessage,
						Toast.LENGTH_SHORT).show();
			}
		});
		contentLayout.addView(logResetView);
	}
	
	private void setTitlebar()
	{
		TextView titleTextView = (TextView) findViewById(R.id.common_titlebar_textview_title);
		titleTextView.setText(getString(R.string.log_title));
		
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
		// INVISIBLE keeps the button's space in the layout, so the title stays in the same place
		// as on screens that show it.
		rightButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Turns each path into a file Uri, with no check that the file exists, and starts a chooser
	 * for the send from the given context.
	 */
	public void email(Context context, String emailTo, String emailCC,
		       String subject, String emailText, List<String> filePaths)
	{
		//need to "send multiple" to get more than one attachment
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		// The caller passes the application context, and starting an activity from a context that
		// is not an activity requires FCLAG_ACTIVITY_NEW_TASK.
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ emailTo});
		emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]{ emailCC});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
			
		//has to be an ArrayList
		ArrayList<Uri> uris = new ArrayList<Uri>();
		//convert from paths to Android friendly Parcelable Uri's
		for (String file : filePaths)
		{
		    File fileIn = new File(file);
		    Uri u = Uri.fromFile(fileIn);
		    uris.add(u);
		}
		// With ACTION_SEND_MULTIPLE, the receiving app reads the attachments from EXTRA_STREAM as
		// a list of Uris.
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		final Intent newIntent	= Intent.createChooser(emailIntent, getString(R.string.log_select_email_client));
		// The chooser is the intent that is actually started, so it needs the new-task flag as
		// well.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(newIntent);
	}
}
