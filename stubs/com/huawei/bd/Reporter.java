/*
 * Plain stand-in for the analytics client com.huawei.bd.Reporter: it logs each event.
 */
package com.huawei.bd;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class Reporter {
    private Reporter() {
    }

    public static boolean j(Context context, int eventId, JSONObject event) {
        Log.i("Reporter", "event " + eventId + " " + event);
        return true;
    }
}
