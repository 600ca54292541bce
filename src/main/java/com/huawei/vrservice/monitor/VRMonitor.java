/*
 * Start and stop contract shared by the VR service's monitors.
 */
package com.huawei.vrservice.monitor;

public interface VRMonitor {
    void start();

    void stop();
}
