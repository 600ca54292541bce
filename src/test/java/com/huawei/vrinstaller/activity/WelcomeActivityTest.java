/*
 * Checks that the welcome screen finishes when its button or the action bar's home item is used,
 * and that it launches the handle app's main activity only when the starting intent's
 * need_start_vrhandle extra is true and the button was used. Each case builds a fresh activity
 * through open, then reads the shadow's record of started activities to see whether a launch
 * happened.
 */
package com.huawei.vrinstaller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Job 17: the welcome page closes, and starts the handle app when it was just installed.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * setup drives the activity through create, start and resume, so its views and action bar
     * exist before any click or menu call.
     */
    private static WelcomeActivity open(boolean needStartVrHandle) {
        Intent intent = new Intent().putExtra("need_start_vrhandle", needStartVrHandle);
        ActivityController<WelcomeActivity> controller =
                Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void finishButtonStartsTheHandleAppOnlyWhenAsked() {
        WelcomeActivity plain = open(false);
        // The title is compared with a string resource looked up by its raw generated id, so this
        // line breaks if resource ids are renumbered.
        assertEquals(plain.getString(0x7f050005), plain.getTitle().toString());
        ((Button) plain.findViewById(0x7f0a003e)).performClick();
        assertTrue(plain.isFinishing());
        // getNextStartedActivity returns null when nothing was started, which proves a false extra
        // launches nothing.
        assertNull(shadowOf(plain).getNextStartedActivity());

        WelcomeActivity withHandle = open(true);
        ((Button) withHandle.findViewById(0x7f0a003e)).performClick();
        assertTrue(withHandle.isFinishing());
        // The intent must name an explicit component, or getComponent below would be null and the
        // test would throw instead of failing an assertion.
        Intent started = shadowOf(withHandle).getNextStartedActivity();
        assertEquals("com.huawei.vrhandle", started.getComponent().getPackageName());
        assertEquals("com.huawei.vrhandle.MainActivity", started.getComponent().getClassName());
    }

    @Test
    public void actionBarHomeFinishesWithoutTheHandleApp() {
        WelcomeActivity activity = open(true);
        assertTrue(activity.getActionBar() != null);
        // Even with the extra true, the home item only finishes the activity, unlike the button
        // path tested above.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
