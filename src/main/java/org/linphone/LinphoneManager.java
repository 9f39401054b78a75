package org.linphone;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import org.linphone.Navigationfragments.CallHistory;
import org.linphone.Navigationfragments.DatabaseHandler;
import org.linphone.Navigationfragments.One;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.mediastream.Log;
import org.linphone.ui.AddressText;

/**
 * Holds the SIP core: makes it, runs its iterate() on the main thread every 20 ms so that its events
 * reach the screens' listeners, places the calls and opens the incoming-call screen.
 */
public class LinphoneManager {
    private static LinphoneManager instance;
    private final Context mServiceContext;
    private final LinphoneCore mLc;
    private final Handler mHandler = new Handler();
    private final Runnable mIterate = new Runnable() {
        @Override
        public void run() {
            mLc.iterate();
            mHandler.postDelayed(this, 20);
        }
    };

    private LinphoneManager(Context c) {
        mServiceContext = c;
        try {
            mLc = LinphoneCoreFactory.instance().createLinphoneCore(new LinphoneCoreListenerBase() {
                @Override
                public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
                    // The dialer opens it itself while it is showing
                    if (state == LinphoneCall.State.IncomingReceived && !One.isInstanciated()) {
                        mServiceContext.startActivity(new Intent(mServiceContext, CallIncomingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
            }, c);
        } catch (LinphoneCoreException e) {
            throw new RuntimeException(e);
        }
        mHandler.post(mIterate);
    }

    public static synchronized void createAndStart(Context c) {
        instance = new LinphoneManager(c);
    }

    public static synchronized void destroy() {
        instance.mHandler.removeCallbacks(instance.mIterate);
        instance.mLc.destroy();
        instance = null;
    }

    public static boolean isInstanciated() {
        return instance != null;
    }

    public static LinphoneManager getInstance() {
        return instance;
    }

    public static LinphoneCore getLc() {
        return instance.mLc;
    }

    public static LinphoneCore getLcIfManagerNotDestroyedOrNull() {
        return instance == null ? null : instance.mLc;
    }

    /** Calls the address's number and records the call in the history. */
    public void newOutgoingCall(AddressText address) {
        String number = address.getText().toString();
        try {
            mLc.invite(number);
        } catch (LinphoneCoreException e) {
            Log.e(e, "Unable to call " + number);
            return;
        }
        CallHistory history = new CallHistory();
        String name = address.getDisplayedName();
        Uri picture = address.getPictureUri();
        history.setName(name != null ? name : number);
        history.setNumber(number);
        history.setDate(String.valueOf(System.currentTimeMillis()));
        history.setImgurl(picture != null ? picture.toString() : "nil");
        new DatabaseHandler(mServiceContext).Add_History(history);
    }

    /** The app keeps no friend lists. */
    public void subscribeFriendList(boolean enabled) {
    }

    /** The app publishes no presence. */
    public void changeStatusToOnline() {
    }

    /** No account of the app has a phone-number alias. */
    public boolean isAccountWithAlias() {
        return false;
    }
}
