/*
 * Runs the app's launch screen inside a Robolectric sandbox so a person can use it from a
 * terminal. main hands the nested Session class to JUnitCore, and Session starts the manifest's
 * launcher activity, prints its three views and what the start led to, then reads commands until
 * standard input ends. An agree or reject line clicks the matching button on the screen that is
 * still open, and launch starts a fresh instance. The screen variable is null once the last screen
 * has finished or the process was reported killed, and button lines are refused until the next
 * launch.
 */
package com.obviro.privacy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/**
 * The start: runs the launch gate under Robolectric as the phone's launcher would, prints the screen, then
 * taps a button for each "agree" or "reject" line on standard input and starts the app again for "launch".
 * It is not a test (surefire skips it by its name); Robolectric runs Session in its sandbox.
 */
public class Launcher {

    /**
     * Writes straight to the standard output descriptor with autoflush and UTF-8, so the Chinese
     * policy text does not depend on the default charset and each line appears before the next
     * input is read.
     */
    private static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8);

    public static void main(String[] args) {
        // Only running Session through JUnitCore gives it the Robolectric runner and its Android
        // environment; calling run directly would have neither.
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with 0 only when the session passed, and with 1 on any failure, including an
        // exception while reading input or launching.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the activity that the manifest names for the launcher, with the launcher's intent. */
    static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Starting an activity the manifest does not declare fails, as on a phone.
        shadowOf(app).checkActivities(true);
        // Resolves the activity that the manifest marks with the MAIN action and LAUNCHER
        // category; if there is none this is null and the next line throws.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher class is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and visible, so a finish or
        // redirect made during startup has already happened when it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {

        @Test
        public void run() throws Exception {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
            // Null here when the first screen finished straight away, as for a returning user.
            Activity screen = show(launch());
            for (String line; (line = in.readLine()) != null; ) {
                // Matching is exact and case-sensitive after the trim, so a blank line is reported
                // as unknown input "".
                String word = line.trim();
                if (word.equals("launch")) {
                    screen = show(launch());
                } else if (!word.equals("agree") && !word.equals("reject")) {
                    out.println("unknown input \"" + word + "\": type agree, reject or launch");
                } else if (screen == null) {
                    out.println("the policy screen is not open: type launch");
                } else {
                    // performClick runs the button's listener at once, and outcome then reports
                    // what that listener did.
                    screen.findViewById(word.equals("agree") ? R.id.agreeBtn : R.id.rejectBtn).performClick();
                    screen = outcome(screen);
                }
            }
        }

        /** Prints what a newly started screen shows while it stays open, then what came of the start. */
        private static Activity show(Activity screen) {
            // A screen that already finished, for example by forwarding a returning user, has its
            // views skipped.
            if (!screen.isFinishing()) {
                // Each line is printed with the resource's entry name, such as texPrivacy, as its
                // label.
                for (int id : new int[] {R.id.texPrivacy, R.id.rejectBtn, R.id.agreeBtn}) {
                    out.println(screen.getResources().getResourceEntryName(id) + ": "
                            + ((TextView) screen.findViewById(id)).getText());
                }
            }
            return outcome(screen);
        }

        /** Prints the activity started next and whether the screen finished, or that the process was killed. */
        private static Activity outcome(Activity screen) {
            // A kill is checked first so a screen in a dead process is never reused; clearing the
            // record stops the next launch from reporting the same kill again.
            if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
                ShadowProcess.clearKilledProcesses();
                out.println("process killed");
                return null;
            }
            // getNextStartedActivity removes the intent from the shadow's queue, so each start is
            // reported only once.
            Intent next = shadowOf(screen).getNextStartedActivity();
            out.println("started next: " + (next == null ? "none" : next.getComponent().getClassName()));
            out.println("policy screen finished: " + screen.isFinishing());
            return screen.isFinishing() ? null : screen;
        }
    }
}
