/*
 * Stand-in for the phone maker's dual-SIM class android.telephony.MSimTelephonyManager.
 * The call state comes from AOSP's TelephonyManager, which has one state for the phone.
 */
package android.telephony;

import android.content.Context;

public class MSimTelephonyManager {
    private final TelephonyManager mTelephonyManager;

    private MSimTelephonyManager(Context context) {
        mTelephonyManager = context.getSystemService(TelephonyManager.class);
    }

    public static MSimTelephonyManager from(Context context) {
        return new MSimTelephonyManager(context);
    }

    public int getCallState(int slot) {
        return mTelephonyManager.getCallState();
    }
}
