/*
 * Tests two routes into VRModeManager's state. One is a Messenger bound from
 * VRSysAppRequestService, whose messages 1 and 2 switch virtual mode on and off. The other is
 * VRInterfaceService, published as vr_system, whose isVRmode follows setVRMode. Messages are
 * handled on the main looper, so each send is followed by idling it before asserting. The
 * transition animation scale is read from Settings.Global to see what each switch restored or
 * zeroed.
 */
package com.huawei.vrservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.huawei.vrservice.manager.VRModeManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Job 10, virtual mode through VRSysAppRequestService's Messenger, and job 11, the vr_system
 * binder that VRService publishes.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualModeAndVrSystemTest {
    @After
    public void tearDown() {
        // VRModeManager is reached through getInstance, so VR mode set in one test could carry
        // into the next. Each test therefore ends with it off.
        VRModeManager.getInstance().setVRMode(false);
    }

    @Test
    public void virtualModeRestoresAndZeroesTheTransitionScale() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // In a VR session the transition scale is 0, and the phone's own 1.5 is kept in prefs.
        VRModeManager.getInstance().setVRMode(true);
        Settings.Global.putFloat(context.getContentResolver(), Settings.Global.TRANSITION_ANIMATION_SCALE, 0f);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("animation_scale", 1.5f).commit();

        // The IBinder from onBind is wrapped in a Messenger, as a bound client would wrap it.
        Messenger service = new Messenger(Robolectric.buildService(VRSysAppRequestService.class).create().get()
                .onBind(new Intent()));
        // Message 1 should enter virtual mode: VR mode off, and the saved 1.5 written back as the
        // transition scale.
        service.send(Message.obtain(null, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VRModeManager.getInstance().isVirtualMode());
        assertFalse(VRModeManager.getInstance().isVRMode());
        assertEquals(1.5f, Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.TRANSITION_ANIMATION_SCALE), 0f);

        // Message 2 should return to VR mode and set the scale to zero again.
        service.send(Message.obtain(null, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(VRModeManager.getInstance().isVirtualMode());
        assertTrue(VRModeManager.getInstance().isVRMode());
        assertEquals(0f, Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.TRANSITION_ANIMATION_SCALE), 0f);
    }

    @Test
    public void virtualModeIsRefusedOutsideVrMode() throws Exception {
        // VR mode was never set here, so message 1 is expected to change nothing: no virtual mode,
        // and a mode state of 0.
        Messenger service = new Messenger(Robolectric.buildService(VRSysAppRequestService.class).create().get()
                .onBind(new Intent()));
        service.send(Message.obtain(null, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(VRModeManager.getInstance().isVirtualMode());
        assertEquals(0, VRModeManager.getInstance().getVRModeState());
    }

    @Test
    public void vrServicePublishesVrSystemThatFollowsVrMode() {
        // Clearing the log makes the first ServiceManagerEx entry the one from this create.
        ShadowLog.clear();
        Robolectric.buildService(VRService.class).create();
        assertEquals("addService vr_system", ShadowLog.getLogsForTag("ServiceManagerEx").get(0).msg);
        // Before any setVRMode the binder reports false; once VR mode is on, it follows the
        // manager.
        assertFalse(VRInterfaceService.getInstance().isVRmode());
        VRModeManager.getInstance().setVRMode(true);
        assertTrue(VRInterfaceService.getInstance().isVRmode());
    }
}
