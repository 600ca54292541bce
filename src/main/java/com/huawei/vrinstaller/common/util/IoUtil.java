/*
 * Closes any Closeable and logs instead of throwing. A null argument is logged and ignored, and an
 * IOException from close is swallowed after a warning, so callers can use it in finally blocks.
 */
package com.huawei.vrinstaller.common.util;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

/**
 * IoUtil
 *
 */
public class IoUtil {
    private static final String TAG = "VRInstaller_IoUtil";

    private IoUtil() {
    }

    /**
     * close the IO
     *
     * @param closeable object to be closed
     */
    public static void closeIo(Closeable closeable) {
        if (closeable == null) {
            Log.w(TAG, "closeIo, closeable is null");
            return;
        }
        try {
            closeable.close();
        } catch (IOException exception) {
            Log.w(TAG, "closeIo, close IO exception");
        }
    }
}
