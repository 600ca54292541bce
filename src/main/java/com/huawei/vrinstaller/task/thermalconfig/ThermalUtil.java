/*
 * Holds static helpers for a thermal configuration held as a JSON string and for CPU-frequency
 * lock commands sent through UniPerfEx. A query is first checked by isThermalConfigValid, then
 * normalized against the config's inputParamTypes, and then matched against each thermalConfig
 * entry parsed into a ThermalPkgInfo; the output map of the first matching entry is returned.
 * Commands go through sendCommand, which sends lock or unlock events. Lock events share the static
 * sCurrentEventId, so an earlier lock is released before a new one is applied. Every failure path
 * logs and returns an empty map rather than throwing.
 */
package com.huawei.vrinstaller.task.thermalconfig;

import android.text.TextUtils;

import com.huawei.android.iawareperf.UniPerfEx;
import com.huawei.vrinstaller.common.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instances because of the private constructor; all state lives in the static
 * sCurrentEventId.
 */
public class ThermalUtil {
    private static final String TAG = "VRInstaller_ThermalUtil";
    /**
     * Lists both lock event ids so that unlockFrequency can turn each one off without knowing
     * which one is active.
     */
    private static final int[] EVENT_ID_LOCK_FREQUENCY_APP_TYPES = new int[] {13104, 13105};
    private static final String JSON_TAG_INPUT_PARAM_TYPES = "inputParamTypes";
    private static final String JSON_TAG_OUTPUT_PARAM_TYPES = "outputParamTypes";
    private static final String JSON_TAG_CONFIG = "thermalConfig";
    private static final String JSON_TAG_INPUT_PARAMS = "inputParams";
    private static final String JSON_TAG_OUTPUT_PARAMS = "outputParams";
    private static final String INPUT_PARAM_TYPE_DEFAULT_VALUE = "default";
    private static final String KEY_COMMAND_TYPE = "cmdType";
    private static final String KEY_LOCK_FREQUENCY_APP_TYPE = "appType";
    private static final String VALUE_COMMAND_TYPE_LOCK_FREQUENCY = "lockFrequency";
    private static final String VALUE_COMMAND_TYPE_UNLOCK_FREQUENCY = "unLockFrequency";
    private static final String VALUE_LOCK_FREQUENCY_APP_TYPE_VIDEO = "video";
    private static final String VALUE_LOCK_FREQUENCY_APP_TYPE_LAUNCHER = "launcher";
    private static final int UNIPERF_EVENT_LOCK_FREQUENCY_ON = 0;
    private static final int UNIPERF_EVENT_LOCK_FREQUENCY_OFF = -1;
    private static final int EVENT_ID_LOCK_FREQUENCY_DEFAULT = -1;
    private static final int EVENT_ID_LOCK_FREQUENCY_APP_TYPE_VIDEO = 13104;
    private static final int EVENT_ID_LOCK_FREQUENCY_APP_TYPE_LAUNCHER = 13105;

    /**
     * Records the event id of the last lock sent, or the default -1 when none is active;
     * lockFrequency reads it to release the previous lock and then overwrites it.
     */
    private static int sCurrentEventId = EVENT_ID_LOCK_FREQUENCY_DEFAULT;

    private ThermalUtil() {}

    /**
     * Pairs type names with one config entry's values by index, so {"temp","scene"} with
     * inputParams {"<high>","<default>"} gives temp→"<high>", scene→"<default>". Input values must
     * be Strings and output values must be Integers, or the whole entry is dropped. An inputParams
     * or outputParams array shorter than its type array makes get(i) throw a JSONException to the
     * caller; isThermalConfigValid rejects such lengths first.
     */
    private static Optional<ThermalPkgInfo> getThermalPkgInfoFromConfig(JSONArray paramTypesArray,
        JSONArray outputParamTypesArray,
        JSONObject config) throws JSONException {
        JSONArray configInputParamsArray = config.getJSONArray(JSON_TAG_INPUT_PARAMS);
        JSONArray configOutputParamsArray = config.getJSONArray(JSON_TAG_OUTPUT_PARAMS);
        if (configInputParamsArray == null || configOutputParamsArray == null) {
            return Optional.empty();
        }
        // Is cleared by the first key or value of the wrong type, which ends the loop and makes
        // the method return empty.
        boolean validFlag = true;
        int size = paramTypesArray.length();
        Map<String, String> inputParamMap = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            Object key = paramTypesArray.get(i);
            Object value = configInputParamsArray.get(i);
            if (!(key instanceof String) || !(value instanceof String)) {
                validFlag = false;
                break;
            }
            inputParamMap.put((String) key, (String) value);
        }
        if (!validFlag) {
            return Optional.empty();
        }
        size = outputParamTypesArray.length();
        Map<String, Integer> outputParamMap = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            Object key = outputParamTypesArray.get(i);
            Object value = configOutputParamsArray.get(i);
            // Checks with instanceof Integer, so a fractional value or one too large for an int
            // fails the check and drops the entry.
            if (!(key instanceof String) || !(value instanceof Integer)) {
                validFlag = false;
                break;
            }
            outputParamMap.put((String) key, (Integer) value);
        }
        if (!validFlag) {
            return Optional.empty();
        }
        return Optional.of(new ThermalPkgInfo(inputParamMap, outputParamMap));
    }

    /**
     * Reads the inputParamTypes names in config order, silently skipping entries that are not
     * strings. A parse error or missing key returns an empty list, which normalizeQueryParams
     * treats as failure.
     */
    private static List<String> getThermalQueryInputTypes(String thermalConfigJson) {
        List<String> inputParamTypeList = new ArrayList<>(0);
        try {
            JSONObject json = new JSONObject(thermalConfigJson);
            JSONArray inputParamTypesArray = json.getJSONArray(JSON_TAG_INPUT_PARAM_TYPES);
            if (inputParamTypesArray == null) {
                LogUtil.w(TAG, () -> "getThermalQueryInputTypes, inputParamTypesArray is null");
                return inputParamTypeList;
            }
            int size = inputParamTypesArray.length();
            List<String> typeList = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                Object type = inputParamTypesArray.get(i);
                if (type instanceof String) {
                    typeList.add((String) type);
                }
            }
            return typeList;
        } catch (JSONException jsonException) {
            LogUtil.w(TAG, () -> "getThermalQueryInputTypes exception, message = " + jsonException.getMessage());
            return inputParamTypeList;
        }
    }

    /**
     * Check validity of JSON.
     *
     * @param thermalConfigJson JSON string
     * @return True or False
     */
    public static boolean isThermalConfigValid(String thermalConfigJson) {
        if (TextUtils.isEmpty(thermalConfigJson)) {
            LogUtil.w(TAG, () -> "isThermalConfigValid, thermalConfigJson is empty");
            return false;
        }
        try {
            JSONObject json = new JSONObject(thermalConfigJson);
            JSONArray inputParamTypesArray = json.getJSONArray(JSON_TAG_INPUT_PARAM_TYPES);
            JSONArray outputParamTypesArray = json.getJSONArray(JSON_TAG_OUTPUT_PARAM_TYPES);
            JSONArray configParamsArray = json.getJSONArray(JSON_TAG_CONFIG);
            if (inputParamTypesArray == null || outputParamTypesArray == null || configParamsArray == null) {
                return false;
            }
            int inputParamTypesCount = inputParamTypesArray.length();
            int outputParamTypesCount = outputParamTypesArray.length();
            int configParamsCount = configParamsArray.length();
            // Requires every thermalConfig entry to have exactly as many inputParams and
            // outputParams as there are declared types, so the later index-based pairing cannot
            // run past an array. An empty thermalConfig array still counts as valid.
            for (int i = 0; i < configParamsCount; ++i) {
                JSONObject config = configParamsArray.getJSONObject(i);
                if (config != null) {
                    JSONArray inputParamsArray = config.getJSONArray(JSON_TAG_INPUT_PARAMS);
                    JSONArray outputParamsArray = config.getJSONArray(JSON_TAG_OUTPUT_PARAMS);
                    if (inputParamsArray == null || outputParamsArray == null) {
                        continue;
                    }
                    if (inputParamsArray.length() != inputParamTypesCount
                        || outputParamsArray.length() != outputParamTypesCount) {
                        LogUtil.w(TAG, () -> "isThermalConfigValid, params length not match");
                        return false;
                    }
                }
            }
            LogUtil.i(TAG, () -> "thermal config valid");
            return true;
        } catch (JSONException jsonException) {
            LogUtil.w(TAG, () -> "isThermalConfigValid exception, message = " + jsonException.getMessage());
            return false;
        }
    }

    /**
     * Expects an appType key; its response map is always empty, so the caller learns of success
     * only from the log.
     */
    private static Map<String, String> lockFrequency(Map<String, String> cmdParams) {
        Map<String, String> lockFrequencyResp = new HashMap<>(0);
        Set<String> keySet = cmdParams.keySet();
        if (!keySet.contains(KEY_LOCK_FREQUENCY_APP_TYPE)) {
            LogUtil.w(TAG, () -> "lockFrequency, eventParams not contain key \"appType\"");
            return lockFrequencyResp;
        }
        LogUtil.i(TAG, () -> "lockFrequency, sCurrentEventId = " + sCurrentEventId);
        // Sends the off event for the previously locked id before locking again, so two lock
        // events are never left on at once.
        if (sCurrentEventId == EVENT_ID_LOCK_FREQUENCY_APP_TYPE_VIDEO
            || sCurrentEventId == EVENT_ID_LOCK_FREQUENCY_APP_TYPE_LAUNCHER) {
            UniPerfEx.getInstance().uniPerfEvent(sCurrentEventId, "",
                new int[]{UNIPERF_EVENT_LOCK_FREQUENCY_OFF});
        }
        String appType = cmdParams.get(KEY_LOCK_FREQUENCY_APP_TYPE);
        int eventId;
        if (VALUE_LOCK_FREQUENCY_APP_TYPE_VIDEO.equals(appType)) {
            eventId = EVENT_ID_LOCK_FREQUENCY_APP_TYPE_VIDEO;
        } else if (VALUE_LOCK_FREQUENCY_APP_TYPE_LAUNCHER.equals(appType)) {
            eventId = EVENT_ID_LOCK_FREQUENCY_APP_TYPE_LAUNCHER;
        } else {
            LogUtil.i(TAG, () -> "lockFrequency, appType not in range, skip lock");
            // Resets the state for an unknown appType after the old lock was already released, so
            // the result is no active lock.
            sCurrentEventId = EVENT_ID_LOCK_FREQUENCY_DEFAULT;
            return lockFrequencyResp;
        }
        int eventResult = UniPerfEx.getInstance().uniPerfEvent(eventId, "",
            new int[]{UNIPERF_EVENT_LOCK_FREQUENCY_ON});
        LogUtil.i(TAG, () -> "lockFrequency, eventId = " + eventId + ", event result = " + eventResult);
        // Is updated only after the on event is sent; the returned result code is logged but does
        // not affect the state.
        sCurrentEventId = eventId;
        return lockFrequencyResp;
    }

    /**
     * Builds a query with one entry per configured input type, wrapping each value in angle
     * brackets. Types missing from the query get the value "default", and query keys not named in
     * the config are dropped. For example, config types {temp, scene} and query {temp: high, mode:
     * x} give {temp: "<high>", scene: "<default>"}.
     */
    private static Map<String, String> normalizeQueryParams(String thermalConfigJson,
        Map<String, String> queryParams) {
        List<String> thermalTypeListInConfig = getThermalQueryInputTypes(thermalConfigJson);
        List<String> thermalTypeListToQuery = new ArrayList<>(queryParams.keySet());
        LogUtil.i(TAG, () -> "thermalTypeListInConfig = " + thermalTypeListInConfig + ", thermalTypeListToQuery = "
            + thermalTypeListToQuery);
        // Returns empty when either side is empty; queryThermalParams then skips the search.
        if (thermalTypeListInConfig.size() == 0 || thermalTypeListToQuery.size() == 0) {
            return new HashMap<>(0);
        }
        Map<String, String> normalizedMap = new HashMap<>(thermalTypeListInConfig.size());
        for (String type : thermalTypeListInConfig) {
            if (!TextUtils.isEmpty(type)) {
                String value = thermalTypeListToQuery.contains(type) ? queryParams.get(type)
                    : INPUT_PARAM_TYPE_DEFAULT_VALUE;
                // Wraps the value in brackets so the substring test in queryMatchedThermalParams
                // matches whole tokens: "<high>" is found in "<low><high>" but not in "<higher>".
                normalizedMap.put(type, "<" + value + ">");
            }
        }
        return normalizedMap;
    }

    /**
     * Converts each thermalConfig entry into a ThermalPkgInfo in order, skipping entries that fail
     * the type checks in getThermalPkgInfoFromConfig.
     */
    private static List<ThermalPkgInfo> parseThermalConfig(String thermalConfigJson) {
        List<ThermalPkgInfo> fullConfig = new ArrayList<>(0);
        try {
            JSONObject json = new JSONObject(thermalConfigJson);
            JSONArray inputParamTypesArray = json.getJSONArray(JSON_TAG_INPUT_PARAM_TYPES);
            JSONArray outputParamTypesArray = json.getJSONArray(JSON_TAG_OUTPUT_PARAM_TYPES);
            JSONArray configParamsArray = json.getJSONArray(JSON_TAG_CONFIG);
            if (inputParamTypesArray == null || outputParamTypesArray == null || configParamsArray == null) {
                LogUtil.w(TAG, () -> "parseThermalConfig, paramTypesArray or configParamsArray is null");
                return fullConfig;
            }
            int configParamsCount = configParamsArray.length();
            // Replaces the initial list before the loop, so a JSONException part way through
            // returns the entries already parsed rather than nothing.
            fullConfig = new ArrayList<>(configParamsCount);
            for (int i = 0; i < configParamsCount; i++) {
                JSONObject config = configParamsArray.getJSONObject(i);
                if (config != null) {
                    // Copies the reassigned list into a new local because the lambda below can
                    // only capture an effectively final variable.
                    List<ThermalPkgInfo> finalFullConfig = fullConfig;
                    getThermalPkgInfoFromConfig(inputParamTypesArray, outputParamTypesArray, config)
                        .ifPresent(pkgInfo -> finalFullConfig.add(pkgInfo));
                }
            }
            return fullConfig;
        } catch (JSONException jsonException) {
            LogUtil.w(TAG, () -> "parseThermalConfig exception, message = " + jsonException.getMessage());
            return fullConfig;
        }
    }

    /**
     * Scans the parsed entries in config order and returns the output map of the first entry whose
     * input value contains every normalized query token. Entries with empty input or output maps
     * are skipped. If none matches, an empty map is returned.
     */
    private static Map<String, Integer> queryMatchedThermalParams(String thermalConfigJson,
        Map<String, String> thermalTypeMapToQuery) {
        List<ThermalPkgInfo> fullConfig = parseThermalConfig(thermalConfigJson);
        for (int configIndex = 0, configSize = fullConfig.size(); configIndex < configSize; configIndex++) {
            ThermalPkgInfo subConfig = fullConfig.get(configIndex);
            if (subConfig == null) {
                continue;
            }
            Map<String, String> configThermalTypeMap = subConfig.getThermalTypeMap();
            Map<String, Integer> configThermalParamMap = subConfig.getThermalParamMap();
            if (configThermalTypeMap == null || configThermalTypeMap.size() == 0
                || configThermalParamMap == null || configThermalParamMap.size() == 0) {
                continue;
            }
            boolean equalsFlag = true;
            // Fails the entry on the first empty type, missing config value or absent token, so a
            // match needs every query type to pass.
            List<String> thermalTypeList = new ArrayList<>(thermalTypeMapToQuery.keySet());
            for (int i = 0, size = thermalTypeList.size(); i < size; i++) {
                String type = thermalTypeList.get(i);
                if (TextUtils.isEmpty(type)) {
                    equalsFlag = false;
                    break;
                }
                String queryParam = thermalTypeMapToQuery.get(type);
                String configParam = configThermalTypeMap.get(type);
                if (TextUtils.isEmpty(queryParam) || TextUtils.isEmpty(configParam)) {
                    equalsFlag = false;
                    break;
                }
                // Uses substring containment, so a config value such as "<low><high>" covers
                // several query values in one entry.
                if (!configParam.contains(queryParam)) {
                    equalsFlag = false;
                    break;
                }
            }
            if (equalsFlag) {
                LogUtil.i(TAG, () -> "queried thermal params = " + configThermalParamMap.toString());
                return configThermalParamMap;
            }
        }
        LogUtil.i(TAG, () -> "thermal config not contain the querying params");
        return new HashMap<>(0);
    }

    /**
     * query params offered by parameter from json.
     *
     * @param thermalConfigJson JSON string
     * @param thermalTypeMapToQuery params to query
     * @return query result
     */
    public static Map<String, Integer> queryThermalParams(String thermalConfigJson,
        Map<String, String> thermalTypeMapToQuery) {
        // Validates first, so the later parsing can rely on the array lengths matching the
        // declared types.
        if (!isThermalConfigValid(thermalConfigJson)) {
            LogUtil.w(TAG, () -> "thermalConfigJson invalid, skip query");
            return new HashMap<>(0);
        }
        if (thermalTypeMapToQuery == null || thermalTypeMapToQuery.size() == 0) {
            LogUtil.w(TAG, () -> "thermalTypeMapToQuery invalid, skip query");
            return new HashMap<>(0);
        }
        // Normalizes the query before matching, so the match sees only config-declared types, each
        // with a bracketed value or "<default>".
        Map<String, String> normalizedQueryParams = normalizeQueryParams(thermalConfigJson, thermalTypeMapToQuery);
        if (normalizedQueryParams.size() == 0) {
            LogUtil.w(TAG, () -> "normalize query params fail, skip query");
            return new HashMap<>(0);
        }
        LogUtil.i(TAG, () -> "normalized query params = " + normalizedQueryParams.toString());
        return queryMatchedThermalParams(thermalConfigJson, normalizedQueryParams);
    }

    /**
     * Dispatches on the cmdType value; a null map, a missing key or an unknown command type gives
     * an empty map.
     */
    public static Map<String, String> sendCommand(Map<String, String> cmdParams) {
        if (cmdParams == null) {
            LogUtil.w(TAG, () -> "sendCommand, cmdParams is null");
            return new HashMap<>(0);
        }
        Set<String> keySet = cmdParams.keySet();
        if (!keySet.contains(KEY_COMMAND_TYPE)) {
            LogUtil.w(TAG, () -> "sendCommand, cmdParams not contain key \"cmdType\"");
            return new HashMap<>(0);
        }
        String cmdType = cmdParams.get(KEY_COMMAND_TYPE);
        LogUtil.i(TAG, () -> "sendCommand, cmdType = " + cmdType);
        // Compares strings with case-sensitive equality, so only "lockFrequency" and
        // "unLockFrequency" are acted on.
        switch (cmdType) {
            case VALUE_COMMAND_TYPE_LOCK_FREQUENCY:
                return lockFrequency(cmdParams);
            case VALUE_COMMAND_TYPE_UNLOCK_FREQUENCY:
                return unlockFrequency();
            default:
                LogUtil.w(TAG, () -> "sendCommand, switch default case");
                return new HashMap<>(0);
        }
    }

    /**
     * Sends the off event for both lock ids regardless of sCurrentEventId and leaves that field
     * unchanged, so a later lock sends another off event for the recorded id.
     */
    public static Map<String, String> unlockFrequency() {
        for (int eventId : EVENT_ID_LOCK_FREQUENCY_APP_TYPES) {
            UniPerfEx.getInstance().uniPerfEvent(eventId, "",
                new int[]{UNIPERF_EVENT_LOCK_FREQUENCY_OFF});
        }
        return new HashMap<>(0);
    }
}
