/*
 * Holds the one shared ServiceConnector, built when this holder class is first initialized;
 * getInstance returns it.
 */
package com.huawei.vrservice;

class ServiceConnector$Instance {
    static ServiceConnector sInstance = new ServiceConnector((byte) 0);

    private ServiceConnector$Instance() {
    }
}
