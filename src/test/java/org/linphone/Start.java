/*
 * Launches the app from its launcher against a local Backend and prints the text of each screen it
 * reaches. start points the app at the backend through a system property, waits for the network
 * chooser dialog and picks the other option. It creates LinphoneService by hand if the launcher
 * asked for it, then builds whatever activity the launcher starts next, using that intent. run
 * drives the main looper while real time passes, and show and walk print the visible texts.
 */
package org.linphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app from its launcher, doing only the host's part, and prints what each screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Backend backend = Backend.start();
        // Must be set before the launcher is built, so the app reads the backend's address.
        System.setProperty("firebase.url", backend.url());
        Activity launcher = Robolectric.buildActivity(LinphoneLauncherActivity.class).setup().get();
        run(() -> ShadowDialog.getLatestDialog() != null);
        Dialog chooser = ShadowDialog.getLatestDialog();
        show("Network chooser", chooser.getWindow().getDecorView());

        chooser.findViewById(R.id.other).performClick();
        // Robolectric only records started services, so the service is created here when it is the
        // one requested.
        Intent service = shadowOf(launcher).getNextStartedService();
        if (service != null && service.getComponent().getClassName().equals(LinphoneService.class.getName()))
            Robolectric.buildService(LinphoneService.class, service).create();
        run(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The next screen is built from the recorded intent's class name, so this works for any
        // activity the launcher picks.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(screen.getClass().getSimpleName(), screen.getWindow().getDecorView());
        backend.stop();
    }

    /** Runs the main looper, letting background work end on it, until done holds. */
    static void run(BooleanSupplier done) throws InterruptedException {
        // Gives up after 30 seconds of wall time; done is first checked only after one pass.
        long end = System.currentTimeMillis() + 30000;
        do {
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("timed out");
            // The real sleep lets background threads progress, and idleFor advances the looper's
            // clock by 50 ms so delayed messages run.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        } while (!done.getAsBoolean());
    }

    static void show(String title, View root) {
        System.out.println("== " + title);
        walk(root);
    }

    /** Prints the text, or else the hint, of every visible text view under v. */
    static void walk(View v) {
        // An invisible view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // A hint is bracketed to tell it apart from typed text; empty text with no hint prints
            // nothing.
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint() != null ? "[" + t.getHint() + "]" : "";
            if (s.length() > 0)
                System.out.println("  " + s);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                walk(((ViewGroup) v).getChildAt(i));
    }
}
