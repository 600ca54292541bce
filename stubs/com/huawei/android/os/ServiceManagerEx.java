/*
 * Stand-in for the phone maker's framework class com.huawei.android.os.ServiceManagerEx.
 * It hands on to AOSP's android.os.ServiceManager.
 */
package com.huawei.android.os;

import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Log;

public class ServiceManagerEx {
    private ServiceManagerEx() {
    }

    public static void addService(String name, IBinder service) {
        Log.i("ServiceManagerEx", "addService " + name);
        ServiceManager.addService(name, service);
    }
}
