package com.huawei.vrinstaller.common.constants;

/**
 * below constant references to network status
 **/
public class NetworkConstants {

    /**
     * 0 means no network; the other two states must stay distinct from it.
     */
    public static final int NO_NETWORK = 0;

    public static final int WIFI_NETWORK = 1;

    public static final int DATA_NETWORK = 2;

    private NetworkConstants() {
    }
}
