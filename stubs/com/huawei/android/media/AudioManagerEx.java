/*
 * Stand-in for the phone maker's framework class com.huawei.android.media.AudioManagerEx.
 * The callbacks are AOSP AudioManager mode listeners.
 */
package com.huawei.android.media;

import android.app.ActivityThread;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioManagerEx {
    private final Context mContext = ActivityThread.currentApplication();

    private final Map<IAudioModeCallback, AudioManager.OnModeChangedListener> mListeners = new ConcurrentHashMap<>();

    public void registerAudioModeCallback(IAudioModeCallback callback, Handler handler) {
        AudioManager.OnModeChangedListener listener = callback::onAudioModeChanged;
        mListeners.put(callback, listener);
        mContext.getSystemService(AudioManager.class).addOnModeChangedListener(
                handler == null ? mContext.getMainExecutor() : handler::post, listener);
    }

    public void unregisterAudioModeCallback(IAudioModeCallback callback) {
        AudioManager.OnModeChangedListener listener = mListeners.remove(callback);
        if (listener != null) {
            mContext.getSystemService(AudioManager.class).removeOnModeChangedListener(listener);
        }
    }
}
