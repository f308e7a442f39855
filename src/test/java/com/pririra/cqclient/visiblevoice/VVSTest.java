/*
 * Tests the visible voice service. A VVS push makes the client open CQClientWebView, connect to a
 * per-test VVS StubProcess, and show the server's text in overlay windows while the call lasts.
 * setUp registers the phone through the host client, puts the call off-hook and grants the overlay
 * permission. startCall then starts the VVS stub with its arguments, pushes the payload and builds
 * the activity it opened. Windows are found by their shape in Robolectric's window manager: the
 * text overlay, the top control layout and the info push page. Most tests end the call, by the
 * server's CALLEND or an idle call state, and check that these windows are gone.
 */
package com.pririra.cqclient.visiblevoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pririra.cqclient.CQClient;
import com.pririra.cqclient.CQClientData;
import com.pririra.cqclient.CQClientError;
import com.pririra.cqclient.R;
import com.pririra.cqclient.vdl.VDLData;
import com.pririra.cqclient.vdl.VDLNetworkHandler;
import com.pririra.cqclient.view.CQClientWebView;
import com.pririra.stubs.GcmStandIn;
import com.pririra.stubs.StubProcess;
import com.pririra.test.Device;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VVSTest {

    private static StubProcess http;
    /**
     * One per test because each test passes different arguments. It is stopped in stopVvs, and one
     * test leaves it null.
     */
    private StubProcess vvs;
    private String ipsUrl; // the call's info push page, when set
    private ActivityController<CQClientWebView> screen;
    private Application app;
    private final List<CQClientError> results = new ArrayList<CQClientError>();

    @BeforeClass
    public static void startStub() throws Exception {
        http = new StubProcess("CQServerStub.java");
    }

    @AfterClass
    public static void stopStub() {
        http.stop();
    }

    /** A registered phone in a call, with the overlay permission granted by the user. */
    @Before
    public void setUp() {
        app = Device.reset();
        Device.sim("01012345678");
        CQClient client = Device.hostClient(results);
        client.initialize("32081", http.url("/service1/cqservice.cfg"), true);
        assertRegistered();
        Device.callState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Granted so the client may add its windows on top of other apps.
        shadowOf(app).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
    }

    @After
    public void stopVvs() {
        // Null when a test never started a VVS stub.
        if (vvs != null) {
            vvs.stop();
        }
    }

    private Bundle payload(String mdn) {
        Bundle payload = new Bundle();
        payload.putString("dest", "VVS");
        payload.putString("ver", "01");
        payload.putString("agree", "A");
        payload.putString("mdn", mdn);
        payload.putString("svc_code", "VVS01");
        payload.putString("ip", "127.0.0.1");
        // The port is read from vvs, so payload() may only be called after startCall has created
        // it.
        payload.putString("port", String.valueOf(vvs.port));
        if (ipsUrl != null) {
            payload.putString("ips_url", ipsUrl);
            payload.putString("ips_time", "1");
        }
        return payload;
    }

    /** Pushes the VVS payload for this phone and opens the screen it starts. */
    private CQClientWebView startCall(String... stubArgs) throws Exception {
        vvs = new StubProcess("VVSServerStub.java", stubArgs);
        // The payload's mdn is the phone's own stored number, so the client takes the call instead
        // of deleting the number.
        GcmStandIn.push(app, payload(new CQClientData(app).getMdn()));
        Intent[] open = new Intent[1];
        // The array lets the lambda keep the intent it found. getNextStartedActivity removes that
        // intent from the queue, so it is read only once.
        assertTrue(Device.waitFor(() -> (open[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals("VVS", open[0].getStringExtra("SVC_TYPE"));
        // The controller is kept so that a test can call recreate() on it.
        screen = Robolectric.buildActivity(CQClientWebView.class, open[0]).setup();
        return screen.get();
    }

    /** The info push window: a page as high as its content. */
    private View infoPush() {
        for (View window : windows()) {
            // The info push window is the one whose height is WRAP_CONTENT and whose first child
            // is a WebView.
            if (window.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
                    && ((ViewGroup) window).getChildAt(0) instanceof WebView) {
                return window;
            }
        }
        return null;
    }

    private List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Robolectric records each view added through the WindowManager, and this returns that
        // list.
        return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
    }

    /** The overlay window: the header title and the body text. */
    private ViewGroup overlay() {
        for (View window : windows()) {
            // The first window holding exactly two TextViews matches, with the title as child 0
            // and the body as child 1.
            if (window instanceof ViewGroup && ((ViewGroup) window).getChildCount() == 2
                    && ((ViewGroup) window).getChildAt(0) instanceof TextView
                    && ((ViewGroup) window).getChildAt(1) instanceof TextView) {
                return (ViewGroup) window;
            }
        }
        return null;
    }

    /** The overlay's body text, or null while none shows. */
    private String overlayText() {
        ViewGroup overlay = overlay();
        return overlay == null ? null : ((TextView) overlay.getChildAt(1)).getText().toString();
    }

    private VVSTopLayout topLayout() {
        for (View window : windows()) {
            if (window instanceof VVSTopLayout) {
                return (VVSTopLayout) window;
            }
        }
        return null;
    }

    /** Answers the registrations asked of GCM until the host's listener hears ERROR_NONE. */
    private void assertRegistered() {
        // Polls with GCM answered each time until ERROR_NONE is anywhere in results. Earlier
        // results stay in the list.
        assertTrue(Device.waitFor(() -> {
            GcmStandIn.answerRegistrations(app);
            synchronized (results) {
                return results.contains(CQClientError.ERROR_NONE);
            }
        }));
    }

    @Test
    public void callShowsTheServerTextKeepsAliveAndEndsOnCallEnd() throws Exception {
        // This call is ended by the server's CALLEND from the script, not by the test.
        CQClientWebView activity = startCall("stubs/data/vvs-call.txt", "1500");

        // The greeting shows first, and the next line of the script later replaces it in the same
        // body view.
        assertTrue(Device.waitFor(() -> "Welcome to the FCC service line.".equals(overlayText())));
        ViewGroup overlay = overlay();
        TextView title = (TextView) overlay.getChildAt(0);
        assertEquals("Visible voice", title.getText().toString());
        assertEquals(Color.YELLOW, title.getCurrentTextColor());
        // The overlay starts at alpha 0.8, checked within 0.01.
        assertEquals(0.8f, ((WindowManager.LayoutParams) overlay.getLayoutParams()).alpha, 0.01f);
        assertTrue(Device.waitFor(() -> "Press 1 for your balance, 2 for an agent.".equals(overlayText())));
        assertTrue(vvs.printed("RECV R CONNECT"));
        // The client's CONNECT carries the phone's number as user_mdn.
        assertTrue(vvs.printed("\"user_mdn\":\"821012345678\""));
        assertTrue(vvs.printed("RECV R KEEPALIVE"));

        // CALLEND removes the overlays and closes the screen.
        assertTrue(Device.waitFor(activity::isFinishing));
        assertTrue(vvs.printed("RECV S CALLEND"));
        assertNull(overlay());
        assertNull(topLayout());
    }

    @Test
    public void transparencyControlsChangeTheOverlayAndIdleEndsTheCall() throws Exception {
        CQClientWebView activity = startCall("stubs/data/vvs-call.txt", "3000");
        assertTrue(Device.waitFor(() -> overlayText() != null));
        ViewGroup overlay = overlay();
        VVSTopLayout top = topLayout();
        assertNotNull(top);
        // The bar spans the display: its frame is as wide as the top layout.
        assertTrue(Device.waitFor(() -> top.getWidth() > 0 && top.getChildAt(0).getWidth() == top.getWidth()));
        // Masking with FLAG_SECURE isolates that bit. The top layout's window must have it set so
        // its content cannot be captured.
        int secure = ((WindowManager.LayoutParams) top.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_SECURE;
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, secure);

        ((SeekBar) top.findViewById(R.id.vvstoplayout_transparency_seekbar)).setProgress(40);
        assertTrue(Device.waitFor(() -> Math.abs(((WindowManager.LayoutParams) overlay.getLayoutParams()).alpha - 0.4f) < 0.01f));
        View button = top.findViewById(R.id.vvstoplayout_transparency_button);
        // The first click hides both the overlay and the seek bar, and the second click shows the
        // overlay again.
        button.performClick();
        assertTrue(Device.waitFor(() -> overlay.getVisibility() == View.INVISIBLE));
        assertEquals(View.INVISIBLE, top.findViewById(R.id.vvstoplayout_transparency_seekbar).getVisibility());
        button.performClick();
        assertTrue(Device.waitFor(() -> overlay.getVisibility() == View.VISIBLE));

        // This time the call ends locally rather than by script, and the client sends DISCONNECT
        // before closing.
        Device.callState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(Device.waitFor(activity::isFinishing));
        assertTrue(vvs.printed("RECV R DISCONNECT"));
        assertNull(overlay());
        assertNull(topLayout());
    }

    @Test
    public void aRefusedFirstConnectionIsRetried() throws Exception {
        // With these arguments the stub refuses the first connection, as its REFUSED line shows.
        // The client connects again, and the call still runs to its end.
        CQClientWebView activity = startCall("stubs/data/vvs-call.txt", "0", "1");
        assertTrue(Device.waitFor(() -> vvs.printed("RECV R CONNECT")));
        assertTrue(vvs.printed("REFUSED"));
        assertTrue(Device.waitFor(activity::isFinishing));
        assertTrue(vvs.printed("RECV S SEND"));
    }

    @Test
    public void infoPushIsSecureLeavesAfterItsTimeAndTheNextOneShows() throws Exception {
        ipsUrl = http.url("/agree.html");
        // The payload now also carries ips_url and ips_time, so an info push page comes in with
        // the call.
        CQClientWebView activity = startCall("stubs/data/vvs-call.txt", "20000");
        assertTrue(Device.waitFor(() -> infoPush() != null));
        ViewGroup push = (ViewGroup) infoPush();
        int secure = ((WindowManager.LayoutParams) push.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_SECURE;
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, secure);

        // Its time runs from the loaded page.
        WebView page = (WebView) push.getChildAt(0);
        // The page load is signalled by hand because Robolectric's WebView loads nothing. After
        // 1000 ms of main-looper time the push window is gone.
        shadowOf(page).getWebViewClient().onPageFinished(page, ipsUrl);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(infoPush());
        // Calling initViewer again with the same url and time shows a fresh push window.
        VVSViewer.initViewer(ipsUrl, 1);
        assertNotNull(infoPush());

        Device.callState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(Device.waitFor(activity::isFinishing));
        assertNull(infoPush());
    }

    @Test
    public void aRecreatedScreenEndsTheOldConnection() throws Exception {
        startCall("stubs/data/vvs-call.txt", "3000");
        assertTrue(Device.waitFor(() -> vvs.printed("RECV R CONNECT")));
        // recreate() destroys and rebuilds the activity from the same intent. The new activity
        // connects again, and the first session ends without a CALLEND.
        screen.recreate();
        assertTrue(Device.waitFor(() -> vvs.count("RECV R CONNECT") == 2));
        assertFalse(vvs.printed("CALLEND")); // the first session did not run to its end

        Device.callState(TelephonyManager.CALL_STATE_IDLE);
        // screen.get() now returns the recreated activity.
        assertTrue(Device.waitFor(screen.get()::isFinishing));
    }

    @Test
    public void packetsInSmallPiecesAreJoined() throws Exception {
        // These arguments make the stub send its packets in small pieces. Both SEND packets and
        // the CALLEND are still read, so the client must join the pieces.
        CQClientWebView activity = startCall("stubs/data/vvs-call.txt", "0", "0", "5");
        assertTrue(Device.waitFor(activity::isFinishing));
        assertTrue(vvs.printed("RECV S CALLEND"));
        assertEquals(2, vvs.count("RECV S SEND"));

        // Push items read numbers and their text alike; a packet that is no JSON reads as empty.
        VDLData[] items = new VVSData("{\"cq_svc_items\":[{\"call_state\":4},{\"call_state\":\"2\"}]}").getCQServiceData();
        assertEquals(Byte.valueOf((byte) 4), items[0].getCallState());
        assertEquals(Byte.valueOf((byte) 2), items[1].getCallState());
        assertNull(new VVSData("{\"packet").getOperationCode());
    }

    @Test
    public void anotherNumberIsDeletedInsteadOfShown() throws Exception {
        // No VVS stub in this test, so the payload is built by hand with port 1.
        vvs = null;
        // Links the other number to this client id on the server, so the delete that follows
        // succeeds.
        assertTrue(new VDLNetworkHandler().requestCQService(http.url("/cq1/spmr.jsp"),
                "{\"request_cmd\":\"REGISTRATION\",\"called_mdn\":\"821099990000\",\"cq_client_id\":\"32081\",\"pns_token\":\"old\"}"));
        Bundle payload = new Bundle();
        payload.putString("dest", "VVS");
        payload.putString("ver", "01");
        payload.putString("agree", "A");
        payload.putString("mdn", "821099990000");
        payload.putString("svc_code", "VVS01");
        payload.putString("ip", "127.0.0.1");
        payload.putString("port", "1");
        // Cleared so that the ERROR_NONE and ERROR_UNKNOWN looked for below come from these pushes
        // and not from setUp.
        synchronized (results) {
            results.clear();
        }
        GcmStandIn.push(app, payload);

        // A number other than the phone's makes the client delete it on the server, drop its local
        // record and register again.
        assertTrue(Device.waitFor(() -> !new CQClientData(app).exists()));
        assertTrue(http.printed("spmd2.jsp DELETE -> 200 {\"result_code\":\"0000\"} <= {\"request_cmd\":\"DELETE\",\"called_mdn\":\"821099990000\""));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertRegistered();

        // The server no longer holds that number: the failed delete is reported.
        GcmStandIn.push(app, payload);
        assertTrue(Device.waitFor(() -> {
            synchronized (results) {
                return results.contains(CQClientError.ERROR_UNKNOWN);
            }
        }));
        // The server's 9022 for the second delete reaches the listener as ERROR_UNKNOWN.
        assertTrue(http.printed("spmd2.jsp DELETE -> 200 {\"result_code\":\"9022\"}"));
    }
}
