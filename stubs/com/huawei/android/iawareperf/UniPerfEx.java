/*
 * Plain stand-in for the phone maker's performance service client
 * com.huawei.android.iawareperf.UniPerfEx: it logs each event and reports success.
 */
package com.huawei.android.iawareperf;

import android.util.Log;

import java.util.Arrays;

public class UniPerfEx {
    private static final UniPerfEx INSTANCE = new UniPerfEx();

    public static UniPerfEx getInstance() {
        return INSTANCE;
    }

    public int uniPerfEvent(int eventId, String extra, int... payload) {
        Log.i("UniPerfEx", "event " + eventId + " " + Arrays.toString(payload));
        return 0;
    }
}
