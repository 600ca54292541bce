/*
 * Checks that a message with what 0, sent to the service's Messenger, downloads the thermal config
 * from the local update server and stores its content and version in preferences. It also checks
 * that a signature mismatch stores neither. setUp starts the server on the temporary folder,
 * selects wifi and starts the thread pool, and tearDown stops the pool and the server. The
 * download runs on that pool, so each test waits for its effect rather than asserting right after
 * the send.
 */
package com.huawei.vrinstaller.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.huawei.vrinstaller.Phone;
import com.huawei.vrservice.manager.VRThreadPoolManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import replacement.UpdateServer;

/**
 * Job 18: what 0 fetches the thermal config from the config server and stores it.
 */
@RunWith(RobolectricTestRunner.class)
public class VrParamsInitializeServiceTest {
    /**
     * The JSON is stored verbatim, so the test compares the whole string.
     */
    private static final String CONFIG = "{\"inputParamTypes\":[\"scene\"],\"outputParamTypes\":[\"fps\"],"
            + "\"thermalConfig\":[{\"inputParams\":[\"<game>\"],\"outputParams\":[60]}]}";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private UpdateServer mServer;

    private SharedPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        // The server serves from the same folder that Phone.publish writes into, so files
        // published after this line are still seen.
        mServer = Phone.startServer(mFolder.getRoot());
        Phone.network("wifi");
        VRThreadPoolManager.getInstance().initExecutorService();
        // This is the file the service writes, opened before the test so both tests can poll it.
        mPrefs = Phone.context().getSharedPreferences("com.huawei.vrinstaller_preferences", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        VRThreadPoolManager.getInstance().stopThreadPool();
        mServer.stop();
    }

    private void initialize() throws Exception {
        // The service is created and bound with an empty intent, and its binder is wrapped so
        // messages can be sent as another process would.
        Messenger service = new Messenger(Robolectric.buildService(VrParamsInitializeService.class).create().get()
                .onBind(new Intent()));
        // The message has no target handler and what 0; the service's own handler receives it
        // through the Messenger.
        service.send(Message.obtain(null, 0));
        // Idling the main looper runs the service's handler, which hands the download to the pool
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void whatZeroFetchesAndStoresTheThermalConfig() throws Exception {
        Phone.publish(mFolder.getRoot(), Phone.THERMAL_CONFIG, 7, "VRThermalConfig.json", CONFIG);
        initialize();
        // The wait is on the version key, then both keys are checked; version 7 as published reads
        // back as the string "7".
        Phone.waitFor(() -> mPrefs.contains("vr_thermal_config_version"));
        assertEquals(CONFIG, mPrefs.getString("vr_thermal_config_content", ""));
        assertEquals("7", mPrefs.getString("vr_thermal_config_version", ""));
    }

    @Test
    public void aConfigThatFailsItsSignatureCheckIsNotStored() throws Exception {
        // Published with the signature of another content.
        Phone.publish(mFolder.getRoot(), Phone.THERMAL_CONFIG, 7, "VRThermalConfig.json", CONFIG);
        // A signature file for the same config version whose value does not match the content, so
        // verification fails.
        Phone.publish(mFolder.getRoot(), Phone.THERMAL_CONFIG, 7, "signature", "0123456789ABCDEF");
        initialize();
        // A failed check leaves no preference to poll, so the test waits for the downloader's
        // failure log instead.
        Phone.waitFor(() -> ShadowLog.getLogsForTag("VRInstaller_ThermalConfigDownloader").stream()
                .anyMatch(item -> item.msg.startsWith("download thermal config fail")));
        assertFalse(mPrefs.contains("vr_thermal_config_content"));
        assertFalse(mPrefs.contains("vr_thermal_config_version"));
    }
}
