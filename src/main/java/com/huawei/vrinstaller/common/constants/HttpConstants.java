/*
 * Holds the parameter names and fixed values for the app info request sent to the server, and the
 * JSON node names used to read the response.
 */
package com.huawei.vrinstaller.common.constants;

/**
 * below constant references to server communication
 */
public class HttpConstants {
    public static final String KEY_REQUEST_PARAM_METHOD_NAME = "method";

    /**
     * Fixed value sent under the "method" key.
     */
    public static final String VALUE_REQUEST_PARAM_METHOD = "client.vrShelves.getAppinfoByPackage";

    public static final String KEY_REQUEST_PARAM_SPID = "spid";

    public static final String VALUE_REQUEST_PARAM_SPID = "vr_00001";

    public static final String KEY_REQUEST_PARAM_PKGNAME = "packageName";

    /**
     * Key for the request time parameter.
     */
    public static final String KEY_REQUEST_PARAM_TIME = "ts";

    /**
     * Root node holding the return code; SERVER_RESPONSE_SUCCESS below is the value it has on
     * success.
     */
    public static final String SERVER_RESPONSE_JSON_ROOTNODE = "rtnCode";

    /**
     * Node under which the package fields below, such as pkgName, versionCode, sha256, url and
     * size, are found.
     */
    public static final String SERVER_RESPONSE_JSON_SUBNODE = "app";

    public static final String SERVER_RESPONSE_JSON_NODE_PKGNAME = "pkgName";

    public static final String SERVER_RESPONSE_JSON_NODE_APPNAME = "name";

    public static final String SERVER_RESPONSE_JSON_NODE_VERSION = "version";

    public static final String SERVER_RESPONSE_JSON_NODE_VERSIONCODE = "versionCode";

    public static final String SERVER_RESPONSE_JSON_NODE_SHA256 = "sha256";

    public static final String SERVER_RESPONSE_JSON_NODE_URL = "url";

    public static final String SERVER_RESPONSE_JSON_NODE_SIZE = "size";

    /**
     * The success code is the string "0", not a number.
     */
    public static final String SERVER_RESPONSE_SUCCESS = "0";

    private HttpConstants() {
    }
}
