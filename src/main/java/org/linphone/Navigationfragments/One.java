/*
 * Runs the dialer screen. A keypad inserts characters at the cursor of a shared static address
 * field, and the screen shows registration state, promo code and minute balance read from
 * SessionManager. onCreateView wires the views and builds the core listener, which opens the
 * incoming or outgoing call screen as call states arrive. onResume registers that listener,
 * refreshes the status views, may jump straight to a running call and starts ApiCall_GET, whose
 * result is written into HomeFragment's static credit views. onPause unregisters the listener and
 * clears the static instance, so One.instance() is non-null only while the fragment is resumed or
 * freshly created.
 */
package org.linphone.Navigationfragments;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.CallIncomingActivity;
import org.linphone.CallOutgoingActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.R;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.Reason;
import org.linphone.core.TunnelConfig;
import org.linphone.navigation.ConnectionDetector;
import org.linphone.navigation.SessionManager;
import org.linphone.navigation.TestActivity;
import org.linphone.ui.AddressText;
import org.linphone.ui.CallButton;
import org.linphone.ui.EraseButton;

/**
 * Dialer fragment. When in call, displays in-call controls instead.
 */
public class One extends Fragment {
    /**
     * These are built in onCreateView, and resetLayout swaps them onto mCall and mAddContact
     * depending on whether a call exists and whether a transfer is pending.
     */
    private View.OnClickListener addContactListener, cancelListener, transferListener;
    /**
     * It is static, so it is shared by every instance. resetLayout overwrites it from
     * HomeFragment.instance().isCallTransfer(), and transferListener clears it once the transfer
     * has been handed to the core.
     */
    private static boolean isCallTransferOngoing=false;
    private ImageView mAddContact;
    private CallButton mCall;
    /**
     * It is static so other classes can reach the current dialer's field. Each onCreateView
     * reassigns it, so it always points at the most recently inflated layout.
     */
    public static AddressText mAddress;
    /**
     * The same value serves as the request code for the call screen, as the result code expected
     * back, and as the "PreviousActivity" intent extra. That extra tells onResume not to reopen
     * the call screen right after returning from it.
     */
    private static final int CALL_ACTIVITY =  1;
    /**
     * It is seeded from the activity intent's "isNewProxyConfig" extra or set by
     * isNewProxyConfig(). The first failed registration after that shows at most one error toast
     * and resets it to false, so later failures stay silent.
     */
    private  boolean newProxyConfig;
    /**
     * It is added to the core in onResume and removed in onPause, so call and registration events
     * reach this fragment only while it is resumed.
     */
    private LinphoneCoreListenerBase mListener;
    ImageView Digit0,Digit1,Digit2,Digit3,Digit4,Digit5,Digit6,Digit7,Digit8,Digit9,DigitStar,DigitHash;
    SessionManager session;
    ConnectionDetector cd;
    ApiCall_GET apiCall_get;
    /**
     * These status views are static, so background code reaches whichever views were inflated
     * last. onCreateView and onResume fill them from the stored "SipRegister" and "SipBalance"
     * values.
     */
    public static TextView status;
    public static ImageView statusicon;
    public static TextView promo;
    /**
     * onResume clears the address field unless this is false. Arguments or displayTextInAddressBar
     * set it to false so that one resume keeps the text. onResume then sets it back to true, so
     * the next resume clears the field again.
     */
    private boolean shouldEmptyAddressField = true;

    /**
     * viewDidAppear needs both flags, and either event may arrive first. Whichever of onStart and
     * setUserVisibleHint(true) comes second triggers it. isStarted is never reset here, so each
     * later visible hint after onStart triggers it again.
     */
    private Boolean isStarted = false;
    private Boolean isVisible = false;
    private ImageView adcontact;

    /**
     * Inserts val at the cursor of the shared address field. getSelectionStart returns -1 when
     * there is no cursor, and then the text is appended at the end. Example: with "123" and the
     * cursor after "1", inserting "9" gives "1923".
     */
    public void setvaluetoEdittext(String val){
        int lBegin = mAddress.getSelectionStart();
        if (lBegin == -1) lBegin = mAddress.length();
        if (lBegin >= 0) {
            mAddress.getEditableText().insert(lBegin,val);
        }
    }

    /**
     * True from onCreateView or onResume until onPause nulls the static instance.
     */
    public static final boolean isInstanciated() {
        return instance != null;
    }
    /**
     * Only a result whose request code and result code both equal CALL_ACTIVITY (1, the value of
     * Activity.RESULT_FIRST_USER) is handled. Anything else, such as the contact insert started
     * with code 323, goes to super. Marking PreviousActivity keeps onResume from reopening the
     * call screen. The "Transfer" extra then picks the call button's mode if calls remain.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == CALL_ACTIVITY && requestCode == CALL_ACTIVITY) {
            getActivity().getIntent().putExtra("PreviousActivity", CALL_ACTIVITY);
            callTransfer = data == null ? false : data.getBooleanExtra("Transfer", false);
            boolean chat = data == null ? false : data.getBooleanExtra("chat", false);
            if (LinphoneManager.getLc().getCallsNb() > 0)
            {
                initInCallMenuLayout(callTransfer);
            } else {
                resetClassicMenuLayoutAndGoBackToCallIfStillRunning();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * Uses the cmenu resource, which is shown for the address field because onCreateView registers
     * it and its long-click listener opens the menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.cmenu, menu);
    }
    /**
     * Copy puts the whole field text on the clipboard. Paste appends the trimmed clipboard text at
     * the end, not at the cursor, and then moves the cursor to the end of the trimmed field text.
     * Other items fall through to super, and the method returns whatever super returns for them.
     */
    public boolean onContextItemSelected(MenuItem item) {

        boolean retValue=true;
        switch (item.getItemId()) {
            case R.id.copy:
            {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(mAddress.getText().toString());
            }
            break;
            case R.id.paste:
            {

                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard.getText() != null) {
                    mAddress.append(clipboard.getText().toString().trim());
                    mAddress.setSelection(mAddress.getText().toString().trim().length());
                }
            }
            break;
            default:
                retValue=super.onContextItemSelected(item);
                break;
        }
        return retValue;
    }
    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
        if (isVisible && isStarted) {
            viewDidAppear();
        }
    }

    /**
     * Pagers can call this before onStart, which is why it checks isStarted as well as the new
     * visibility.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (isStarted && isVisible) {
            viewDidAppear();
        }
    }


    public void viewDidAppear()
    {
        Log.e("setUserVisibleHint","setUserVisibleHint");
    }


    /**
     * Inflates the dialer layout, wires the keypad and buttons, fills the status views from the
     * session, and builds the core listener. The listener is only registered later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialer, container, false);
        mAddress = (AddressText) view.findViewById(R.id.address);
        // Setting the raw input type changes only the keyboard type, not how the text is shown.
        // Together with the focus listener below, this leaves text entry to the on-screen keypad
        // and paste.
        mAddress.setRawInputType(InputType.TYPE_CLASS_TEXT);
        mAddress.setTextIsSelectable(true);

        // Use a custom cursor drawable, set through reflection
        try {
            // Reflection writes TextView's private mCursorDrawableRes to use a custom cursor. Any
            // failure, such as the field being missing on a platform version, is swallowed and the
            // default cursor stays.
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(mAddress, R.drawable.cursordrawable);
        } catch (Exception ignored) {
        }
        registerForContextMenu(mAddress);
        adcontact=(ImageView)view.findViewById(R.id.adcontact);
        status=(TextView)view.findViewById(R.id.status);
        promo=(TextView)view.findViewById(R.id.promo);
        statusicon=(ImageView)view.findViewById(R.id.statusicon);

        mAddress.setDialerFragment(this);
        mAddress.setFocusable(true);
        mAddress.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                getActivity().openContextMenu(mAddress);
                return true;
            }
        });
        // SessionManager reads these values from stored credentials. Registration counts as true
        // only when "SipRegister" is the exact string "true".
        session=new SessionManager(getContext());
        cd=new ConnectionDetector(getContext());
        String res=session.getCredentials().get("SipRegister");
        String credit=session.getCredentials().get("SipBalance");
        // The balance, flag and dropdown views live in HomeFragment as statics. They are shown
        // with the stored balance plus " mins" when registered, and hidden with a loading text
        // otherwise.
        if(status!=null) {
            if (res.equals("true")) {
                status.setText("Registered");
                HomeFragment.creditbalance.setVisibility(View.VISIBLE);
                HomeFragment.creditcountryflag.setVisibility(View.VISIBLE);
                HomeFragment.dropdown.setVisibility(View.VISIBLE);
                statusicon.setImageResource(R.drawable.registered);
                HomeFragment.creditbalance.setText(credit + " mins");
            } else {
                status.setText("Not Registered");
                status.setTextColor(getResources().getColor(R.color.colorI));
                statusicon.setImageResource(R.drawable.not_registered);
                HomeFragment.dropdown.setVisibility(View.GONE);
                HomeFragment.creditbalance.setVisibility(View.GONE);
                HomeFragment.creditcountryflag.setVisibility(View.GONE);
                HomeFragment.creditbalance.setText(getString(R.string.loading_credit) + " mins");


            }
        }
        // One specific promo code is shown in the primary color, and any other value in red.
        String promoval=session.getPromocode().get("promocode");
        promo.setText(promoval);
        if(promoval.equalsIgnoreCase("BA6195")){
            promo.setTextColor(getActivity().getResources().getColor(R.color.primary));
        }else{
            promo.setTextColor(getActivity().getResources().getColor(R.color.red));
        }

        EraseButton erase = (EraseButton) view.findViewById(R.id.erase);
        erase.setAddressWidget(mAddress);
        Digit0= (ImageView)view.findViewById(R.id.Digit00);
        Digit1= (ImageView)view.findViewById(R.id.Digit1);
        Digit2= (ImageView)view.findViewById(R.id.Digit2);
        Digit3= (ImageView)view.findViewById(R.id.Digit3);
        Digit4= (ImageView)view.findViewById(R.id.Digit4);
        Digit5= (ImageView)view.findViewById(R.id.Digit5);
        Digit6= (ImageView)view.findViewById(R.id.Digit6);
        Digit7= (ImageView)view.findViewById(R.id.Digit7);
        Digit8= (ImageView)view.findViewById(R.id.Digit8);
        Digit9= (ImageView)view.findViewById(R.id.Digit9);
        DigitStar= (ImageView)view.findViewById(R.id.DigitStar);
        DigitHash= (ImageView)view.findViewById(R.id.DigitHash);
        // Long-pressing zero inserts "+" for international numbers. Because the handler returns
        // true, the consumed long press does not also produce the click that inserts "0".
        Digit0.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                setvaluetoEdittext("+");
                return true;
            }
        });
        Digit0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setvaluetoEdittext("0");

            }
        });
        // Any focus change hides the soft keyboard. getCurrentFocus() can be null, and the
        // resulting exception is caught and printed.
        mAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }catch (Exception e){e.printStackTrace();}

            }
        });

        Digit1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setvaluetoEdittext("1");

            }
        });
        Digit2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setvaluetoEdittext("2");

            }
        });Digit3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setvaluetoEdittext("3");

            }
        });Digit4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setvaluetoEdittext("4");

            }
        });
        Digit5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setvaluetoEdittext("5");

            }
        });Digit6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setvaluetoEdittext("6");

            }
        });
        Digit7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setvaluetoEdittext("7");

            }
        });Digit8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setvaluetoEdittext("8");

            }
        });Digit9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setvaluetoEdittext("9");

            }
        });DigitStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setvaluetoEdittext("*");

            }
        });DigitHash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setvaluetoEdittext("#");

            }
        });
        // Opens the system "insert contact" screen with the trimmed dialed number prefilled as the
        // phone field.
        adcontact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, mAddress.getText().toString().trim());
                startActivityForResult(intent, 323);
            }
        });
        mCall = (CallButton) view.findViewById(R.id.call);
        mCall.setAddressWidget(mAddress);

        if (HomeFragment.isInstanciated() && LinphoneManager.getLc().getCallsNb() > 0) {

            if(isCallTransferOngoing==true){mCall.setImageResource(R.drawable.callfile);
            }else{mCall.setImageResource(R.drawable.callfile);}
        }else{
            mCall.setImageResource(R.drawable.callfile);}

        mAddContact = (ImageView) view.findViewById(R.id.add_contact);
        // The button is enabled when HomeFragment is not instantiated or no call is active.
        // resetLayout may then override this.
        mAddContact.setEnabled(!HomeFragment.isInstanciated() || LinphoneManager.getLc().getCallsNb() <= 0);
        addContactListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    HomeFragment.instance().displayContactsForEdition(mAddress.getText().toString());
            }
        };

        cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };

        // Asks the core to transfer the current call to the typed address. It does nothing when
        // there is no current call.
        transferListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinphoneCore lc = LinphoneManager.getLc();
                if (lc.getCurrentCall() != null) {
                    lc.transferCall(lc.getCurrentCall(), mAddress.getText().toString());
                   isCallTransferOngoing=false;
                }
            }
        };

        resetLayout(isCallTransferOngoing);

        // Prefilled values come from the fragment arguments. Clearing shouldEmptyAddressField
        // keeps onResume from wiping them right away.
        if (getArguments() != null) {
            shouldEmptyAddressField = false;
            String number = getArguments().getString("SipUri");
            String displayName = getArguments().getString("DisplayName");
            String photo = getArguments().getString("PhotoUri");
            mAddress.setText(number);
            if (displayName != null)
                mAddress.setDisplayedName(displayName);
            if (photo != null)
                mAddress.setPictureUri(Uri.parse(photo));
        }


        // A number saved in the session by another screen replaces any argument text, and the
        // cursor moves to its end. onResume reads the same value again and then clears it.
        instance = this;
        String number= session.getSelectedNumber().get("SelectedNumber");
        if (!number.isEmpty()) {
            mAddress.setText(number);
            mAddress.setSelection(number.length());
        }

        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }catch (Exception e){e.printStackTrace();}

        // getBoolean returns false when the extra is absent.
        if(getActivity().getIntent()!=null&&getActivity().getIntent().getExtras()!=null) {
            newProxyConfig = getActivity().getIntent().getExtras().getBoolean("isNewProxyConfig");
        }
        mListener = new LinphoneCoreListenerBase() {
            @Override
            public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {

            }
            @Override
            public void registrationState(LinphoneCore lc, LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state, String smessage) {
                // When a registration is cleared, the auth info matching the proxy's identity,
                // realm and domain is removed from the core.
                if (state.equals(LinphoneCore.RegistrationState.RegistrationCleared) && lc != null) {
                    // The auth info of a cleared registration is no longer needed
                    LinphoneAuthInfo authInfo = lc.findAuthInfo(proxy.getIdentity(), proxy.getRealm(), proxy.getDomain());
                    if (authInfo != null) {
                        lc.removeAuthInfo(authInfo);
                    }
                }
                refreshAccounts();
                if (getResources().getBoolean(R.bool.use_phone_number_validation)
                        && state.equals(LinphoneCore.RegistrationState.RegistrationOk)) {
                    LinphoneManager.getInstance().isAccountWithAlias();
                }
                // Unauthorized and IO errors each show a long toast. This happens only for the
                // first failure after newProxyConfig was set.
                if (state.equals(LinphoneCore.RegistrationState.RegistrationFailed) && newProxyConfig) {
                    newProxyConfig = false;
                    if (proxy.getError() == Reason.BadCredentials) {
                    }
                    if (proxy.getError() == Reason.Unauthorized) {
                        Toast.makeText(getContext(), getString(R.string.error_unauthorized), Toast.LENGTH_LONG).show();
                    }
                    if (proxy.getError() == Reason.IOError) {
                        Toast.makeText(getContext(), getString(R.string.error_io_error), Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Incoming calls open the incoming screen, and OutgoingInit or OutgoingProgress open
            // the outgoing screen. End, Error or Released rebuild the layout and return to any
            // call still running.
            @Override
            public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {

                    if (state == LinphoneCall.State.IncomingReceived) {
                        startActivity(new Intent(getActivity(), CallIncomingActivity.class));
                    } else if (state == LinphoneCall.State.OutgoingInit
                            || state == LinphoneCall.State.OutgoingProgress) {
                        startActivity(new Intent(getActivity(), CallOutgoingActivity.class));
                    } else if (state == LinphoneCall.State.CallEnd
                            || state == LinphoneCall.State.Error
                            || state == LinphoneCall.State.CallReleased) {
                        resetClassicMenuLayoutAndGoBackToCallIfStillRunning();
                    }
                    if (LinphoneManager.getLc().getMissedCallsCount() > 0) {

                    }

            }
        };
        return view;
    }
    private void switchTunnel() {
        LinphoneCore core = LinphoneManager.getLc();
        core.tunnelCleanServers();
        try {
            core.tunnelCleanServers();
            TunnelConfig config = TestActivity.mPrefs.getTunnelConfig();
            config.setHost("203.0.113.3");
            config.setPort(123);
            TestActivity.mPrefs.setTunnelHost("203.0.113.2");
            TestActivity.mPrefs.setTunnelPort(777);
            Log.e("config", config.toString());
            core.tunnelAddServer(config);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("errrrrrrr",e.toString());

        }
    }
    public void refreshAccounts() {
    }

    /**
     * Rebuilds the layout through the static instance rather than this. If calls remain, the first
     * call in the core's list decides what comes next: the incoming screen when it is still
     * ringing in, otherwise the in-call screen via startIncallActivity.
     */
    public void resetClassicMenuLayoutAndGoBackToCallIfStillRunning() {
        One dialerFragment = One.instance();
        if (dialerFragment != null) {
            dialerFragment.resetLayout(true);
        }
        if (LinphoneManager.isInstanciated() && LinphoneManager.getLc().getCallsNb() > 0) {
            LinphoneCall call = LinphoneManager.getLc().getCalls()[0];
            if (call.getState() == State.IncomingReceived) {
                startActivity(new Intent(getActivity(), CallIncomingActivity.class));
            } else {
                startIncallActivity(call);
            }
        }
    }

    public void isNewProxyConfig() {

        newProxyConfig=true;
    }


    /**
     * This value is set from the call screen's "Transfer" result in onActivityResult and cleared
     * in onPause.
     */
    public Boolean isCallTransfer() {
        return callTransfer;
    }

    private boolean callTransfer = false;

    /**
     * Goes through the static instance, so nothing happens after onPause has nulled it.
     */
    private void initInCallMenuLayout(boolean callTransfer) {

        One dialerFragment = One.instance();
        if (dialerFragment != null) {
            dialerFragment.resetLayout(callTransfer);
        }
    }

    private boolean linphoneServiceReady() {
        if (LinphoneService.isReady()) return true;
        org.linphone.mediastream.Log.w("Service is not ready while pressing digit");
        Toast.makeText(getContext(), getContext().getString(R.string.skipable_error_service_not_ready), Toast.LENGTH_SHORT).show();
        return false;
    }

    private static One instance;

    public static One instance() {
        return instance;
    }

    /**
     * Resetting PreviousActivity to 0 lets the next onResume open the call screen again if a call
     * is running. Removing the listener stops callbacks that would start activities while the
     * fragment is not in front.
     */
    @Override
    public void onPause() {

        instance = null;
        getActivity().getIntent().putExtra("PreviousActivity", 0);
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) lc.removeListener(mListener);
        callTransfer = false;
        super.onPause();
    }

    /**
     * Steps run in this order: clear or keep the address, rebuild buttons, apply a pending
     * selected number, refresh status, ensure the service and listener, open a running call, fetch
     * credit, then apply a pending tunnel switch.
     */
    @Override
    public void onResume() {

        super.onResume();
        instance = this;
        if (HomeFragment.isInstanciated())
        {
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        }
        // The field is cleared unless displayTextInAddressBar or arguments asked to keep it.
        // Either way the flag ends up true.
        if (shouldEmptyAddressField) {
            mAddress.setText("");
        } else {
            shouldEmptyAddressField = true;
        }

        resetLayout(isCallTransferOngoing);

        instance = this;

        // The selected number from the session is applied once. Saving "" afterwards keeps it from
        // being shown again on the next resume.
        String number= session.getSelectedNumber().get("SelectedNumber");
        if (!number.isEmpty()) {
            mAddress.setText(number);
            mAddress.setSelection(number.length());
        }
        session.saveSelectedNumber("");

        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }catch (Exception e){e.printStackTrace();}

        // The same registration and balance refresh as in onCreateView, repeated because the
        // session may have changed while the fragment was paused.
        String res=session.getCredentials().get("SipRegister");
        String credit=session.getCredentials().get("SipBalance");
        if(status!=null) {
            if (res.equals("true")) {
                status.setText("Registered");
                statusicon.setImageResource(R.drawable.registered);
                HomeFragment.creditbalance.setVisibility(View.VISIBLE);
                HomeFragment.creditcountryflag.setVisibility(View.VISIBLE);
                HomeFragment.dropdown.setVisibility(View.VISIBLE);
                HomeFragment.creditbalance.setText(credit+" mins");
            } else {
                status.setText("Not Registered");
                status.setTextColor(getResources().getColor(R.color.colorI));
                statusicon.setImageResource(R.drawable.not_registered);
                HomeFragment.creditbalance.setVisibility(View.GONE);
                HomeFragment.dropdown.setVisibility(View.GONE);
                HomeFragment.creditcountryflag.setVisibility(View.GONE);
                HomeFragment.creditbalance.setText(getString(R.string.loading_credit) + " mins");

            }
        }
        if (HomeFragment.creditbalance != null&&session.getCredentials().get("SipRegister").equals("true")) {
            HomeFragment.creditbalance.setVisibility(View.VISIBLE);
            HomeFragment.creditcountryflag.setVisibility(View.VISIBLE);
            HomeFragment.dropdown.setVisibility(View.VISIBLE);
            HomeFragment.creditbalance.setText(credit+" mins");
        }
        // Starts the background service if it is not ready. The core may still be null right after
        // this, so the listener is added only when getLcIfManagerNotDestroyedOrNull returns a
        // core.
        if (!LinphoneService.isReady()) {
            getActivity().startService(new Intent(Intent.ACTION_MAIN).setClass(getActivity(), LinphoneService.class));
        }
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) lc.addListener(mListener);

        refreshAccounts();

        if (getResources().getBoolean(R.bool.enable_in_app_purchase)) {
        }
        // Friend list subscription is turned on only when the preference is enabled and a default
        // proxy exists, and off otherwise.
        if (LinphonePreferences.instance().isFriendlistsubscriptionEnabled() && LinphoneManager.getLc().getDefaultProxyConfig() != null) {
            LinphoneManager.getInstance().subscribeFriendList(true);
        } else {
            LinphoneManager.getInstance().subscribeFriendList(false);
        }
        LinphoneManager.getInstance().changeStatusToOnline();

        // This is skipped right after returning from the call screen, because onActivityResult set
        // PreviousActivity to CALL_ACTIVITY. Otherwise the first call's state picks the screen:
        // incoming, outgoing (Init, Progress or Ringing), or in-call for every other state.
        if (getActivity().getIntent().getIntExtra("PreviousActivity", 0) != CALL_ACTIVITY && !doNotGoToCallActivity&&LinphoneManager.getLc().getCalls().length>0) {
            LinphoneCall call = LinphoneManager.getLc().getCalls()[0];
            State callState = call.getState();
            if (callState == State.IncomingReceived) {
                startActivity(new Intent(getActivity(), CallIncomingActivity.class));
            } else if (callState == State.OutgoingInit ||callState == State.OutgoingProgress ||callState == State.OutgoingRinging) {
                startActivity(new Intent(getActivity(), CallOutgoingActivity.class));
            } else {
                startIncallActivity(call);
            }
        }
        doNotGoToCallActivity = false;
        // The credit fetch runs only with a network connection. A new task is created on every
        // resume because an AsyncTask instance can be executed only once.
        if (session != null) {
            if (cd != null && cd.isConnectingToInternet()) {


                apiCall_get = new ApiCall_GET();

                if (apiCall_get.getStatus() == AsyncTask.Status.RUNNING) {
                    apiCall_get.cancel(true);
                    apiCall_get.execute();
                } else {
                    apiCall_get.execute();
                }
            }
        }
        // A pending tunnel switch stored in the session is copied into the preferences' tunnel
        // host and port. The flag is then cleared so it is applied once, and it stays set if
        // preferences are unavailable.
        if(session.isTunnelSwitched()){
            int tunnelport=session.gettunnelport().get("tunnelport");

            String tunnelip=session.gettunnelip().get("tunnelip");
            LinphonePreferences mPrefs =  LinphonePreferences.instance();
            if(mPrefs!=null) {
                mPrefs.setTunnelHost(tunnelip);
                mPrefs.setTunnelPort(tunnelport);
                session.tunnelSwitched(false);
            }
        }
    }

    private boolean doNotGoToCallActivity = false;

    /**
     * Starts the call screen for a result with CALL_ACTIVITY, so onActivityResult can rebuild the
     * buttons when that screen returns. The call argument is not put into the intent.
     */
    public void startIncallActivity(LinphoneCall currentCall) {
        Intent intent = new Intent(getActivity(), CallOutgoingActivity.class);

        startActivityForResult(intent, CALL_ACTIVITY);
    }

    /**
     * Does nothing unless HomeFragment exists and the core is available. During a call, the call
     * button either transfers or calls normally, and the add-contact button becomes a back button.
     * With no call, the button goes back to adding a contact and is enabled only when text is
     * present.
     */
    public void resetLayout(boolean callTransfer) {
        if (HomeFragment.isInstanciated()) {
            isCallTransferOngoing = HomeFragment.instance().isCallTransfer();
            LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
            if (lc != null) {
                if (lc.getCallsNb() > 0) {
                    if (isCallTransferOngoing) {
                        mCall.setExternalClickListener(transferListener);
                    } else {
                        mCall.resetClickListener();
                    }
                    mAddContact.setEnabled(true);
                    mAddContact.setImageResource(R.drawable.call_alt_back);
                    mAddContact.setOnClickListener(cancelListener);
                } else {
                    mAddContact.setEnabled(false);
                    mAddContact.setImageResource(R.drawable.contact_add_button);
                    mAddContact.setOnClickListener(addContactListener);
                    enableDisableAddContact();
                }

            }
        }
    }

    /**
     * Enabled when a call exists or the field has text. Example: no calls and "" disables the
     * button, while no calls and "5" enables it.
     */
    public void enableDisableAddContact() {
        mAddContact.setEnabled(LinphoneManager.getLc().getCallsNb() > 0 || !mAddress.getText().toString().equals(""));
    }

    /**
     * Clearing shouldEmptyAddressField means the next onResume keeps this text instead of wiping
     * it.
     */
    public void displayTextInAddressBar(String numberOrSipAddress) {
        shouldEmptyAddressField = false;
        mAddress.setText(numberOrSipAddress);
    }

    /**
     * The text is placed in the field first because the manager reads the destination from the
     * address widget itself.
     */
    public void newOutgoingCall(String numberOrSipAddress) {
        displayTextInAddressBar(numberOrSipAddress);
        LinphoneManager.getInstance().newOutgoingCall(mAddress);
    }

    /**
     * Adapter over proxy configurations that shows each account's SIP URI and a status LED. Its
     * list starts empty and is filled only through refresh.
     */
    class AccountsListAdapter extends BaseAdapter {

        List<LinphoneProxyConfig> proxy_list;

        AccountsListAdapter() {
            proxy_list = new ArrayList<>();
            refresh();
        }

        public void refresh() {

        }

        @Override
        public int getCount() {
            return proxy_list != null ? proxy_list.size() : 0;
        }


        /**
         * Maps Ok, Progress and Failed to their LED icons. Every other state, including null,
         * falls back to the disconnected icon.
         */
        private int getStatusIconResource(LinphoneCore.RegistrationState state) {
            int res = R.drawable.led_disconnected;
            try {
                if (state == LinphoneCore.RegistrationState.RegistrationOk) {
                    res = R.drawable.led_connected;
                } else if (state == LinphoneCore.RegistrationState.RegistrationProgress) {
                    res = R.drawable.led_inprogress;
                } else if (state == LinphoneCore.RegistrationState.RegistrationFailed) {
                    res = R.drawable.led_error;
                }
            } catch (Exception e) {
                org.linphone.mediastream.Log.e(e);
            }
            return res;
        }


        @Override
        public Object getItem(int position) {
            return proxy_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given. The view is tagged with the index of the stored account
         * whose "sip:" + username + "@" + domain equals the proxy's URI, for example
         * "sip:user@host". The first match wins, and no tag is set when none match.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinphoneProxyConfig lpc = (LinphoneProxyConfig) getItem(position);
            View view = null;
            if (convertView != null) {
                view = convertView;
            } else {
                view = getActivity().getLayoutInflater().inflate(R.layout.side_menu_account_cell, parent, false);
            }

            ImageView status = (ImageView) view.findViewById(R.id.account_status);
            TextView address = (TextView) view.findViewById(R.id.account_address);

            String sipAddress = lpc.getAddress().asStringUriOnly();
            address.setText(sipAddress);

            int nbAccounts = LinphonePreferences.instance().getAccountCount();
            for (int i = 0; i < nbAccounts; i++) {
                String username = LinphonePreferences.instance().getAccountUsername(i);
                String domain = LinphonePreferences.instance().getAccountDomain(i);
                String id = "sip:" + username + "@" + domain;
                if (id.equals(sipAddress)) {
                    view.setTag(i);
                    break;
                }
            }

            status.setImageResource(getStatusIconResource(lpc.getState()));
            return view;
        }
    }

    /**
     * Background POST that fetches the allowed minutes for the stored subscriber. The response
     * body is passed to onPostExecute, which updates the session balance and HomeFragment's credit
     * views.
     */
    public class ApiCall_GET extends AsyncTask<Object, String, String> {

        protected String doInBackground(Object... obj) {

            // On any exception this stays "", so callers never receive null from this method.
            String response = "";
            HttpURLConnection conn = null;

            StringBuilder sb = new StringBuilder();
            BufferedReader reader = null;
            try {
                String link = "";
                String domain = "";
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
                link = domain+ "getRatesDetailsJson.jsp?";
                String sId = session.getCredentials().get("SubscriberId");
                String Password = session.getCredentials().get("Password");
                int cred_country = session.getcreditcountry().get("creditcountry");
                String credcountryval;
                // The destinationId sent depends on the stored credit-country index: 0 and 1 each
                // have their own value, and every other index gets the third.
                if (cred_country == 0) {
                    credcountryval = "91";
                } else if (cred_country == 1) {
                    credcountryval = "9234";

                } else {
                    credcountryval = "8801";

                }

                // Builds an application/x-www-form-urlencoded body with UTF-8 encoded names and
                // values. The subscriber id is sent twice, as subscriberId and as userId.
                String data = URLEncoder.encode("actionId", "UTF-8") + "=" + URLEncoder.encode("getRatesDetailsWithPassword", "UTF-8");
                data += "&" + URLEncoder.encode("subscriberId", "UTF-8") + "=" + URLEncoder.encode(sId, "UTF-8");
                data += "&" + URLEncoder.encode("destinationId", "UTF-8") + "=" + URLEncoder.encode(credcountryval, "UTF-8");
                data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(Password, "UTF-8");
                data += "&" + URLEncoder.encode("userId", "UTF-8") + "=" + URLEncoder.encode(sId, "UTF-8");

                URL url = new URL(link);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();

                // Calling getResponseCode sends the request. For an HTTP error status,
                // getInputStream throws, the catch block logs it, and an empty response is
                // returned.
                conn.getResponseCode();
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                // Lines are rejoined with "\n", so the body keeps its line breaks plus a trailing
                // newline.
                response = sb.toString();

            } catch (Exception e) {
                e.printStackTrace();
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
            return response;
        }

        /**
         * Runs on the UI thread, so it can touch HomeFragment's views. An empty response makes the
         * JSONObject constructor throw JSONException, which is caught, leaving the balance
         * unchanged.
         */
        protected void onPostExecute(String res) {
            if (res != null) {

                try {
                    JSONObject js = new JSONObject(res);
                    if (js.getString("status").equals("success")) {
                        String minutesAllowed = js.getString("minutesAllowed");

                        // The minutes may arrive as a decimal and are rounded to the nearest
                        // integer with halves going up, for example "12.5" becomes 13 and "12.4"
                        // becomes 12.
                        int res_min = Math.round(Float.valueOf(minutesAllowed));

                        // The balance is saved and shown only while the session says the account
                        // is registered.
                        if(session.getCredentials().get("SipRegister").equals("true")) {
                            session.saveBalance(res_min+"");
                            session.isCallMade(false);
                            if (HomeFragment.creditbalance != null) {
                                HomeFragment.creditbalance.setVisibility(View.VISIBLE);
                                HomeFragment.creditcountryflag.setVisibility(View.VISIBLE);
                                HomeFragment.dropdown.setVisibility(View.VISIBLE);
                                HomeFragment.creditbalance.setText(res_min + " mins");
                            }
                        }

                    }else{

                        // Only this exact failure message, compared ignoring case, resets the
                        // stored and displayed balance to 0. Other failure messages change
                        // nothing.
                        if (js.getString("message").equalsIgnoreCase("Not allowed to make call")) {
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
}
