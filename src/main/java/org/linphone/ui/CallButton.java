/*
 * Starts an outgoing call through LinphoneManager with the AddressText attached by
 * setAddressWidget. Its own onClick is the default click listener: setExternalClickListener swaps
 * in another action and resetClickListener puts the call back.
 */
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import org.linphone.LinphoneManager;

/**
 * Calls the number of its address field; the dialer may put another action in its place.
 */
public class CallButton extends ImageView implements View.OnClickListener {
    private AddressText mAddress;

    public CallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setAddressWidget(AddressText address) {
        mAddress = address;
    }

    /**
     * A View holds one click listener, so this replaces the call action completely until
     * resetClickListener runs.
     */
    public void setExternalClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }

    public void resetClickListener() {
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // An empty field starts no call. setAddressWidget must have run before the first click.
        if (mAddress.getText().length() > 0) {
            LinphoneManager.getInstance().newOutgoingCall(mAddress);
        }
    }
}
