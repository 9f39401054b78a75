/*
 * Inflates the optionone layout and creates a SessionManager for the fragment; no views are wired,
 * and onResume only calls the superclass.
 */
package org.linphone.Navigationfragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.linphone.R;
import org.linphone.navigation.SessionManager;

public class Optionone extends Fragment {

    View root;

    SessionManager session;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false, so the fragment manager adds the returned view to the container
        // itself.
        root=inflater.inflate(R.layout.optionone,container,false);

        session=new SessionManager(getContext());

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
