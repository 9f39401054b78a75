package org.linphone;

import android.support.v4.app.Fragment;

/**
 * NavigationHome's settings page; it has no content of its own.
 */
public class SettingsFragment extends Fragment {
}
