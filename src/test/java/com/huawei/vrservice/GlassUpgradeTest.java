package com.huawei.vrservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbManager;

import com.huawei.vrinstaller.Phone;
import com.huawei.vrservice.activity.VRGlassUpgradeActivity;
import com.huawei.vrservice.activity.VRUpgradePromptActivity;

import helmet.ShadowVRHelmetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

/**
 * Job 9: a newer dfu file in filesDir is written to the helmet through its DFU device.
 */
@RunWith(RobolectricTestRunner.class)
public class GlassUpgradeTest {
    /**
     * A dfu file for helmet type 1: vendor, product, a 16-byte version and the body's CRC32, all
     * little-endian, then the body.
     */
    static byte[] dfu(String version, byte[] body, boolean goodCrc) {
        CRC32 crc = new CRC32();
        crc.update(body);
        ByteBuffer file = ByteBuffer.allocate(24 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        file.putShort((short) 4817).putShort((short) 4243);
        file.put(java.util.Arrays.copyOf(version.getBytes(StandardCharsets.UTF_8), 16));
        file.putInt((int) crc.getValue() + (goodCrc ? 0 : 1));
        file.put(body);
        return file.array();
    }

    @Test
    public void aNewerDfuFileIsWrittenToTheHelmet() throws Exception {
        Helmet phone = new Helmet(true);
        byte[] body = "helmet firmware 1.0.3".getBytes(StandardCharsets.UTF_8);
        File dfuFile = new File(phone.app.getFilesDir(), "vr_halliday_glass.dfu");
        Files.write(dfuFile.toPath(), dfu("1.0.3", body, true));
        phone.attachAndPrepare();
        Phone.waitFor(() -> shadowOf(phone.app).peekNextStartedActivity() != null);
        assertEquals(VRUpgradePromptActivity.class.getName(),
                shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());

        // Ten seconds on, the helmet is told to upgrade and comes back as its DFU device.
        Phone.waitFor(() -> ShadowVRHelmetUtils.upgradeNotified);
        phone.usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, Helmet.device(4243, "CV10 DFU MODE"));
        Phone.waitFor(() -> !dfuFile.exists());
        assertArrayEquals(body, ShadowVRHelmetUtils.UPGRADE_WRITTEN.toByteArray());
        assertEquals(VRGlassUpgradeActivity.class.getName(),
                shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(phone.clientMessages.stream().anyMatch(message -> message.what == 1011));
    }
}
