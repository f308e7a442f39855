/*
 * Starts the demo. It creates the shared CQClient once on the application object and chooses
 * custom-number or original mode based on whether the telephony service reports a phone number. It
 * then builds the title and status bars, and, if a mobile or wifi network is connected,
 * initializes the client and downloads the service list. Initialization needs a launcher ID and a
 * service URL in preferences; if either is blank it sets initializeNeeded, and a later changed
 * download copies the list's first entry into preferences and retries. Two status dots turn from
 * red to green: one on a non-empty download, one on an ERROR_NONE result. onResume re-initializes
 * when the setup screens set the application's serviceChanged flag.
 */
package com.pririra.global.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririra.cqclient.CQClient;
import com.pririra.cqclient.CQClientError;
import com.pririra.cqclient.CQClientListener;
import com.pririra.util.CGLog;
import com.pririra.util.DebugListener;
import com.pririra.util.DownloadFileAsync;
import com.pririra.util.DownloadFileListener;
import com.pririra.util.FileManager;

/**
 * This class is a sample code for CQClient.
 *
 * (MainActivity)
 */
public class FCCDemo extends Activity implements CQClientListener, DebugListener {

    private String LOG_TAG = "[DEMO]";

    /**
     * Name of the local file that each download is compared against and written to; FCCServiceList
     * loads the same file name.
     */
    private String SERVICE_LIST_FILENAME = "cqservicelist.cfg";
    /**
     * Default download address, used only when the service_list_url preference has no value.
     */
    private String SERVICE_LIST_URL = "https://203.0.113.10:8080/cqclient/cqservicelist_onpremise.cfg";

    private FCCDemo fccDemo;
    private Context fccContext;
    private FCCGlobal fccg;

    /**
     * Set by initializeCQClient when the launcher ID or service URL is blank. While it is true, a
     * changed download fills the preferences and retries initialization, and a download error
     * shows a dialog that ends the activity.
     */
    private boolean initializeNeeded = false;
    /**
     * Created in onCreate, so it posts to the UI thread; showToast relies on this to be callable
     * from any thread.
     */
    private Handler toastHandler;
    /**
     * Status dot for the service-list download.
     */
    private ImageView statusImageView1;
    /**
     * Status dot for CQClient initialization; onRunFinish turns it green.
     */
    private ImageView statusImageView2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fccDemo = this;
        fccContext = getApplicationContext();
        // The cast requires the application class to be FCCGlobal, which holds the client and the
        // flags shared with FCCSetup.
        fccg = (FCCGlobal)getApplicationContext();
        fccg.setLocale(getResources().getConfiguration().locale.getDisplayLanguage());

        toastHandler = new Handler();

        // 1. Set android GCM parameters to open GCM module.
        if (fccg.cqClient == null) {
            // The client lives on the application object, so a re-created activity reuses it and
            // only the first onCreate in a process builds it.
            fccg.cqClient = new CQClient(fccContext, fccDemo);
            fccg.cqClient.setDebugListener(fccDemo);
            fccg.cqClient.setPNSSenderID(null);
            fccg.cqClient.setGCMPackage("com.google.android.gsf");
        }

        // 2. Enable file log if it is needed.
        FCCPreference pref = new FCCPreference(fccContext);
        // false when the preference has never been stored, so file logging is off by default.
        boolean isFileLogEnabled = pref.getValue("log_enabled", false);
        fccg.cqClient.setFileLogEnabled(isFileLogEnabled);

        // 3. Check if it is possible to get mdn from telephony service.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String currentMDN = tm.getLine1Number();
        CGLog.d(LOG_TAG, "phone number = " + currentMDN);

        // No number from the telephony service (null or empty): the number must be typed on the
        // setup screen, which shows its number field only when the application's customMDN flag is
        // true.
        if (currentMDN == null || currentMDN.length() == 0) {
            CGLog.d(LOG_TAG, "Cannot get phone number from telephony service.");
            fccg.setCustomMDN(true);

            // 4-1. Set the CQClient for useCustomMDN if needed.
            if (fccg.cqClient.getIsCustomMDN() == false) {
                CGLog.d(LOG_TAG, "Switch to custom mdn mode.");
                fccg.cqClient.clearCQClientData();
                fccg.cqClient.setIsCustomMDN(true);
            }
        } else {
            fccg.setCustomMDN(false);

            // 4-2. Set the CQClient for original mode.
            if (fccg.cqClient.getIsCustomMDN()) {
                CGLog.d(LOG_TAG, "Switch to original mdn mode.");
                fccg.cqClient.clearCQClientData();
                fccg.cqClient.setIsCustomMDN(false);
            }
        }

        // This must come before setTitlebar and every findViewById below, since those look up
        // views in this layout.
        setContentView(R.layout.activity_demo);
        setTitlebar();

        // 5. Set description
        TextView textViewInfo = (TextView)findViewById(R.id.textview_info);
        textViewInfo.setText(Html.fromHtml(getString(R.string.demo_description)));
        ImageView imageViewInfo = (ImageView)findViewById(R.id.imageview_info);
        imageViewInfo.setImageResource(R.drawable.demo_description);

        // 6. Set bottom status
        statusImageView1 = (ImageView)findViewById(R.id.common_bottombar_imageview_1);
        statusImageView2 = (ImageView)findViewById(R.id.common_bottombar_imageview_2);

        // 7. Display app version number
        try {
            // The version label is optional: a lookup failure is logged and the bar keeps its
            // layout text.
            String appVersionName = fccContext.getPackageManager().getPackageInfo(
                                        fccContext.getPackageName(), 0).versionName;
            CGLog.d(LOG_TAG, "versionName = " + appVersionName);
            TextView bottomTextView = (TextView)findViewById(R.id.common_bottombar_textview);
            bottomTextView.setText(getString(R.string.demo_version_title) + appVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            CGLog.printStackTrace(e);
        }

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netMOBILE = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo netWIFI = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        CGLog.d(LOG_TAG, "mobile status = " + netMOBILE);
        CGLog.d(LOG_TAG, "wifi status = " + netWIFI);

        // A device without a mobile or wifi interface reports null for it.
        if ((netMOBILE == null || !netMOBILE.isConnected()) && (netWIFI == null || !netWIFI.isConnected())) {
            // With no network, nothing is started, and the dialog's buttons end the activity.
            CGLog.d(LOG_TAG, "Network is not available.");
            showNetworkError();
        } else {
            // 8. Initialize CQClient
            initializeCQClient();

            // 9. Download Service List
            downloadServiceList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        CGLog.d(LOG_TAG, "FCCDemo onResume");

        // FCCSetup sets this flag after saving a custom number. Clearing it here makes the
        // re-initialization run once per change.
        if (fccg.getServiceChanged() == true) {
            CGLog.d(LOG_TAG, "Service data is changed.");
            fccg.setServiceChanged(false);

            setTitlebar();
            initializeCQClient();
        }
    }

    public void onDestroy() {
        super.onDestroy();

        // Ends the whole process, so the next launch starts with a new application object and
        // creates the CQClient again.
        System.exit(0);
    }

    /**
     * Downloads the service list file and stores it if it has changed.
     */
    private void downloadServiceList() {
        CGLog.d(LOG_TAG, "Trying to download Service List...");
        // Stays red unless a non-empty list arrives.
        statusImageView1.setImageResource(R.drawable.dot_red);

        DownloadFileListener downloadFileListener = new DownloadFileListener() {
            // Uses the same file name FCCServiceList loads, so what this listener writes is what
            // FCCServiceList parses.
            private FileManager serviceListFile = new FileManager(getApplicationContext(), SERVICE_LIST_FILENAME);

            @Override
            public void onDownloadStarted(String filename) {

            }

            @Override
            public void onFileDownloading(String filename, long maxValue, long currentValue) {
            }

            @Override
            public void onDownloadFinished(String filename, String resultString) {
                // A null or empty result counts as no data: the dot stays red and the stored file
                // is left untouched.
                if (resultString != null && resultString.length() != 0) {
                    new Thread(new Runnable() {
                        public void run() {
                            // Views may only be changed on the UI thread, so the dot update goes
                            // through runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    statusImageView1.setImageResource(R.drawable.dot_green);
                                }
                            });
                        }
                    }).start();
                } else {
                    CGLog.d(LOG_TAG, "Do nothing because downloaded service list is empty.");
                    return;
                }

                // Do not store if data is not changed.
                String oldDataString = (String)serviceListFile.readData();

                CGLog.d(LOG_TAG, "downloaded service list data : " + oldDataString);

                if (oldDataString != null && oldDataString.equals(resultString)) {
                    CGLog.d(LOG_TAG, "Do nothing because Service List file is not changed.");
                } else {
                    CGLog.d(LOG_TAG, "Service List file is changed.");
                    serviceListFile.writeData(resultString, false);

                    // Runs only if the last initialization lacked data. The first entry (index 0)
                    // of the list just written fills the preferences initializeCQClient reads. For
                    // example, an entry with launcher_id 32081 and a non-empty service_url makes
                    // the retry pass its length check.
                    if (initializeNeeded) {
                        FCCPreference pref = new FCCPreference(fccContext);
                        // Built after writeData, so its constructor parses the newly written file
                        // rather than the old one.
                        FCCServiceList serviceList = new FCCServiceList(fccContext);
                        pref.put("service_title", serviceList.getServiceTitle(0));
                        pref.put("service_description", serviceList.getServiceDescription(0));
                        pref.put("service_url", serviceList.getServiceURL(0));
                        pref.put("launcher_id", serviceList.getLauncherID(0));
                        pref.put("mdn_size", serviceList.getMDNSize(0));
                        pref.put("log_email", serviceList.getLogEMail(0));

                        setTitlebar();
                        initializeCQClient();
                    }
                }
            }

            @Override
            public void onDownloadError(String filename, int errorCode, String exceptionString) {
                // When the client was already initialized from stored preferences, a failed
                // download is ignored and the app keeps running.
                if (initializeNeeded) {
                    // Called on the download's worker thread: the dialog is shown on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showServiceListError();
                        }
                    });
                }
            }
        };

        DownloadFileAsync downloadFileAsync = new DownloadFileAsync();
        downloadFileAsync.setPririraDownloadFileListener(downloadFileListener);
        // The service_list_url preference, if set, overrides the built-in address; the task
        // receives it as a one-element array.
        String[] urlString = {new FCCPreference(fccContext).getValue("service_list_url", SERVICE_LIST_URL)};
        downloadFileAsync.execute(urlString);
    }

    /**
     * Initialize CQClient with the stored launcher ID and service URL
     */
    private void initializeCQClient() {
        CGLog.d(LOG_TAG, "Trying to initialize CQClient...");
        statusImageView2.setImageResource(R.drawable.dot_red);

        // Rebuilds the client with the same settings as onCreate if the application's field is
        // empty.
        if (fccg.cqClient == null) {
            fccg.cqClient = new CQClient(fccContext, fccDemo);
            fccg.cqClient.setDebugListener(fccDemo);
            fccg.cqClient.setPNSSenderID(null);

            fccg.cqClient.setGCMPackage("com.google.android.gsf");
        }

        FCCPreference pref = new FCCPreference(fccContext);
        String launcherID = pref.getValue("launcher_id", "");
        String serviceURL = pref.getValue("service_url", "");

        CGLog.d(LOG_TAG, "LauncherID = " + launcherID + ", serviceURL = " + serviceURL);

        // Both values must be non-empty; the empty-string defaults make a missing preference fail
        // this check.
        if (launcherID.length() > 0 && serviceURL.length() > 0) {
            String mdnSizeString = pref.getValue("mdn_size", "0");
            // The download path stores mdn_size as a string, and "0" is used when it is absent; a
            // non-numeric value makes parseInt throw here.
            fccg.cqClient.setMDNSize(Integer.parseInt(mdnSizeString));
            fccg.cqClient.initialize(launcherID, serviceURL, true);

            // Once cleared, later downloads still update the file but no longer overwrite the
            // preferences or re-initialize.
            initializeNeeded = false;

        } else {
            CGLog.d(LOG_TAG, "Do not initialize CQClient because LauncherID or ServiceURL is not ready.");
            initializeNeeded = true;
        }
    }

    /**
     * Set TitleBar
     */
    private void setTitlebar() {
        FCCPreference pref = new FCCPreference(fccContext);
        // Empty until a service list has been applied, in which case the app name is shown
        // instead.
        String titleString = pref.getValue("service_title", "");

        TextView textView = (TextView)findViewById(R.id.common_titlebar_textview_title);
        if (titleString.length() > 0) {
            textView.setText(titleString);
        } else {
            textView.setText(R.string.app_name);
        }

        Button btnLeft = (Button)findViewById(R.id.common_titlebar_button_left);
        // The main screen has no back button; only the gear on the right is shown, and it opens
        // FCCSetup.
        btnLeft.setVisibility(View.INVISIBLE);

        Button btnRight = (Button)findViewById(R.id.common_titlebar_button_right);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setBackgroundResource(R.drawable.gear);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(fccContext, FCCSetup.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Both the OK button and the back key dismiss the dialog and finish the activity, so the
     * screen does not stay open without a network.
     */
    private void showNetworkError() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(true);
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    finish();
                }
                return false;
            }
        });

        alert.setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.setMessage(getString(R.string.demo_network_not_available));
        alertDialog.show();
    }

    /**
     * Shown only while initializeNeeded is true. Without a list, the client cannot be initialized,
     * so both OK and back end the activity.
     */
    private void showServiceListError() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(true);
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    finish();
                }
                return false;
            }
        });

        alert.setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.setMessage(getString(R.string.demo_service_list_download_failure));
        alertDialog.show();
    }

    /**
     * Posting through the UI-thread handler lets callers on any thread show a toast.
     */
    private void showToast(final String displayString) {
        toastHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), displayString, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //*****************************************
    // CQClient Callback
    //*****************************************

    @Override
    public void onRunFinish(final CQClientError resultCode, final String resultMessage) {
        // The result is handled on the UI thread because it changes views and starts an activity.
        new Thread(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CGLog.d(LOG_TAG, "CQClientError = " + String.valueOf(resultCode) + ", message = " + resultMessage);

                        // Success turns the initialization dot green; errors other than the two
                        // checked here leave it red.
                        if (resultCode == CQClientError.ERROR_NONE) {
                            statusImageView2.setImageResource(R.drawable.dot_green);

                        } else if (resultCode == CQClientError.ERROR_NOT_SUPPORT_MDN) {
                            CGLog.d(LOG_TAG, "Force to register custom MDN.");

                            Intent intent = new Intent(fccContext, FCCSetup.class);
                            startActivity(intent);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onDebugMessage(final String debugMessage) {
        new Thread(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }).start();
    }
}
