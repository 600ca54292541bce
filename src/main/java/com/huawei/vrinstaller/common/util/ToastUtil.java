package com.huawei.vrinstaller.common.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Toast util to toast a message with a time interval.
 */
public class ToastUtil {
    /**
     * Milliseconds within which the same text is not toasted again.
     */
    private static final int INTERVAL_DIFFERENT_TOAST = 2000;

    private static final String TAG = "VRInstaller_ToastUtil";
    private static CharSequence sOldMsg;
    private static long sLastToastTime = 0;

    private ToastUtil() {
    }

    /**
     * show toast message on the top of widget.
     *
     * @param context  Application Context
     * @param content  Text to be toast
     * @param duration Toast duration
     */
    public static void showToast(Context context, CharSequence content, int duration) {
        if ((null == context) || (null == content)) {
            Log.w(TAG, "params invalid");
            return;
        }

        // New text always shows at once. Repeated text shows only once the window has passed since
        // the last toast actually shown. Example: the same text at 0, 1500 and 2500 ms shows at 0
        // and 2500.
        if (!content.equals(sOldMsg)) {
            Toast.makeText(context, content, duration).show();
            sLastToastTime = System.currentTimeMillis();
        } else {
            long tmpCurrentTimeInMillis = System.currentTimeMillis();
            if ((tmpCurrentTimeInMillis - sLastToastTime) > INTERVAL_DIFFERENT_TOAST) {
                Toast.makeText(context, content, duration).show();
                sLastToastTime = tmpCurrentTimeInMillis;
            }
        }
        // Updated even when the toast is suppressed.
        sOldMsg = content;
    }
}
