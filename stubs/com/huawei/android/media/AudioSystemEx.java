/*
 * Stand-in for the phone maker's framework class com.huawei.android.media.AudioSystemEx.
 * The audio HAL parameters go through AOSP's AudioManager.
 */
package com.huawei.android.media;

import android.app.ActivityThread;
import android.media.AudioManager;

public class AudioSystemEx {
    private AudioSystemEx() {
    }

    public static String getParameters(String keys) {
        return audioManager().getParameters(keys);
    }

    public static void setParameters(String keyValuePairs) {
        audioManager().setParameters(keyValuePairs);
    }

    private static AudioManager audioManager() {
        return ActivityThread.currentApplication().getSystemService(AudioManager.class);
    }
}
