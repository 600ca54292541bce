/*
 * Walks through one whole helmet session. Attach starts VRService, and the client gets 1001 with
 * the system binder. Attach also turns VR mode on, overrides the screen timeout and transition
 * animation scale, sets the abnormal-quit flag and sends the glass broadcast. Detach must restore
 * both settings and clear the flag. It must also send the finish local broadcast exactly once,
 * release a binding and start no activity.
 */
package com.huawei.vrservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.vrservice.manager.VRModeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 1 and 6: attach sets the phone up for VR, detach restores it. The first session of its
 * process, as every session is on the phone, where VRService ends its process on exit.
 */
@RunWith(RobolectricTestRunner.class)
public class VRAttachTest {
    @Test
    public void attachSetsThePhoneUpAndDetachRestoresIt() throws Exception {
        Helmet phone = new Helmet(true);
        Context app = phone.app;
        // Both settings start at non-default values, so the checks after detach can tell a restore
        // from a reset to defaults.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        Settings.Global.putFloat(app.getContentResolver(), Settings.Global.TRANSITION_ANIMATION_SCALE, 1.5f);
        List<String> finished = new ArrayList<>();
        // Records every finish broadcast, so the list comparison below proves it was sent exactly
        // once.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent.getAction());
            }
        }, new IntentFilter("com.android.vrservice.glass.finish"));

        // usb returns the VRService intent the host started, or null if the receiver started none,
        // in which case the next line throws.
        Intent started = phone.usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, phone.helmet());
        assertEquals(VRService.class.getName(), started.getComponent().getClassName());
        Message connect = phone.nextClientMessage();
        assertEquals(1001, connect.what);
        assertTrue(connect.getData().getBinder("system_service_binder") instanceof ISysServiceInterface);
        assertTrue(VRModeManager.getInstance().isVRMode());
        // The timeout is raised to Integer.MAX_VALUE for the session, and the animation scale is
        // set to 0.
        assertEquals(Integer.MAX_VALUE,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(0f, Settings.Global.getFloat(app.getContentResolver(),
                Settings.Global.TRANSITION_ANIMATION_SCALE), 0f);
        // The flag is read with default false here and default true after detach, so a missing key
        // fails both checks.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("service_abnormal_quit", false));
        assertTrue(shadowOf(phone.app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.android.vrservice.glass".equals(intent.getAction())));

        phone.detach();
        assertEquals(30000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(1.5f, Settings.Global.getFloat(app.getContentResolver(),
                Settings.Global.TRANSITION_ANIMATION_SCALE), 0f);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("service_abnormal_quit", true));
        assertEquals(List.of("com.android.vrservice.glass.finish"), finished);
        // A non-empty list means at least one service connection was unbound on detach.
        assertFalse(shadowOf(phone.app).getUnboundServiceConnections().isEmpty());
        // A clean detach opens no screen.
        assertNull(shadowOf(phone.app).getNextStartedActivity());
    }
}
