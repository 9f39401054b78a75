/*
 * Drives the home screen's history and contacts tabs, and the history store, under Robolectric,
 * using the shared app, session and helpers of AppTest. History rows go in through
 * DatabaseHandler. Contacts come from the Phones provider registered under the contacts authority,
 * whose rows each test fills before the tab queries them. The private helpers open a signed-in
 * NavigationHome, wait for a tab's fragment to resume, and act on list rows by building each row
 * view from the adapter, so every check reads what the adapter would show.
 */
package org.linphone.Navigationfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.linphone.AppTest;
import org.linphone.R;
import org.linphone.navigation.NavigationHome;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class HistoryContactsTest extends AppTest {
    /** The phone's contacts: the rows a test puts in, for Phone.CONTENT_URI only. */
    public static class Phones extends ContentProvider {
        /**
         * Rows go in column order: name, number, photo URI. A row of another length makes
         * MatrixCursor.addRow throw. The list is read on every query, so rows added after creation
         * show up at the next load.
         */
        final List<Object[]> rows = new ArrayList<>();

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Any URI other than the phone-number one yields no cursor.
            if (!uri.equals(Phone.CONTENT_URI)) return null;
            MatrixCursor c = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI});
            for (Object[] row : rows) c.addRow(row);
            return c;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Test
    public void historyTabListsNewestFirstDeletesOnConfirmAndFillsTheDialer() throws Exception {
        DatabaseHandler db = new DatabaseHandler(app);
        // Bob's time is 90 seconds later than Ann's, so a newest-first list puts Bob at position
        // 0.
        call(db, "Ann", "+971 50 111 2222", "1700000000000");
        call(db, "Bob", "+971 50 333 4444", "1700000090000");
        NavigationHome home = home().get();
        View tab = tab(home, HistoryFragment.class);
        ListView list = (ListView) tab.findViewById(R.id.contacts_list);
        assertEquals("Bob", name(list, 0));
        assertEquals("Ann", name(list, 1));
        // Cancelling the confirmation leaves both rows; only the positive button deletes.
        delete(list, 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list.getCount());
        delete(list, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getCount());
        assertEquals("Ann", name(list, 0));

        // Clicking Ann's row stores her number with spaces stripped in the session, while the
        // started activity gets it as typed, and home finishes.
        list.performItemClick(null, 0, 0);
        assertEquals("+971501112222", session.getSelectedNumber().get("SelectedNumber"));
        assertEquals("+971 50 111 2222", shadowOf(home).peekNextStartedActivity().getStringExtra("number"));
        assertTrue(home.isFinishing());

        // Deleting the last row swaps the list for the empty-history text.
        delete(list, 0, DialogInterface.BUTTON_POSITIVE);
        TextView empty = (TextView) tab.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No call history!", empty.getText().toString());
        assertEquals(View.GONE, list.getVisibility());

        // The next NavigationHome opens from the started intent, and its dialer field is polled
        // until it holds the stored number.
        next(home, NavigationHome.class);
        pump(() -> One.mAddress.getText().toString().equals("+971501112222"));
    }

    @Test
    public void historyStoreUpgradeDropsTheOldTableAndResetsTheSession() {
        // Session values are set to loopback so the assertions below can tell that they were
        // reset.
        session.SaveTunnelData(1, 5060, "127.0.0.1", 1);
        session.SaveSwitchData(1, 80, "127.0.0.1", "1", "http://127.0.0.1");
        session.saveSipstatus("true");
        SQLiteDatabase old = app.openOrCreateDatabase("duke", 0, null);
        // The old schema has no name column, and version 3 makes opening DatabaseHandler take its
        // upgrade path.
        old.execSQL("CREATE TABLE CallHistory(id1 INTEGER PRIMARY KEY, number TEXT, dateandtime TEXT)");
        old.execSQL("INSERT INTO CallHistory(number, dateandtime) VALUES (?, ?)", new Object[] {"+971501112222", "1700000000000"});
        old.setVersion(3);
        old.close();

        DatabaseHandler db = new DatabaseHandler(app);
        // The old row is gone, and the tunnel, switch and SIP registration values no longer hold
        // what was saved above.
        assertTrue(db.GET_History().isEmpty());
        assertNotEquals("127.0.0.1", session.gettunnelip().get("tunnelip"));
        assertNotEquals("127.0.0.1", session.getswitchip().get("switchip"));
        assertEquals("false", session.getCredentials().get("SipRegister"));
        // The rebuilt table takes a named entry and returns it.
        call(db, "Ann", "+971 50 111 2222", "1700000000000");
        assertEquals("Ann", db.GET_History().get(0).getName());
    }

    @Test
    public void contactsTabListsThePhonesContactsSearchesByNameAndFillsTheDialer() throws Exception {
        // Registering the provider under ContactsContract.AUTHORITY routes the fragment's contact
        // queries to Phones.
        Phones phones = Robolectric.buildContentProvider(Phones.class).create(ContactsContract.AUTHORITY).get();
        ActivityController<NavigationHome> controller = home();
        NavigationHome home = controller.get();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        View tab = tab(home, ContactsFragment.class);
        ListView list = (ListView) tab.findViewById(R.id.contacts_list);
        TextView empty = (TextView) tab.findViewById(R.id.empty);
        // With no rows, the tab shows its empty text and hides the list.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No contacts!", empty.getText().toString());
        assertEquals(View.GONE, list.getVisibility());

        phones.rows.add(new Object[] {"Alice Smith", "+971 50 333 4444", null});
        phones.rows.add(new Object[] {"Bob Jones", "+91 98765 43210", null});
        // Pausing and resuming makes the tab query again and pick up the two rows.
        controller.pause().resume();
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(2, list.getCount());
        ((EditText) tab.findViewById(R.id.key)).setText("SMI");
        assertEquals(1, list.getCount());
        assertEquals("Alice Smith", name(list, 0));

        // The add button opens the system's new-contact form.
        tab.findViewById(R.id.addfab).performClick();
        Intent add = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, add.getType());
        // Position 0 of the filtered list is Alice, so her number is the one stored and dialled.
        list.performItemClick(null, 0, 0);
        assertEquals("+971503334444", session.getSelectedNumber().get("SelectedNumber"));
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(NavigationHome.class.getName(), dial.getComponent().getClassName());
        assertEquals("+971 50 333 4444", dial.getStringExtra("number"));
        assertTrue(home.isFinishing());
    }

    /**
     * Signs in, starts the service and grants the permissions the home screen asks for, then
     * builds it through its full lifecycle.
     */
    private ActivityController<NavigationHome> home() throws Exception {
        signedIn("501234567");
        startService();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        return Robolectric.buildActivity(NavigationHome.class).setup();
    }

    /** The view of the home screen's tab of the given type, once it is resumed. */
    private static View tab(NavigationHome home, Class<?> type) {
        // A one-element array lets the lambda hand out the fragment it found; if several match,
        // the last one wins.
        Fragment[] found = new Fragment[1];
        pump(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.isResumed()) found[0] = f;
            return found[0] != null;
        });
        return found[0].getView();
    }

    /**
     * Adds one history entry with a placeholder image value.
     */
    private static void call(DatabaseHandler db, String name, String number, String date) {
        CallHistory h = new CallHistory();
        h.setName(name);
        h.setNumber(number);
        h.setDate(date);
        h.setImgurl("nil");
        db.Add_History(h);
    }

    /**
     * Builds a fresh row view through the adapter, so it works whether or not the ListView has
     * laid out children.
     */
    private static String name(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString();
    }

    /**
     * Clicks the row's delete icon and answers the confirmation with the given button. It then
     * runs the main looper so that work posted by the click finishes before the caller checks the
     * list.
     */
    private static void delete(ListView list, int i, int button) {
        list.getAdapter().getView(i, null, list).findViewById(R.id.del).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
