/*
 * Runs Screen1's sign-in flows end to end against the backend: sign-up, login, forgotten PIN, the
 * OTP screen's countdown and resend, the number rule, the PIN popups and the failure alerts. Each
 * test builds Screen1 with the UAE code and a number, opens a PIN popup through register or
 * forgot, and fills it with submit. When an OTP is needed, it builds OTPVerification from the
 * intent Screen1 started and keeps that intent in request, so verify can return the screen's
 * result to Screen1. Backend state is read and set over HTTP with post and with the OTPs the
 * backend issued.
 */
package org.linphone.navigation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.linphone.AppTest;
import org.linphone.R;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class SignInTest extends AppTest {
    /**
     * The intent Screen1 last started for the OTP screen; receiveResult needs it to match the
     * result to the request.
     */
    private Intent request;

    @Before
    public void setUp() throws Exception {
        configure();
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_ADMIN);
    }

    @Test
    public void signUpRegistersThePinAndOpensHome() throws Exception {
        // A number unknown to the backend gets the two-field sign-up popup and then the OTP step.
        Screen1 s = screen("501000001");
        s.findViewById(R.id.register).performClick();
        submit(R.id.login, "1234", "1234");
        verify(s, otpScreen(s), backend.otp("971501000001"));
        assertHome(s, "501000001");
        // The PIN chosen in the popup is the one the backend now accepts.
        assertTrue(logsIn("501000001", "1234"));
    }

    @Test
    public void loginWithTheRightPinOpensHome() throws Exception {
        // A number already registered gets a one-field login popup and no OTP step.
        known("501000002", "4321");
        Screen1 s = screen("501000002");
        s.findViewById(R.id.register).performClick();
        submit(R.id.login, "1111");
        // A wrong PIN leaves Screen1 in place, so register can be clicked again.
        assertEquals("Invalid mobile number or PIN", alert());
        s.findViewById(R.id.register).performClick();
        submit(R.id.login, "4321");
        assertHome(s, "501000002");
    }

    @Test
    public void forgotPinResetsItAndOpensHome() throws Exception {
        known("501000003", "1111");
        Screen1 s = screen("501000003");
        s.findViewById(R.id.forgot).performClick();
        // The forgot popup takes the new PIN twice, then goes through OTP like sign-up.
        submit(R.id.forgot, "2222", "2222");
        verify(s, otpScreen(s), backend.otp("971501000003"));
        assertHome(s, "501000003");
        assertTrue(logsIn("501000003", "2222"));
        // The reset replaced the old PIN at the backend.
        assertFalse(logsIn("501000003", "1111"));
    }

    @Test
    public void otpScreenCountsDownRefusesEmptyOtpOffersNewSignUpAndResends() throws Exception {
        Screen1 s = screen("501000004");
        s.findViewById(R.id.register).performClick();
        submit(R.id.login, "1234", "1234");
        // frames then leave the clock alone, so only idleFor moves the countdown
        ShadowChoreographer.setPaused(true);
        OTPVerification o = otpScreen(s);
        assertEquals("+971 501000004", ((TextView) o.findViewById(R.id.dest_number)).getText().toString());
        TextView timer = (TextView) o.findViewById(R.id.timer);
        // One second in, the timer reads 00:02:59, so the countdown starts at three minutes.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:02:59", timer.getText().toString());
        o.findViewById(R.id.verify).performClick();
        // Verifying with no OTP shows the error and keeps the screen open.
        assertEquals("Enter the OTP value", ((TextInputLayout) o.findViewById(R.id.err)).getError());
        assertFalse(o.isFinishing());
        // The new sign-up link stays hidden until the countdown ends.
        assertEquals(View.GONE, o.findViewById(R.id.newsignup).getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals("0 seconds left", timer.getText().toString());
        // After the countdown, the link cancels the screen; handing that result back leaves
        // Screen1 without a new activity.
        o.findViewById(R.id.newsignup).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(o).getResultCode());
        assertTrue(o.isFinishing());
        shadowOf(s).receiveResult(request, Activity.RESULT_CANCELED, shadowOf(o).getResultIntent());
        assertNull(shadowOf(s).peekNextStartedActivity());

        s.findViewById(R.id.register).performClick();
        submit(R.id.login, "1234", "1234");
        o = otpScreen(s);
        // the first OTP is spent, so only a resent one can verify
        post("/ott/ott.jsp", "actionId=getCredentials&msisdn=971501000004&otp=" + backend.otp("971501000004"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(3));
        View resend = o.findViewById(R.id.resendotp);
        // Resend shows once the countdown runs out. The wait ends when it hides again, after the
        // new OTP has been requested.
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        pump(() -> resend.getVisibility() == View.GONE);
        // The resent OTP is the backend's latest one for this number.
        verify(s, o, backend.otp("971501000004"));
        assertHome(s, "501000004");
    }

    @Test
    public void numberRuleHoldsFor971Only() {
        Screen1 s = screen("");
        EditText number = s.findViewById(R.id.mobileeditText);
        // For 971, both an eight-digit number and one with a leading zero are refused by both
        // buttons. The error is cleared each round, so a stale error can't make a check pass.
        for (String bad : new String[] {"50100000", "050100000"})
            for (int button : new int[] {R.id.register, R.id.forgot}) {
                number.setText(bad);
                number.setError(null);
                s.findViewById(button).performClick();
                // Concatenation turns a missing error into the text "null", so a failing check
                // still has a readable message.
                assertEquals("Enter a valid mobile number!", "" + number.getError());
            }
        ((CountryCodePicker) s.findViewById(R.id.countrycode)).setCountryForPhoneCode(91);
        number.setText("50100000");
        s.findViewById(R.id.forgot).performClick();
        assertNull(number.getError());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.pinhint).isShown());
    }

    @Test
    public void popupsRefuseEmptyAndMismatchedPins() {
        Screen1 s = screen("501000005");
        s.findViewById(R.id.register).performClick();
        // The sign-up popup checks the first field, then the second, then that the two are equal.
        // errors reads "first/second", with null where there is no error.
        assertEquals("Enter PIN/null", errors(submit(R.id.login, "", "")));
        assertEquals("null/Re-enter PIN", errors(submit(R.id.login, "12", "")));
        Dialog d = submit(R.id.login, "12", "13");
        assertEquals("null/PIN mismatch found", errors(d));
        // The login popup is closed before the forgot popup is opened.
        d.findViewById(R.id.close).performClick();
        s.findViewById(R.id.forgot).performClick();
        // The forgot popup words its empty-PIN error differently from the login one.
        assertEquals("Enter you New PIN/null", errors(submit(R.id.forgot, "", "")));
        assertEquals("null/Re-enter PIN", errors(submit(R.id.forgot, "12", "")));
        d = submit(R.id.forgot, "12", "13");
        assertEquals("null/PIN mismatch found", errors(d));
        // A mismatch keeps the popup open.
        assertTrue(d.isShowing());
    }

    @Test
    public void invalidOtpShowsCode607() throws Exception {
        Screen1 s = screen("501000006");
        s.findViewById(R.id.register).performClick();
        submit(R.id.login, "1234", "1234");
        // Prefixing the backend's OTP with x makes it wrong.
        verify(s, otpScreen(s), "x" + backend.otp("971501000006"));
        assertEquals("Invalid OTP\nError code : 607", alert());
        // A refused OTP starts no home screen.
        assertNull(shadowOf(s).peekNextStartedActivity());
    }

    @Test
    public void silentServerAndNoNetworkAreReported() throws Exception {
        int port;
        // The port is closed when the block ends, so nothing listens there.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        // Only the last argument points at the closed port, and register then gives the retry
        // alert.
        session.SaveSwitchData(1, 0, "http://127.0.0.1", "1", "http://127.0.0.1:" + port);
        Screen1 s = screen("501000007");
        s.findViewById(R.id.register).performClick();
        assertEquals("Please try after sometime...", alert());

        // a phone without a mobile radio, on Wi-Fi, asks a switch named without a scheme over TLS
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        try (ServerSocket sw = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The app's first byte to sw is 0x16, the record type of a TLS handshake.
            List<Integer> bytes = firstBytes(sw);
            session.SaveSwitchData(1, sw.getLocalPort(), "127.0.0.1", "1", backend.url());
            s.findViewById(R.id.forgot).performClick();
            submit(R.id.forgot, "1234", "1234");
            assertEquals("Please try after sometime...", alert());
            assertEquals(List.of(0x16), bytes);
        }

        // With both networks disconnected, the forgot flow ends in the no-connection alert.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        s.findViewById(R.id.forgot).performClick();
        submit(R.id.forgot, "1234", "1234");
        assertEquals("No Internet Connection!", alert());
    }

    @Test
    public void repliesLackingAFieldAreReported() throws Exception {
        Map<String, String> replies = new HashMap<>();
        HttpServer api = serve(replies);
        // The last argument sends the /api calls to api, which answers from the map. The port
        // stays the backend's, and the OTP step below still uses backend OTPs.
        session.SaveSwitchData(1, URI.create(backend.url()).getPort(), "http://127.0.0.1", "1", "http://127.0.0.1:" + api.getAddress().getPort());
        Screen1 s = screen("501000008");
        // A check-user reply without customer_exists gives the retry alert.
        replies.put("/api/check-user", "{\"message\":\"Customer exists\"}");
        s.findViewById(R.id.register).performClick();
        assertEquals("Please try after sometime...", alert());

        replies.put("/api/check-user", "{\"customer_exists\":\"true\",\"message\":\"Customer exists\"}");
        // A login reply without status gives the retry alert.
        replies.put("/api/login", "{\"message\":\"Login successful\"}");
        s.findViewById(R.id.register).performClick();
        submit(R.id.login, "1234");
        assertEquals("Please try after sometime...", alert());

        replies.put("/api/check-user", "{\"customer_exists\":\"false\",\"message\":\"Customer not found\"}");
        // A register reply without status fails only after the OTP step, and no home screen opens.
        replies.put("/api/register", "{\"message\":\"Registered successfully\"}");
        s.findViewById(R.id.register).performClick();
        submit(R.id.login, "1234", "1234");
        verify(s, otpScreen(s), backend.otp("971501000008"));
        assertEquals("Please try after sometime...", alert());
        assertNull(shadowOf(s).peekNextStartedActivity());
        api.stop(0);
    }

    /** Screen1 with the UAE picked and the number typed. */
    private static Screen1 screen(String number) {
        // setup runs the full lifecycle before the picker and the field are set.
        Screen1 s = Robolectric.buildActivity(Screen1.class).setup().get();
        ((CountryCodePicker) s.findViewById(R.id.countrycode)).setCountryForPhoneCode(971);
        ((EditText) s.findViewById(R.id.mobileeditText)).setText(number);
        return s;
    }

    /** Waits for a PIN popup, types the PIN (and the repeated one) and clicks the button. */
    private static Dialog submit(int button, String... pins) {
        // Waits for a dialog holding the PIN field, which tells the PIN popups apart from progress
        // dialogs and alerts.
        pump(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.pinhint) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edt_otp1)).setText(pins[0]);
        // The second field is typed only when a repeated PIN is given, since a known number's
        // login popup needs only the first.
        if (pins.length > 1) ((EditText) d.findViewById(R.id.edt_otp11)).setText(pins[1]);
        d.findViewById(button).performClick();
        return d;
    }

    private static String errors(Dialog d) {
        // Gives "first-field error/second-field error", where a missing error reads as null.
        return ((TextInputLayout) d.findViewById(R.id.pinhint)).getError() + "/" + ((TextInputLayout) d.findViewById(R.id.repinhint)).getError();
    }

    /** The message of the next alert that is not a progress dialog. */
    private static String alert() {
        // ProgressDialog is itself an AlertDialog, so it is excluded in order to wait past the
        // progress dialog.
        pump(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return dialogMessage();
    }

    private OTPVerification otpScreen(Screen1 s) {
        // Waits for Screen1 to start the OTP screen, keeps the intent in request, and builds the
        // screen from it.
        pump(() -> shadowOf(s).peekNextStartedActivity() != null);
        request = shadowOf(s).getNextStartedActivity();
        return Robolectric.buildActivity(OTPVerification.class, request).setup().get();
    }

    /** Types the OTP, clicks verify and hands the screen's result back to Screen1. */
    private void verify(Screen1 s, OTPVerification o, String otp) {
        ((EditText) o.findViewById(R.id.edt_otp1)).setText(otp);
        o.findViewById(R.id.verify).performClick();
        // The OTP screen's result code and data go back to Screen1 as the answer to request.
        shadowOf(s).receiveResult(request, shadowOf(o).getResultCode(), shadowOf(o).getResultIntent());
    }

    private void assertHome(Screen1 s, String number) throws Exception {
        pump(() -> shadowOf(s).peekNextStartedActivity() != null);
        assertEquals(NavigationHome.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // Fetches the backend's current credentials for the number, which the session must hold
        // after sign-in.
        JSONObject js = post("/ott/ott.jsp", "actionId=getCredentials&msisdn=971" + number);
        HashMap<String, String> c = session.getCredentials();
        assertEquals(js.getString("subscriberId"), c.get(SessionManager.SubscriberId));
        assertEquals(js.getString("password"), c.get(SessionManager.Password));
        // The country code and the number are stored separately, and together they form the full
        // number.
        assertEquals("971" + number, c.get(SessionManager.CountryCode) + c.get(SessionManager.MobNumber));
        assertTrue(s.isFinishing());
    }

    /** Signs the number up at the backend with the PIN. */
    private static void known(String number, String pin) throws Exception {
        // Requests an OTP, spends it on getCredentials, then registers the PIN through the app's
        // JSON helper.
        post("/ott/ott.jsp", "actionId=sendOTP&msisdn=971" + number);
        post("/ott/ott.jsp", "actionId=getCredentials&msisdn=971" + number + "&otp=" + backend.otp("971" + number));
        assertEquals("true", JSONfunctions.postJSONfromURL(backend.url() + "/api/register", account(number, pin)).getString("status"));
    }

    private static boolean logsIn(String number, String pin) throws Exception {
        // True only when the backend answers with status "true".
        return JSONfunctions.postJSONfromURL(backend.url() + "/api/login", account(number, pin)).getString("status").equals("true");
    }

    private static JSONObject account(String number, String pin) throws Exception {
        return new JSONObject().put("country_code", "971").put("mobile_number", number).put("pin_number", pin);
    }
}
