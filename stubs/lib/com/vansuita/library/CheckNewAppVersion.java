// Stands in for com.vansuita.library.CheckNewAppVersion (not served), the app-store version check. The
// installed version comes from the package manager; the store stand-in answers that same version (no
// newer one) unless a test sets the store's version with setStoreVersionCode.
package com.vansuita.library;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class CheckNewAppVersion {
    private static Integer storeVersionCode;
    private final Context context;
    private ITaskComplete listener;

    public CheckNewAppVersion(Context context) {
        this.context = context;
    }

    // null gives back the default: the store has the installed version
    public static void setStoreVersionCode(Integer versionCode) {
        storeVersionCode = versionCode;
    }

    public CheckNewAppVersion setOnTaskCompleteListener(ITaskComplete listener) {
        this.listener = listener;
        return this;
    }

    // answers on the main thread, as the store's reply would
    public void execute() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                int installed = 0;
                try {
                    installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                listener.onTaskComplete(new Result(installed, storeVersionCode == null ? installed : storeVersionCode));
            }
        });
    }

    public interface ITaskComplete {
        void onTaskComplete(Result result);
    }

    public class Result {
        private final int oldVersionCode, newVersionCode;

        Result(int oldVersionCode, int newVersionCode) {
            this.oldVersionCode = oldVersionCode;
            this.newVersionCode = newVersionCode;
        }

        public int getNewVersionCode() {
            return newVersionCode;
        }

        public int getOldVersionCode() {
            return oldVersionCode;
        }

        public boolean hasNewVersion() {
            return newVersionCode > oldVersionCode;
        }

        public void openUpdateLink() {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        }
    }
}
