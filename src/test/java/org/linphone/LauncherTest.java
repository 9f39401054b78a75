/*
 * Tests of the launcher's start path. It fetches the remote config from the URL in firebase.url,
 * shows a chooser dialog, starts LinphoneService when the chooser's other button is pressed, and
 * then opens the login screen. The test itself must create the service after the start request,
 * because Robolectric only records that request. A config that lacks a key ends in a try-again
 * dialog instead of the chooser.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.linphone.core.PayloadType;
import org.linphone.navigation.Screen1;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LauncherTest extends AppTest {
    @Test
    public void startKeepsG729AppliesTheTunnelAndOpensLogin() {
        LinphoneLauncherActivity launcher = Robolectric.buildActivity(LinphoneLauncherActivity.class).setup().get();
        // The chooser appears asynchronously, so the test waits for any dialog at all.
        pump(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.other).performClick();
        Intent service = shadowOf(launcher).getNextStartedService();
        assertEquals(LinphoneService.class.getName(), service.getComponent().getClassName());
        startService();
        pump(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertEquals(Screen1.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // Each audio codec must be enabled exactly when its MIME type is G729, so G729 is the only
        // one left on.
        for (PayloadType pt : LinphoneManager.getLc().getAudioCodecs())
            assertEquals(pt.getMime().equals("G729"), LinphoneManager.getLc().isPayloadTypeEnabled(pt));
        // The tunnel IP from the config must be both saved in the session and applied to the
        // tunnel config, with the tunnel not marked as switched.
        assertEquals("127.0.0.1", session.gettunnelip().get("tunnelip"));
        assertEquals("127.0.0.1", LinphonePreferences.instance().getTunnelConfig().getHost());
        assertFalse(session.isTunnelSwitched());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void configLackingAKeyIsReportedAndASwitcherWithoutSchemeIsAskedOverTls() throws Exception {
        // The map stays mutable, so the config server's answer can change between the two
        // launches.
        Map<String, String> replies = new HashMap<>();
        HttpServer config = serve(replies);
        // Sends the app to the local config server; the finally block points it back at the
        // backend for the other tests.
        System.setProperty("firebase.url", "http://127.0.0.1:" + config.getAddress().getPort());
        try (ServerSocket switcher = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // A config with only turbulon lacks a key the launcher needs, and the launcher reports
            // this as "Please try again later...".
            replies.put("/details.json", "{\"details\":{\"turbulon\":\"127.0.0.1\"}}");
            Robolectric.buildActivity(LinphoneLauncherActivity.class).setup();
            pump(() -> ShadowDialog.getLatestDialog() != null);
            assertEquals("Please try again later...", dialogMessage());

            JSONObject details = details();
            // The full backend config plus a switcher address given as host:port, with no scheme.
            details.getJSONObject("details").put("turbulonswitcher_eti", "127.0.0.1:" + switcher.getLocalPort());
            replies.put("/details.json", details.toString());
            List<Integer> bytes = firstBytes(switcher);
            // The error dialog from the first launch is still the latest, so the wait must be for
            // a newer dialog.
            Dialog before = ShadowDialog.getLatestDialog();
            Robolectric.buildActivity(LinphoneLauncherActivity.class).setup();
            pump(() -> ShadowDialog.getLatestDialog() != before);
            ShadowDialog.getLatestDialog().findViewById(R.id.other).performClick();
            startService();
            pump(() -> !bytes.isEmpty());
            // Exactly one connection reached the switcher, and it began with 0x16, so the host
            // without a scheme was contacted over TLS.
            assertEquals(List.of(0x16), bytes);
        } finally {
            System.setProperty("firebase.url", backend.url());
            config.stop(0);
        }
    }
}
