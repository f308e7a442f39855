package com.pririra.global.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FCCDemoTest {

    @Test
    public void mainScreenWithoutNetworkShowsDialogAndOkFinishes() {
        new File("/data/data/com.pririra.global.demo").mkdirs();
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

        FCCDemo demo = Robolectric.buildActivity(FCCDemo.class).setup().get();

        assertEquals("FCC Demo", ((TextView) demo.findViewById(R.id.common_titlebar_textview_title)).getText().toString());
        assertTrue(((TextView) demo.findViewById(R.id.textview_info)).getText().toString().startsWith("CQ Client demo"));
        assertEquals("Version 1.0.0", ((TextView) demo.findViewById(R.id.common_bottombar_textview)).getText().toString());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(demo.getString(R.string.demo_network_not_available), shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(demo.isFinishing());
    }
}
