/*
 * Runs one full start of the demo app under Robolectric and reports what its main screen ends up
 * showing. The test resets the device and sets a SIM number, then points the service list
 * preference at the StubProcess before FCCDemo is built. It then polls, answering GCM each time,
 * until the stub logs a successful REGISTRATION and the second status dot turns green. After that
 * it prints the screen's texts, dots, any showing dialog, the next started activity and the stub's
 * lines, and writes the decor view to a PNG. The stub is stopped in finally whether or not a step
 * fails.
 */
package com.pririra.global.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririra.stubs.GcmStandIn;
import com.pririra.stubs.StubProcess;
import com.pririra.test.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its users would, in its host: the HTTP stub for the list, config and CQ
 * servers, a phone with a SIM number, FCCGlobal and FCCDemo under Robolectric, and GCM answered by
 * its stand-in. Prints what the main screen shows and saves a picture of it in target/.
 * Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FCCStart {

    @Test
    public void start() throws Exception {
        StubProcess http = new StubProcess("CQServerStub.java");
        try {
            Application app = Device.reset();
            Device.sim("01012345678");
            // Written before the activity is built, so the value is already in the preference file
            // when setup() runs the activity's create, start and resume.
            new FCCPreference(app).put("service_list_url", http.url("/cqservicelist.cfg"));

            FCCDemo demo = Robolectric.buildActivity(FCCDemo.class).setup().get();
            // A false result does not stop the run. The screen is still printed and saved, and the
            // last status line reports that registration did not finish.
            boolean done = Device.waitFor(() -> {
                // Called inside the condition, so answering GCM and checking progress repeat
                // together until both checks hold.
                GcmStandIn.answerRegistrations(app);
                // The && short-circuits, so the dot is only inspected once the stub has printed
                // the success line.
                return http.printed("REGISTRATION -> 200 {\"result_code\":\"0000\"}")
                        && isGreen(demo, R.id.common_bottombar_imageview_2);
            });

            System.out.println("==== FCC demo main screen ====");
            System.out.println("title:       " + text(demo, R.id.common_titlebar_textview_title));
            System.out.println("description: " + text(demo, R.id.textview_info).replace("\n", " "));
            System.out.println("version:     " + text(demo, R.id.common_bottombar_textview));
            System.out.println("status dot 1 (service list): " + (isGreen(demo, R.id.common_bottombar_imageview_1) ? "green" : "red"));
            System.out.println("status dot 2 (CQ client):    " + (isGreen(demo, R.id.common_bottombar_imageview_2) ? "green" : "red"));
            // getLatestDialog can return a dialog that was already dismissed, hence the isShowing
            // check. The cast assumes it is an android.app.AlertDialog.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog:      " + shadowOf((android.app.AlertDialog) dialog).getMessage());
            }
            // peek leaves the intent queued. A started intent without an explicit component prints
            // no line.
            Intent next = shadowOf(demo).peekNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("next screen: " + next.getComponent().getShortClassName());
            }
            System.out.println(done ? "registered with the CQ server" : "registration did not finish");
            System.out.println("HTTP stub:");
            for (String line : http.lines()) {
                System.out.println("  " + line);
            }

            View root = demo.getWindow().getDecorView();
            // The decor view must already be laid out, because a zero width or height makes
            // createBitmap throw IllegalArgumentException.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The relative path resolves against the working directory, and target/ must exist or
            // FileOutputStream throws FileNotFoundException.
            File file = new File("target/fcc-demo-main-screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture:     " + file.getAbsolutePath());
        } finally {
            http.stop();
        }
    }

    private static String text(FCCDemo demo, int id) {
        return ((TextView) demo.findViewById(id)).getText().toString();
    }

    /**
     * Samples the single centre pixel and calls it green when its green channel exceeds its red
     * one. For example, 0xFF33CC33 has green 0xCC above red 0x33 and reads green, while yellow
     * 0xFFFFFF00 ties at 255 and does not. Any drawable that is not a BitmapDrawable, null
     * included, counts as red.
     */
    private static boolean isGreen(FCCDemo demo, int id) {
        Drawable drawable = ((ImageView) demo.findViewById(id)).getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // For a 15x15 bitmap, integer division gives the pixel at (7, 7).
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.green(pixel) > Color.red(pixel);
    }
}
