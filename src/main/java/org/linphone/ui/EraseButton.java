/*
 * Edits the attached AddressText: a click removes the one character before the cursor, and a long
 * press empties the field. setAddressWidget must run before either.
 */
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Deletes the character before the cursor of its address field; a long click clears the field.
 */
public class EraseButton extends ImageView implements View.OnClickListener, View.OnLongClickListener {
    private AddressText mAddress;

    public EraseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    public void setAddressWidget(AddressText address) {
        mAddress = address;
    }

    @Override
    public void onClick(View v) {
        int end = mAddress.getSelectionStart();
        // When there is no selection start (-1), the click deletes at the end of the text, e.g.
        // "+97150123" becomes "+9715012".
        if (end == -1) end = mAddress.length();
        // With the cursor at position 0 there is nothing before it, so the click does nothing.
        if (end > 0) {
            mAddress.getEditableText().delete(end - 1, end);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        mAddress.getEditableText().clear();
        // Returning true consumes the long press, so no plain click fires after it.
        return true;
    }
}
