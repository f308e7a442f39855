package com.pririra.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.pririra.cqclient.CQClient;
import com.pririra.cqclient.CQClientError;
import com.pririra.cqclient.vdl.VDLManager;
import com.pririra.cqclient.vdl.infopush.InfoPushData;
import com.pririra.stubs.GcmStandIn;
import com.pririra.util.CGLog;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What Android provides around the app in a test: its data folder, the SIM, the network. */
public final class Device {

    private Device() {
    }

    /** A fresh install: empty data folder, library statics reset; returns the application. */
    public static Application reset() {
        File dataDir = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        dataDir.mkdirs();
        File[] files = dataDir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            f.delete();
        }
        VDLManager.setCallQuestListener(null);
        VDLManager.setDebugListener(null);
        VDLManager.setCallQuestClientID(null);
        VDLManager.setCallQuestRegistration(false);
        VDLManager.setCQSPayloadIntent(null);
        VDLManager.setAgreeState(null);
        VDLManager.setHandler(null);
        InfoPushData.init();
        CGLog.setWriteFile(false);
        CGLog.clearDebugMessage();
        return RuntimeEnvironment.getApplication();
    }

    /** A CQClient set up as a host app does (GCM's package, no sender id); results go to the list. */
    public static CQClient hostClient(List<CQClientError> results) {
        CQClient client = new CQClient(RuntimeEnvironment.getApplication(), (error, info) -> {
            synchronized (results) {
                results.add(error);
            }
        });
        client.setPNSSenderID(null);
        client.setGCMPackage(GcmStandIn.GCM_PACKAGE);
        return client;
    }

    /** A SIM with this number (null: none), on a Korean network. */
    public static void sim(String number) {
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number(number);
        shadowOf(tm).setNetworkOperator("45005");
        shadowOf(tm).setNetworkCountryIso("kr");
    }

    public static void callState(int state) {
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(state);
    }

    public static void noNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
    }

    /** Runs the main looper until the condition holds; false after the time-out. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
