/*
 * Works out which package info to use for one package by asking two sources and keeping the newer
 * one. getReleasedPkgInfo POSTs a form to the app market store API, whose base URL comes from
 * GrsManager, and parses the JSON reply. getUpdatePkgInfoByUpdateSdk starts an update SDK check
 * whose callback results reach it through the one-slot mQueue. Both calls block the calling thread
 * until their asynchronous answer arrives. getPkgInfoFromServer runs them in sequence and picks
 * the higher versionCode, letting the released package win ties.
 */
package com.huawei.vrinstaller.task.pkginforequest;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.huawei.okhttp3.Call;
import com.huawei.okhttp3.Callback;
import com.huawei.okhttp3.FormBody;
import com.huawei.okhttp3.OkHttpClient;
import com.huawei.okhttp3.Request;
import com.huawei.okhttp3.Response;
import com.huawei.updatesdk.UpdateSdkAPI;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;
import com.huawei.vrinstaller.common.constants.ApkConstants;
import com.huawei.vrinstaller.common.constants.HttpConstants;
import com.huawei.vrinstaller.grs.GrsManager;
import com.huawei.vrinstaller.okhttp.OkHttpManager;
import com.huawei.vrinstaller.task.download.DownloadPkgInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestPkgInfoHelper {
    // status 3: the checked app is already the newest
    private static final Pair<Integer, DownloadPkgInfo> PAIR_NEWEST_PKG_INFO
            = new Pair<>(3, new DownloadPkgInfo());

    /**
     * Marks any update SDK failure; its status is neither 7 nor 3, so getPkgInfoFromServer treats
     * it as no update. The same DownloadPkgInfo instance is shared by every failure result.
     */
    static final Pair<Integer, DownloadPkgInfo> PAIR_FAIL_PKG_INFO = new Pair<>(-99, new DownloadPkgInfo());

    /**
     * Carries exactly one callback result from mCheckUpdateCallBack to the thread blocked in
     * getUpdatePkgInfoByUpdateSdk.
     */
    private BlockingQueue<Pair<Integer, DownloadPkgInfo>> mQueue;

    private static final int SAVE_SERVER_RESPONSE_QUEUE_SIZE = 1;

    private static final int HTTP_FAIL_CODE_DEFAULT = -99;

    private static final int HTTP_STATUS_ERROR = -99;

    private static final String HICLOUD_SERVER_BASE_URL_SUFFIX = "/hwmarket/api/storeApis";

    private static final String TAG = "VRInstaller_RequestPkgInfoHelper";

    private static final String EMPTY_STRING = "";

    /**
     * Every error path, and onUpdateInfo through resolveUpdateInfo, puts one pair into mQueue so
     * the waiting take returns; onMarketInstallInfo only logs and adds nothing.
     */
    private CheckUpdateCallBack mCheckUpdateCallBack = new CheckUpdateCallBack() {
        @Override public void onMarketInstallInfo(final Intent intent) {
            Log.i(TAG, "onMarketInstallInfo");
        }

        @Override public void onMarketStoreError(final int responseCode) {
            Log.i(TAG, "onMarketStoreError");
            addElementToQueue(PAIR_FAIL_PKG_INFO);
        }

        @Override public void onUpdateInfo(final Intent intent) {
            Log.i(TAG, "onUpdateInfo");
            resolveUpdateInfo(intent);
        }

        @Override public void onUpdateStoreError(final int responseCode) {
            Log.i(TAG, "onUpdateStoreError");
            addElementToQueue(PAIR_FAIL_PKG_INFO);
        }
    };

    /**
     * Constructor method
     */
    public RequestPkgInfoHelper() {
        mQueue = new ArrayBlockingQueue<>(SAVE_SERVER_RESPONSE_QUEUE_SIZE);
    }

    /**
     * add an element to queue
     *
     * @param item an element to add to queue
     */
    final void addElementToQueue(Pair<Integer, DownloadPkgInfo> item) {
        // add does not block: with the single slot already full it throws IllegalStateException,
        // so an extra result is logged and dropped, and the callback thread never stalls.
        try {
            mQueue.add(item);
        } catch (IllegalStateException exception) {
            Log.w(TAG, "addElementToQueue exception, msg = " + exception.getMessage());
        }
    }

    /**
     * Returns the base URL with the store API suffix appended, or an empty string when no base URL
     * is available, which getResponseFromServer treats as having no URL.
     */
    private static String getAppMarketUrl() {
        String baseUrlNeedToComplete = GrsManager.getInstance().acquireAppMarketBaseUrl();
        return (TextUtils.isEmpty(baseUrlNeedToComplete)) ? EMPTY_STRING :
                baseUrlNeedToComplete + HICLOUD_SERVER_BASE_URL_SUFFIX;
    }

    /**
     * The request runs asynchronously, but the caller blocks on a one-slot queue until onFailure
     * or onResponse fills it. Returns null when there is no client or URL or on interrupt, and ""
     * on network failure, a null response or a body that cannot be read.
     */
    private String getResponseFromServer(Context context, final String pkgName) {
        // Null client or URL both return null, which getReleasedPkgInfo treats as no released
        // package.
        OkHttpClient okHttpClient = OkHttpManager.getStoreHttpClient(context);
        if (okHttpClient == null) {
            Log.w(TAG, "getResponseFromServer, okHttpClient is null");
            return null;
        }

        // The request time is sent as epoch milliseconds in decimal text.
        String tsStr = String.valueOf(System.currentTimeMillis());
        FormBody body = new FormBody.Builder()
                .add(HttpConstants.KEY_REQUEST_PARAM_METHOD_NAME, HttpConstants.VALUE_REQUEST_PARAM_METHOD)
                .add(HttpConstants.KEY_REQUEST_PARAM_PKGNAME, pkgName)
                .add(HttpConstants.KEY_REQUEST_PARAM_SPID, HttpConstants.VALUE_REQUEST_PARAM_SPID)
                .add(HttpConstants.KEY_REQUEST_PARAM_TIME, tsStr)
                .build();

        String appMarketBaseUrl = getAppMarketUrl();
        if (TextUtils.isEmpty(appMarketBaseUrl)) {
            return null;
        }

        Call call = okHttpClient.newCall(new Request.Builder().url(appMarketBaseUrl).post(body).build());

        // A local queue separate from mQueue; the client calls exactly one of onFailure or
        // onResponse, and each adds exactly one string, so the single slot never overflows.
        final BlockingQueue<String> queue = new ArrayBlockingQueue<>(SAVE_SERVER_RESPONSE_QUEUE_SIZE);

        call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                if (e != null) {
                    Log.w(TAG, "onFailure, pkgName = " + pkgName + ", exception msg = " + e.getMessage());
                }

                queue.add(EMPTY_STRING);
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response == null) {
                    Log.w(TAG, "onResponse, response is null");
                    queue.add(EMPTY_STRING);
                    return;
                }

                String serverResponse = EMPTY_STRING;
                try {
                    // string() reads the whole body into memory; any read IOException leaves
                    // serverResponse empty.
                    serverResponse = response.body().string();
                } catch (IOException e) {
                    // The empty string stands for failure, so the waiting caller is released.
                    Log.w(TAG, "onResponse, read body exception, msg = " + e.getMessage());
                }
                Log.i(TAG, "onResponse, pkgName = " + pkgName);
                queue.add(serverResponse);
            }
        });

        try {
            // Blocks until a callback fills the slot, so the wait ends only when the HTTP call
            // succeeds or fails.
            return queue.take();
        } catch (InterruptedException exception) {
            // normally, InterruptedException will not be thrown
            Log.w(TAG, "queue take exception, msg = " + exception.getMessage());
            return null;
        }
    }

    /**
     * Returns the sub-node string only when the root return code equals the success constant, and
     * null otherwise. An empty response fails to parse as JSON, so network failures also end as
     * null here.
     */
    private String resolveServerResponse(String response) {
        try {
            JSONObject jsonObj = new JSONObject(response);
            final String rtnCode = jsonObj.getString(HttpConstants.SERVER_RESPONSE_JSON_ROOTNODE);
            Log.i(TAG, "rtnCode = " + rtnCode);

            if (HttpConstants.SERVER_RESPONSE_SUCCESS.equals(rtnCode)) {
                return jsonObj.getString(HttpConstants.SERVER_RESPONSE_JSON_SUBNODE);
            }
        } catch (JSONException exception) {
            Log.w(TAG, "resolve server response exception, msg = " + exception.getMessage());
        }

        return null;
    }

    /**
     * Maps the update SDK result intent to a status pair. Every branch adds exactly one element,
     * which keeps the take in getUpdatePkgInfoByUpdateSdk from waiting forever on this path.
     */
    final void resolveUpdateInfo(final Intent intent) {
        if (intent == null) {
            Log.w(TAG, "onUpdateInfo, intent is null");
            addElementToQueue(PAIR_FAIL_PKG_INFO);
            return;
        }

        // Missing extras fall back to -99, which reaches the default branch and becomes a failure.
        int status = intent.getIntExtra("status", HTTP_FAIL_CODE_DEFAULT);
        int failCode = intent.getIntExtra("failcause", HTTP_FAIL_CODE_DEFAULT);
        Log.i(TAG, "onUpdateInfo, status = " + status + ", failCode = " + failCode);

        // status 7: update available, status 3: already the newest
        switch (status) {
            case 7: {
                Serializable serializable
                        = intent.getSerializableExtra("updatesdk_update_info");
                // instanceof is also false for a null extra, so a missing payload becomes a
                // failure rather than an exception.
                if (serializable instanceof ApkUpgradeInfo) {
                    DownloadPkgInfo pkgInfo = retrieveUpdatablePkgInfo((ApkUpgradeInfo) serializable);
                    addElementToQueue(new Pair<>(7, pkgInfo));
                } else {
                    addElementToQueue(PAIR_FAIL_PKG_INFO);
                }

                break;
            }
            case 3: {
                addElementToQueue(PAIR_NEWEST_PKG_INFO);
                break;
            }
            default: {
                addElementToQueue(PAIR_FAIL_PKG_INFO);
                break;
            }
        }
    }

    /**
     * Copies the update SDK fields and tags the result as updatable, so later steps can tell which
     * source it came from.
     */
    private DownloadPkgInfo retrieveUpdatablePkgInfo(ApkUpgradeInfo apkUpgradeInfo) {
        DownloadPkgInfo pkgInfo = new DownloadPkgInfo();
        pkgInfo.setAppName(apkUpgradeInfo.getName_());
        pkgInfo.setPackageName(apkUpgradeInfo.getPackage_());
        pkgInfo.setVersion(apkUpgradeInfo.getVersion_());
        pkgInfo.setVersionCode(apkUpgradeInfo.getVersionCode_());
        pkgInfo.setUrl(apkUpgradeInfo.getFullDownUrl_());
        // The size arrives as a number and is stored as text to match the released-package format.
        pkgInfo.setSize(String.valueOf(apkUpgradeInfo.getSize_()));
        pkgInfo.setSha256(apkUpgradeInfo.getSha256_());
        pkgInfo.setPkgSource(ApkConstants.PKG_SOURCE_UPDATABLE);

        return pkgInfo;
    }

    /**
     * get pkgInfo from server
     * it will access Hicloud server and UpdateSDK to get the pkgInfo
     * if the versionCode from Hicloud >= versionCode from UpdateSDK, use Hicloud's pkgInfo to update apk
     * else use UpdateSDK's pkgInfo to update apk
     *
     * @param context the context of caller
     * @param pkgName pkgName
     * @return result result
     */
    public DownloadPkgInfo getPkgInfoFromServer(Context context, final String pkgName) {
        // Null is also the result when neither source has a package, so callers cannot tell bad
        // input from "nothing found".
        if (context == null || TextUtils.isEmpty(pkgName)) {
            Log.w(TAG, "getPkgInfoFromServer, param invalid");
            return null;
        }

        Log.i(TAG, "get pkg info of " + pkgName);
        DownloadPkgInfo pkgInfoPublishHiCloud;
        DownloadPkgInfo pkgInfoUpdateSDK;
        DownloadPkgInfo result;

        // The store request runs first and the update SDK check second, so the total wait is the
        // sum of both round trips.
        pkgInfoPublishHiCloud = getReleasedPkgInfo(context, pkgName);
        Pair<Integer, DownloadPkgInfo> pair = getUpdatePkgInfoByUpdateSdk(context, pkgName);
        int status = pair.first;
        pkgInfoUpdateSDK = pair.second;
        // Only status 7 counts as an update; status 3 and any failure status both make
        // noUpdatePkgInfo true, and the "newest" flag is used only for logging.
        boolean statusHasUpdate = (status == 7);
        boolean statusNewestPkgInfo = (status == 3);
        boolean noHiCloudPkgInfo = (pkgInfoPublishHiCloud == null);
        boolean noUpdatePkgInfo = !statusHasUpdate;

        Log.i(TAG, "pkgName : " + pkgName + ", exist released pkg = " + !noHiCloudPkgInfo
                + ", exist updatable pkg = " + statusHasUpdate
                + ", updatable pkg to check is newest = " + statusNewestPkgInfo);

        if (!noHiCloudPkgInfo) {
            if (!noUpdatePkgInfo) {
                int versionCodeHiCloud = pkgInfoPublishHiCloud.getVersionCode();
                int versionCodeUpdateSDK = pkgInfoUpdateSDK.getVersionCode();

                Log.i(TAG, "releasedPkgInfo = " + pkgInfoPublishHiCloud.toString() + System.lineSeparator()
                        + "updatePkgInfo = " + pkgInfoUpdateSDK.toString());
                // Example: released 120 vs update SDK 120 picks the released info; released 119 vs
                // update SDK 120 picks the update SDK info.
                if (versionCodeHiCloud >= versionCodeUpdateSDK) {
                    result = pkgInfoPublishHiCloud;
                } else {
                    result = pkgInfoUpdateSDK;
                }
            } else {
                result = pkgInfoPublishHiCloud;
            }
        } else {
            if (!noUpdatePkgInfo) {
                result = pkgInfoUpdateSDK;
            } else {
                // Neither source gave a usable package, so null is returned.
                result = null;
            }
        }

        return result;
    }

    /**
     * get released pkgInfo of a apk from server
     *
     * @param context the context of caller
     * @param pkgName pkgName
     * @return result result
     */
    public DownloadPkgInfo getReleasedPkgInfo(Context context, final String pkgName) {
        // Returns null when the network step returns null, when the reply's return code is not
        // success or cannot be parsed, or when any field is missing.
        String responseStr;
        DownloadPkgInfo result = null;

        responseStr = getResponseFromServer(context, pkgName);
        if (responseStr == null) {
            Log.w(TAG, "responseStr is null");
            return result;
        }

        // An empty reply from a network failure goes on to resolveServerResponse and comes back
        // null, landing in the "invalid" log branch.
        String pkgInfoJsonStr = resolveServerResponse(responseStr);
        if (pkgInfoJsonStr != null && pkgInfoJsonStr.length() > 0) {
            try {
                JSONObject jsonObj = new JSONObject(pkgInfoJsonStr);
                String appName = jsonObj.getString(HttpConstants.SERVER_RESPONSE_JSON_NODE_APPNAME);
                String packageName = jsonObj.getString(HttpConstants.SERVER_RESPONSE_JSON_NODE_PKGNAME);
                String version = jsonObj.getString(HttpConstants.SERVER_RESPONSE_JSON_NODE_VERSION);
                // Each getString or getInt throws JSONException when its key is missing or the
                // wrong type, so one bad field discards the whole package info.
                int versionCode = jsonObj.getInt(HttpConstants.SERVER_RESPONSE_JSON_NODE_VERSIONCODE);
                String url = jsonObj.getString(HttpConstants.SERVER_RESPONSE_JSON_NODE_URL);
                String size = jsonObj.getString(HttpConstants.SERVER_RESPONSE_JSON_NODE_SIZE);
                String sha256 = jsonObj.getString(HttpConstants.SERVER_RESPONSE_JSON_NODE_SHA256);
                DownloadPkgInfo pkgInfo = new DownloadPkgInfo();
                pkgInfo.setAppName(appName);
                pkgInfo.setPackageName(packageName);
                pkgInfo.setVersion(version);
                pkgInfo.setVersionCode(versionCode);
                pkgInfo.setUrl(url);
                pkgInfo.setSize(size);
                pkgInfo.setSha256(sha256);
                pkgInfo.setPkgSource(ApkConstants.PKG_SOURCE_RELEASED);

                result = pkgInfo;
            } catch (JSONException exception) {
                Log.w(TAG, "compose pkgInfo exception, msg = " + exception.getMessage());
            }
        } else {
            Log.w(TAG, "pkgInfoJson of " + pkgName + " is invalid");
        }

        return result;
    }

    /**
     * get update pkgInfo of a apk from UpdateSDK
     *
     * @param context the context of caller
     * @param pkgName pkgName
     * @return result result
     */
    public Pair<Integer, DownloadPkgInfo> getUpdatePkgInfoByUpdateSdk(Context context, final String pkgName) {
        // The check reports back asynchronously through mCheckUpdateCallBack; the take below waits
        // for the pair it adds.
        UpdateSdkAPI.checkTargetAppUpdate(context, pkgName, mCheckUpdateCallBack);

        try {
            // take blocks with no timeout, so this call returns only once a callback path has
            // added a result.
            return mQueue.take();
        } catch (InterruptedException exception) {
            // normally, InterruptedException will not be thrown
            Log.w(TAG, "queue take exception, msg = " + exception.getMessage());
            return PAIR_FAIL_PKG_INFO;
        }
    }
}
