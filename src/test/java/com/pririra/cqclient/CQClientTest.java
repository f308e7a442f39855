/*
 * Tests CQClient end to end under Robolectric, with a StubProcess serving the CQ server and
 * GcmStandIn answering GCM. One StubProcess serves the whole class. Each test resets the device,
 * sets the SIM number and gets a host client whose listener appends every CQClientError to
 * results. Most tests first call registered(), then drive the client through its API or through
 * pushed payloads. They read the outcomes from next(), from the shadow application's started
 * activities and services, and from the stub's printed lines and counts. next() takes results in
 * arrival order, so each call consumes exactly one reported result.
 */
package com.pririra.cqclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pririra.cqclient.vdl.VDLDataParser;
import com.pririra.cqclient.vdl.VDLManager;
import com.pririra.cqclient.vdl.VDLNetworkHandler;
import com.pririra.cqclient.vdl.infopush.CQWebView;
import com.pririra.cqclient.vdl.infopush.InfoPushData;
import com.pririra.cqclient.view.CQClientWebView;
import com.pririra.stubs.GcmStandIn;
import com.pririra.stubs.StubProcess;
import com.pririra.test.Device;
import com.pririra.util.AgreeDialog;
import com.pririra.util.CGLog;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CQClientTest {

    /**
     * Static and started once, so its output keeps lines from earlier tests. That is why some
     * checks compare a count against a value read earlier in the same test.
     */
    private static StubProcess http;
    private Application app;
    private CQClient client;
    /**
     * Handed to Device.hostClient, which fills it. Every access here locks on the list itself, and
     * next() removes from index 0.
     */
    private final List<CQClientError> results = new ArrayList<CQClientError>();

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
        // The device is reset first, then the SIM number is set, and only then is the client built
        // over them.
        app = Device.reset();
        Device.sim("01012345678");
        client = Device.hostClient(results);
    }

    /** Waits for the next result, acting as GCM when asked to. */
    private CQClientError next(boolean answerGcm) {
        // The assertTrue fails the test when waitFor returns false, meaning no result arrived.
        assertTrue(Device.waitFor(() -> {
            if (answerGcm) {
                // Answering inside the poll lets a flow that asks GCM partway through, such as a
                // first registration, reach its result.
                GcmStandIn.answerRegistrations(app);
            }
            synchronized (results) {
                return !results.isEmpty();
            }
        }));
        synchronized (results) {
            // Removing the head means the next call waits for a further result instead of seeing
            // this one again.
            return results.remove(0);
        }
    }

    /** The host's start: the service config, the ACK and, for a new user, the registration. */
    private void registered() {
        // The waiting below answers GCM, so the new-user registration can finish. Only a single
        // ERROR_NONE is expected for the whole start.
        client.initialize("32081", http.url("/service1/cqservice.cfg"), true);
        assertEquals(CQClientError.ERROR_NONE, next(true));
    }

    private static Bundle payload(String dest, String agree, String url) {
        Bundle payload = new Bundle();
        payload.putString("dest", dest);
        payload.putString("ver", "01");
        payload.putString("agree", agree);
        payload.putString("url", url);
        return payload;
    }

    private void push(Bundle payload) {
        GcmStandIn.push(app, payload);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushRegistrationGoesThroughGcmToTheCqServer() {
        registered();
        // Counted first because the shared stub already holds lines from earlier tests. Exactly
        // one more success must appear after the GCM round trip.
        int registrations = http.count("spmr.jsp REGISTRATION -> 200 {\"result_code\":\"0000\"}");

        client.requestPNSRegistration("32081");
        // peek does not consume the service intent, so the same intent is read again on the next
        // line.
        assertTrue(Device.waitFor(() -> shadowOf(app).peekNextStartedService() != null));
        Intent register = shadowOf(app).peekNextStartedService();
        assertEquals(GcmStandIn.REGISTER, register.getAction());
        assertEquals("YOUR_GCM_SENDER_ID", register.getStringExtra("sender"));
        assertEquals(CQClientError.ERROR_NONE, next(true));
        assertEquals(registrations + 1, http.count("spmr.jsp REGISTRATION -> 200 {\"result_code\":\"0000\"}"));

        // With the token passed in directly, no GCM answer is needed, and the stored PNS token
        // becomes exactly this string.
        client.requestCallQuestRegistration("32081", "direct-token");
        assertEquals(CQClientError.ERROR_NONE, next(false));
        assertEquals("direct-token", new CQClientData(app).getPNSToken());
        // The form field carries the JSON whole, plus and equals signs included.
        client.requestCallQuestRegistration("32081", "dGVzdA+b==");
        assertEquals(CQClientError.ERROR_NONE, next(false));
        // Checks that the token reached the server unchanged, so neither + nor = was turned into a
        // space or dropped on the way.
        assertTrue(http.printed("\"pns_token\":\"dGVzdA+b==\""));
    }

    @Test
    public void gcmErrorAndUnregisteredAreReported() {
        // No registered() call here: these registration broadcasts alone produce the listener
        // results.
        GcmStandIn.sendRegistration(app, app.getPackageName(), "error", "SERVICE_NOT_AVAILABLE");
        assertEquals(CQClientError.ERROR_GOOGLE_REGISTRATION, next(false));
        GcmStandIn.sendRegistration(app, app.getPackageName(), "unregistered", app.getPackageName());
        assertEquals(CQClientError.ERROR_GOOGLE_UNREGISTERED, next(false));
        // A registration id that nobody asked for is not sent on.
        GcmStandIn.sendRegistration(app, app.getPackageName(), "registration_id", "unasked");
        // A registration id nobody asked for yields the same code as a real unregistration.
        assertEquals(CQClientError.ERROR_GOOGLE_UNREGISTERED, next(false));
    }

    @Test
    public void ackSendsTheAgreeStateAndMapsResultCodes() {
        registered();
        // The two-argument form sends the given agree state, which shows up as service_agreement
        // in the stub's output.
        client.sendAck("32081", "A");
        assertEquals(CQClientError.ERROR_NONE, next(false));
        assertTrue(http.printed("\"service_agreement\":\"A\""));
        // Without a state the ACK still succeeds.
        client.sendAck("32081");
        assertEquals(CQClientError.ERROR_NONE, next(false));

        // Another client now holds this number on the server: 4048.
        assertTrue(new VDLNetworkHandler().requestCQService(http.url("/cq1/spmr.jsp"),
                "{\"request_cmd\":\"REGISTRATION\",\"called_mdn\":\"821012345678\",\"cq_client_id\":\"other\",\"pns_token\":\"t\"}"));
        // The server's 4048 reaches the listener as ERROR_INVALID_CQCLIENTID.
        client.sendAck("32081");
        assertEquals(CQClientError.ERROR_INVALID_CQCLIENTID, next(false));
    }

    @Test
    public void ackForAnUnknownUserRegistersAgainOrReportsNotFound() {
        registered();
        // With local data cleared, an ACK without a state only reports ERROR_NOT_FOUND_USER. An
        // ACK with a state registers again, which needs GCM answered.
        client.clearCQClientData();
        client.sendAck("32081");
        assertEquals(CQClientError.ERROR_NOT_FOUND_USER, next(false));

        client.sendAck("32081", "A");
        assertEquals(CQClientError.ERROR_NONE, next(true));
        // After registering again, the stored client id is the one given to initialize.
        assertEquals("32081", new CQClientData(app).getCQClientID());

        // A stored record that holds no number is not registered either.
        CQClientData noNumber = new CQClientData(app);
        // Saving an empty table leaves a record that exists but holds no number, and the ACK
        // treats it like a missing one.
        noNumber.setAllData(new Hashtable<String, String>());
        noNumber.saveData();
        client.sendAck("32081");
        assertEquals(CQClientError.ERROR_NOT_FOUND_USER, next(false));
    }

    @Test
    public void webServicePushOpensTheBrowser() {
        registered();
        // With agree state A the service runs at once. For this URL the client opens a browser on
        // the agreement page the server returns.
        push(payload("cqs", "A", http.url("/service/web")));

        // getNextStartedActivity removes the intent from the queue as it reads it.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(http.url("/agree.html"), view.getDataString());
        assertEquals(CQClientError.ERROR_NONE, next(false));
    }

    @Test
    public void appServicePushStartsTheInstalledAppOrItsDownload() {
        registered();
        push(payload("cqs", "A", http.url("/service/app")));
        // No launcher for the partner package is installed yet, so the service falls back to
        // viewing the APK URL.
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(http.url("/partner.apk"), download.getDataString());
        assertEquals(CQClientError.ERROR_NONE, next(false));

        ComponentName launcher = new ComponentName("com.example.partner", "com.example.partner.Main");
        // An activity with a MAIN/LAUNCHER filter lets the package manager resolve a launch intent
        // for the partner package, so the second push starts it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        push(payload("cqs", "A", http.url("/service/app")));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(launcher, started.getComponent());
        // CQDATA carries the text the server returned for the app.
        assertEquals("coupon=42", started.getStringExtra("CQDATA"));
        assertEquals(CQClientError.ERROR_NONE, next(false));
    }

    @Test
    public void infoPushBannerShowsDuringTheCallAndClosesAfterIt() {
        registered();
        // The call is made off-hook before the push, so the banner shows during it.
        Device.callState(TelephonyManager.CALL_STATE_OFFHOOK);
        push(payload("cqs", "A", http.url("/service/infopush")));
        assertEquals(CQClientError.ERROR_NONE, next(false));

        CQWebView banner = InfoPushData.getBannerWebView();
        assertNotNull(banner);
        // The page load is signalled by hand because Robolectric's WebView loads nothing. The
        // banner toast is checked only after this call.
        banner.onPageFinished(null, http.url("/agree.html"));
        Toast toast = ShadowToast.getLatestToast();
        ViewGroup bannerView = (ViewGroup) toast.getView();
        // The toast view holds the WebView first and the caption TextView second.
        assertTrue(bannerView.getChildAt(0) instanceof WebView);
        assertEquals("Thank you for calling", ((TextView) bannerView.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, bannerView.getChildAt(1).getVisibility());

        // Going idle and then draining the main looper cancels the toast and clears the stored
        // banner.
        Device.callState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(toast).isCancelled());
        assertNull(InfoPushData.getBannerWebView());
    }

    @Test
    public void infoPushWithNoCallStateEndsWithoutWaiting() {
        registered();
        // Wall-clock time around the push, which must come back in under 4000 ms.
        long start = System.currentTimeMillis();
        push(payload("cqs", "A", http.url("/service/none")));
        assertTrue(System.currentTimeMillis() - start < 4000); // not the entry's 5 s state check
        assertEquals(CQClientError.ERROR_NONE, next(false));
        // No banner is kept when the service carries no call state.
        assertNull(InfoPushData.getBannerWebView());
    }

    @Test
    public void agreementDialogRunsThePayloadOnAgree() {
        registered();
        // With agree state N the client does not run the service. It opens CQClientWebView with
        // SVC_TYPE AGREE to ask first.
        push(payload("cqs", "N", http.url("/service/web")));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("AGREE", open.getStringExtra("SVC_TYPE"));

        // Building the activity from that intent shows the AgreeDialog, whose WebView loads the
        // agreement page.
        CQClientWebView activity = Robolectric.buildActivity(CQClientWebView.class, open).setup().get();
        AgreeDialog dialog = (AgreeDialog) ShadowDialog.getLatestDialog();
        assertEquals(http.url("/agree.html"), shadowOf((WebView) dialog.findViewById(R.id.agree_web_view)).getLastLoadedUrl());
        Button agree = (Button) dialog.findViewById(R.id.btn_agree);
        assertEquals("I agree", agree.getText().toString());
        assertEquals("No thanks", ((Button) dialog.findViewById(R.id.btn_reject)).getText().toString());

        // Agreeing sends SERVICEINFO with state A and then runs the held payload: the browser
        // opens, the held intent is cleared, and both the dialog and the activity close.
        agree.performClick();
        assertTrue(http.printed("SERVICEINFO -> 200 {\"result_code\":\"0000\"") && http.printed("\"service_agreement\":\"A\""));
        assertEquals(CQClientError.ERROR_NONE, next(false)); // the host keeps its listener
        assertEquals(http.url("/agree.html"), shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(VDLManager.getCQSPayloadIntent());
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreementRejectAndBackSendAnRAck() {
        registered();
        // Round 0 rejects with the button and round 1 with the Back key. Both must send the R
        // state.
        for (int i = 0; i < 2; i++) {
            // i changes on each round, so the lambda captures this final copy.
            final int rejects = i;
            push(payload("cqs", "N", http.url("/service/web")));
            CQClientWebView activity = Robolectric.buildActivity(CQClientWebView.class, shadowOf(app).getNextStartedActivity()).setup().get();
            AgreeDialog dialog = (AgreeDialog) ShadowDialog.getLatestDialog();
            if (i == 0) {
                dialog.findViewById(R.id.btn_reject).performClick();
            } else {
                dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
            assertTrue(activity.isFinishing());
            assertNull(VDLManager.getCQSPayloadIntent());
            // Round 0 needs more than zero R states in the stub's output, and round 1 needs more
            // than one.
            assertTrue(Device.waitFor(() -> http.count("\"service_agreement\":\"R\"") > rejects));
        }
    }

    @Test
    public void otherAgreeStatesAndInvalidPayloadsRunNothing() {
        registered();
        // The SERVICEINFO lines seen so far. None of the three pushes below may add one.
        int services = http.count("SERVICEINFO");
        // Agree state R, version 02 and a missing url must each start nothing.
        push(payload("cqs", "R", http.url("/service/web")));
        Bundle oldVersion = payload("cqs", "A", http.url("/service/web"));
        oldVersion.putString("ver", "02");
        push(oldVersion);
        push(payload("cqs", "A", null));
        // One more drain after the pushes, so any deferred work has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(services, http.count("SERVICEINFO"));
    }

    @Test
    public void validCheckPushPostsValidAndReportsTheResult() {
        registered();
        // A chk payload posts VALID to the URL in the payload itself.
        push(payload("chk", "A", http.url("/service/valid")));
        assertEquals(CQClientError.ERROR_NONE, next(false));
        assertTrue(http.printed("/service/valid VALID -> 200 {\"result_code\":\"0000\"}"));

        // Without local data, the same check reports ERROR_VALID_CHECK_FAIL.
        client.clearCQClientData();
        push(payload("chk", "A", http.url("/service/valid")));
        assertEquals(CQClientError.ERROR_VALID_CHECK_FAIL, next(false));
    }

    @Test
    public void serviceForAnUnknownUserRegistersAgain() {
        registered();
        // Deletes this number on the server directly, so the next service request finds no user.
        assertTrue(new VDLNetworkHandler().requestCQService(http.url("/cq1/spmd2.jsp"),
                "{\"request_cmd\":\"DELETE\",\"called_mdn\":\"821012345678\"}"));
        push(payload("cqs", "A", http.url("/service/web")));
        // The client then drops its own record and asks GCM to register again, without starting
        // any activity.
        assertFalse(new CQClientData(app).exists());
        assertEquals(GcmStandIn.REGISTER, shadowOf(app).peekNextStartedService().getAction());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void settingsSurviveClearAndTrimTheNumber() {
        registered();
        // With size 4 the number reads as its last four digits, which is 5678 for SIM 01012345678.
        client.setMDNSize(4);
        assertEquals("5678", new CQClientData(app).getMdn());
        client.setCustomMDN("0109999");
        client.setIsCustomMDN(false);
        client.setScreenCaptureAllowed(true);
        client.setFileLogEnabled(true);
        // With file logging on, CGLog.d writes to Pririra/cqclient_log.txt on external storage.
        CGLog.d("[TEST]", "logged");
        File log = new File(Environment.getExternalStorageDirectory(), "Pririra/cqclient_log.txt");
        assertTrue(log.exists());

        // Clearing wipes the client id and token but keeps the MDN size, the custom number, the
        // flags and the log setting.
        client.clearCQClientData();
        CQClientData data = new CQClientData(app);
        assertEquals(4, data.getMDNSize());
        assertEquals("0109999", client.getCustomMDN());
        assertFalse(client.getIsCustomMDN());
        assertTrue(client.getScreenCaptureAllowed());
        assertTrue(data.getFileLogEnabled());
        // Cleared fields read back as empty strings, not null.
        assertEquals("", data.getCQClientID());
        assertEquals("", data.getPNSToken());

        client.deleteFileLog();
        assertFalse(log.exists());
    }

    @Test
    public void payloadChecks() {
        Intent intent = new Intent();
        // A dest other than a CallQuest one fails both checks, and parse() reports
        // ERROR_PAYLOAD_INVALID_DEST.
        intent.putExtras(payload("other", "A", "x"));
        assertFalse(client.isPushNotificationForCallQuest(intent));
        assertEquals(CQClientError.ERROR_PAYLOAD_INVALID_DEST, new CQClientPayloadParser(intent).parse());

        Bundle bad = payload("cqs", "A", "x");
        bad.putString("ver", "02");
        assertEquals(CQClientError.ERROR_PAYLOAD_INVALID_VERSION, new CQClientPayloadParser(new Intent().putExtras(bad)).parse());
        // A wrong version still counts as a CallQuest push; only parse() rejects it.
        assertTrue(client.isPushNotificationForCallQuest(new Intent().putExtras(bad)));
        assertEquals(CQClientError.ERROR_PAYLOAD_INVALID_DATA, new CQClientPayloadParser(new Intent().putExtras(payload("cqs", "", "x"))).parse());
        // A chk payload without a url is invalid, and so is a VVS payload that holds only the
        // shared fields.
        assertEquals(CQClientError.ERROR_PAYLOAD_INVALID_DATA, new CQClientPayloadParser(new Intent().putExtras(payload("chk", "A", null))).parse());
        assertEquals(CQClientError.ERROR_PAYLOAD_INVALID_DATA, new CQClientPayloadParser(new Intent().putExtras(payload("VVS", "A", null))).parse());
        // dest is matched regardless of case, and N is an accepted agree state.
        assertEquals(CQClientError.ERROR_NONE, new CQClientPayloadParser(new Intent().putExtras(payload("CQS", "N", "x"))).parse());
        Bundle state = payload("cqs", "A", "x");
        state.putString("ips_call_state", "x");
        // An ips_call_state that is not a number does not make the payload invalid.
        assertEquals(CQClientError.ERROR_NONE, new CQClientPayloadParser(new Intent().putExtras(state)).parse());

        // A server call_state that is no byte reads as unset: the banner waits for a call.
        VDLDataParser response = new VDLDataParser("{\"result_code\":\"0000\",\"service_info\":[{\"service_type\":\"P\",\"call_state\":\"x\"}]}");
        assertEquals(Byte.valueOf((byte) 4), response.getVDLServiceData()[0].getCallState());
    }
}
