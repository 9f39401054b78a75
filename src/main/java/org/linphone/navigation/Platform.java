package org.linphone.navigation;

/**
 * Whether the main screen is in the foreground.
 */
public class Platform {

    private static boolean activityVisible;

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
