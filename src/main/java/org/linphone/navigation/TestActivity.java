package org.linphone.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.util.HashMap;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.R;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;

/**
 * The SIP account step: registers the saved credentials at the saved SIP server, then opens the home
 * screen, or says that it failed.
 */
public class TestActivity extends Activity {
    public static LinphonePreferences mPrefs;
    SessionManager session;
    Handler mHandler = new Handler();

    private final LinphoneCoreListenerBase mListener = new LinphoneCoreListenerBase() {
        @Override
        public void registrationState(LinphoneCore lc, LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state, String message) {
            if (state == LinphoneCore.RegistrationState.RegistrationOk) {
                session.saveSipstatus("true");
                openHome();
            } else if (state == LinphoneCore.RegistrationState.RegistrationFailed) {
                session.saveSipstatus("false");
                AlertDialog.Builder builder = new AlertDialog.Builder(TestActivity.this);
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.app_name) + " Warning");
                builder.setMessage("Not Registered");
                builder.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        openHome();
                    }
                });
                builder.create().show();
            }
        }
    };

    // Registers the account once the service's core is there
    private final Runnable mRegister = new Runnable() {
        @Override
        public void run() {
            if (!LinphoneService.isReady()) {
                mHandler.postDelayed(this, 30);
                return;
            }
            mPrefs = LinphonePreferences.instance();
            LinphoneManager.getLc().addListener(mListener);
            HashMap<String, String> credentials = session.getCredentials(), sip = session.getsipData();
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
        if (!LinphoneService.isReady()) {
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
        }
        mRegister.run();
    }

    private void openHome() {
        startActivity(new Intent(this, NavigationHome.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mRegister);
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) lc.removeListener(mListener);
        super.onDestroy();
    }
}
