/*
 * HomeFragment drives the main tabbed screen: a toolbar that shows SIP registration state and the
 * remaining minutes for a chosen destination country, plus a pager holding One, HistoryFragment
 * and ContactsFragment. onCreateView builds every view, the country pickers, the tabs and a
 * LinphoneCore listener. onResume adds that listener to the core and refreshes the balance, and
 * onPause removes it. Registration callbacks and getStatusIconText write "true" or "false" into
 * SessionManager and show or hide the balance views. ApiCall_GET posts the stored credentials and
 * country to the switch server and stores the rounded minutes it returns. The static view fields
 * and instance are only valid after onCreateView has run.
 */
package org.linphone.Navigationfragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.R;
import org.linphone.core.LinphoneContent;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.mediastream.Log;
import org.linphone.navigation.ConnectionDetector;
import org.linphone.navigation.InitPagerAdapter;
import org.linphone.navigation.NavigationHome;
import org.linphone.navigation.SessionManager;
import org.linphone.navigation.TestActivity;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * The stored credit-country index (0, 1 or 2) is the shared key here: it picks the toolbar flag,
 * the picker row and the destination id sent to the server.
 */
public class HomeFragment extends Fragment {
    /**
     * Request codes handed to ActivityCompat.requestPermissions; the grant result comes back to
     * the host activity tagged with these values.
     */
    private static final int PERMISSIONS_REQUEST_SYNC = 207;
    private static final int PERMISSIONS_REQUEST_CONTACTS = 208;
    /**
     * Assigned near the end of onCreateView and never cleared in this class, so it keeps pointing
     * at the last fragment that built its views.
     */
    private static HomeFragment instance;
    /**
     * Static, so they refer to the views of the most recent onCreateView; anything that reads them
     * before that gets null.
     */
    public static TextView creditbalance, creditcountry, toolbar_title;
    public static ImageView creditcountryflag, dropdown;
    ListPopupWindow listPopupWindow;
    CoordinatorLayout coordinatorLayout;
    SessionManager session;
    String[] products = {"India", "Pakistan", "Bangladesh"};
    static Context c;
    private LinphoneCoreListenerBase mListener;
    TabLayout tabLayout;
    ViewPager viewPager;
    InitPagerAdapter mPagerAdapter;
    private Menu menu;
    ProgressDialog pDialog;
    ConnectionDetector cd;
    private boolean callTransfer = false;
    AlertDialog alert1;
    /**
     * Holds the latest balance request; fetchAvailMinutes replaces it on every call.
     */
    ApiCall_GET apiCall_get;
    /**
     * True from the end of onCreateView until onDetach; mListener ignores registration events
     * while it is false.
     */
    private boolean isAttached = false;
    /**
     * Stops defaultmenu from stacking a second country dialog; it is reset only when a country is
     * picked in that dialog.
     */
    boolean alertshown = false;


    /**
     * True once any HomeFragment has reached the instance assignment in onCreateView.
     */
    public static final boolean isInstanciated() {
        return instance != null;
    }

    /**
     * Throws a RuntimeException when no fragment has been created yet, so callers should check
     * isInstanciated first.
     */
    public static final HomeFragment instance() {
        if (instance != null)
            return instance;
        throw new RuntimeException("LinphoneActivity not instantiated yet");
    }

    /**
     * The "position" argument is stored in the fragment's Bundle but is not read anywhere in this
     * class.
     */
    public static HomeFragment newInstance(String pos) {
        HomeFragment frag = new HomeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("position", pos);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Re-syncs the toolbar with the session each time the fragment becomes visible. Everything
     * after setCreditCountry is gated on One.status existing, so if One's views are not built yet,
     * no status change, listener registration or balance request happens.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A new SessionManager is built on every resume; all reads below go through it.
        session = new SessionManager(getContext());

        // Runs first so the flag matches the stored country before the balance text changes.
        setCreditCountry();

        String res, credit, ccode, mobnum;
        // SipRegister must be present: res.equals is called on it directly. The session stores the
        // state as the strings "true" and "false".
        res = session.getCredentials().get("SipRegister");
        credit = session.getCredentials().get("SipBalance");
        ccode = session.getCredentials().get("CountryCode");
        mobnum = session.getCredentials().get("MobNumber");

        // The inner One.status checks repeat this outer guard, so only the SipRegister value
        // decides which branch runs.
        if (One.status != null) {
            if (res.equals("true")) {
                if (One.status != null) {
                    creditbalance.setVisibility(View.VISIBLE);
                    creditcountryflag.setVisibility(View.VISIBLE);
                    dropdown.setVisibility(View.VISIBLE);
                    One.status.setText("Registered");
                    creditbalance.setText(credit + " mins");
                    One.status.setTextColor(getResources().getColor(R.color.edittext));
                    One.statusicon.setImageResource(R.drawable.registered);

                }
            } else {
                if (One.status != null) {
                    creditbalance.setVisibility(View.GONE);
                    creditcountryflag.setVisibility(View.GONE);
                    dropdown.setVisibility(View.GONE);
                    creditbalance.setText("2131231253 mins");
                    creditbalance.setVisibility(View.GONE);
                    One.status.setText("Not Registered");
                    One.status.setTextColor(getResources().getColor(R.color.colorI));
                    One.statusicon.setImageResource(R.drawable.not_registered);
                }
            }

            // Re-reads the session and, when registered, also writes country code and mobile
            // number into NavigationHome's num view.
            if (creditbalance != null && session.getCredentials().get("SipRegister").equals("true")) {
                creditbalance.setVisibility(View.VISIBLE);
                creditcountryflag.setVisibility(View.VISIBLE);
                dropdown.setVisibility(View.VISIBLE);
                creditbalance.setText(credit + " mins");
                NavigationHome.num.setText(ccode + " " + mobnum);
            }
            // Returns null when the manager is gone. In that case the listener is not added and
            // One.status gets fixed text instead of a real state.
            LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
            if (lc != null) {
                lc.addListener(mListener);
                LinphoneProxyConfig lpc = lc.getDefaultProxyConfig();

                if (lpc != null) {
                    // Replays the default proxy's current state through mListener with a null
                    // message, so the UI catches up without waiting for the next core event.
                    mListener.registrationState(lc, lpc, lpc.getState(), null);
                }

                lc.getCurrentCall();

            } else {
                if (One.status != null) {
                    One.status.setText("ggghghghghghg");
                }

            }
            // Passing false refreshes the balance quietly, without the progress dialog.
            fetchAvailMinutes(false);

        }
    }

    /**
     * Maps the stored index to a flag: 0 gives the India flag, 1 the Pakistan flag, and any other
     * value the Bangladesh flag. It does nothing before onCreateView has found creditcountryflag.
     * The stored value is unboxed to int, so a missing "creditcountry" entry would throw.
     */
    private void setCreditCountry() {

        int cred_country = session.getcreditcountry().get("creditcountry");

        if (creditcountryflag != null) {

            if (cred_country == 0) {
                if (menu != null) {
                    menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ind_flag));
                }
                creditcountryflag.setImageResource(R.drawable.ind_flag);
            } else if (cred_country == 1) {
                if (menu != null) {
                    menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.pak_flag));
                }
                creditcountryflag.setImageResource(R.drawable.pak_flag);
            } else {
                if (menu != null) {
                    menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ban_flag));
                }
                creditcountryflag.setImageResource(R.drawable.ban_flag);
            }
        }
    }

    /**
     * Inflates menu_main into a popup anchored on the view; MyMenuItemClickListener turns each
     * picked item into a country index and a balance fetch.
     */
    private void showPopupMenu(View view, int position) {
        // inflate menu
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_main, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(position));
        popup.show();
    }

    /**
     * Closes any open country dialog first. The request is sent only when ConnectionDetector
     * reports a connection; with no network nothing happens and the shown balance stays as it is.
     * When isShow is true a non-cancelable progress dialog is shown, and onPostExecute dismisses
     * it.
     */
    private void fetchAvailMinutes(boolean isShow) {

        if (alert1 != null && alert1.isShowing()) {
            alert1.dismiss();
        }

        if (cd != null && cd.isConnectingToInternet()) {
            if (pDialog != null && isShow) {
                pDialog.setMessage("please wait...");
                pDialog.setCancelable(false);
                pDialog.show();
            }
            // A new task is needed for each call because an AsyncTask instance can be executed
            // only once.
            apiCall_get = new ApiCall_GET();
            if (apiCall_get.getStatus() == AsyncTask.Status.RUNNING) {
                apiCall_get.cancel(true);
                apiCall_get.execute();
            } else {
                apiCall_get.execute();
            }

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tablayout, null);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);

        ((NavigationHome) getActivity()).setSupportActionBar(toolbar);
        ((NavigationHome) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((NavigationHome) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

        // cd and pDialog are used by fetchAvailMinutes. Until they exist, its null checks turn a
        // fetch into a no-op.
        session = new SessionManager(getContext());
        cd = new ConnectionDetector(getContext());
        pDialog = new ProgressDialog(getActivity());

        coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.coordinatorLayout);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        creditbalance = (TextView) rootView.findViewById(R.id.creditbalance);
        creditcountry = (TextView) rootView.findViewById(R.id.creditcountry);
        creditcountryflag = (ImageView) rootView.findViewById(R.id.creditcountryflag);
        dropdown = (ImageView) rootView.findViewById(R.id.dropdown);
        toolbar_title = (TextView) rootView.findViewById(R.id.toolbarname);

        toolbar_title.setText(getString(R.string.app_name));
        String credit, res;

        // Must come after creditcountryflag is found above, otherwise setCreditCountry returns
        // without setting a flag.
        setCreditCountry();

        res = session.getCredentials().get("SipRegister");
        credit = session.getCredentials().get("SipBalance");
        // Same decision as in onResume, except that the registered branch keeps the current text
        // colour and the unregistered branch shows "0 mins".
        if (One.status != null) {
            if (res.equals("true")) {
                creditbalance.setVisibility(View.VISIBLE);
                creditcountryflag.setVisibility(View.VISIBLE);
                dropdown.setVisibility(View.VISIBLE);
                One.status.setText("Registered");
                One.statusicon.setImageResource(R.drawable.registered);
                creditbalance.setText(credit + " mins");
            } else {
                creditbalance.setVisibility(View.GONE);
                creditcountryflag.setVisibility(View.GONE);
                dropdown.setVisibility(View.GONE);
                One.status.setText("Not Registered");
                One.status.setTextColor(getResources().getColor(R.color.colorI));
                One.statusicon.setImageResource(R.drawable.not_registered);
                creditbalance.setText("0 mins");
            }
        }
        // Tapping the balance opens TestActivity and finishes the hosting NavigationHome activity.
        creditbalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), TestActivity.class);
                startActivity(i);

                ((NavigationHome) getActivity()).finish();
            }
        });

        // The intro prompt appears only once, for a registered user. Pressing the focal area or
        // dismissing the prompt both store the shown flag, open TestActivity with "hide" set to
        // "true" and finish the host activity.
        if (!session.isintroshown() && res.equals("true")) {

            new MaterialTapTargetPrompt.Builder(getActivity())
                    .setTarget(creditcountryflag)
                    .setPrimaryTextColour(getResources().getColor(R.color.colorH))
                    .setBackgroundColour(getResources().getColor(R.color.primarydark))
                    .setPrimaryTextSize(35f)
                    .setFocalRadius(30f)
                    .setPrimaryText("Choose the destination Country here to know your remaining call balance")
                    .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                        @Override
                        public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {

                            if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                                session.SaveIntroShown(true);
                                Intent i = new Intent(getActivity(), TestActivity.class);
                                i.putExtra("hide", "true");
                                startActivity(i);
                                getActivity().finish();
                            }
                            if (state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                                session.SaveIntroShown(true);
                                Intent i = new Intent(getActivity(), TestActivity.class);
                                i.putExtra("hide", "true");
                                startActivity(i);
                                getActivity().finish();
                            }
                        }
                    })
                    .show();
        }




        // Toolbar-anchored list of the three countries from CustomAdapter. The clicked row
        // position is saved directly as the credit-country index, then a balance fetch with the
        // progress dialog runs.
        listPopupWindow = new ListPopupWindow(getActivity());
        listPopupWindow.setAdapter(new CustomAdapter());
        listPopupWindow.setAnchorView(toolbar);
        listPopupWindow.setWidth(ListPopupWindow.MATCH_PARENT);
        listPopupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
        listPopupWindow.setModal(true);
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    case 0:
                        session.saveCreditCountry(0);
                        fetchAvailMinutes(true);
                        break;
                    case 1:
                        session.saveCreditCountry(1);
                        fetchAvailMinutes(true);
                        break;
                    case 2:
                        session.saveCreditCountry(2);
                        fetchAvailMinutes(true);
                        break;
                }
                listPopupWindow.dismiss();
            }
        });

        // The country label, the flag and the dropdown arrow all open the same non-cancelable
        // country dialog.
        creditcountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultmenu();
            }
        });
        creditcountryflag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultmenu();
                defaultmenu();
            }
        });
        dropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultmenu();
            }
        });

        // The page order One, HistoryFragment, ContactsFragment must match the tab indices 0 to 2
        // used for the icons and in onTabSelected.
        List<Fragment> fragments = new Vector<Fragment>();
        fragments.add(Fragment.instantiate(getActivity(), One.class.getName()));
        fragments.add(Fragment.instantiate(getActivity(), HistoryFragment.class.getName()));
        fragments.add(Fragment.instantiate(getActivity(), ContactsFragment.class.getName()));
        mPagerAdapter = new InitPagerAdapter(getActivity().getSupportFragmentManager(), fragments);
        viewPager.setAdapter(mPagerAdapter);


        // setupWithViewPager creates one tab per adapter page, so the getTabAt(0..2) calls below
        // depend on the adapter holding three fragments.
        tabLayout.setupWithViewPager(viewPager);

        // Each tab gets a custom icon view. The selected tab shows its icon at alpha 1 and the
        // others at 0.3; the dialer starts as the selected tab.
        View dialerTab = LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null);
        final ImageView dialerIcon = (ImageView) dialerTab.findViewById(R.id.tab_img);
        LinearLayout dialerLiner = (LinearLayout) dialerTab.findViewById(R.id.liner);
        dialerIcon.setImageResource(R.drawable.dialpad);
        dialerIcon.setAlpha(1f);
        tabLayout.getTabAt(0).setCustomView(dialerLiner);

        View historyTab = LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null);
        final ImageView historyIcon = (ImageView) historyTab.findViewById(R.id.tab_img);
        historyIcon.setImageResource(R.drawable.call_log);
        LinearLayout historyLiner = (LinearLayout) historyTab.findViewById(R.id.liner);
        historyIcon.setAlpha(0.3f);
        tabLayout.getTabAt(1).setCustomView(historyLiner);

        View contactsTab = LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null);
        final ImageView contactsIcon = (ImageView) contactsTab.findViewById(R.id.tab_img);
        LinearLayout contactsLiner = (LinearLayout) contactsTab.findViewById(R.id.liner);
        contactsIcon.setImageResource(R.drawable.contacts);
        contactsIcon.setAlpha(0.3f);
        tabLayout.getTabAt(2).setCustomView(contactsLiner);

        // Without a LinphoneManager the activity is finished and restarted through
        // LinphoneLauncherActivity with the same intent; the rest of this method still runs.
        if (!LinphoneManager.isInstanciated()) {
            getActivity().finish();
            startActivity(getActivity().getIntent().setClass(getActivity(), LinphoneLauncherActivity.class));
        }

        if ((getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null) ) {

        }

        // Only when the use_linphone_tag resource is true is the sync-settings permission checked
        // and, if not granted, requested.
        if (getResources().getBoolean(R.bool.use_linphone_tag)) {
            int permissionGranted = getActivity().getPackageManager().checkPermission("android.permission.WRITE_SYNC_SETTINGS", getActivity().getPackageName());
            if (permissionGranted != PackageManager.PERMISSION_GRANTED)
                checkSyncPermission();
        }
        // Set here, so instance() keeps throwing until the first onCreateView gets this far.
        instance = this;

        // Moves the pager to the chosen tab and highlights its icon; any position other than 0 or
        // 1 is treated as the contacts tab.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                if (tab.getPosition() == 0) {
                    dialerIcon.setAlpha(1f);
                    historyIcon.setAlpha(0.3f);
                    contactsIcon.setAlpha(0.3f);
                } else if (tab.getPosition() == 1) {
                    dialerIcon.setAlpha(0.3f);
                    historyIcon.setAlpha(1f);
                    contactsIcon.setAlpha(0.3f);
                } else {
                    dialerIcon.setAlpha(0.3f);
                    historyIcon.setAlpha(0.3f);
                    contactsIcon.setAlpha(1f);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        // Created here but added to the core only in onResume or setLinphoneCoreListener, and
        // removed in onPause.
        mListener = new LinphoneCoreListenerBase() {

            @Override
            public void registrationState(final LinphoneCore lc, final LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state, String smessage) {
                // Events that arrive while detached, or before LinphoneService is ready, change
                // neither the session nor the views.
                if (isAttached && LinphoneService.isReady()) {

                    // Only RegistrationOk counts as registered; progress, failure, cleared and
                    // other states all store "false" and hide the balance.
                    if (state == LinphoneCore.RegistrationState.RegistrationOk) {
                        session.saveSipstatus("true");
                        String credit = session.getCredentials().get("SipBalance");
                        creditbalance.setVisibility(View.VISIBLE);
                        creditcountryflag.setVisibility(View.VISIBLE);
                        dropdown.setVisibility(View.VISIBLE);
                        creditbalance.setText(credit + " mins");
                    } else {
                        session.saveSipstatus("false");
                        creditbalance.setVisibility(View.GONE);
                        creditcountryflag.setVisibility(View.GONE);
                        dropdown.setVisibility(View.GONE);
                        creditbalance.setText("2131231253 mins");
                    }

                    // The status text changes only for events from the default proxy, or when no
                    // default proxy exists. getStatusIconText then sets the balance views again
                    // from its own stricter check.
                    if (lc.getDefaultProxyConfig() != null && lc.getDefaultProxyConfig().equals(proxy)) {
                        if (One.status != null) {
                            One.status.setText(getStatusIconText(state));
                        }
                    } else if (lc.getDefaultProxyConfig() == null) {
                        if (One.status != null) {
                            One.status.setText(getStatusIconText(state));
                        }
                    }
                }
            }

            @Override
            public void notifyReceived(LinphoneCore lc, LinphoneEvent ev, String eventName, LinphoneContent content) {
            }

        };

        // Set last, after every view field that mListener touches has been assigned.
        isAttached = true;

        return rootView;
    }


    /**
     * Shows a non-cancelable list of three countries whose item index becomes the stored
     * credit-country index. The only way out is to pick a country, which resets alertshown, saves
     * the index and runs a fetch with the progress dialog.
     */
    private void defaultmenu() {
        final CharSequence[] items = {"India", "Pakistan", "Bangladesh"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        alertshown = false;
                        dialog.dismiss();
                        dialog.cancel();
                        alert1.dismiss();
                        session.saveCreditCountry(0);
                        fetchAvailMinutes(true);

                        break;
                    case 1:
                        alertshown = false;

                        dialog.dismiss();
                        dialog.cancel();
                        alert1.dismiss();


                        session.saveCreditCountry(1);
                        fetchAvailMinutes(true);

                        break;
                    case 2:

                        alertshown = false;
                        dialog.dismiss();
                        dialog.cancel();
                        alert1.dismiss();


                        session.saveCreditCountry(2);
                        fetchAvailMinutes(true);

                        break;
                }
            }
        });
        // A new dialog is built on every call, but it is shown only when alertshown says no
        // earlier one is open.
        alert1 = builder.create();
        if (alertshown == false) {

            alert1.show();


            alertshown = true;

        }
    }


    /**
     * Returns the status string for the state and, as a side effect, stores the SIP status and
     * sets the balance views and One's icon and colour. The Context used for the string falls back
     * to NavigationHome or LinphoneService while the fragment is detached.
     */
    private String getStatusIconText(LinphoneCore.RegistrationState state) {
        Context context = getActivity();
        if (!isAttached && isInstanciated()) {
            context = NavigationHome.instance();
        } else if (!isAttached && LinphoneService.isReady()) {
            context = LinphoneService.instance();
        }
        String string;
        try {
            // Counts as connected only if the state is RegistrationOk and the default proxy also
            // reports itself registered. With no core or no default proxy this throws, and the
            // catch below reports not connected.
            if (state == LinphoneCore.RegistrationState.RegistrationOk && LinphoneManager.getLcIfManagerNotDestroyedOrNull().getDefaultProxyConfig().isRegistered()) {
                session.saveSipstatus("true");
                One.status.setTextColor(getResources().getColor(R.color.edittext));
                String credit = session.getCredentials().get("SipBalance");
                creditbalance.setVisibility(View.VISIBLE);
                creditcountryflag.setVisibility(View.VISIBLE);
                dropdown.setVisibility(View.VISIBLE);
                creditbalance.setText(credit + " mins");
                One.statusicon.setImageResource(R.drawable.registered);
                string = context.getString(R.string.status_connected);
            } else if (state == LinphoneCore.RegistrationState.RegistrationProgress) {
                session.saveSipstatus("false");
                creditbalance.setVisibility(View.GONE);
                creditcountryflag.setVisibility(View.GONE);
                dropdown.setVisibility(View.GONE);
                creditbalance.setText("2131231253 mins");
                One.status.setTextColor(getResources().getColor(R.color.colorI));
                One.statusicon.setImageResource(R.drawable.not_registered);
                string = context.getString(R.string.status_in_progress);
            } else if (state == LinphoneCore.RegistrationState.RegistrationFailed) {
                session.saveSipstatus("false");
                creditbalance.setVisibility(View.GONE);
                creditcountryflag.setVisibility(View.GONE);
                dropdown.setVisibility(View.GONE);
                creditbalance.setText("2131231253 mins");
                One.status.setTextColor(getResources().getColor(R.color.colorI));
                One.statusicon.setImageResource(R.drawable.not_registered);
                string = context.getString(R.string.status_error);
            } else {
                session.saveSipstatus("false");
                creditbalance.setVisibility(View.GONE);
                creditcountryflag.setVisibility(View.GONE);
                dropdown.setVisibility(View.GONE);
                creditbalance.setText("2131231253 mins");
                One.statusicon.setImageResource(R.drawable.not_registered);
                One.status.setTextColor(getResources().getColor(R.color.colorI));
                string = context.getString(R.string.status_not_connected);
            }
        } catch (Exception e) {
            Log.e(e);
            android.util.Log.e("logcustom", e.toString());
            session.saveSipstatus("false");
            creditbalance.setVisibility(View.GONE);
            creditcountryflag.setVisibility(View.GONE);
            dropdown.setVisibility(View.GONE);
            creditbalance.setText("2131231253 mins");
            One.statusicon.setImageResource(R.drawable.not_registered);
            One.status.setTextColor(getResources().getColor(R.color.colorI));
            string = context.getString(R.string.status_not_connected);
        }

        return string;
    }

    /**
     * Asks for READ_CONTACTS with the contacts request code; nothing is asked if it is already
     * granted.
     */
    public void checkAndRequestReadContactsPermission() {
        checkAndRequestPermission(Manifest.permission.READ_CONTACTS, PERMISSIONS_REQUEST_CONTACTS);
    }

    private void checkSyncPermission() {
        checkAndRequestPermission(Manifest.permission.WRITE_SYNC_SETTINGS, PERMISSIONS_REQUEST_SYNC);
    }

    /**
     * Fixed three-row adapter for the toolbar popup. getItem and getItemId simply return the row
     * position.
     */
    public class CustomAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        int i = 0;

        public CustomAdapter() {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public class ViewHolder {
            public TextView name;
            public ImageView flag;
        }

        /**
         * Reuses convertView through ViewHolder. Rows 0, 1 and 2 get the same name and flag order
         * that setCreditCountry uses for indices 0, 1 and 2.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            View vi = convertView;
            ViewHolder holder;

            if (convertView == null) {
                vi = inflater.inflate(R.layout.tabitem, null);
                holder = new ViewHolder();
                holder.name = (TextView) vi.findViewById(R.id.name);
                holder.flag = (ImageView) vi.findViewById(R.id.flag);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            if (position == 0) {
                holder.name.setText("India");
                holder.flag.setImageResource(R.drawable.ind_flag);
            } else if (position == 1) {
                holder.name.setText("Pakistan");
                holder.flag.setImageResource(R.drawable.pak_flag);
            } else if (position == 2) {
                holder.name.setText("Bangladesh");
                holder.flag.setImageResource(R.drawable.ban_flag);
            }

            return vi;
        }
    }


    public void displayContacts(boolean sipAddressOnly) {
        Bundle args = new Bundle();
        args.putBoolean("ChatAddressOnly", sipAddressOnly);
    }


    public void displayContactsForEdition(String sipAddress) {
        Bundle args = new Bundle();
        args.putBoolean("EditOnClick", true);
        args.putString("SipAddress", sipAddress);
    }

    public Boolean isCallTransfer() {
        return callTransfer;
    }

    /**
     * Same registration and state replay as in onResume. mListener must already exist, so
     * onCreateView has to have run first.
     */
    public void setLinphoneCoreListener() {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.addListener(mListener);
            LinphoneProxyConfig lpc = lc.getDefaultProxyConfig();
            if (lpc != null) {
                mListener.registrationState(lc, lpc, lpc.getState(), null);
            }
        }
    }

    /**
     * Removes the listener added in onResume, so registration events stop reaching this fragment
     * while it is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.removeListener(mListener);
        }
    }

    /**
     * Requests the permission only when it is denied and either LinphonePreferences reports the
     * first ask or the system says a rationale should be shown; otherwise it only logs. result is
     * the request code returned to the activity.
     */
    public void checkAndRequestPermission(String permission, int result) {
        int permissionGranted = getActivity().getPackageManager().checkPermission(permission, getActivity().getPackageName());
        Log.i("[Permission] " + permission + " is " + (permissionGranted == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
        android.util.Log.i("logcustom", "[Permission] " + permission + " is " + (permissionGranted == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
        if (permissionGranted != PackageManager.PERMISSION_GRANTED) {
            if (LinphonePreferences.instance().firstTimeAskingForPermission(permission) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                Log.i("[Permission] Asking for " + permission);
                android.util.Log.i("logcustom", "[Permission] Asking for " + permission);
                ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, result);
            }
        }
    }

    /**
     * Clearing isAttached makes mListener and getStatusIconText treat the fragment as detached. If
     * the support Fragment class lacks mChildFragmentManager, the reflection failure is rethrown
     * and detaching crashes.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        isAttached = false;

        // Drop the child fragment manager so a re-attached fragment starts with a fresh one
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps popup menu ids to country indices: india to 0, pakisthan to 1, bangladesh to 2. Each
     * pick triggers a fetch with the progress dialog.
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        /**
         * Click listener for popup menu items
         */

        private int position;

        /**
         * The position is stored but not read by onMenuItemClick.
         */
        public MyMenuItemClickListener(int positon) {
            this.position = positon;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.india:
                    session.saveCreditCountry(0);
                    fetchAvailMinutes(true);
                    break;
                case R.id.bangladesh:
                    session.saveCreditCountry(2);
                    fetchAvailMinutes(true);
                    break;
                case R.id.pakisthan:
                    session.saveCreditCountry(1);
                    fetchAvailMinutes(true);
                    break;
            }
            // Returning false reports the click as not consumed to PopupMenu.
            return false;
        }
    }



    /**
     * Title-less dialog with three country rows. Each click saves the matching index and starts a
     * fetch, and any click, matched or not, dismisses the dialog.
     */
    public class CustomDialogClass extends Dialog implements View.OnClickListener {

        public Activity activity;
        public LinearLayout india, pakistan, bangladesh;

        public CustomDialogClass(Activity a) {
            super(a);
            this.activity = a;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.custom_dialog);
            india = (LinearLayout) findViewById(R.id.india);
            pakistan = (LinearLayout) findViewById(R.id.pakistan);
            bangladesh = (LinearLayout) findViewById(R.id.bangladesh);

            india.setOnClickListener(this);
            pakistan.setOnClickListener(this);
            bangladesh.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.india:

                    session.saveCreditCountry(0);
                    fetchAvailMinutes(true);
                    break;
                case R.id.pakistan:
                    session.saveCreditCountry(1);
                    fetchAvailMinutes(true);
                    break;
                case R.id.bangladesh:
                    session.saveCreditCountry(2);
                    fetchAvailMinutes(true);
                    break;
                default:
                    break;
            }
            dismiss();
        }
    }


    /**
     * Fetches the remaining minutes for the stored country. doInBackground returns the raw
     * response text, or an empty string on any failure.
     */
    public class ApiCall_GET extends AsyncTask<Object, String, String> {
        @Override
        protected String doInBackground(Object... obj) {

            String src = "", link;
            BufferedReader reader = null;
            HttpURLConnection conn = null;


            try {
                if (session.getswitchip().get("switchip").toLowerCase().contains("http")) {
                    if (session.getswitchport().get("switchport") == 0) {
                        link = session.getswitchip().get("switchip") + "/";
                    } else {
                        link = session.getswitchip().get("switchip") + ":" + session.getswitchport().get("switchport") + "/";
                    }
                } else {
                    if (session.getswitchport().get("switchport") == 0) {
                        link = "https://" + session.getswitchip().get("switchip") + "/";
                    } else {
                        link = "https://" + session.getswitchip().get("switchip") + ":" + session.getswitchport().get("switchport") + "/";
                    }
                }
                String url = link + "getRatesDetailsJson.jsp?";
                String sId = session.getCredentials().get("SubscriberId");
                String Password = session.getCredentials().get("Password");
                int cred_country = session.getcreditcountry().get("creditcountry");
                String credcountryval;


                // Index 0 and 1 each map to their own destination id, and any other index falls
                // through to the third one, as in setCreditCountry.
                if (cred_country == 0) {
                    credcountryval = "91";
                } else if (cred_country == 1) {
                    credcountryval = "9234";
                } else {
                    credcountryval = "8801";
                }
                // The form body is URL-encoded in UTF-8; the subscriber id is sent twice, as
                // subscriberId and as userId.
                String data = URLEncoder.encode("actionId", "UTF-8") + "=" + URLEncoder.encode("getRatesDetailsWithPassword", "UTF-8");

                data += "&" + URLEncoder.encode("subscriberId", "UTF-8") + "=" + URLEncoder.encode(sId, "UTF-8");
                data += "&" + URLEncoder.encode("destinationId", "UTF-8") + "=" + URLEncoder.encode(credcountryval, "UTF-8");
                data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(Password, "UTF-8");
                data += "&" + URLEncoder.encode("userId", "UTF-8") + "=" + URLEncoder.encode(sId, "UTF-8");

                // The body is written as a POST to the page URL, whose trailing "?" carries no
                // query.
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();

                // Forces the request to complete. For an error status, getInputStream below
                // throws, which leads to the empty-string result.
                conn.getResponseCode();

                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    // Every line is re-joined with "\n", so the returned text ends with a newline.
                    sb.append(line + "\n");
                }
                return (sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                    if (conn != null)
                        conn.disconnect();
                } catch (Exception ex) {
                }
            }
            // Reached only after an exception, so a failed request yields "" rather than null.
            return (src);
        }

        @Override
        protected void onPostExecute(String res) {
            if (res != null) {
                if (pDialog.isShowing())
                    pDialog.dismiss();

                JSONObject js;
                try {
                    js = new JSONObject(res);
                    if (js.getString("status").equals("success")) {
                        String minutesAllowed;
                        int res_min;
                        minutesAllowed = js.getString("minutesAllowed");
                        // minutesAllowed arrives as a string, is parsed as a float and rounded
                        // half up: "12.5" becomes 13 and "12.4" becomes 12.
                        float cm = Float.valueOf(minutesAllowed);
                        res_min = Math.round(cm);
                        setCreditCountry();

                        // The new balance is stored and shown only while the session says
                        // registered; otherwise the result is dropped.
                        if (session.getCredentials().get("SipRegister").equals("true")) {


                            session.saveBalance(res_min + "");
                            session.isCallMade(false);

                            if (creditbalance != null) {
                                creditbalance.setVisibility(View.VISIBLE);
                                creditcountryflag.setVisibility(View.VISIBLE);
                                dropdown.setVisibility(View.VISIBLE);
                                creditbalance.setText(res_min + " mins");
                            }
                        }


                    } else {
                        setCreditCountry();
                        // Only this exact message, compared case-insensitively, sets the stored
                        // and shown balance to zero; other failure messages just refresh the flag.
                        if (js.getString("message").equalsIgnoreCase("Not allowed to make call")){
                            session.saveBalance("0");
                            session.isCallMade(false);

                            if (creditbalance != null) {
                                creditbalance.setVisibility(View.VISIBLE);
                                creditcountryflag.setVisibility(View.VISIBLE);
                                dropdown.setVisibility(View.VISIBLE);
                                creditbalance.setText("0 mins");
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




}
