/*
 * Checks the launch gate end to end through Launcher.launch. A first start shows the full
 * scrollable policy with its two buttons. Agree writes isFirstStart as false to the "base"
 * preferences, starts AppUIActivity and finishes, and a later start then forwards at once. Reject
 * kills the process and writes nothing. Robolectric resets application state for each test, so
 * preferences start empty every time.
 */
package com.obviro.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.unity3d.player.appui.AppUIActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    /**
     * The file name "base" and the key isFirstStart must match the ones the activity writes,
     * because the tests read them directly.
     */
    private static SharedPreferences base() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("base", Context.MODE_PRIVATE);
    }

    private static void assertWentOn(Activity screen) {
        // If nothing was started, getNextStartedActivity gives null and this fails with a
        // NullPointerException instead of an assertion message.
        assertEquals(AppUIActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void firstStartShowsTheWholePolicyAndStays() throws Exception {
        Activity screen = Launcher.launch();
        TextView policy = screen.findViewById(R.id.texPrivacy);
        assertTrue(screen instanceof PrivacyActivity);
        assertFalse(screen.isFinishing());
        // Checking both the opening heading and the closing line catches policy text that is cut
        // short at either end.
        assertTrue(policy.getText().toString().startsWith("隐私政策\n"));
        assertTrue(policy.getText().toString().endsWith("隐私政策生效日期∶2024年2月5日"));
        assertTrue(policy.getMovementMethod() instanceof ScrollingMovementMethod);
        assertEquals("拒绝", ((TextView) screen.findViewById(R.id.rejectBtn)).getText().toString());
        assertEquals("同意", ((TextView) screen.findViewById(R.id.agreeBtn)).getText().toString());
    }

    @Test
    public void agreeStoresTheFlagAndGoesOn() throws Exception {
        Activity screen = Launcher.launch();
        screen.findViewById(R.id.agreeBtn).performClick();
        // Read with a default of true, so this passes only if the key was actually written as
        // false.
        assertFalse(base().getBoolean("isFirstStart", true));
        assertWentOn(screen);
    }

    @Test
    public void returningUserSkipsTheGate() throws Exception {
        Launcher.launch().findViewById(R.id.agreeBtn).performClick();
        // The second launch in the same test sees the stored flag and must forward without showing
        // the policy.
        assertWentOn(Launcher.launch());
    }

    @Test
    public void rejectKillsTheProcessStoresNothingAndTheNextStartShowsThePolicy() throws Exception {
        Activity screen = Launcher.launch();
        screen.findViewById(R.id.rejectBtn).performClick();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // An empty map proves that reject stored no key at all, not even true.
        assertTrue(base().getAll().isEmpty());
        // The kill is still recorded here, so only the new screen's state is checked: it stays
        // open because no flag was stored.
        assertFalse(Launcher.launch().isFinishing());
    }
}
