// Part of a plain stand-in for the SIP engine, which is not served here: its log, written to android.util.Log.
package org.linphone.mediastream;

public final class Log {
    private static final String TAG = "sip";

    private static String join(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objects) sb.append(o);
        return sb.toString();
    }

    public static void i(Object... objects) {
        android.util.Log.i(TAG, join(objects));
    }

    public static void w(Object... objects) {
        android.util.Log.w(TAG, join(objects));
    }

    public static void w(Throwable t, Object... objects) {
        android.util.Log.w(TAG, join(objects), t);
    }

    public static void e(Object... objects) {
        android.util.Log.e(TAG, join(objects));
    }

    public static void e(Throwable t, Object... objects) {
        android.util.Log.e(TAG, join(objects), t);
    }
}
