package org.linphone.ui;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.EditText;

import org.linphone.Navigationfragments.One;

/**
 * The dialer's number field; it also carries the name and picture of the contact it was filled from.
 */
public class AddressText extends EditText {
    private One dialerFragment;
    private String displayedName;
    private Uri pictureUri;

    public AddressText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDialerFragment(One dialerFragment) {
        this.dialerFragment = dialerFragment;
    }

    public void setDisplayedName(String displayedName) {
        this.displayedName = displayedName;
    }

    public String getDisplayedName() {
        return displayedName;
    }

    public void setPictureUri(Uri pictureUri) {
        this.pictureUri = pictureUri;
    }

    public Uri getPictureUri() {
        return pictureUri;
    }
}
