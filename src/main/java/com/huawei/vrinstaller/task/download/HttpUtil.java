/*
 * Static helpers for the download task: a syntax check on a URL string and a plain GET that hands
 * back the response body only for a successful status. The class holds no state and cannot be
 * instantiated.
 */
package com.huawei.vrinstaller.task.download;

import android.content.Context;
import android.util.Log;

import com.huawei.okhttp3.OkHttpClient;
import com.huawei.okhttp3.Request;
import com.huawei.okhttp3.Response;
import com.huawei.okhttp3.ResponseBody;
import com.huawei.vrinstaller.common.util.IoUtil;
import com.huawei.vrinstaller.okhttp.OkHttpManager;
import com.huawei.vrinstaller.task.common.TaskTag;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * util class for download
 */
public class HttpUtil {
    private static final String TAG = "VRInstaller_HttpUtil";

    private HttpUtil() {
    }

    /**
     * check url valid
     *
     * @param url download url
     * @return true means url valid, false means url invalid
     */
    public static boolean checkUrlValid(String url) {
        // Null or empty input is rejected before parsing.
        if (url == null || url.isEmpty()) {
            Log.w(TAG, "url is null or empty");
            return false;
        }

        boolean isUrlValid = false;
        // Only the syntax is checked, by constructing java.net.URL, and no connection is made. A
        // well-formed but unreachable address therefore passes.
        try {
            new URL(url);
            isUrlValid = true;
        } catch (MalformedURLException e) {
            Log.w(TAG, "check url invalid, msg = " + e.getMessage());
        }

        return isUrlValid;
    }

    /**
     * get http response
     *
     * @param context context
     * @param taskTag task tag
     * @param url download url
     * @return response body
     */
    public static ResponseBody getHttpResponse(Context context, TaskTag taskTag, String url) {
        // Returns null on invalid input, a missing client, an IO failure or an unsuccessful
        // status. The request has no Range header, so the body describes the whole resource, and
        // the caller owns a returned body and must close it.
        Log.i(TAG, "enter getHttpResponse");
        if (context == null || taskTag == null || url == null) {
            Log.w(TAG, "params invalid");
            return null;
        }

        ResponseBody responseBody = null;
        Response response = null;

        try {
            OkHttpClient client = OkHttpManager.getStoreHttpClient(context);
            if (client == null) {
                Log.w(TAG, "client is null");
                return responseBody;
            }

            Log.i(TAG, "tag = " + taskTag + ", url = " + url + " before url(url).build()");
            Request request = new Request.Builder()
                .url(url)
                .build();
            Log.i(TAG, "tag = " + taskTag + ", url = " + url + " after url(url).build()");

            // Blocking call, so this method must run off the main thread; DownloadTask calls it
            // from doInBackground.
            response = client.newCall(request).execute();
            if (response == null) {
                return responseBody;
            }

            if (response.isSuccessful()) {
                Log.i(TAG, "get response success");
                responseBody = response.body();
            }
        } catch (IOException e) {
            Log.w(TAG, "tag = " + taskTag + ", url = " + url + " when exception occurs, msg = " + e.getMessage());
        } finally {
            // A returned body is closed by the caller; closing the response here would close it too.
            if (responseBody == null) {
                IoUtil.closeIo(response);
            }
        }

        return responseBody;
    }
}
