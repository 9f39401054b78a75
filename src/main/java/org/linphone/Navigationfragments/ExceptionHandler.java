package org.linphone.Navigationfragments;

import android.app.Activity;
import android.util.Log;

/**
 * Logs an uncaught exception with its stack trace and ends the process.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Activity myContext;

    public ExceptionHandler(Activity context) {
        myContext = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        Log.e(myContext.getClass().getSimpleName(), "Uncaught exception", exception);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
