/*
 * Robolectric tests that drive the demo's screens against the HTTP stub, which runs as one
 * separate process started before the first test and stopped after the last. Each test starts from
 * Device.reset() and points the service_list_url preference at the stub, then builds activities
 * and polls with Device.waitFor until a bottom-bar dot turns green, a dialog shows or the stub's
 * output holds an expected line. startRegistered is the shared precondition for tests that need a
 * registered client. One test serves raw socket replies to exercise a stalled download and a long
 * multi-byte body.
 */
package com.pririra.global.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririra.cqclient.CQClient;
import com.pririra.cqclient.CQClientData;
import com.pririra.cqclient.CQClientError;
import com.pririra.stubs.GcmStandIn;
import com.pririra.stubs.StubProcess;
import com.pririra.test.Device;
import com.pririra.util.CGLog;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FCCDemoTest {

    /**
     * One stub process serves every test in the class, so whatever it keeps in memory, such as its
     * registry of numbers, carries over from one test to the next.
     */
    private static StubProcess http;
    /**
     * Replaced in every setUp by the freshly reset application; tests read the stored preferences
     * and client data through it.
     */
    private Application app;

    @BeforeClass
    public static void startStub() throws Exception {
        http = new StubProcess("CQServerStub.java");
    }

    @AfterClass
    public static void stopStub() {
        http.stop();
    }

    @Before
    public void setUp() {
        app = Device.reset();
        // Written before any test builds an activity. Tests that need another list server
        // overwrite this value, and they also do so before building.
        new FCCPreference(app).put("service_list_url", http.url("/cqservicelist.cfg"));
    }

    /**
     * A dot counts as green only when its drawable was created from R.drawable.dot_green. An
     * ImageView with no drawable counts as not green.
     */
    private static boolean dotIsGreen(FCCDemo demo, int id) {
        ImageView dot = (ImageView) demo.findViewById(id);
        return dot.getDrawable() != null && shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.dot_green;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Starts the app with a SIM number and waits until it is registered (dot 2 green). */
    private ActivityController<FCCDemo> startRegistered() {
        // This 11-digit number is later stored as "1012345678": the leading zero is dropped,
        // leaving 10 digits.
        Device.sim("01012345678");
        ActivityController<FCCDemo> controller = Robolectric.buildActivity(FCCDemo.class).setup();
        FCCDemo demo = controller.get();
        // The registration answer is sent inside the poll, so a request that the client makes only
        // after an earlier round is still answered. waitFor gives up after 20 seconds and returns
        // false, which fails the assertTrue.
        assertTrue(Device.waitFor(() -> {
            GcmStandIn.answerRegistrations(app);
            return dotIsGreen(demo, R.id.common_bottombar_imageview_2);
        }));
        return controller;
    }

    @Test
    public void mainScreenWithoutNetworkShowsDialogAndOkFinishes() {
        // With both mobile and Wi-Fi info removed, the main screen must still show its title, info
        // text and version, and must also raise the no-network dialog.
        Device.noNetwork();
        FCCDemo demo = Robolectric.buildActivity(FCCDemo.class).setup().get();

        assertEquals("FCC Demo", text(demo, R.id.common_titlebar_textview_title));
        assertTrue(text(demo, R.id.textview_info).startsWith("CQ Client demo"));
        assertEquals("Version 1.0.0", text(demo, R.id.common_bottombar_textview));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(demo.getString(R.string.demo_network_not_available), shadowOf(dialog).getMessage().toString());

        // The settings button still opens FCCSetup while the dialog is showing.
        demo.findViewById(R.id.common_titlebar_button_right).performClick();
        assertEquals(FCCSetup.class.getName(), shadowOf(demo).getNextStartedActivity().getComponent().getClassName());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the OK click queued on the main looper before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(demo.isFinishing());
    }

    @Test
    public void serviceListIsStoredAndFirstServiceAdopted() {
        FCCDemo demo = startRegistered().get();

        // Dot 1 shows that the service list was fetched.
        assertTrue(dotIsGreen(demo, R.id.common_bottombar_imageview_1));
        assertEquals(2, new FCCServiceList(app).numberOfService());
        FCCPreference pref = new FCCPreference(app);
        assertEquals("FCC R&D PoC", pref.getValue("service_title", ""));
        assertEquals("32081", pref.getValue("launcher_id", ""));
        // The stub replaces "{port}" in its data files with its own port, so the stored URL
        // matches http.url for the same path.
        assertEquals(http.url("/service1/cqservice.cfg"), pref.getValue("service_url", ""));
        assertEquals(10, pref.getValue("mdn_size", 0));
        assertEquals("log@fcc.example", pref.getValue("log_email", ""));
        // The title bar takes the adopted service's title in place of "FCC Demo".
        assertEquals("FCC R&D PoC", text(demo, R.id.common_titlebar_textview_title));
    }

    @Test
    public void unchangedServiceListKeepsTheChosenService() {
        startRegistered();
        // Overwriting the stored title makes it observable whether the second start adopts the
        // first service again or keeps this choice.
        new FCCPreference(app).put("service_title", "Chosen");

        ((FCCGlobal) app).cqClient = null; // the app starts again
        // Both dots must turn green on the fresh start. Only then is the title checked, so the
        // list has been fetched and found unchanged.
        FCCDemo second = Robolectric.buildActivity(FCCDemo.class).setup().get();
        assertTrue(Device.waitFor(() -> dotIsGreen(second, R.id.common_bottombar_imageview_1)
                && dotIsGreen(second, R.id.common_bottombar_imageview_2)));
        assertEquals("Chosen", new FCCPreference(app).getValue("service_title", ""));
    }

    @Test
    public void serviceListServerDownShowsFailureDialog() {
        // Nothing is expected to listen on port 1 of the loopback address, so the list download
        // fails.
        new FCCPreference(app).put("service_list_url", "http://127.0.0.1:1/cqservicelist.cfg");
        Device.sim("01012345678");
        FCCDemo demo = Robolectric.buildActivity(FCCDemo.class).setup().get();

        assertTrue(Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(demo.getString(R.string.demo_service_list_download_failure), shadowOf(dialog).getMessage().toString());
        // Dot 1 stays off when the list could not be fetched.
        assertFalse(dotIsGreen(demo, R.id.common_bottombar_imageview_1));
    }

    /** A list server that answers each connection with this head and body, and keeps it open. */
    private static ServerSocket listServer(String head, String body, List<Socket> open) throws IOException {
        // Port 0 takes a free port. The server listens only on loopback with a backlog of 5.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread serve = new Thread(() -> {
            try {
                // The loop ends only when the test closes the ServerSocket: accept then throws and
                // the thread returns.
                while (true) {
                    Socket socket = server.accept();
                    // Keeping each socket means the connection stays open, so a client expecting
                    // more bytes waits instead of seeing end of stream. The test closes these
                    // sockets itself.
                    open.add(socket);
                    // Head and body are written once and never followed by more data.
                    socket.getOutputStream().write((head + body).getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // closed
            }
        });
        // A daemon thread does not keep the JVM running after the tests end.
        serve.setDaemon(true);
        serve.start();
        return server;
    }

    @Test
    public void serviceListThatStallsTimesOutAndKoreanTextArrivesWhole() throws Exception {
        // A copy-on-write list is used because the serving threads add sockets while the finally
        // block iterates over them.
        List<Socket> open = new java.util.concurrent.CopyOnWriteArrayList<Socket>();
        Device.sim("01012345678");
        // The header promises 100 bytes but only the 9 bytes of {"service are sent, so 91 bytes
        // never arrive and only a read time-out can end the download.
        try (ServerSocket stalling = listServer("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n", "{\"service", open)) {
            new FCCPreference(app).put("service_list_url", "http://127.0.0.1:" + stalling.getLocalPort() + "/list.cfg");
            FCCDemo demo = Robolectric.buildActivity(FCCDemo.class).setup().get();
            // The dialog must appear within waitFor's 20 seconds, so this passes only if the
            // client's time-out is shorter than that.
            assertTrue(Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            assertEquals(demo.getString(R.string.demo_service_list_download_failure),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }

        // 150 × 7 characters × 3 bytes gives 3150 bytes of title. 1024, 2048 and 3072 leave the
        // remainders 1, 2 and 0 when divided by 3, so at least two 1024-byte read boundaries fall
        // inside a character. The title matches only if the bytes are joined before they are
        // decoded.
        String title = "가나다라마바사".repeat(150); // 3 bytes a character, past 1024-byte reads
        String list = "{\"service_list\":[{\"launcher_id\":\"32081\",\"service_url\":\"http://127.0.0.1:1/cqservice.cfg\","
                + "\"service_title\":\"" + title + "\",\"service_description\":\"d\",\"mdn_size\":\"0\",\"log_email\":\"e\"}]}";
        // Content-Length counts bytes. list.length() would be 2100 too small, because each of the
        // 1050 Korean characters takes 3 bytes but counts as 1 char.
        int length = list.getBytes(StandardCharsets.UTF_8).length;
        try (ServerSocket korean = listServer("HTTP/1.1 200 OK\r\nContent-Length: " + length + "\r\n\r\n", list, open)) {
            new FCCPreference(app).put("service_list_url", "http://127.0.0.1:" + korean.getLocalPort() + "/list.cfg");
            Robolectric.buildActivity(FCCDemo.class).setup();
            // Success means the whole 1050-character title was stored unchanged.
            assertTrue(Device.waitFor(() -> title.equals(new FCCPreference(app).getValue("service_title", ""))));
        } finally {
            // This closes the sockets of both servers, including the stalled one, even when an
            // assertion fails.
            for (Socket socket : open) {
                socket.close();
            }
        }
    }

    @Test
    public void clientStartRegistersThroughGcmThenAcks() {
        startRegistered();
        // The stub answers REGISTRATION with 0000 only when called_mdn, cq_client_id and pns_token
        // are all non-empty. The /cq1 path comes from the first service's config.
        assertTrue(http.printed("/cq1/spmr.jsp REGISTRATION -> 200 {\"result_code\":\"0000\"}"));
        CQClientData data = new CQClientData(app);
        assertEquals("32081", data.getCQClientID());
        // The SIM's "01012345678" is stored without its leading zero: 10 digits, matching mdn_size
        // 10.
        assertEquals("1012345678", data.getMdn());
        assertTrue(data.getPNSToken().startsWith("APA91"));

        // The next start finds the client registered: the ACK is answered 0000.
        int acks = http.count("CQCLIENTACK -> 200 {\"result_code\":\"0000\"}");
        ((FCCGlobal) app).cqClient = null; // the app starts again
        // On this start the stub answers the ACK with 0000 only if the number's registered client
        // id matches the id sent.
        FCCDemo second = Robolectric.buildActivity(FCCDemo.class).setup().get();
        assertTrue(Device.waitFor(() -> dotIsGreen(second, R.id.common_bottombar_imageview_2)));
        // Earlier starts and earlier tests also print this line in the shared stub, so the test
        // compares counts before and after rather than checking that the line exists.
        assertTrue(Device.waitFor(() -> http.count("CQCLIENTACK -> 200 {\"result_code\":\"0000\"}") > acks));
    }


    @Test
    public void missingConfigReportsNotFoundConfig() {
        final List<CQClientError> results = new ArrayList<CQClientError>();
        // The client is used directly, without a screen, and the listener collects each error it
        // reports.
        CQClient client = new CQClient(app, (error, info) -> results.add(error));
        // The stub answers 404 for any path that is not a file in its data folder.
        client.initialize("32081", http.url("/missing/cqservice.cfg"), true);

        assertTrue(Device.waitFor(() -> !results.isEmpty()));
        assertEquals(CQClientError.ERROR_NOT_FOUND_CONFIG, results.get(0));
    }

    @Test
    public void setupWithoutSimNumberSavesCustomNumberAndReinitializes() {
        // With no SIM number the client has nothing to acknowledge with, and it must send the user
        // to setup.
        Device.sim(null);
        ActivityController<FCCDemo> controller = Robolectric.buildActivity(FCCDemo.class).setup();
        FCCDemo demo = controller.get();
        // The ACK has no number to send: ERROR_NOT_SUPPORT_MDN opens the setup screen.
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda keep the intent it found, since a lambda can only
        // capture effectively final variables.
        assertTrue(Device.waitFor(() -> (next[0] = shadowOf(demo).getNextStartedActivity()) != null));
        assertEquals(FCCSetup.class.getName(), next[0].getComponent().getClassName());

        // Building FCCSetup from the captured intent starts it with whatever extras the main
        // screen passed.
        FCCSetup setup = Robolectric.buildActivity(FCCSetup.class, next[0]).setup().get();
        LinearLayout content = (LinearLayout) setup.findViewById(R.id.layout_content);
        // Rows are checked by position: the service row comes first, then Log, then the
        // screen-capture checkbox at index 2.
        assertEquals("FCC R&D PoC", ((TextView) content.getChildAt(0).findViewById(R.id.textview_item_name)).getText().toString());
        assertEquals("Log", ((TextView) content.getChildAt(1).findViewById(R.id.textview_item_name)).getText().toString());
        content.getChildAt(0).performClick();
        assertEquals(FCCSetupService.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        CheckBox capture = (CheckBox) content.getChildAt(2).findViewById(R.id.checkbox_item);
        capture.performClick();
        assertTrue(new CQClientData(app).getScreenCaptureAllowed());
        // In this no-SIM case the number entry is visible.
        assertEquals(View.VISIBLE, setup.findViewById(R.id.layout_mdn).getVisibility());

        // An empty field changes nothing.
        EditText number = (EditText) setup.findViewById(R.id.edittext_mdn);
        number.setText("");
        setup.findViewById(R.id.button_mdn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty number shows no toast and leaves no custom number stored.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(null, new CQClientData(app).getCustomMDN());

        number.setText("01099998888");
        setup.findViewById(R.id.button_mdn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The phone number is saved.", ShadowToast.getTextOfLatestToast());
        CQClientData data = new CQClientData(app);
        assertEquals("01099998888", data.getCustomMDN());
        assertTrue(data.getIsCustomMDN());
        // The saved number is stored alongside an MDN size of 10.
        assertEquals(10, data.getMDNSize());
        // Saving the number keeps the capture setting that was ticked earlier.
        assertTrue(data.getScreenCaptureAllowed());

        // Back on the main screen the client starts again with the custom number.
        controller.pause().resume();
        // The resume restarts the client, and registration is answered inside the poll as in
        // startRegistered.
        assertTrue(Device.waitFor(() -> {
            GcmStandIn.answerRegistrations(app);
            return dotIsGreen(demo, R.id.common_bottombar_imageview_2);
        }));
        // "01099998888" loses its leading zero just as the SIM number does.
        assertEquals("1099998888", new CQClientData(app).getMdn());
    }

    @Test
    public void choosingAServiceStoresItAndReinitializesTheMainScreen() {
        ActivityController<FCCDemo> controller = startRegistered();
        FCCDemo demo = controller.get();

        FCCSetupService services = Robolectric.buildActivity(FCCSetupService.class).setup().get();
        LinearLayout content = (LinearLayout) services.findViewById(R.id.layout_content);
        // The stub's list holds two services, and each gets one row.
        assertEquals(2, content.getChildCount());
        assertEquals("Trial service", ((TextView) content.getChildAt(1).findViewById(R.id.textview_item_description)).getText().toString());
        content.getChildAt(1).performClick();
        assertTrue(services.isFinishing());
        FCCPreference pref = new FCCPreference(app);
        assertEquals("FCC Trial", pref.getValue("service_title", ""));
        assertEquals("32082", pref.getValue("launcher_id", ""));
        assertEquals("trial@fcc.example", pref.getValue("log_email", ""));
        // Choosing another service clears the stored client id, so the client has to register
        // again.
        assertEquals("", new CQClientData(app).getCQClientID());

        controller.pause().resume();
        // The resumed main screen picks up the new title before any network reply.
        assertEquals("FCC Trial", text(demo, R.id.common_titlebar_textview_title));
        assertTrue(Device.waitFor(() -> {
            GcmStandIn.answerRegistrations(app);
            // The registration goes to /cq2, taken from the second service's config. The stub line
            // and the green dot are checked in one poll so that both can appear in either order.
            return http.printed("/cq2/spmr.jsp REGISTRATION -> 200") && dotIsGreen(demo, R.id.common_bottombar_imageview_2);
        }));
        // After registration the client id becomes the new service's launcher_id.
        assertEquals("32082", new CQClientData(app).getCQClientID());
    }

    @Test
    public void logScreenTogglesSendsAndDeletesTheLog() {
        Device.noNetwork();
        Robolectric.buildActivity(FCCDemo.class).setup();
        FCCSetupLog log = Robolectric.buildActivity(FCCSetupLog.class).setup().get();
        LinearLayout content = (LinearLayout) log.findViewById(R.id.layout_content);
        // This is the file that the logger writes once file logging is enabled.
        File logFile = new File(Environment.getExternalStorageDirectory(), "Pririra/cqclient_log.txt");

        ((CheckBox) content.getChildAt(0).findViewById(R.id.checkbox_item)).performClick();
        // The default of false means a true result proves the value was stored.
        assertTrue(new FCCPreference(app).getValue("log_enabled", false));
        assertTrue(new CQClientData(app).getFileLogEnabled());
        CGLog.d("[TEST]", "a line for the log");
        assertTrue(logFile.exists());

        content.getChildAt(1).performClick();
        // The chooser is recorded on the application rather than on the log activity.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("log@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The only check on the attachment is that its first entry is the log file.
        assertEquals(Uri.fromFile(logFile), files.get(0));

        content.getChildAt(2).performClick();
        assertFalse(logFile.exists());
        assertEquals("The log is deleted.", ShadowToast.getTextOfLatestToast());

        ((CheckBox) content.getChildAt(0).findViewById(R.id.checkbox_item)).performClick();
        // The default of true means a false result proves the value was stored as false.
        assertFalse(new FCCPreference(app).getValue("log_enabled", true));
        // Removing the file first shows that a log call after disabling does not create it again.
        logFile.delete();
        CGLog.d("[TEST]", "not written");
        assertFalse(logFile.exists());
    }
}
