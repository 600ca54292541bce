/*
 * Stand-in for the route service client com.huawei.networkit.grs.GrsApi. The route service can't
 * be had here: a route is read from the system property "grs.<service>.<key>", which points it at
 * this machine's replacement server; an unset route gives "".
 */
package com.huawei.networkit.grs;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

public class GrsApi {
    private GrsApi() {
    }

    public static int grsSdkInit(Context context, GrsBaseInfo grsBaseInfo) {
        Log.i("GrsApi", "init for " + grsBaseInfo);
        return 0;
    }

    public static String synGetGrsUrl(String serviceName, String key) {
        return SystemProperties.get("grs." + serviceName + "." + key, "");
    }
}
