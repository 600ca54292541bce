/*
 * Checks each prompt screen the same way. open builds and resumes the screen, checks that a given
 * text view shows a given string, and checks that the back key is consumed without finishing.
 * closesOn sends one local broadcast and reports whether the screen then finishes. A screen is
 * reused across calls, so a broadcast that should not close it is sent before the one that should.
 */
package com.huawei.vrservice.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 8: the prompt screens show their text, ignore the back key, and close on their broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PromptScreensTest {
    /**
     * The action that each screen it is sent to here is expected to close on.
     */
    private static final String FINISH = "com.android.vrservice.glass.finish";

    private static <T extends Activity> T open(Class<T> screen, int textId, int stringId) {
        // setup runs create, start, postCreate, resume and visible, so the layout is in place
        // before the views are read.
        T activity = Robolectric.buildActivity(screen).setup().get();
        assertEquals(activity.getString(stringId), ((TextView) activity.findViewById(textId)).getText().toString());
        // A true from dispatchKeyEvent means the back key was consumed, and the screen must still
        // not be finishing.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        return activity;
    }

    private static boolean closesOn(Activity activity, String action) {
        // LocalBroadcastManager delivers on the main looper, so the idle below is needed before
        // isFinishing can mean anything.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return activity.isFinishing();
    }

    @Test
    public void promptScreensCloseOnGlassFinish() {
        assertTrue(closesOn(open(VRPromptActivity.class, 0x7f0a0026, 0x7f05002f), FINISH));
        assertTrue(closesOn(open(VRUserPromptActivity.class, 0x7f0a002a, 0x7f050020), FINISH));
        // The upgrade prompt is expected to ignore the glass-upgraded broadcast yet still close on
        // FINISH.
        Activity upgradePrompt = open(VRUpgradePromptActivity.class, 0x7f0a0026, 0x7f050012);
        assertFalse(closesOn(upgradePrompt, "com.huawei.vrservice.glassupgraded"));
        assertTrue(closesOn(upgradePrompt, FINISH));
    }

    @Test
    public void upgradeScreensCloseOnTheirUpgradeBroadcasts() {
        assertTrue(closesOn(open(VRUpgradePromptActivity.class, 0x7f0a002a, 0x7f050012),
                "com.android.vrservice.glass.changedfu"));
        assertTrue(closesOn(open(VRGlassUpgradeActivity.class, 0x7f0a0003, 0x7f050012),
                "com.huawei.vrservice.glassupgraded"));
        // The warning screen should show its text with the given view invisible, ignore changedfu,
        // and close on FINISH.
        Activity warning = open(VRGlassWarningActivity.class, 0x7f0a0003, 0x7f050010);
        assertEquals(View.INVISIBLE, warning.findViewById(0x7f0a000d).getVisibility());
        assertFalse(closesOn(warning, "com.android.vrservice.glass.changedfu"));
        assertTrue(closesOn(warning, FINISH));
    }
}
