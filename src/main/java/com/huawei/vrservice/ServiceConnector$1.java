/*
 * Declares an empty package-private class that holds no state and defines no behavior.
 */
package com.huawei.vrservice;

class ServiceConnector$1 {
}
