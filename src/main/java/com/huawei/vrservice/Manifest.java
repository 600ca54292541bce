/*
 * Holds string constants for two permission names in a nested permission class.
 */
package com.huawei.vrservice;

public final class Manifest {

    public static final class permission {
        public static final String VR = "com.huawei.vrservice.permission.VR";
        public static final String VRSystemApp = "com.huawei.vrservice.VRSystemApp";
    }
}
