/*
 * Tests of features away from the call path: the tunnel settings screen, push messages, log
 * collection and sharing, and the new-version prompt. Each test stands alone; only the version
 * test changes static state, and storeAsBefore resets it after every test.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.vansuita.library.CheckNewAppVersion;

import java.io.File;
import java.io.FileInputStream;
import java.util.Scanner;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.linphone.firebase.FirebaseMessaging;
import org.linphone.navigation.NavigationHome;
import org.linphone.navigation.TunnelChangerandLogger;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MiscTest extends AppTest {
    @After
    public void storeAsBefore() {
        // Clears the store version code that the version test fakes, so later tests see no pending
        // update.
        CheckNewAppVersion.setStoreVersionCode(null);
    }

    @Test
    public void tunnelSettingsCheckBothFieldsThenSaveAndApply() {
        session.SaveTunnelData(3, 443, "127.0.0.2", 5);
        TunnelChangerandLogger screen = Robolectric.buildActivity(TunnelChangerandLogger.class).setup().get();
        EditText ip = (EditText) screen.findViewById(R.id.tunnelip), port = (EditText) screen.findViewById(R.id.tunnelport);
        port.setText("5060");
        // An IP made only of spaces counts as empty.
        ip.setText("  ");
        screen.findViewById(R.id.savebutton).performClick();
        assertEquals("Enter Tunnel Ip here", ip.getError());
        // Only the field that fails the check gets an error; the other one is left clear.
        assertNull(port.getError());
        ip.setText("127.0.0.1");
        port.setText("");
        screen.findViewById(R.id.savebutton).performClick();
        assertEquals("Enter Tunnel Port here", port.getError());
        assertNull(ip.getError());
        // A refused save must leave the stored IP as it was seeded.
        assertEquals("127.0.0.2", session.gettunnelip().get("tunnelip"));
        port.setText("5060");
        screen.findViewById(R.id.savebutton).performClick();
        // The third save passes both checks and stores the new values, but the service is not
        // running yet.
        assertEquals("127.0.0.1", session.gettunnelip().get("tunnelip"));
        assertEquals(5060, (int) session.gettunnelport().get("tunnelport"));
        assertEquals(3, (int) session.gettunnelversion().get("tunnelversion"));
        assertEquals(5, (int) session.gettunnelid().get("tunnelid"));
        // saved while the service is down, applied once it runs
        startService();
        // Saving again once the service runs must also apply the host and port to the live tunnel
        // config.
        screen.findViewById(R.id.savebutton).performClick();
        assertEquals("127.0.0.1", LinphonePreferences.instance().getTunnelConfig().getHost());
        assertEquals(5060, LinphonePreferences.instance().getTunnelConfig().getPort());
    }

    @Test
    public void pushMessageNotifiesAndOpensTheApp() {
        FirebaseMessaging service = Robolectric.buildService(FirebaseMessaging.class).create().get();
        // A data message with a title and a body must be posted as a notification that shows both.
        service.onMessageReceived(new RemoteMessage.Builder("me").addData("title", "Offer").addData("body", "Cheap calls").build());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Offer", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Cheap calls", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must open the launcher.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LinphoneLauncherActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void logsAreZippedAndShared() throws Exception {
        NavigationHome.collectLogs(app, "support@127.0.0.1");
        // The started intent is a wrapper holding the send intent in EXTRA_INTENT, as a chooser
        // does.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/zip", share.getType());
        assertEquals("support@127.0.0.1", share.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri zip = share.getParcelableExtra(Intent.EXTRA_STREAM);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip.getPath()))) {
            assertEquals("logs.txt", in.getNextEntry().getName());
            // The zip holds one entry, logs.txt; here it contains only the logcat banner line,
            // which ends in CRLF.
            assertEquals("--------- beginning of main\r\n", new Scanner(in).useDelimiter("\\A").next());
        }
        // zipLogs must return false when the zip cannot be written at a path under none/.
        assertFalse(NavigationHome.zipLogs(new StringBuilder("x"), new File(app.getFilesDir(), "none/logs.zip").getPath()));
    }

    @Test
    public void newVersionIsOfferedAndOpensTheStore() throws Exception {
        signedIn("501234567");
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE);
        // The service must run before NavigationHome is built directly, since no registration
        // screen starts it here.
        startService();
        NavigationHome home = Robolectric.buildActivity(NavigationHome.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        home.CheckNewVersionAvailable();
        shadowOf(Looper.getMainLooper()).idle();
        // With no store version set, no update dialog appears and the latest alert dialog is still
        // the earlier one.
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        // A store version one above the installed versionCode must bring up the "Update
        // available!" prompt.
        CheckNewAppVersion.setStoreVersionCode(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode + 1);
        home.CheckNewVersionAvailable();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available!", shadowOf(update).getTitle());
        // The positive button must start a VIEW intent for this package's store page.
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=org.linphone", store.getDataString());
    }
}
