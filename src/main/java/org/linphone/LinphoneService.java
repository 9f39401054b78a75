package org.linphone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the SIP engine running while the app is in use: it starts LinphoneManager and destroys it.
 */
public class LinphoneService extends Service {
    private static LinphoneService instance;

    public static boolean isReady() {
        return instance != null;
    }

    public static LinphoneService instance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LinphoneManager.createAndStart(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        LinphoneManager.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
