/*
 * Stand-in for the phone maker's framework class com.huawei.cust.HwCfgFilePolicy. The phone's
 * configuration policy directories are its product partition here.
 */
package com.huawei.cust;

import android.os.Environment;

public class HwCfgFilePolicy {
    private HwCfgFilePolicy() {
    }

    public static String[] getCfgPolicyDir(int type) {
        return new String[] {Environment.getProductDirectory().getPath()};
    }
}
