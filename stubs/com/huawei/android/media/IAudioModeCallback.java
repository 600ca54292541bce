/*
 * Stand-in for the phone maker's framework callback com.huawei.android.media.IAudioModeCallback.
 */
package com.huawei.android.media;

public interface IAudioModeCallback {
    void onAudioModeChanged(int newAudioMode);
}
