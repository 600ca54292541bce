/*
 * Holds two maps, one from string keys to type strings and one from string keys to integer
 * parameters. Both the constructor and the setters store the given map references as they are, so
 * later changes made through those maps show through the getters. The no-argument constructor
 * leaves both maps null.
 */
package com.huawei.vrinstaller.task.thermalconfig;

import java.util.Map;

/**
 * thermal pkg info
 *
 */
public class ThermalPkgInfo {
    private Map<String, Integer> mThermalParamMap;

    private Map<String, String> mThermalTypeMap;

    /**
     * constructor
     *
     */
    public ThermalPkgInfo() {

    }

    /**
     * constructor
     *
     * @param thermalTypeMap  thermal type map
     * @param thermalParamMap thermal param map
     */
    public ThermalPkgInfo(Map<String, String> thermalTypeMap, Map<String, Integer> thermalParamMap) {
        mThermalTypeMap = thermalTypeMap;
        mThermalParamMap = thermalParamMap;
    }

    public Map<String, Integer> getThermalParamMap() {
        return mThermalParamMap;
    }

    public Map<String, String> getThermalTypeMap() {
        return mThermalTypeMap;
    }

    public void setThermalParamMap(Map<String, Integer> thermalParamMap) {
        mThermalParamMap = thermalParamMap;
    }

    public void setThermalTypeMap(Map<String, String> thermalTypeMap) {
        mThermalTypeMap = thermalTypeMap;
    }
}
