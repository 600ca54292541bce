/*
 * Sets ro.vr.mode to true and opens the prompt at xhdpi, where density 2 makes pixels differ from
 * dp, then expects both text views to take the dimension read as whole pixels.
 */
package com.huawei.vrservice.activity;

import static org.junit.Assert.assertEquals;

import android.os.SystemProperties;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 8 on a VR-mode phone: the prompt's text takes the prompt text size in pixels, whatever the
 * density.
 */
@RunWith(RobolectricTestRunner.class)
public class VRPromptInVrModeTest {
    @Test
    @Config(qualifiers = "xhdpi")
    public void thePromptTextTakesItsSizeInPixels() {
        // Set before the activity is built, so its creation sees the property.
        SystemProperties.set("ro.vr.mode", "true");
        VRPromptActivity activity = Robolectric.buildActivity(VRPromptActivity.class).setup().get();
        // getDimension scales by density and the cast truncates: for example, 10.25dp gives 20.5
        // pixels, expected as 20.
        float size = (int) activity.getResources().getDimension(0x7f09002e);
        assertEquals(size, ((TextView) activity.findViewById(0x7f0a0026)).getTextSize(), 0f);
        assertEquals(size, ((TextView) activity.findViewById(0x7f0a002a)).getTextSize(), 0f);
    }
}
