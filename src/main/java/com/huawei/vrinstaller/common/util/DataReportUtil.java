/*
 * Validates a JSON report string and forwards a rebuilt copy of it. reportJsonContent parses the
 * string and runs checkValid on it. Only if that passes does it call putJson, which builds a new
 * object carrying the package name, a fixed appid of 0 and the service value "VR". That object
 * goes to Reporter.j with REPORT_EVENT_ID. A missing key, a wrongly typed value or a non-numeric
 * result key ends the report with a warning, and nothing is sent.
 */
package com.huawei.vrinstaller.common.util;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.bd.Reporter;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DataReportUtil
 *
 */
public class DataReportUtil {
    private static final String TAG = "DataReportUtil";

    private static final int REPORT_EVENT_ID = 60001;

    private static final int RESULT_COUNT_MAX_VALUE = 100000000;

    private static final int RESULT_COUNT_MIN_VALUE = 0;

    private static final int RESULT_CODE_MAX_VALUE = 1000;

    private static final int RESULT_CODE_MIN_VALUE = -1000;

    private static final double COST_TIME_MAX_VALUE = 1000;

    private static final double COST_TIME_MIN_VALUE = 0;

    private static final int API_NAME_MAX_VALUE = 1000;

    private static final int API_NAME_MIN_VALUE = 0;

    private static final int VERSION_MAX_VALUE = 10000000;

    private static final int VERSION_MIN_VALUE = 1000;

    private static final int COUNT_MAX_VALUE = 100000000;

    private static final int COUNT_MIN_VALUE = 0;

    private static final String RESULT_KEY = "result";

    private static final String FAIL_COUNT_KEY = "failCnt";

    private static final String ALL_COUNT_KEY = "allCnt";

    private static final String COST_TIME_KEY = "costTime";

    private static final String API_NAME_KEY = "apiName";

    private static final String SERVICE_KEY = "service";

    private static final String VERSION_KEY = "version";

    private static final String APP_ID_KEY = "appid";

    private static final String PACKAGE_NAME_KEY = "package";

    private static final String FIRST_CALL_TIME_KEY = "callTime";

    private static final String LAST_CALL_TIME_KEY = "lastCallTime";

    private static final String SERVICE_DEFAULT_VALUE = "VR";

    private DataReportUtil() {
    }

    /**
     * Requires version, apiName, costTime, allCnt, failCnt and a result object. getInt, getDouble
     * and getJSONObject throw JSONException when one is absent or of the wrong type, and the
     * caller catches it. All bounds are inclusive, so version 1000 passes and 999 fails.
     */
    private static boolean checkValid(JSONObject jsonValue) throws JSONException {
        // get json values
        int version = jsonValue.getInt(VERSION_KEY);
        int apiName = jsonValue.getInt(API_NAME_KEY);
        double costTime = jsonValue.getDouble(COST_TIME_KEY);
        int allCnt = jsonValue.getInt(ALL_COUNT_KEY);
        int failCnt = jsonValue.getInt(FAIL_COUNT_KEY);

        // check valid
        boolean isJsonValueValid = isInRange(version, VERSION_MIN_VALUE, VERSION_MAX_VALUE)
                && isInRange(apiName, API_NAME_MIN_VALUE, API_NAME_MAX_VALUE)
                && isInRange(costTime, COST_TIME_MIN_VALUE, COST_TIME_MAX_VALUE)
                && isInRange(allCnt, COUNT_MIN_VALUE, COUNT_MAX_VALUE)
                && isInRange(failCnt, COUNT_MIN_VALUE, COUNT_MAX_VALUE);
        JSONObject resultKeyValue = jsonValue.getJSONObject(RESULT_KEY);

        if (resultKeyValue != null) {
            // Each key of result must be an integer code in -1000..1000 and each value a count in
            // 0..100000000. For example, {"-3": 5} passes while {"2000": 1} fails.
            Iterator<String> iterator = resultKeyValue.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();

                // Integer.parseInt throws NumberFormatException for a key such as "abc". The &&
                // only skips the range test, so parsing and getInt still run for every key, and a
                // bad key later in the loop throws even after an earlier check has failed.
                int idx = Integer.parseInt(key);
                isJsonValueValid = isJsonValueValid
                        && isInRange(idx, RESULT_CODE_MIN_VALUE, RESULT_CODE_MAX_VALUE);

                int cnt = resultKeyValue.getInt(key);
                isJsonValueValid = isJsonValueValid
                        && isInRange(cnt, RESULT_COUNT_MIN_VALUE, RESULT_COUNT_MAX_VALUE);
            }
        }
        return resultKeyValue != null && isJsonValueValid;
    }

    /**
     * Check whether the digit value is in range
     *
     * @param digit digit value
     * @param min min value
     * @param max max value
     * @return true if the input data is in the min~max range
     */
    private static boolean isInRange(double digit, double min, double max) {
        // Double.compare ranks NaN above every value, so a NaN cost time fails the upper bound. A
        // cost time of 1000.0 passes and 1000.5 fails.
        return Double.compare(digit, min) >= 0 && Double.compare(digit, max) <= 0;
    }

    private static boolean isInRange(int digit, int min, int max) {
        return digit >= min && digit <= max;
    }

    /**
     * Reads callTime and lastCallTime, which checkValid does not look at. A report missing either
     * one therefore fails only here, through a JSONException caught by the caller.
     */
    private static JSONObject putJson(JSONObject jsonValue, String pkgName) throws JSONException {
        int version = jsonValue.getInt(VERSION_KEY);
        int apiName = jsonValue.getInt(API_NAME_KEY);
        double costTime = jsonValue.getDouble(COST_TIME_KEY);
        int allCnt = jsonValue.getInt(ALL_COUNT_KEY);
        int failCnt = jsonValue.getInt(FAIL_COUNT_KEY);
        int callTime = jsonValue.getInt(FIRST_CALL_TIME_KEY);
        int lastCallTime = jsonValue.getInt(LAST_CALL_TIME_KEY);
        JSONObject resultKeyValue = jsonValue.getJSONObject(RESULT_KEY);

        JSONObject jsonObject = new JSONObject();
        // The output always carries appid 0 and service "VR" whatever the input holds, and the
        // result object is put back as read.
        jsonObject.put(PACKAGE_NAME_KEY, pkgName);
        jsonObject.put(APP_ID_KEY, 0);
        jsonObject.put(VERSION_KEY, version);
        jsonObject.put(SERVICE_KEY, SERVICE_DEFAULT_VALUE);
        jsonObject.put(API_NAME_KEY, apiName);
        jsonObject.put(COST_TIME_KEY, costTime);
        jsonObject.put(ALL_COUNT_KEY, allCnt);
        jsonObject.put(FAIL_COUNT_KEY, failCnt);
        jsonObject.put(RESULT_KEY, resultKeyValue);
        jsonObject.put(FIRST_CALL_TIME_KEY, callTime);
        jsonObject.put(LAST_CALL_TIME_KEY, lastCallTime);

        return jsonObject;
    }

    /**
     * report the json content through the data reporter
     *
     * @param context context
     * @param pkgName pkgName
     * @param jsonString jsonString
     */
    public static void reportJsonContent(Context context, String pkgName, String jsonString) {
        // A null context, or an empty package name or JSON string, returns silently without a log
        // line.
        if (context == null || TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(jsonString)) {
            return;
        }

        try {
            // Malformed JSON throws JSONException here, which the catch below handles.
            JSONObject jsonValue = new JSONObject(jsonString);
            if (!checkValid(jsonValue)) {
                LogUtil.w(TAG, () -> "reportToBdReporter failed, invalid json value!");
                return;
            }

            JSONObject jsonObject = putJson(jsonValue, pkgName);
            Reporter.j(context, REPORT_EVENT_ID, jsonObject);
        } catch (NumberFormatException | JSONException exception) {
            LogUtil.w(TAG,
                    () -> "reportToBdReporter failed, message = " + exception.getMessage());
        }
    }
}
