/*
 * Answers, through a stored Context, whether mobile data or Wi-Fi currently reports the CONNECTED
 * state, using the per-type NetworkInfo lookups.
 */
package org.linphone.navigation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {

    private Context _context;

    public ConnectionDetector(Context context) {
        this._context = context;
    }

    /**
     * True only when mobile or Wi-Fi is CONNECTED, so connecting or other states count as
     * offline, and so does a type the device lacks.
     */
    public final boolean isConnectingToInternet() {
        ConnectivityManager connec = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager falls through to false.
        if (connec != null) {
            if (connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED || connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
                return true;
            } else if (connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.DISCONNECTED && connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.DISCONNECTED) {
                return false;
            }
        }
        return false;
    }
}
