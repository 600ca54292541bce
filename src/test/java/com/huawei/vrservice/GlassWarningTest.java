/*
 * Checks the path where a helmet attaches already in its DFU mode (product 4243) while the dfu
 * file in filesDir has a CRC that does not match its body. After the client sends 2202, the
 * service must open the warning activity, set helmet_upgrade_flag through the preferences provider
 * and set vr_need_update to 1. It must also write no bytes to the helmet.
 */
package com.huawei.vrservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;

import com.huawei.vrinstaller.Phone;
import com.huawei.vrinstaller.provider.SharedPreferenceProvider;
import com.huawei.vrservice.activity.VRGlassWarningActivity;

import helmet.ShadowVRHelmetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Job 9: a helmet that comes up as its DFU device while the phone's dfu file is damaged gets the
 * warning, and the installer is told to fetch the helmet file.
 */
@RunWith(RobolectricTestRunner.class)
public class GlassWarningTest {
    @Test
    public void aDamagedDfuFileWarnsAndFlagsTheHelmetFile() throws Exception {
        Helmet phone = new Helmet(true);
        // The flag reaches the installer's preferences through this provider, so it must be
        // registered before the session starts.
        Robolectric.setupContentProvider(SharedPreferenceProvider.class,
                "com.huawei.vrinstaller.provider.sharedpreferenceprovider");
        // With goodCrc false the stored CRC is the real one plus 1, so the body check fails.
        Files.write(new File(phone.app.getFilesDir(), "vr_halliday_glass.dfu").toPath(),
                GlassUpgradeTest.dfu("1.0.3", "firmware".getBytes(StandardCharsets.UTF_8), false));
        // The same steps as attachAndPrepare, but with the DFU-mode device in place of the normal
        // helmet.
        phone.attach(Helmet.device(4243, "CV10 DFU MODE")).executeTask(2202, new ArrayList<>());
        Phone.waitFor(() -> shadowOf(phone.app).peekNextStartedActivity() != null);
        assertEquals(VRGlassWarningActivity.class.getName(),
                shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(phone.app.getSharedPreferences("com.huawei.vrinstaller_preferences", Context.MODE_PRIVATE)
                .getBoolean("helmet_upgrade_flag", false));
        // The default 0 ensures the value was actually written, not merely absent.
        assertEquals(1, Settings.Global.getInt(phone.app.getContentResolver(), "vr_need_update", 0));
        // Nothing reached the helmet's DFU device, so a damaged file is never flashed.
        assertEquals(0, ShadowVRHelmetUtils.UPGRADE_WRITTEN.size());
    }
}
