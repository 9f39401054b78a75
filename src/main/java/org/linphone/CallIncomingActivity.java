/*
 * On create it looks for a call in the IncomingReceived state among the core's calls and finishes
 * at once if there is none. Answer accepts that call and hands over to CallOutgoingActivity, which
 * shows the core's current call; decline terminates it. A call-state listener, attached only
 * between onResume and onPause, closes the screen when the tracked call ends, is released or
 * fails.
 */
package org.linphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.mediastream.Log;

/**
 * An incoming call: the caller's number, answer (then the call screen) and decline. It closes when the
 * call ends.
 */
public class CallIncomingActivity extends Activity {
    /**
     * The call this screen is about; if onCreate finds none, the activity finishes.
     */
    private LinphoneCall mCall;
    private final LinphoneCoreListenerBase mListener = new LinphoneCoreListenerBase() {
        @Override
        public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
            // Calls are compared by reference, so state changes of other calls are ignored.
            if (call == mCall && (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.CallReleased || state == LinphoneCall.State.Error)) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If several calls are incoming, the last one in the list wins.
        for (LinphoneCall call : LinphoneManager.getLc().getCalls()) {
            if (call.getState() == LinphoneCall.State.IncomingReceived) mCall = call;
        }
        if (mCall == null) {
            finish();
            return;
        }
        setContentView(R.layout.call_incoming);
        ((TextView) findViewById(R.id.contact_number)).setText(mCall.getRemoteAddress().getUserName());
        findViewById(R.id.answer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    LinphoneManager.getLc().acceptCall(mCall);
                } catch (LinphoneCoreException e) {
                    Log.e(e, "Unable to answer the call");
                }
                // The call screen is opened even when accepting threw, after the error is logged.
                startActivity(new Intent(CallIncomingActivity.this, CallOutgoingActivity.class));
                finish();
            }
        });
        findViewById(R.id.decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinphoneManager.getLc().terminateCall(mCall);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        // When the manager is already destroyed no listener is added, and onPause likewise skips
        // removing it.
        if (lc != null) lc.addListener(mListener);
    }

    @Override
    protected void onPause() {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) lc.removeListener(mListener);
        super.onPause();
    }
}
