/*
 * Defines the integer and string codes shared by the system service and its client. Codes from
 * 1001 upward are what values sent over the client Messenger, as with MSG_START_VR_PREPARE on
 * connection. The TYPE codes select a branch in the Binder stub's handlers, grouped by range: 20xx
 * for set, 21xx for the typed getters and 22xx for executeTask.
 */
package com.huawei.vrservice;

public class VRConstant$Connect {

        public static final int MSG_START_VR_PREPARE = 1001;

        public static final int MSG_SYSTEM_PREPARE_DONE = 1002;

        public static final int MSG_PROXIMITY_NEAR = 1003;

        public static final int MSG_PROXIMITY_AWAY = 1004;

        public static final int MSG_EARPHONE_CHANGED = 1005;

        public static final int MSG_HELMET_LOW_BATTERY = 1006;

        public static final int MSG_HELMET_SHUTDOWN = 1007;

        public static final int MSG_HEARTBEAT_CONNECTED = 1008;

        public static final int MSG_HEARTBEAT_DISCONNECTED = 1009;

        public static final int MSG_HELMET_EXCEPTION = 1010;

        public static final int MSG_HELMET_INFO = 1011;

        public static final int MSG_HELMET_OVER_HOT = 1012;


        public static final String KEY_HELMET_SN = "HelmetSerialNumber";
        public static final String KEY_HELMET_VERSION = "HelmetVersion";
        public static final String KEY_HELMET_PRODUCT = "HelmetProduct";

        /**
         * A code from another range is unknown to the receiving handler; for example, getInt(2201)
         * reaches handleGet's default branch and fails with RemoteException.
         */
        public static final int TYPE_CONNECT_REPLY = 2201;
        public static final int TYPE_HELMET_PREPARE = 2202;
        public static final int TYPE_COPY_HELMET_LKMSG = 2203;
        public static final int TYPE_COPY_HELMET_DUMP = 2204;
        public static final int TYPE_CLEAR_HELMET_ERROR_LOG = 2205;

        public static final int TYPE_GET_VR_MODE_STATE = 2101;
        public static final int TYPE_GET_HELMET_BATTERY = 2102;
        public static final int TYPE_GET_HELMET_BRIGHTNESS = 2103;
        public static final int TYPE_GET_PROXIMITY_STATE = 2104;
        public static final int TYPE_GET_HELMET_ERROR_CODE = 2105;
        public static final int TYPE_GET_STATIC_STATE = 2106;
        public static final int TYPE_GET_HEARTBEAT_CONNECT = 2107;
        public static final int TYPE_GET_HELMET_TYPE = 2108;
        /**
         * Both set codes read their value as an Integer from the list's first element.
         */
        public static final int TYPE_SET_HELMET_BRIGHTNESS = 2001;
        public static final int TYPE_SET_LOW_POWER_MODE = 2002;
    }
