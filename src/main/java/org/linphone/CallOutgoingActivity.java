/*
 * Takes the core's current call on create, finishing if there is none, and shows its number and
 * state. The listener, active between onResume and onPause, updates the state text on each change
 * of that call and finishes on end, release or error. Hang-up only asks the core to terminate, and
 * the screen closes through the listener.
 */
package org.linphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;

/**
 * The call screen of an outgoing or running call: the other party's number, the call's state and
 * hang-up. It closes when the call ends.
 */
public class CallOutgoingActivity extends Activity {
    private LinphoneCall mCall;
    private TextView mState;
    private final LinphoneCoreListenerBase mListener = new LinphoneCoreListenerBase() {
        @Override
        public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
            // Events for other calls are ignored; the check is by reference.
            if (call != mCall) return;
            mState.setText(state.toString());
            if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.CallReleased || state == LinphoneCall.State.Error) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null means the core has no current call, so there is nothing to show.
        mCall = LinphoneManager.getLc().getCurrentCall();
        if (mCall == null) {
            finish();
            return;
        }
        setContentView(R.layout.call_outgoing);
        ((TextView) findViewById(R.id.contact_number)).setText(mCall.getRemoteAddress().getUserName());
        mState = (TextView) findViewById(R.id.call_state);
        mState.setText(mCall.getState().toString());
        findViewById(R.id.hang_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no finish here: the CallEnd state reaching the listener closes the
                // screen.
                LinphoneManager.getLc().terminateCall(mCall);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) lc.addListener(mListener);
    }

    @Override
    protected void onPause() {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) lc.removeListener(mListener);
        super.onPause();
    }
}
