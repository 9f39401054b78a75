/*
 * Robolectric tests of the signed-in app, from registration through the home screen: registration
 * outcome, balances per destination, voucher recharge, the dialer and call history, incoming
 * calls, the drawer rows, and exit and logout. Each test first calls signedIn with its own number,
 * so each gets a separate account at the backend; most then call home() to register and open
 * NavigationHome. Results are read back through SessionManager and the static views of
 * HomeFragment and One. pump idles the main looper until a condition holds, so answers that arrive
 * asynchronously are in place before the assertions.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.linphone.Navigationfragments.CallHistory;
import org.linphone.Navigationfragments.HistoryFragment;
import org.linphone.Navigationfragments.HomeFragment;
import org.linphone.Navigationfragments.One;
import org.linphone.core.LinphoneCall;
import org.linphone.navigation.ChangePinFragment;
import org.linphone.navigation.ExitActivity;
import org.linphone.navigation.NavigationHome;
import org.linphone.navigation.Screen1;
import org.linphone.navigation.TestActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class HomeTest extends AppTest {
    /** The registration step, as the app starts it. */
    private final Intent register = new Intent(app, TestActivity.class).putExtra("hide", "true");

    /** Registers the saved account as the app does, then opens the home screen it leads to. */
    private ActivityController<NavigationHome> home() {
        // Grants the contacts, audio, storage and phone-state permissions before any activity
        // starts, so the screens find them already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // Records the intro as already shown; the logout test later checks that this flag is
        // reset.
        session.SaveIntroShown(true);
        TestActivity test = Robolectric.buildActivity(TestActivity.class, register).setup().get();
        // Robolectric only records a service start request, so the test creates the service itself
        // once the registration screen is up.
        startService();
        // TestActivity finishes when registration is done. Its last started intent is then used to
        // build NavigationHome, so the home screen gets the same extras the app passes it.
        pump(test::isFinishing);
        return Robolectric.buildActivity(NavigationHome.class, shadowOf(test).getNextStartedActivity()).setup();
    }

    private static <T extends Activity> T opened(Activity from, Class<T> type) {
        // Waits until the newest started activity has the wanted class, because calls reach those
        // screens asynchronously. peek leaves the intent in place for next to take and build.
        pump(() -> shadowOf(from).peekNextStartedActivity() != null && shadowOf(from).peekNextStartedActivity().getComponent().getClassName().equals(type.getName()));
        return next(from, type);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the list item at that position in the latest platform AlertDialog. In the dialer test
     * this is the address field's long-press menu, where, as the later steps show, item 0 copies
     * and item 1 pastes.
     */
    private static void choose(int item) {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    /**
     * Presses the positive button of the latest support-library dialog. It then idles the looper
     * so the results of the button's handler, such as stopped services or started activities, can
     * be seen.
     */
    private static void yes() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registrationOpensHomeAsRegistered() throws Exception {
        signedIn("501000001");
        home();
        // A successful registration saves SipRegister as the string "true" and sets One's status
        // text to "Registered".
        assertEquals("true", session.getCredentials().get("SipRegister"));
        assertEquals("Registered", One.status.getText().toString());
    }

    @Test
    public void registrationRefusedForUnknownAccountOrWrongPassword() throws Exception {
        String id = signedIn("501000002")[0];
        // The service is started once, before the first registration screen, and serves both
        // attempts.
        startService();
        // The two attempts are an unknown subscriber id and the real id with a wrong password;
        // both must be refused in the same way.
        for (String[] account : new String[][] {{"6999999", "secret"}, {id, "wrong"}}) {
            session.saveCredentials(account[0], account[1], "0", "971", "501000002", "true");
            // The last dialog is captured first, so the wait ends only on a new dialog and not on
            // the one left over from the previous attempt.
            Dialog before = ShadowDialog.getLatestDialog();
            ActivityController<TestActivity> test = Robolectric.buildActivity(TestActivity.class, register).setup();
            pump(() -> ShadowDialog.getLatestDialog() != before);
            assertEquals("Not Registered", dialogMessage());
            assertEquals("false", session.getCredentials().get("SipRegister"));
            // The screen is destroyed before the next attempt, so only one registration screen is
            // alive at a time.
            test.destroy();
        }
    }

    @Test
    public void balanceForEachDestinationAndNoneWithoutCredit() throws Exception {
        String id = signedIn("501000003")[0];
        // A stale saved balance of 7 must be replaced by the switch's answer, which for a fresh
        // account is 0 (0 mins).
        session.saveBalance("7");
        ActivityController<NavigationHome> controller = home();
        NavigationHome home = controller.get();
        pump(() -> HomeFragment.creditbalance.getText().toString().equals("0 mins"));
        assertEquals("0", session.getCredentials().get("SipBalance"));
        // A credit of 10 drives all the minute figures below.
        backend.credit(id, 10);
        String[] mins = {"100 mins", "40 mins", "50 mins"};
        // mins is indexed by row, not by pick order. Row 1 must show 40 mins and row 2 must show
        // 50 mins. Row 0, picked last, must show 100 mins, the figure the home screen shows by
        // default after the same credit.
        for (int i : new int[] {1, 2, 0}) {
            home.findViewById(R.id.creditcountry).performClick();
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
            pump(() -> HomeFragment.creditbalance.getText().toString().equals(mins[i]));
        }

        // on resume the home screen, its balance tab and the dialer each ask the switch, one after another here
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This server answers 12.5 allowed minutes, which the home screen must show as "13 mins".
        HttpServer rates = serve(Map.of("/getRatesDetailsJson.jsp", "{\"status\":\"success\",\"minutesAllowed\":\"12.5\"}"));
        // Points the switch at the local rates server, with an explicit http scheme in the host
        // field; the last argument keeps the backend URL.
        session.SaveSwitchData(1, rates.getAddress().getPort(), "http://127.0.0.1", "1", backend.url());
        controller.pause().resume();
        // AsyncTasks now run inline, so a single idle delivers the answer and no pump is needed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13 mins", HomeFragment.creditbalance.getText().toString());
        rates.stop(0);
        // A bare listening socket records the first byte of each connection. It is given without a
        // scheme to show that plain host values lead to TLS.
        try (ServerSocket sw = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            List<Integer> bytes = firstBytes(sw);
            session.SaveSwitchData(1, sw.getLocalPort(), "127.0.0.1", "1", backend.url());
            controller.pause().resume();
            // Exactly three connections are expected, one from each asker on resume, and each must
            // open with 0x16, a TLS handshake.
            assertEquals(List.of(0x16, 0x16, 0x16), bytes);
        }
    }

    /** Taps Recharge with that voucher number and waits for the answer's dialog: its title and message. */
    private static String recharge(TestActivity screen, String voucher) {
        ((EditText) screen.findViewById(R.id.voucher)).setText(voucher);
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.recharge).performClick();
        // Waits for a dialog newer than the one already shown, so repeated recharges on the same
        // screen each wait for their own answer.
        pump(() -> ShadowDialog.getLatestDialog() != before);
        // Joins the title and the message with a colon, e.g. a warning title followed by "Unknown
        // voucher".
        return shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle() + ": " + dialogMessage();
    }

    @Test
    public void rechargeFromTheDrawerRaisesTheMinutes() throws Exception {
        signedIn("501000008");
        NavigationHome home = home().get();
        pump(() -> HomeFragment.creditbalance.getText().toString().equals("0 mins"));
        // A voucher worth 10; once it is redeemed, the default destination must show 100 mins, the
        // same figure as after a credit of 10.
        backend.voucher("5550001", 10);
        ((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        // The drawer starts the recharge screen synchronously, so next is used here rather than
        // opened.
        TestActivity screen = next(home, TestActivity.class);
        assertEquals("Morus Success: Recharged with 10.0", recharge(screen, "5550001"));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the success dialog must lead back to NavigationHome, where the new balance is
        // then awaited.
        next(screen, NavigationHome.class);
        pump(() -> HomeFragment.creditbalance.getText().toString().equals("100 mins"));
    }

    @Test
    public void rechargeRefusesEmptyUnknownAndUsedVouchers() throws Exception {
        signedIn("501000009");
        backend.voucher("5550002", 5);
        // Built without the register intent, so the screen has no hide extra, like the recharge
        // screen the drawer opens.
        TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
        // An empty voucher must only set an error on the field: no dialog is shown and no service
        // is started.
        screen.findViewById(R.id.recharge).performClick();
        assertEquals("Enter the voucher number", ((EditText) screen.findViewById(R.id.voucher)).getError());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(screen).getNextStartedService());
        // The order matters. An unregistered number is refused, the registered voucher succeeds
        // once, and the same voucher is then refused as already used.
        assertEquals("Morus Warning: Unknown voucher", recharge(screen, "5550003"));
        assertEquals("Morus Success: Recharged with 5.0", recharge(screen, "5550002"));
        assertEquals("Morus Warning: Voucher already used", recharge(screen, "5550002"));
    }

    @Test
    public void dialerEditsCallsAndRecordsTheCall() throws Exception {
        signedIn("501000004");
        ActivityController<NavigationHome> controller = home();
        NavigationHome home = controller.get();
        One.mAddress.performLongClick();
        // Pasting before anything has been copied must leave the field empty.
        choose(1);
        assertEquals("", One.mAddress.getText().toString());
        // A long press on the 00 key enters "+", and a short press enters a single 0. So "+", 9,
        // 7, 1, 5, 0, 1, 2, 3 gives "+97150123".
        home.findViewById(R.id.Digit00).performLongClick();
        for (int d : new int[] {R.id.Digit9, R.id.Digit7, R.id.Digit1, R.id.Digit5, R.id.Digit00, R.id.Digit1, R.id.Digit2, R.id.Digit3}) home.findViewById(d).performClick();
        assertEquals("+97150123", One.mAddress.getText().toString());
        View erase = home.findViewById(R.id.erase);
        // A click removes only the last character, because the field has no cursor position set.
        erase.performClick();
        assertEquals("+9715012", One.mAddress.getText().toString());
        One.mAddress.performLongClick();
        // Copies "+9715012" so that it can be pasted back after the long press on erase empties
        // the field.
        choose(0);
        erase.performLongClick();
        assertEquals("", One.mAddress.getText().toString());
        One.mAddress.performLongClick();
        choose(1);
        assertEquals("+9715012", One.mAddress.getText().toString());
        // Add contact must start an ACTION_INSERT intent that carries the dialed number as its
        // phone.
        home.findViewById(R.id.adcontact).performClick();
        Intent add = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals("+9715012", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        home.findViewById(R.id.call).performClick();
        CallOutgoingActivity call = opened(home, CallOutgoingActivity.class);
        // Pausing home matches what the host does once the call screen covers it; resuming it
        // later refreshes the history.
        controller.pause();
        assertEquals("+9715012", text(call, R.id.contact_number));
        call.findViewById(R.id.hang_up).performClick();
        pump(call::isFinishing);
        controller.resume();
        ListView history = null;
        // Looks for the history fragment among the loaded ones; its list must have the call just
        // made as its first row.
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof HistoryFragment) history = (ListView) f.getView().findViewById(R.id.contacts_list);
        assertEquals("+9715012", ((CallHistory) history.getItemAtPosition(0)).getNumber());
        // Text put in by displayTextInAddressBar must survive a pause and resume of the home
        // screen.
        One.instance().displayTextInAddressBar("0501234567");
        controller.pause().resume();
        assertEquals("0501234567", One.mAddress.getText().toString());
    }

    @Test
    public void incomingCallAnsweredOrDeclined() throws Exception {
        String id = signedIn("501000005")[0];
        NavigationHome home = home().get();
        // The backend rings this account from the given number, which the incoming screen must
        // show unchanged.
        backend.ring(id, "971509990001");
        CallIncomingActivity in = opened(home, CallIncomingActivity.class);
        assertEquals("971509990001", text(in, R.id.contact_number));
        in.findViewById(R.id.answer).performClick();
        // Answering must close the incoming screen and open the call screen, with the call's
        // streams running.
        assertTrue(in.isFinishing());
        CallOutgoingActivity call = next(in, CallOutgoingActivity.class);
        assertEquals(LinphoneCall.State.StreamsRunning, LinphoneManager.getLc().getCurrentCall().getState());
        call.findViewById(R.id.hang_up).performClick();
        pump(call::isFinishing);
        backend.ring(id, "971509990002");
        in = opened(home, CallIncomingActivity.class);
        // Declining must close the screen and leave no call in the core.
        in.findViewById(R.id.decline).performClick();
        assertTrue(in.isFinishing());
        assertEquals(0, LinphoneManager.getLc().getCallsNb());
    }

    @Test
    public void drawerRows() throws Exception {
        signedIn("501000006");
        NavigationHome home = home().get();
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        String[] rows = {"Home", "Recharge", "Refresh", "Change PIN", "Logout"};
        // Rows 1 to 5 carry the labels; position 0 is left out of the check.
        for (int i = 1; i <= 5; i++)
            assertEquals(rows[i - 1], ((TextView) drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.drawer_itemName)).getText().toString());
        // Home starts a fresh NavigationHome and finishes the current one.
        drawer.performItemClick(null, 1, 1);
        assertEquals(NavigationHome.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        drawer.performItemClick(null, 2, 2);
        Intent recharge = shadowOf(home).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), recharge.getComponent().getClassName());
        // Recharge opens TestActivity without the hide extra, while Refresh passes hide "true" as
        // registration does and sets SipRegister to "false".
        assertFalse(recharge.hasExtra("hide"));
        drawer.performItemClick(null, 3, 3);
        Intent refresh = shadowOf(home).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), refresh.getComponent().getClassName());
        assertEquals("true", refresh.getStringExtra("hide"));
        assertEquals("false", session.getCredentials().get("SipRegister"));
        drawer.performItemClick(null, 4, 4);
        // Change PIN swaps fragments, so the looper must idle before the content frame is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ChangePinFragment);
    }

    @Test
    public void backOffersExitAndLogoutClearsToLogin() throws Exception {
        signedIn("501000007");
        NavigationHome home = home().get();
        // Confirming back must stop the service and open ExitActivity, which finishes at once.
        home.onBackPressed();
        yes();
        assertEquals(LinphoneService.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
        assertTrue(next(home, ExitActivity.class).isFinishing());
        ((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 5, 5);
        // Logout ends the process with System.exit: refuse it here so that the test goes on
        System.setSecurityManager(new SecurityManager() {
            // Permits everything else, including removing this manager later; only exit is turned
            // into an exception.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        String exit = null;
        try {
            // The confirmation runs the logout, whose exit call throws here; its message records
            // the status.
            yes();
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            // Removed in finally, so later tests run without this manager whatever yes throws.
            System.setSecurityManager(null);
        }
        assertEquals("exit 0", exit);
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(Screen1.class.getName(), login.getComponent().getClassName());
        // Logout must open the login screen with CLEAR_TOP set, stop the service, clear the
        // country code and reset the intro flag.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(LinphoneService.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
        assertEquals("", session.getCredentials().get("CountryCode"));
        assertFalse(session.isintroshown());
    }
}
