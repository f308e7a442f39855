/*
 * Builds the settings screen from shared state. It shows a service row that opens FCCSetupService
 * only once a service title is stored, and a log row that opens FCCSetupLog. A checkbox toggles
 * screen-capture permission on the shared CQClient. In custom-number mode, a field lets the user
 * save a phone number. Saving clears the client's data, applies the stored mdn_size and the new
 * number, and sets the application's serviceChanged flag so FCCDemo re-initializes when it
 * resumes.
 */
package com.pririra.global.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririra.util.CGLog;

/**
 * This class is to provide setting view
 *
 * (MainActivity -> Setup)
 */
public class FCCSetup extends Activity {

    private String LOG_TAG = "[DEMO]";

    private Context fccContext;
    private FCCGlobal fccg;

    private CheckBox screenCaptureCheckBox;
    private Handler toastHandler;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Precondition: fccg.cqClient already exists (FCCDemo creates it in onCreate), because
        // setContent calls it directly.
        fccg = (FCCGlobal)getApplicationContext();
        fccContext = getApplicationContext();

        // Created on the UI thread so showToast can post there.
        toastHandler = new Handler();

        setContentView(R.layout.activity_setup);

        setTitlebar();
        setContent();
    }

    @Override
    public void onResume() {
        super.onResume();

        // This screen does not clear the flag; FCCDemo does on its own resume. Until then, every
        // resume here rebuilds the rows, for example after returning from FCCSetupService.
        if (fccg.getServiceChanged() == true) {
            setContent();
        }
    }

    /**
     * Set TitleBar
     */
    private void setTitlebar() {
        TextView textView = (TextView)findViewById(R.id.common_titlebar_textview_title);
        textView.setText(R.string.setup_title);

        Button btnLeft = (Button)findViewById(R.id.common_titlebar_button_left);
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setBackgroundResource(R.drawable.back);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button btnRight = (Button)findViewById(R.id.common_titlebar_button_right);
        btnRight.setVisibility(View.INVISIBLE);
    }

    /**
     * Set Content
     */
    private void setContent() {
        String menu;
        // False until a service title has been stored from a downloaded list.
        boolean setupReady = true;

        FCCPreference pref = new FCCPreference(fccg);
        String titleString = pref.getValue("service_title", "");

        if (titleString.length() == 0) {
            setupReady = false;
            menu = getString(R.string.setup_service_list_not_available);
        } else {
            menu = titleString;
        }

        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.layout_content);
        // Clearing the old rows first keeps repeated calls from onResume from adding duplicate
        // rows.
        contentLayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this);

        // service list section
        View viewService = inflater.inflate(R.layout.listview_item_setup, contentLayout, false);
        TextView textViewService = (TextView)viewService.findViewById(R.id.textview_item_name);
        textViewService.setText(menu);

        if (setupReady) {
            viewService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(fccContext, FCCSetupService.class);
                    startActivity(intent);
                }
            });
        } else {
            // With no title, the row shows a not-available message and has no click action.
            viewService.setOnClickListener(null);
        }

        contentLayout.addView(viewService);

        // log section
        View viewLog = inflater.inflate(R.layout.listview_item_setup, contentLayout, false);
        TextView textViewLog = (TextView)viewLog.findViewById(R.id.textview_item_name);
        textViewLog.setText(getString(R.string.setup_log));
        viewLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(fccContext, FCCSetupLog.class);
                startActivity(intent);
            }
        });

        contentLayout.addView(viewLog);

        // Allow screen capture section
        boolean isAllowedScreenCapture = fccg.cqClient.getScreenCaptureAllowed();

        View viewCheck = inflater.inflate(R.layout.listview_item_check, contentLayout, false);
        TextView textViewCheck = (TextView)viewCheck.findViewById(R.id.textview_item_name);
        textViewCheck.setText(getString(R.string.setup_allow_screen_capture));
        screenCaptureCheckBox = (CheckBox)viewCheck.findViewById(R.id.checkbox_item);
        screenCaptureCheckBox.setChecked(isAllowedScreenCapture);

        // The new value comes from the client, not the checkbox. For example, if the client
        // reports true, false is stored and the box is unchecked, so the box and the client stay
        // in step even if they differed.
        screenCaptureCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean allow = fccg.cqClient.getScreenCaptureAllowed();
                allow = (allow)? false: true; // Toggle
                fccg.cqClient.setScreenCaptureAllowed(allow);
                CGLog.d(LOG_TAG, "Allow screen capture setting is changed: " + allow);

                screenCaptureCheckBox.setChecked(allow);
            }
        });

        contentLayout.addView(viewCheck);

        // FCCDemo.onCreate sets this when the telephony service gives no phone number.
        boolean isCustomMDN = fccg.getCustomMDN();
        LinearLayout mdnLayout = (LinearLayout)findViewById(R.id.layout_mdn);

        if (isCustomMDN) {
            mdnLayout.setVisibility(View.VISIBLE);
            TextView textViewMDN = (TextView)findViewById(R.id.textview_mdn);
            textViewMDN.setText(getString(R.string.setup_phone_number));

            EditText editTextMDN = (EditText)findViewById(R.id.edittext_mdn);
            // Pre-fills the field with the number the client currently holds.
            editTextMDN.setText(fccg.cqClient.getCustomMDN());

            Button button = (Button)findViewById(R.id.button_mdn);
            button.setText(getString(R.string.setup_button_save));

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText ed = (EditText)findViewById(R.id.edittext_mdn);
                    String newMDN = ed.getText().toString();
                    CGLog.d(LOG_TAG, "newMDN = " + newMDN);

                    // Set custom MDN to CQClient and update the display.
                    if (newMDN.length() > 0) {
                        FCCPreference pref = new FCCPreference(fccContext);
                        // The size comes from the preferences filled from the service list; 0 is
                        // the default when it was never stored.
                        int mdnSize = pref.getValue("mdn_size", 0);

                        // The client's data is cleared before the new size, mode and number are
                        // applied.
                        fccg.cqClient.clearCQClientData();
                        fccg.cqClient.setMDNSize(mdnSize);
                        fccg.cqClient.setIsCustomMDN(true);
                        fccg.cqClient.setCustomMDN(newMDN);

                        // Makes FCCDemo re-initialize the client with the new number when it next
                        // resumes.
                        fccg.setServiceChanged(true);
                        showToast(getString(R.string.setup_save_complete));
                    }
                }
            });
        } else {
            // INVISIBLE hides the number controls but keeps their space in the layout.
            mdnLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Posting through the UI-thread handler lets the save handler show a toast without touching
     * views directly.
     */
    private void showToast(final String displayString) {
        toastHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), displayString, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
