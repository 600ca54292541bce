/*
 * Covers what happens before and at the start of a session. The cases are USB attach broadcasts
 * sent through the Helmet helper, a restart with a null intent, a restore after an abnormal quit,
 * and an update check against a local server. Each test reads the outcome from Robolectric's
 * shadows (started activities, started or bound services, settings and logs) and from the client
 * messages the Helmet collects. The temporary folder is the root handed to Phone.startServer, and
 * it is also where Phone.publish and offerApk write.
 */
package com.huawei.vrservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.huawei.vrinstaller.Phone;
import com.huawei.vrservice.activity.VRPromptActivity;
import com.huawei.vrservice.activity.VRUserPromptActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

import replacement.UpdateServer;

/**
 * Jobs 1, 6, 7, 8 and 12: how a session starts when VR apps are missing, for a user other than the
 * owner, after a restart, after an abnormal quit, and the apk-list update check it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class VRStartTest {
    /**
     * JUnit makes a fresh folder before each test and deletes it after; only the update test uses
     * it.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void missingVrAppsPromptInsteadOfTheClientAndExitOpensTheInstaller() throws Exception {
        // Unlike the other tests, the Helmet is built with false. The attach is then expected to
        // start the prompt screen and bind no service.
        Helmet phone = new Helmet(false);
        phone.usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, phone.helmet());
        Phone.waitFor(() -> shadowOf(phone.app).peekNextStartedActivity() != null);
        assertEquals(VRPromptActivity.class.getName(),
                shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(phone.app).getBoundServiceConnections().isEmpty());

        // Detach is expected to start the installer's terms screen with helmet type 1, and no
        // client message is sent at any point.
        phone.detach();
        Intent installer = shadowOf(phone.app).getNextStartedActivity();
        assertEquals("com.huawei.vrinstaller.activity.ServiceTermActivity", installer.getComponent().getClassName());
        assertEquals(1, installer.getIntExtra("key_helmet_type", -1));
        assertTrue(phone.clientMessages.isEmpty());
    }

    @Test
    public void aUserOtherThanTheOwnerIsPromptedAndNoClientIsBound() throws Exception {
        Helmet phone = new Helmet(true);
        // The phone's current user is a secondary one, whose copy of the service hears the helmet.
        shadowOf(phone.app.getSystemService(UserManager.class)).addUser(10, "guest", 0);
        phone.app.getSystemService(ActivityManager.class).switchUser(UserHandle.of(10));
        // Binder calls now report user 10's uid for this app: UserHandle.getUid gives 10 * 100000
        // plus the app id. The service therefore sees a caller that is not user 0.
        ShadowBinder.setCallingUid(UserHandle.getUid(10, Process.myUid()));
        phone.usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, phone.helmet());
        Phone.waitFor(() -> shadowOf(phone.app).peekNextStartedActivity() != null);
        assertEquals(VRUserPromptActivity.class.getName(),
                shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(phone.app).getBoundServiceConnections().isEmpty());
        ShadowBinder.reset();
    }

    @Test
    public void aRestartBindsTheClientWithServiceInError() throws Exception {
        Helmet phone = new Helmet(true);
        // The service is created but not started, so the next call plays the part of the system's
        // restart.
        phone.service = Robolectric.buildService(VRService.class).create();
        // After START_STICKY the system restarts the service with a null intent.
        phone.service.get().onStartCommand(null, Service.START_FLAG_RETRY, 1);
        // The client is expected to get 1001, and the service started for it to carry
        // SERVICE_IN_ERROR true. It is read from started services, not bound ones.
        assertEquals(1001, phone.nextClientMessage().what);
        Intent bound = shadowOf(phone.app).getNextStartedService();
        assertEquals("com.huawei.client.vrservice.VRService", bound.getComponent().getClassName());
        assertTrue(bound.getBooleanExtra("SERVICE_IN_ERROR", false));
    }

    @Test
    public void theNextAttachFirstRestoresThePhoneAfterAnAbnormalQuit() throws Exception {
        Helmet phone = new Helmet(true);
        // A session that died left the phone set up for VR, and its saved settings behind.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("service_abnormal_quit", true)
                .putInt("screen_off_timeout", 15000).commit();
        // The timeout is left at Integer.MAX_VALUE, the value a running session is shown to set
        // below, while prefs hold the phone's own 15000.
        Settings.System.putInt(phone.app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                Integer.MAX_VALUE);
        // Clearing the log means the two UniPerfEx entries counted below come from this attach
        // alone.
        ShadowLog.clear();

        phone.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, phone.helmet()));
        // The restore is expected to finish before any service starts: 15000 is back, the flag is
        // cleared and two performance events are logged.
        Helmet.idle();
        assertEquals(15000, Settings.System.getInt(phone.app.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(phone.app)
                .getBoolean("service_abnormal_quit", true));
        assertEquals(2, ShadowLog.getLogsForTag("UniPerfEx").size());

        // Then the session starts as usual.
        Intent started = shadowOf(phone.app).getNextStartedService();
        phone.service = Robolectric.buildService(VRService.class, started).create();
        phone.service.startCommand(0, 1);
        assertEquals(1001, phone.nextClientMessage().what);
        assertEquals(Integer.MAX_VALUE, Settings.System.getInt(phone.app.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(15000, PreferenceManager.getDefaultSharedPreferences(phone.app)
                .getInt("screen_off_timeout", -1));
    }

    @Test
    public void aSessionWithNetworkChecksTheApkListForUpdates() throws Exception {
        Helmet phone = new Helmet(true);
        UpdateServer server = Phone.startServer(mFolder.getRoot());
        Phone.network("wifi");
        JSONArray config = new JSONArray()
                .put(new JSONObject().put("pkgName", "com.huawei.vrlauncherx").put("appName", "VR Launcher")
                        .put("supportDeviceAndVersion", new JSONArray().put("robolectric_28")))
                .put(new JSONObject().put("pkgName", "com.huawei.vrhandle").put("appName", "VR Handle")
                        .put("supportDeviceAndVersion", new JSONArray().put("robolectric_28")));
        // Publishes the config into the folder as the apk list, wrapped in an object under
        // "config".
        Phone.publish(mFolder.getRoot(), Phone.APK_LIST, 4, "VRApkListConfig_VRApkList",
                new JSONObject().put("config", config).toString());
        // The launcher is offered at version 1.1, code 11, and the handle at 1.0, code 10. The
        // result below expects only the launcher to be listed.
        Phone.offerApk(mFolder.getRoot(), "com.huawei.vrlauncherx", "VRLauncher", "1.1", 11, 1000);
        Phone.offerApk(mFolder.getRoot(), "com.huawei.vrhandle", "VRHandle", "1.0", 10, 1000);

        phone.attachAndPrepare();
        // Reading 1002 past the helmet info shows the session started before the clock moves.
        assertEquals(1002, phone.nextClientMessageOtherThan(1011).what);
        // The check runs five seconds into the session.
        Helmet.advance(5000);
        Phone.waitFor(() -> Settings.Global.getString(phone.app.getContentResolver(),
                "VRApkList_Update_Available") != null);
        // The setting holds a JSON array with one object for each app that has an update, naming
        // it by appName alone.
        assertEquals("[{\"appName\":\"VR Launcher\"}]",
                Settings.Global.getString(phone.app.getContentResolver(), "VRApkList_Update_Available"));
        server.stop();
    }
}
