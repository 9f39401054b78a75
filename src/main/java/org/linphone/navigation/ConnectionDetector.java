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
     * Network types 0 and 1 are mobile and Wi-Fi; true only when either is CONNECTED, so
     * connecting or other states count as offline, and so does a type the device lacks.
     */
    public final boolean isConnectingToInternet() {
        ConnectivityManager connec = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connec != null) {
            if (connec.getNetworkInfo(0) != null && connec.getNetworkInfo(0).getState() == NetworkInfo.State.CONNECTED || connec.getNetworkInfo(1) != null && connec.getNetworkInfo(1).getState() == NetworkInfo.State.CONNECTED) {
                return true;
            } else if (connec.getNetworkInfo(0) != null && connec.getNetworkInfo(0).getState() == NetworkInfo.State.DISCONNECTED && connec.getNetworkInfo(1) != null && connec.getNetworkInfo(1).getState() == NetworkInfo.State.DISCONNECTED) {
                return false;
            }
        }
        return false;
    }
}
