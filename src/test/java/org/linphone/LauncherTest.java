package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.linphone.core.PayloadType;
import org.linphone.navigation.Screen1;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LauncherTest extends AppTest {
    @Test
    public void startKeepsG729AppliesTheTunnelAndOpensLogin() {
        LinphoneLauncherActivity launcher = Robolectric.buildActivity(LinphoneLauncherActivity.class).setup().get();
        pump(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.other).performClick();
        Intent service = shadowOf(launcher).getNextStartedService();
        assertEquals(LinphoneService.class.getName(), service.getComponent().getClassName());
        startService();
        pump(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertEquals(Screen1.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        for (PayloadType pt : LinphoneManager.getLc().getAudioCodecs())
            assertEquals(pt.getMime().equals("G729"), LinphoneManager.getLc().isPayloadTypeEnabled(pt));
        assertEquals("127.0.0.1", session.gettunnelip().get("tunnelip"));
        assertEquals("127.0.0.1", LinphonePreferences.instance().getTunnelConfig().getHost());
        assertFalse(session.isTunnelSwitched());
        assertTrue(launcher.isFinishing());
    }
}
