/*
 * Runs the app's main screen: an activity with a navigation drawer whose entries either swap a
 * fragment into the content frame, restart this activity, hand off to TestActivity, or open a
 * logout or exit confirmation. On creation it forwards straight to TestActivity and finishes when
 * the session's SipRegister value is "false" or when started with a "launcher" extra. Every resume
 * checks runtime permissions, refreshes the registration and balance views that other fragments
 * expose as static fields, and, when online, starts ApiCall_GET to fetch the remaining minutes
 * into the session. ApiCall_GETSwitcherTunnel fetches tunnel settings, stores them in the session
 * and in LinphonePreferences, then forwards to TestActivity. Static helpers dump logcat into a zip
 * and offer it for email, read file extensions and delete file trees.
 */
package org.linphone.navigation;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.firebase.client.ValueEventListener;
import com.vansuita.library.CheckNewAppVersion;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.Navigationfragments.ExceptionHandler;
import org.linphone.Navigationfragments.HomeFragment;
import org.linphone.Navigationfragments.One;
import org.linphone.R;
import org.linphone.SettingsFragment;
import org.linphone.mediastream.Log;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_CONTACTS;

/**
 * The last created instance is kept in a static field, and several views are static, so code
 * elsewhere can reach this screen without holding a reference to it.
 */
public class NavigationHome extends AppCompatActivity {
    /**
     * Tracks the fragment last put into the content frame; onBackPressed uses it to choose between
     * the exit dialog and a restart of this activity.
     */
    Fragment currentFragment;
    /**
     * Load or save data
     */
    SessionManager session;
    ConnectionDetector cd;
    /**
     * Of these two, only dialog is touched below: ApiCall_GETSwitcherTunnel dismisses it on
     * completion if it is showing.
     */
    ProgressDialog dialog, downprogress;
    CoordinatorLayout coordinatorLayout;
    /**
     * Static so other classes can update them; both are reassigned each time onCreate runs.
     * versionid is filled by setversionname and num by onResume.
     */
    public static TextView versionid, num;

    /**
     * Chooses which stored switcher address ApiCall_GETSwitcherTunnel posts to: true reads
     * turbulonswitcher_du, false reads turbulonswitcher_eti. It starts false and nothing shown
     * changes it.
     */
    boolean du_network = false;

    /**
     * FireBase
     */
    Firebase reference;
    ValueEventListener valueEventListener;

    /**
     * List view & adapter
     */
    List<DrawerItem> dataList;
    CustomDrawerAdapter adapter;

    /**
     * Taken from the "position" intent extra in onCreate, so it becomes null when the extra is
     * absent.
     */
    String position = "0";

    /**
     * Navigation Drawer
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Public and static so other classes can open or close the drawer; onCreate reassigns it.
     */
    public static DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    FragmentManager mFragmentManager;
    FragmentTransaction mFragmentTransaction;
    Toolbar toolbar;
    /**
     * Set by the drawer toggle callbacks and read by onPrepareOptionsMenu to hide menu items while
     * the drawer is open.
     */
    boolean DrawerState = false;

    /**
     * Only PICK_IMAGE_REQUEST is matched, in onActivityResult.
     */
    private static final int PICK_IMAGE_REQUEST = 12, SIPREGISTER = 11, PERMISSION_REQUEST_CODE = 10;

    /**
     * onResume replaces this with a new task every time, because an AsyncTask instance can be
     * executed only once.
     */
    ApiCall_GET apiCall_get;
    ApiCall_GETSwitcherTunnel apiCall_getSwitcherTunnel;
    /**
     * Assigned at the very start of onCreate and never cleared, so it points at the most recently
     * created activity, including one that has since finished.
     */
    private static NavigationHome instance;

    /**
     * Returns the static instance; before the first onCreate this is null.
     */
    public static NavigationHome instance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set before any other setup so that code reached during creation, such as the
        // uncaught-exception handler, can already find this activity.
        instance = this;
        // Setup handler for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.navigation);
        session = new SessionManager(getApplicationContext());
        cd = new ConnectionDetector(getApplicationContext());
        dialog = new ProgressDialog(this);
        downprogress = new ProgressDialog(this);
        // Requires the credentials map to hold a non-null SipRegister entry. finish() does not
        // return from onCreate, so the view setup below still runs even after forwarding to
        // TestActivity.
        if (session.getCredentials().get("SipRegister").equals("false")) {
            Intent i = new Intent(NavigationHome.this, TestActivity.class);
            i.putExtra("hide", "true");
            startActivity(i);
            finish();
        } else if (getIntent().hasExtra("launcher")) {
            Intent i = new Intent(NavigationHome.this, TestActivity.class);
            i.putExtra("hide", "true");
            startActivity(i);
            finish();
        }
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        versionid = (TextView) findViewById(R.id.versionid);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is made the support action bar before it is hidden, so the
        // getSupportActionBar calls below return it and the drawer toggle has an action bar to
        // work with.
        setSupportActionBar(toolbar);
        toolbar.setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        dataList = new ArrayList<>();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        LayoutInflater inflater = getLayoutInflater();
        // Must run after versionid is looked up, since it writes the version text into that view.
        setversionname();
        // The header is inflated without a parent and added before setAdapter, which ListView
        // requires on older API levels. Because it takes position 0, the drawer entries start at
        // position 1 in SelectItem.
        View listHeaderView = inflater.inflate(R.layout.nav_header, null, false);
        num = (TextView) listHeaderView.findViewById(R.id.num);
        mDrawerList.addHeaderView(listHeaderView);
        // Order matters: with the header at 0, these map to positions 1 through 5 (Home, Recharge,
        // Refresh, Change PIN, Logout) in SelectItem.
        dataList.add(new DrawerItem("Home", 0));
        dataList.add(new DrawerItem("Recharge", 0));
        dataList.add(new DrawerItem("Refresh", 0));
        dataList.add(new DrawerItem("Change PIN", 0));
        dataList.add(new DrawerItem("Logout", 0));
        adapter = new CustomDrawerAdapter(this, R.layout.drawer_listitem, dataList);
        mDrawerList.setAdapter(adapter);
        position = getIntent().getStringExtra("position");
        // HomeFragment is always the first fragment shown, whatever the position extra says;
        // onBackPressed relies on this when it restarts the activity.
        currentFragment = new HomeFragment();
        mFragmentManager = getSupportFragmentManager();
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.content_frame, currentFragment).commit();
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        // The same app_name string serves as the accessibility text for both the open and the
        // close action.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name) {

            public void onDrawerClosed(View view) {
                DrawerState = false;
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                DrawerState = true;
                // Hides the soft keyboard when the drawer opens, if some view holds focus, so it
                // does not cover the drawer list.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                View focus = getCurrentFocus();
                if (focus != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
                invalidateOptionsMenu();
            }
        };
        // Without this registration the toggle never receives drawer events and DrawerState never
        // changes.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Builds "Version <versionName> / <tunnelid> / <switchid>"; for example versionName "2.1",
     * tunnelid 3 and switchid "7" give "Version 2.1 / 3 / 7". Any exception, including unboxing a
     * null tunnel id into the int, is printed and the text is left unchanged.
     */
    private void setversionname() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            int tunnelid = session.gettunnelid().get("tunnelid");
            String switchid = session.getswitchid().get("switchid");
            String version = pInfo.versionName + " / " + tunnelid + " / " + switchid;
            versionid.setText("Version " + version);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PICK_IMAGE_REQUEST:
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a non-cancelable alert whose single OKAY button only closes it;
     * ApiCall_GETSwitcherTunnel uses this for each of its failure paths.
     */
    private void ShowDialogError(String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Walks the view tree depth-first and resets scale to 1 and alpha to 1 on leaf views only;
     * ViewGroups themselves are not reset.
     */
    private void reset(View root) {
        if (root instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) root;
            for (int i = 0; i < parent.getChildCount(); i++)
                reset(parent.getChildAt(i));
        } else {
            root.setScaleX(1);
            root.setScaleY(1);
            root.setAlpha(1f);
        }
    }

    /**
     * Walks the view tree and gives each leaf view a click listener that removes itself on its
     * first click.
     */
    private void addListener(View root) {
        if (root instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) root;
            for (int i = 0; i < parent.getChildCount(); i++)
                addListener(parent.getChildAt(i));
        } else {
            root.setClickable(true);
            root.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    v.setOnClickListener(null);
                }
            });
        }
    }

    private boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Passes the raw ListView position, which counts the header as 0, on to SelectItem unchanged.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SelectItem(position);
        }
    }

    /**
     * Positions include the header: 1 restarts this activity, 2 opens TestActivity, 3 opens
     * TestActivity with "hide", 4 shows ChangePinFragment in place and 5 asks to log out.
     */
    public void SelectItem(int possition) {
        if (possition == 1) {
            Intent i = new Intent(NavigationHome.this, NavigationHome.class);
            startActivity(i);
            finish();
        } else if (possition == 2) {
            Intent i = new Intent(NavigationHome.this, TestActivity.class);
            startActivity(i);
            finish();
        } else if (possition == 3) {
            // The SIP status is saved as "false" before TestActivity starts, so the flag is
            // already updated when that screen reads it.
            session.saveSipstatus("false");
            Intent i = new Intent(NavigationHome.this, TestActivity.class);
            i.putExtra("hide", "true");
            startActivity(i);
            finish();
        } else if (possition == 4) {
            // Unlike the positions that restart activities, this swaps the fragment in place,
            // closes the drawer and marks the row as checked.
            currentFragment = new ChangePinFragment();
            mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.replace(R.id.content_frame, currentFragment).commit();
            mDrawerLayout.closeDrawers();
            mDrawerList.setItemChecked(possition, true);
        } else if (possition == 5) {
            // Passes true to show the logout dialog, which clears the session on confirmation, not
            // the plain exit dialog.
            logout(true);

        } else if (possition == 6) {
            logout(true);
        } else if (possition == 7) {
            currentFragment = new SettingsFragment();
            mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.replace(R.id.content_frame, currentFragment).commit();
            mDrawerLayout.closeDrawers();
            mDrawerList.setItemChecked(possition, true);
        }
    }

    /**
     * Runs "logcat -d", which dumps the current log buffer and exits, and joins its lines with
     * CRLF. zipLogs writes them into logs.zip under the app's external files directory; on success
     * an ACTION_SEND chooser is opened with the zip attached as a file URI and device Build fields
     * as the body. Only IOException is caught here.
     */
    public static void collectLogs(Context context, String emailaddress) {
        StringBuilder sb = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 2048);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
                sb.append("\r\n");
            }
            process.destroy();
            // getExternalFilesDir can return null when shared storage is unavailable, and the
            // chained call then throws before any zip is written.
            String zipfile = context.getExternalFilesDir(null).getAbsolutePath() + "/logs.zip";
            Log.i("Saving logs to " + zipfile);
            android.util.Log.i("logcustom", "Saving logs to " + zipfile);
            if (zipLogs(sb, zipfile)) {
                String appName;
                if (context != null) {
                    appName = context.getString(R.string.app_name);
                } else {
                    appName = "Morus(?)";
                }
                String serial = "Serial: " + Build.SERIAL;
                String model = "Model: " + Build.MODEL;
                String id = "ID: " + Build.ID;
                String manufact = "Manufacture: " + Build.MANUFACTURER;
                String brand = "Brand: " + Build.BRAND;
                String type = "Type: " + Build.TYPE;
                String user = "User: " + Build.USER;
                String version = "Version code: 1";
                String incremental = "Incremental:" + Build.VERSION.INCREMENTAL;
                String sdk = "SDK: " + Build.VERSION.SDK;
                String board = "Board: " + Build.BOARD;
                String brandabc = "Brand: " + Build.BRAND;
                String host = "Host: " + Build.HOST;
                String finger = "Fingerprint: " + Build.FINGERPRINT;
                String androidversion = "Release: " + Build.VERSION.RELEASE;
                // The attachment is passed as a plain file URI built from the absolute path of the
                // zip.
                Uri zipURI = Uri.parse("file://" + zipfile);
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                String[] to = {emailaddress};
                emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName + " Logs");
                emailIntent.putExtra(Intent.EXTRA_TEXT, serial + "\n" + model + "\n" + id + "\n" + manufact + "\n" + brand + "\n" + type + "\n" + user + "\n" + version + "\n" + incremental + "\n" + sdk + "\n" + board + "\n" + brandabc + "\n" + host + "\n" + finger + "\n" + androidversion);
                emailIntent.setType("application/zip");
                emailIntent.putExtra(Intent.EXTRA_STREAM, zipURI);
                try {
                    // If no app can handle the chooser, the exception is swallowed and nothing is
                    // shown to the user.
                    context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                }

            }
        } catch (IOException e) {
            Log.e(e);
            android.util.Log.i("logcustom", "" + e);
        }
    }

    /**
     * Writes the text as a single entry named logs.txt, overwriting any existing file, using the
     * platform default charset. Returns true only when every step completes; any exception is
     * logged to both loggers and gives false.
     */
    public static boolean zipLogs(StringBuilder log, String zipFileName) {
        boolean res = false;
        try (FileOutputStream dest = new FileOutputStream(zipFileName)) {
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            ZipEntry entry = new ZipEntry("logs.txt");
            out.putNextEntry(entry);
            byte data[] = log.toString().getBytes();
            out.write(data);
            // Closing the zip stream writes the central directory and also closes the file stream,
            // so the second close from try-with-resources has nothing left to do.
            out.close();
            res = true;
        } catch (Exception e) {
            Log.e("Exception when trying to zip the logs: " + e.getMessage());
            android.util.Log.e("logcustom", "Exception when trying to zip the logs: " + e.getMessage());
        }
        return res;
    }

    /**
     * Returns the text after the last dot, or null when there is no dot or the only dot is the
     * first character. Examples: "logs.zip" gives "zip", "a.b.c" gives "c", "file." gives "" and
     * ".profile" gives null. A null filename throws.
     */
    public static String getExtensionFromFileName(String filename) {
        String extension = null;
        int i = filename.lastIndexOf('.');
        if (i > 0) {
            extension = filename.substring(i + 1);
        }
        return extension;
    }

    /**
     * Tries a plain delete first, which succeeds for files and empty directories. Only when that
     * fails on a directory does it delete each child recursively and try again; a null listing
     * from listFiles skips the children, and failures are silent.
     */
    public static void recursiveFileRemoval(File path) {
        if (!path.delete() && path.isDirectory()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (File f : files) {
                    recursiveFileRemoval(f);
                }
            }
            path.delete();
        }
    }


    /**
     * Overridden with an empty body, so setTitle calls on this activity change nothing.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    /**
     * While the drawer is open this passes false, hiding every item. When the drawer is closed it
     * changes nothing, so items hidden earlier stay hidden until the menu is rebuilt.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If the nav drawer is open, hide action items related to the content view
        if (DrawerState)
            hideMenuItems(menu, !DrawerState);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the same visibility flag to every item in the menu, in order.
     */
    private void hideMenuItems(Menu menu, boolean visible) {
        for (int i = 0; i < menu.size(); i++)
            menu.getItem(i).setVisible(visible);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /// Pass the event to ActionBarDrawerToggle, if it returns
        /// true, then it has handled the app icon touch event
        return mDrawerToggle.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    protected void onDestroy() {
        super.onDestroy();
        if (session == null) {
            session = new SessionManager(this);
        }
    }

    /**
     * Returns true only when all five permissions are granted; one missing grant is enough to
     * return false. onResume calls it only on API level M and above, as the annotation requires.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkPermission() {
        int result4 = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_CONTACTS);
        int result5 = ContextCompat.checkSelfPermission(getApplicationContext(), READ_CONTACTS);
        int result6 = ContextCompat.checkSelfPermission(getApplicationContext(), RECORD_AUDIO);
        int result7 = ContextCompat.checkSelfPermission(getApplicationContext(), READ_EXTERNAL_STORAGE);
        int result8 = ContextCompat.checkSelfPermission(getApplicationContext(), READ_PHONE_STATE);
        return result4 == PackageManager.PERMISSION_GRANTED && result5 == PackageManager.PERMISSION_GRANTED && result6 == PackageManager.PERMISSION_GRANTED && result7 == PackageManager.PERMISSION_GRANTED && result8 == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts the library's asynchronous version check. When it reports a newer version, a
     * non-cancelable dialog appears whose only button opens the update link, so the dialog cannot
     * be dismissed another way.
     */
    public void CheckNewVersionAvailable() {
        CheckNewAppVersion c = new CheckNewAppVersion(NavigationHome.this);
        c.setOnTaskCompleteListener(new CheckNewAppVersion.ITaskComplete() {
            @Override
            public void onTaskComplete(final CheckNewAppVersion.Result response) {
                response.getNewVersionCode();
                response.getOldVersionCode();
                if (response.hasNewVersion()) {
                    // ..... There is a new version of this app in Play Market
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NavigationHome.this);
                    alertDialogBuilder.setMessage("A new Version of " + getString(R.string.app_name) + " is available on Playstore. Update your app for continuing");
                    alertDialogBuilder.setTitle("Update available!");
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            response.openUpdateLink();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        }).execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause is reported to Platform and matched by activityResumed in onResume.
        Platform.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Platform.activityResumed();
        // getCurrentFocus can be null, and the resulting exception is caught, so hiding the
        // keyboard here is best effort only.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A missing permission leads to a dialog whose OK button opens the exit confirmation,
            // not a permission request.
            if (!checkPermission()) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage("You cannot run " + getString(R.string.app_name) + " without allowing the Permissions. Please goto Settings and allow the Permissions for " + getString(R.string.app_name));
                alertDialogBuilder.setTitle("Permission Denial!");
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout(false);
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
        // Clears the call-connected flag whenever this screen comes back to the front.
        if (session.iscallconnected()) {
            session.SaveCallConnected(false);
        }
        String res = session.getCredentials().get("SipRegister");
        String credit = session.getCredentials().get("SipBalance");
        String ccode = session.getCredentials().get("CountryCode");
        String mobnum = session.getCredentials().get("MobNumber");
        // The One views are set only after their screen has been built, so this null check skips
        // the update before then. With SipRegister "true" and SipBalance "45" the balance reads
        // "45 mins"; otherwise the balance widgets are hidden and get the loading text.
        if (One.status != null) {
            if (res.equals("true")) {
                One.status.setText("Registered");
                One.statusicon.setImageResource(R.drawable.registered);
                HomeFragment.creditbalance.setVisibility(View.VISIBLE);
                HomeFragment.creditcountryflag.setVisibility(View.VISIBLE);
                HomeFragment.dropdown.setVisibility(View.VISIBLE);
                HomeFragment.creditbalance.setText(credit + " mins");
            } else {
                One.status.setText("Not Registered");
                One.status.setTextColor(getResources().getColor(R.color.colorI));
                One.statusicon.setImageResource(R.drawable.not_registered);
                HomeFragment.creditbalance.setVisibility(View.GONE);
                HomeFragment.creditcountryflag.setVisibility(View.GONE);
                HomeFragment.dropdown.setVisibility(View.GONE);
                HomeFragment.creditbalance.setText(getString(R.string.loading_credit) + " mins");
            }
        }
        // Repeats the balance update guarded by HomeFragment's own view, and also writes the
        // country code and number into the drawer header; for example "44" and "7000000000" give
        // "44 7000000000".
        if (session.getCredentials().get("SipRegister").equals("true") && HomeFragment.creditbalance != null) {
            HomeFragment.creditbalance.setVisibility(View.VISIBLE);
            HomeFragment.creditcountryflag.setVisibility(View.VISIBLE);
            HomeFragment.dropdown.setVisibility(View.VISIBLE);
            HomeFragment.creditbalance.setText(credit + " mins");
            num.setText(ccode + " " + mobnum);
        }
        if (session != null) {
            session.isCallMade();
            if (cd != null) {
                boolean isConnected = cd.isConnectingToInternet();
                // The balance request starts only when the connection check reports connectivity;
                // offline resumes keep the balance already stored in the session.
                if (isConnected) {
                    apiCall_get = new ApiCall_GET();
                    if (apiCall_get.getStatus() == AsyncTask.Status.RUNNING) {
                        apiCall_get.cancel(true);
                        apiCall_get.execute();
                    } else {
                        apiCall_get.execute();
                    }
                }
            }
        }
    }


    private void DownCallCount(Context activity) {
    }

    /**
     * On the home fragment Back asks whether to exit. Anywhere else it restarts this activity,
     * which always opens on HomeFragment again.
     */
    @Override
    public void onBackPressed() {
        if (currentFragment instanceof HomeFragment) {
            logout(false);
        } else {
            Intent i = new Intent(NavigationHome.this, NavigationHome.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * true asks to log out: confirming clears the intro flag and changed number, stores
     * registration "false" with the loading-credit text, stops LinphoneService, opens Screen1 over
     * a cleared stack and ends the process. false asks to exit: confirming stops the service and
     * calls ExitActivity.exitApplication. "No" only closes the dialog.
     */
    private void logout(boolean val) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        if (val == true) {
            alertDialogBuilder.setTitle("Do you want to logout " + getString(R.string.app_name) + "?");
        } else {
            alertDialogBuilder.setTitle("Do you want to exit " + getString(R.string.app_name) + "?");
        }
        // set dialog message
        alertDialogBuilder.setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (val) {
                    session.SaveIntroShown(false);
                    session.saveChangedNumber("", "");
                    session.saveREgStatusandBalance("false", getString(R.string.loading_credit));
                    stopService(new Intent(Intent.ACTION_MAIN).setClass(NavigationHome.this, LinphoneService.class));
                    Intent intent = new Intent(NavigationHome.this, Screen1.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    // System.exit ends the process right after Screen1 is launched.
                    System.exit(0);
                } else {
                    try {
                        stopService(new Intent(Intent.ACTION_MAIN).setClass(NavigationHome.this, LinphoneService.class));
                        ExitActivity.exitApplication(NavigationHome.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        // create alert dialog
        android.support.v7.app.AlertDialog alert = alertDialogBuilder.create();
        // show it
        alert.show();
    }

    /**
     * POSTs a form-encoded rate query for the saved subscriber and shows the returned minutes. The
     * result string is "" on any failure, because text is assigned only after the whole response
     * has been read.
     */
    public class ApiCall_GET extends AsyncTask<Object, String, String> {
        @Override
        protected String doInBackground(Object... obj) {
            String text = "";
            BufferedReader reader = null;
            HttpURLConnection conn = null;
            // Send data
            try {
                String domain;
                if (session.getswitchip().get("switchip").toLowerCase().contains("http")) {
                    if (session.getswitchport().get("switchport") == 0) {
                        domain = session.getswitchip().get("switchip") + "/";
                    } else {
                        domain = session.getswitchip().get("switchip") + ":" + session.getswitchport().get("switchport") + "/";
                    }
                } else {
                    if (session.getswitchport().get("switchport") == 0) {
                        domain = "https://" + session.getswitchip().get("switchip") + "/";
                    } else {
                        domain = "https://" + session.getswitchip().get("switchip") + ":" + session.getswitchport().get("switchport") + "/";
                    }
                }
                // The trailing "?" stays on the URL, while all parameters go in the POST body
                // below.
                String url = domain + "getRatesDetailsJson.jsp" + "?";
                String sId = session.getCredentials().get("SubscriberId");
                String Password = session.getCredentials().get("Password");
                int cred_country = session.getcreditcountry().get("creditcountry");
                String credcountryval = "";
                // The stored credit-country index picks one of three fixed destination values: 0
                // gives the first and 1 the second. Any other value, negative ones included, gives
                // the third.
                if (cred_country == 0) {
                    credcountryval = "91";
                } else if (cred_country == 1) {
                    credcountryval = "9234";
                } else {
                    credcountryval = "8801";
                }
                // Each name and value is URL-encoded as UTF-8. The subscriber id is sent twice,
                // once as subscriberId and once as userId.
                String data = URLEncoder.encode("actionId", "UTF-8") + "=" + URLEncoder.encode("getRatesDetailsWithPassword", "UTF-8");
                data += "&" + URLEncoder.encode("subscriberId", "UTF-8") + "=" + URLEncoder.encode(sId, "UTF-8");
                data += "&" + URLEncoder.encode("destinationId", "UTF-8") + "=" + URLEncoder.encode(credcountryval, "UTF-8");
                data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(Password, "UTF-8");
                data += "&" + URLEncoder.encode("userId", "UTF-8") + "=" + URLEncoder.encode(sId, "UTF-8");

                // Defined URL  where to send data
                URL url1 = new URL(url);
                // Send POST data request
                conn = (HttpURLConnection) url1.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();
                // Get the server response
                conn.getResponseCode();
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // Read Server Response
                while ((line = reader.readLine()) != null) {
                    // Append server response in string
                    sb.append(line + "\n");
                }
                text = sb.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception ex) {
                }
            }
            return text;
        }

        /**
         * An empty result makes the JSONObject constructor throw, and the catch only prints it, so
         * a failed request leaves the stored balance untouched.
         */
        @Override
        protected void onPostExecute(String res) {
            if (res != null) {
                try {
                    JSONObject js = new JSONObject(res);
                    String status = js.getString("status");
                    if (status.equals("success")) {
                        String minutesAllowed = js.getString("minutesAllowed");
                        // Minutes are parsed as a float and rounded to the nearest whole number:
                        // "12.5" gives 13 and "12.4" gives 12. They are stored only while
                        // SipRegister is "true".
                        float getmins = Float.valueOf(minutesAllowed);
                        int res_min = Math.round(getmins);
                        if (session.getCredentials().get("SipRegister").equals("true")) {
                            session.saveBalance("" + res_min);
                            session.isCallMade(false);
                            if (HomeFragment.creditbalance != null) {
                                HomeFragment.creditbalance.setVisibility(View.VISIBLE);
                                HomeFragment.creditcountryflag.setVisibility(View.VISIBLE);
                                HomeFragment.dropdown.setVisibility(View.VISIBLE);
                                HomeFragment.creditbalance.setText(res_min + " mins");
                            }
                        }
                    } else {
                        String message = js.getString("message");
                        // Only this exact message, ignoring case, stores a zero balance; any other
                        // failure message is ignored.
                        if (message.equalsIgnoreCase("Not allowed to make call")) {
                            session.saveBalance("0");
                            session.isCallMade(false);
                            if (HomeFragment.creditbalance != null) {
                                HomeFragment.creditbalance.setVisibility(View.VISIBLE);
                                HomeFragment.creditcountryflag.setVisibility(View.VISIBLE);
                                HomeFragment.dropdown.setVisibility(View.VISIBLE);
                                HomeFragment.creditbalance.setText("0 mins");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            super.onPostExecute(res);
        }
    }

    /**
     * POSTs an empty body to the switcher address chosen by du_network, with a 30-second connect
     * timeout, and expects JSON holding a "details" object with tunnel settings.
     */
    public class ApiCall_GETSwitcherTunnel extends AsyncTask<Object, String, String> {
        @Override
        protected String doInBackground(Object... obj) {
            String data = "";

            String text = "";
            BufferedReader reader = null;
            HttpURLConnection conn = null;
            // Send data
            try {
                String domain;
                if (du_network) {
                    if (session.getturbulonswitcher_du().get("turbulonswitcher_du").toLowerCase().contains("http")) {
                        domain = session.getturbulonswitcher_du().get("turbulonswitcher_du");
                    } else {
                        domain = "https://" + session.getturbulonswitcher_du().get("turbulonswitcher_du");
                    }
                } else {
                    if (session.getturbulonswitcher_eti().get("turbulonswitcher_eti").toLowerCase().contains("http")) {
                        domain = session.getturbulonswitcher_eti().get("turbulonswitcher_eti");
                    } else {
                        domain = "https://" + session.getturbulonswitcher_eti().get("turbulonswitcher_eti");
                    }
                }
                URL url1 = new URL(domain);
                // Send POST data request
                conn = (HttpURLConnection) url1.openConnection();
                conn.setConnectTimeout(30000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();
                // Get the server response
                conn.getResponseCode();
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // Read Server Response
                while ((line = reader.readLine()) != null) {
                    // Append server response in string
                    sb.append(line + "\n");
                }
                text = sb.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return text;
        }

        @Override
        protected void onPostExecute(String res) {
            // The progress dialog is closed first so that it goes away whatever the outcome.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (res != null) {
                try {
                    JSONObject js = new JSONObject(res);
                    JSONObject details = js.getJSONObject("details");
                    if (details != null) {
                        String tunnelip = details.getString("tunnelip");
                        String tunnelport = details.getString("tunnelport");
                        String tunnelid = details.getString("tunnelid");
                        String tunnelversionid = details.getString("tunnelversionid");
                        // Argument order is version id, port, ip, tunnel id. Each value except the
                        // ip must be an integer string.
                        session.SaveTunnelData(Integer.valueOf(tunnelversionid), Integer.valueOf(tunnelport), tunnelip, Integer.valueOf(tunnelid));
                        try {
                            LinphonePreferences mPrefs = LinphonePreferences.instance();
                            // When preferences are available the new host and port are applied and
                            // tunnelSwitched is recorded as false; otherwise it is recorded as
                            // true. Either way the user is then sent to TestActivity.
                            if (mPrefs != null) {
                                mPrefs.setTunnelHost(tunnelip);
                                mPrefs.setTunnelPort(Integer.valueOf(tunnelport));
                                session.tunnelSwitched(false);
                            } else {
                                session.tunnelSwitched(true);
                            }
                            Intent i = new Intent(NavigationHome.this, TestActivity.class);
                            i.putExtra("hide", "true");
                            startActivity(i);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            android.util.Log.e("errreerrerrr", "" + e);
                        }
                    } else {
                        ShowDialogError("Please try again later...", getString(R.string.app_name) + " Warning!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ShowDialogError("Please try again later...", getString(R.string.app_name) + " Warning!");
                }
            } else {
                // Reached only if res is null. A failed request returns "", which fails JSON
                // parsing instead and shows the same warning from the catch above.
                ShowDialogError("Please try again later...", getString(R.string.app_name) + " Warning!");
            }
            super.onPostExecute(res);
        }
    }
}
