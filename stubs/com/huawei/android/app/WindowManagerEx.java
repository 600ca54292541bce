/*
 * Stand-in for the phone maker's framework class com.huawei.android.app.WindowManagerEx.
 * The animation scales are the ones the window manager keeps in Settings.Global: index 0 the
 * window scale, 1 the transition scale, 2 the animator duration scale.
 */
package com.huawei.android.app;

import android.app.ActivityThread;
import android.content.ContentResolver;
import android.os.RemoteException;
import android.provider.Settings;

public class WindowManagerEx {
    private static final String[] SCALES = {
        Settings.Global.WINDOW_ANIMATION_SCALE,
        Settings.Global.TRANSITION_ANIMATION_SCALE,
        Settings.Global.ANIMATOR_DURATION_SCALE
    };

    private WindowManagerEx() {
    }

    public static float getAnimationScale(int which) throws RemoteException {
        return Settings.Global.getFloat(resolver(), SCALES[which], 1.0f);
    }

    public static void setAnimationScale(int which, float scale) throws RemoteException {
        Settings.Global.putFloat(resolver(), SCALES[which], scale);
    }

    private static ContentResolver resolver() {
        return ActivityThread.currentApplication().getContentResolver();
    }
}
