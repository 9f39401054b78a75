/*
 * Drives two account screens: changing the PIN from the home drawer against the backend, and
 * changing the number through Optionone. The PIN test registers an account at the backend with PIN
 * 1234 and opens the change-PIN screen. It walks the field checks in order, then confirms each
 * change by logging in at the backend with the new PIN. The number test hosts Optionone in a bare
 * activity, picks a code from its popup and follows the intent into OTPVerification.
 */
package org.linphone.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.linphone.AppTest;
import org.linphone.Navigationfragments.About;
import org.linphone.Navigationfragments.Optionone;
import org.linphone.R;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class AccountScreensTest extends AppTest {
    @Test
    public void changePinChecksTheFieldsAndChangesItWithTheBackend() throws Exception {
        signedIn("501234567");
        post("/api/register", account("1234").toString());
        startService();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        ActivityController<NavigationHome> controller = Robolectric.buildActivity(NavigationHome.class).setup();
        NavigationHome home = controller.get();
        ((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 4, 4);
        pump(() -> home.findViewById(R.id.update) != null);
        View update = home.findViewById(R.id.update);
        TextView oldHint = (TextView) home.findViewById(R.id.oldpinhint), pinHint = (TextView) home.findViewById(R.id.pinhint),
                repinHint = (TextView) home.findViewById(R.id.repinhint);
        EditText oldPin = (EditText) home.findViewById(R.id.edt_otp01), pin = (EditText) home.findViewById(R.id.edt_otp1),
                repin = (EditText) home.findViewById(R.id.edt_otp11);

        // Each click reports only the first field still empty or wrong, and clears the errors of
        // fields filled since.
        update.performClick();
        assertEquals("Enter you old PIN", oldHint.getError().toString());
        oldPin.setText("9999");
        update.performClick();
        assertNull(oldHint.getError());
        assertEquals("Enter you New PIN", pinHint.getError().toString());
        pin.setText("4321");
        update.performClick();
        assertNull(pinHint.getError());
        assertEquals("Re-enter PIN", repinHint.getError().toString());
        repin.setText("4322");
        update.performClick();
        // A mismatch shows both a toast and a field error, with slightly different texts.
        assertEquals("PIN mismatch found!", ShadowToast.getTextOfLatestToast());
        assertEquals("PIN mismatch found", repinHint.getError().toString());
        repin.setText("4321");
        // The repeated PIN now matches, so the request reaches the backend, which refuses 9999 as
        // the old PIN.
        assertEquals("Old PIN is wrong", changePin(update));
        oldPin.setText("1234");
        assertEquals("PIN changed sucessfully!", changePin(update));
        // Logging in with 4321 at the backend proves the change was saved there.
        assertEquals("true", post("/api/login", account("4321").toString()).getString("status"));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NavigationHome.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());

        // the screen goes (a rotation) before the reply comes: the PIN changes and nothing breaks
        oldPin.setText("4321");
        pin.setText("5678");
        repin.setText("5678");
        // Runs AsyncTask background work inline, so the request completes during the click. Its
        // result stays queued on the main looper until after destroy.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        update.performClick();
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The PIN change still reaches the backend even though the screen is gone.
        assertEquals("true", post("/api/login", account("5678").toString()).getString("status"));
    }

    @Test
    public void changeNumberTakesACodeFromThePopupAndOpensTheOtpScreen() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Fragment option = new Optionone();
        // About is added first so that Optionone sits above it in the same container; the next
        // check makes sure Optionone's view is a direct child of that container.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new About()).add(android.R.id.content, option).commitNow();
        assertSame(host.findViewById(android.R.id.content), option.getView().getParent());
        EditText code = (EditText) host.findViewById(R.id.countrycode), mobile = (EditText) host.findViewById(R.id.mobileeditText);
        View register = host.findViewById(R.id.register);

        register.performClick();
        assertEquals("Select your Country code!", code.getError().toString());
        shadowOf(host).setCurrentFocus(code); // a tap focuses the field
        code.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView codes = (ListView) popup.getContentView().findViewById(R.id.listview);
        // The popup lists five codes, and position 1 is +971.
        assertEquals(5, codes.getCount());
        codes.performItemClick(codes.getAdapter().getView(1, null, codes), 1, 1);
        assertEquals("+971", code.getText().toString());
        assertFalse(popup.isShowing());

        // A number made only of spaces counts as empty.
        mobile.setText("  ");
        register.performClick();
        assertEquals("Enter mobile number!", mobile.getError().toString());
        // Picking a code cleared its earlier error.
        assertNull(code.getError());
        mobile.setText("501234567");
        register.performClick();
        // A valid number finishes the host and starts the OTP screen, marked as coming from a
        // number change.
        assertTrue(host.isFinishing());
        assertEquals("changenumber", shadowOf(host).peekNextStartedActivity().getStringExtra("from"));
        OTPVerification otp = next(host, OTPVerification.class);
        // The OTP screen shows the code and the number joined by a space.
        assertEquals("+971 501234567", ((TextView) otp.findViewById(R.id.dest_number)).getText().toString());
    }

    private static JSONObject account(String pin) throws Exception {
        // Body for the backend's register and login calls, always for the same number.
        return new JSONObject().put("country_code", "971").put("mobile_number", "501234567").put("pin_number", pin);
    }

    /** Taps update and returns the message of the dialog that follows the progress dialog. */
    private static String changePin(View update) {
        // The first dialog after the click is the progress dialog; waiting until another one
        // replaces it yields the outcome dialog.
        update.performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        pump(() -> ShadowDialog.getLatestDialog() != progress);
        return dialogMessage();
    }
}
