/*
 * onCreate picks one of two modes by the "hide" extra. With it, the service is started if needed
 * and mRegister polls until the service is ready, then writes the saved credentials and SIP server
 * into the core as its only account. mListener then handles the registration result: it stores the
 * SIP status in the session and either opens NavigationHome or shows a warning dialog whose button
 * also opens it. Without the extra, the progress views are swapped for a voucher field whose
 * button posts the voucher to the switch. onDestroy stops any pending poll and detaches the
 * listener.
 */
package org.linphone.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;

import org.json.JSONObject;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.R;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;

/**
 * The SIP account step: with the "hide" extra it registers the saved credentials at the saved SIP
 * server, then opens the home screen, or says that it failed. Without it, it recharges the account
 * with a voucher at the switch.
 */
public class TestActivity extends Activity {
    /**
     * It is static and only set inside mRegister, once the service is ready.
     */
    public static LinphonePreferences mPrefs;
    SessionManager session;
    Handler mHandler = new Handler();

    private final LinphoneCoreListenerBase mListener = new LinphoneCoreListenerBase() {
        @Override
        public void registrationState(LinphoneCore lc, LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state, String message) {
            // Outcomes are saved as the text "true" or "false"; other states, such as progress,
            // change nothing.
            if (state == LinphoneCore.RegistrationState.RegistrationOk) {
                session.saveSipstatus("true");
                openHome();
            } else if (state == LinphoneCore.RegistrationState.RegistrationFailed) {
                session.saveSipstatus("false");
                showResult("Not Registered", " Warning");
            }
        }
    };

    // Registers the account once the service's core is there
    private final Runnable mRegister = new Runnable() {
        @Override
        public void run() {
            if (!LinphoneService.isReady()) {
                // Retries every 30 ms on the main thread until LinphoneService.onCreate has set
                // its instance, which happens after LinphoneManager was created.
                mHandler.postDelayed(this, 30);
                return;
            }
            mPrefs = LinphonePreferences.instance();
            // The listener is attached before the account is saved, so the registration events
            // that saving triggers reach it.
            LinphoneManager.getLc().addListener(mListener);
            HashMap<String, String> credentials = session.getCredentials(), sip = session.getsipData();
            // siptype is an index into this array: "0" gives udp, "1" tcp and "2" tls.
            String[] transports = {"udp", "tcp", "tls"};
            mPrefs.saveAccount(credentials.get("SubscriberId"), credentials.get("Password"), sip.get("sipip"),
                    sip.get("sipport"), transports[Integer.parseInt(sip.get("siptype"))]);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        session = new SessionManager(this);
        if (!getIntent().hasExtra("hide")) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            findViewById(R.id.registering).setVisibility(View.GONE);
            final EditText voucher = (EditText) findViewById(R.id.voucher);
            View recharge = findViewById(R.id.recharge);
            voucher.setVisibility(View.VISIBLE);
            recharge.setVisibility(View.VISIBLE);
            recharge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty voucher only marks the field with an error, and nothing is sent.
                    if (voucher.getText().toString().length() == 0) {
                        voucher.setError("Enter the voucher number");
                    } else {
                        recharge(voucher.getText().toString());
                    }
                }
            });
            return;
        }
        if (!LinphoneService.isReady()) {
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
        }
        // The first attempt runs directly; if the service is not ready yet, it reschedules itself.
        mRegister.run();
    }

    // Posts the voucher with the account's subscriber id and SIP password to the switch
    private void recharge(String voucherNumber) {
        String ip = session.getswitchip().get(SessionManager.switchip);
        int port = session.getswitchport().get(SessionManager.switchport);
        String domain = (ip.toLowerCase().contains("http") ? "" : "https://") + ip + (port == 0 ? "" : ":" + port) + "/";
        HashMap<String, String> credentials = session.getCredentials();
        new ApiCall_POST(new onTaskCompleted() {
            @Override
            public void completed(JSONObject js) {
                if (js == null) {
                    showResult("Please try after sometime...", " Warning");
                } else {
                    // statusCode 1000 gives a Success title and any other value a Warning; the
                    // server's message is shown in either case.
                    showResult(js.optString("message"), js.optInt("statusCode") == 1000 ? " Success" : " Warning");
                }
            }

            @Override
            public void completed(Integer code) {
                // The integer itself is shown as the message, under a Warning title.
                showResult("" + code, " Warning");
            }
        }).execute(domain + "ott/ott.jsp?", 3, "recharge", credentials.get("SubscriberId"), voucherNumber, credentials.get("Password"));
    }

    // A dialog titled with the app's name and the given word, whose button opens the home screen
    private void showResult(String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so OKAY is the only way out, and it always leads to the
        // home screen.
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.app_name) + title);
        builder.setMessage(message);
        builder.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                openHome();
            }
        });
        builder.create().show();
    }

    private void openHome() {
        startActivity(new Intent(this, NavigationHome.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Removing the callback stops a pending readiness poll from running after the activity is
        // gone.
        mHandler.removeCallbacks(mRegister);
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) lc.removeListener(mListener);
        super.onDestroy();
    }
}
